/*
 * Sends a tracking page call for every intent that has an action. A GDPR blocker-view action adds
 * a page name to the tracking data. A GDPR accept action adds a module value and also opens the
 * home deep link.
 */
package com.beltenex.baby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class GDPRResultBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            Hashtable<String,String> trackingData=new Hashtable<String,String>();
            // Actions are compared case-insensitively. Any other action leaves the table empty,
            // but it is still tracked below.
            if(intent.getAction().equalsIgnoreCase("com.beltenex.android.intent.GDPR_OPEN_BLOCKER_VIEW")) {
                trackingData.put("pageName","beltenex.com/app-bby/gdpr-roadblock/");
            }
            if(intent.getAction().equalsIgnoreCase("com.beltenex.android.intent.GDPR_ACCEPT_ACTION")) {
                trackingData.put("wapp.mmodule","app-bby-gdpr-accept");
                // The deep link starts before tracking, so an exception from startActivity would
                // stop the tracking call.
                handleDeepLink(context, "webmdbby://home");
            }
            Tracking.getInstance(context).OmnitureTrackingPage(trackingData);
        }
    }

    /**
     * Opens whichever activity handles the given URI through ACTION_VIEW. NEW_TASK is needed
     * because the context comes from a receiver.
     */
    private void handleDeepLink(Context context, String dataString) {
        Log.e("broadcastreceiver", "handle dee link");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataString));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
