/*
 * Opens the deep link carried in a push notification's extras and then closes itself, so it never
 * stays on screen. onCreate reads the link under NotificationConstants.PUSH_DEEP_LINK_KEY, starts
 * a VIEW intent for it from the application context, and finishes whether or not a link was
 * present. The helper methods build app links from push data. When a baby id in that data matches
 * a stored baby, they save that baby's id as the selected-baby setting.
 */
package com.beltenex.baby.appboy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.Settings;
import com.beltenex.wbmdsimullytics.constants.NotificationConstants;

import java.util.List;

public class PushHandlerActivity extends AppCompatActivity {
    private static final String TAG = "PushHandlerActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Each check guards the next, so a missing intent, missing extras or absent link key all
        // fall through to a plain finish.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString(NotificationConstants.PUSH_DEEP_LINK_KEY) != null) {
            String deepLink = getIntent().getExtras().getString(NotificationConstants.PUSH_DEEP_LINK_KEY);
            handleDeepLink(deepLink);
            finish();
        } else {
            finish();
        }
    }

    private void handlePushOpen(final String pushKey) {

        final String TAG = "checkDGPR";
        Log.e("broadcastreceiver", TAG);


    }

    /**
     * Starting an activity from the application context rather than from an activity requires
     * FLAG_ACTIVITY_NEW_TASK, which is why the flag is set.
     */
    private void handleDeepLink(final String pushKey) {
        Log.e("broadcastreceiver", "handle dee link");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushKey));
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(myIntent);
    }

    /**
     * A non-empty key is returned as is; a null or empty one is handed to getNewPhotoDeepLink.
     */
    private String getDeepLink(String inPushKey) {
        Log.e("broadcastreceiver", "get deep link");

        if (inPushKey == null || inPushKey.isEmpty()) {
            return getNewPhotoDeepLink(inPushKey);
        }

        return inPushKey;
    }

    /**
     * Returns an empty string, never null, when the bundle or its "type" entry is missing.
     */
    private String getType(Bundle inBundle) {
        String type = "";
        if (inBundle != null) {
            String bundleType = inBundle.getString("type");
            if( bundleType!= null){
                type =bundleType;
            }
        }

        return type;
    }


    /**
     * Returns null when the baby id is missing or empty, no stored baby matches it, or the tracker
     * type is null or unknown. The selected-baby setting is still saved whenever a baby matches,
     * even if no link results.
     */
    private String getNewTrackerDeepLink(Bundle inBundle) {
        // for tracker push:
        String trackerType = inBundle.getString("tracker_type");
        String trackerGuid = inBundle.getString("tracker_guid");
        String appboyBabyId = inBundle.getString("baby_id");

        if (appboyBabyId != null && !appboyBabyId.isEmpty()) {

            Babies baby = BabyDataManager.getBabyWithDependentId(appboyBabyId);
            if (baby != null) {

                // make this baby the selected one
                Settings.singleton(getApplicationContext()).saveSetting("preference_selected_baby", "" + baby.getId());

                // Only "feedingtracker", "diapertracker" and "sleeptracker" map to journal links,
                // and they are compared exactly.
                if (trackerType != null) {
                    if (trackerType.equals("feedingtracker")) {
                        return "webmdbby://journal/feeding";

                    } else if (trackerType.equals("diapertracker")) {
                        return "webmdbby://journal/diaper";

                    } else if (trackerType.equals("sleeptracker")) {
                        return "webmdbby://journal/sleep";
                    }
                }
            }
        }
        return null;
    }

    private String getNewPhotoDeepLink(String inPushKey) {
        // for photo push:

        String appboyBabyId = null;

        List<String> pathSegments = Uri.parse(inPushKey).getPathSegments();
        for (String token : pathSegments) {
            if (token.startsWith("baby_id") && token.contains("=")) {
                appboyBabyId = token.split("=")[1];
                break;
            }
        }
        if (appboyBabyId != null && !appboyBabyId.isEmpty()) {

            Babies baby = BabyDataManager.getBabyWithDependentId(appboyBabyId);
            if (baby != null) {

                // make this baby the selected one
                Settings.singleton(getApplicationContext()).saveSetting("preference_selected_baby", "" + baby.getId());
            }
            // The original key is returned once an id is found, whether or not a baby matched it.
            return inPushKey;
        }
        return null;
    }

}
