/*
 * Builds push messages announcing a new photo or a new tracker entry for a baby, and hands them to
 * a sender. A single process-wide instance holds the application context and the current sender.
 * Each getInstance call replaces that sender, and uses the network sender when none is passed. The
 * two public send methods check their input and wrap the app group id and recipients in a message.
 * They build a payload with an "android_push" object holding the alert text, the title and an
 * "extra" object, then pass it to sendPush, which catches and prints any exception from the
 * sender.
 */
package com.beltenex.baby.push;

import android.content.Context;

import com.beltenex.baby.database.objects.Babies;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyPushManager {
    public static final String BABY_APP_GROUP_ID = "YOUR_APP_GROUP_ID";
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static BabyPushManager instance;

    private AppBoyMessageApi api;
    private Context context;

    public static BabyPushManager getInstance(Context context) {
        return getInstance(context, null);
    }

    /**
     * Passing a null api installs a new network sender. So a later getInstance(context) call
     * replaces any sender injected earlier, for example one used in a test.
     */
    public static BabyPushManager getInstance(Context context, AppBoyMessageApi api) {
        if (instance == null) {
            instance = new BabyPushManager();
        }

        // Keeps the application context, not the caller's context. A null context, or one with no
        // application context, leaves the previously stored value in place.
        if (context != null && context.getApplicationContext() != null) {
            instance.context = context.getApplicationContext();
        }

        if (api == null) {
            api = new NetworkAppBoyMessageAPI();
        }
        instance.api = api;

        return instance;
    }

    /**
     * Private so instances come only from getInstance, which overwrites this default sender right
     * after construction.
     */
    private BabyPushManager() {
        api = new NetworkAppBoyMessageAPI();
    }

    /**
     * Sends a new photo push to the list of external ids
     */
    public void sendNewPhotoPush(Babies baby, String guid, List<String> externalUserIds) {
        // Missing input, including an empty recipient list, makes this return silently without
        // building or sending anything.
        if (baby == null || guid == null || externalUserIds == null || externalUserIds.isEmpty()) {
            return;
        }

        AppBoyMessage message = new AppBoyMessage();
        message.appGroupId = BABY_APP_GROUP_ID;
        message.externalUserIds = externalUserIds;
        message.message = createNewPhotoMessage(baby, guid);

        sendPush(message);
    }

    /**
     * Sends a new tracker push to the list of external ids
     */
    public void sendNewTrackerEntryPush(Babies baby, String tracker, String guid, List<String> externalUserIds) {
        // Only baby, guid and recipients are checked. A null tracker is allowed and falls back to
        // the generic "tracker entry" wording.
        if (baby == null || guid == null || externalUserIds == null || externalUserIds.isEmpty()) {
            return;
        }

        AppBoyMessage message = new AppBoyMessage();
        message.appGroupId = BABY_APP_GROUP_ID;
        message.externalUserIds = externalUserIds;
        message.message = createNewTrackerMessage(baby, tracker, guid);

        sendPush(message);
    }

    /**
     * A null message is ignored, and exceptions thrown by the sender are printed rather than
     * rethrown, so callers never see a send failure.
     */
    public void sendPush(AppBoyMessage message) {
        if (message == null) {
            return;
        }

        try {
            api.sendMessage(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If the put fails, the returned object is empty instead of null.
     */
    private JSONObject createNewPhotoMessage(Babies baby, String guid) {
        JSONObject params = new JSONObject();

        try {
            params.put("android_push", getNewPhotoAndroidMessage(baby, guid));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return params;
    }

    private JSONObject createNewTrackerMessage(Babies baby, String trackerType, String guid) {
        JSONObject params = new JSONObject();

        try {
            params.put("android_push", getNewTrackerAndroidMessage(baby, trackerType, guid));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return params;
    }

    /**
     * Matching is exact and case-sensitive. For example, "sleeptracker" gives "sleep entry", while
     * "SleepTracker", null or an unknown type gives "tracker entry".
     */
    private String getDisplayTrackerName(String trackerType) {
        if (trackerType != null) {
            if (trackerType.equals("feedingtracker")) {
                return "feeding entry";
            } else if (trackerType.equals("diapertracker")) {
                return "diaper entry";
            } else if (trackerType.equals("sleeptracker")) {
                return "sleep entry";
            } else if (trackerType.equals("growthtracker")) {
                return "growth entry";
            }
        }

        // default to a tracker entry
        return "tracker entry";
    }

    /**
     * Expects a non-null baby, which the public caller checks. With tracker "diapertracker" and no
     * screen name, the alert reads "A new diaper entry was added!". With a screen name, that name
     * follows "for". The extra carries the raw tracker type, not the display name.
     */
    private JSONObject getNewTrackerAndroidMessage(Babies baby, String trackerType, String guid) {
        JSONObject androidMessage = new JSONObject();

        try {
            String displayTrackerName = getDisplayTrackerName(trackerType);
            // A null or empty screen name leaves the name out of the alert.
            if (baby.getScreenName() == null || baby.getScreenName().isEmpty()) {
                androidMessage.put("alert", "A new " + displayTrackerName + " was added!");
            } else {
                androidMessage.put("alert", "A new " + displayTrackerName + " for " + baby.getScreenName() + " was added!");
            }
            androidMessage.put("title", "New Tracker Entry");

            // extra data
            JSONObject extra = new JSONObject();
            extra.put("type", "new_tracker");
            extra.put("tracker_guid", guid);
            extra.put("tracker_type", trackerType);
            // The baby is identified by its dependent id here, not by its local database id.
            extra.put("baby_id", baby.getDependentId());

            androidMessage.put("extra", extra);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return androidMessage;
    }

    /**
     * Same layout as the tracker payload, but with type "new_photo" and the guid under
     * "photo_guid". The alert names the baby only when a screen name is set.
     */
    private JSONObject getNewPhotoAndroidMessage(Babies baby, String guid) {
        JSONObject androidMessage = new JSONObject();

        try {
            if (baby.getScreenName() == null || baby.getScreenName().isEmpty()) {
                androidMessage.put("alert", "A new photo was added to the Baby Book!");
            } else {
                androidMessage.put("alert", "A new photo for " + baby.getScreenName() + " was added to the Baby Book!");
            }
            androidMessage.put("title", "New Photo");

            // extra data
            JSONObject extra = new JSONObject();
            extra.put("type", "new_photo");
            extra.put("photo_guid", guid);
            extra.put("baby_id", baby.getDependentId());

            androidMessage.put("extra", extra);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return androidMessage;
    }

}
