/*
 * Acts only on the notification-opened action. It starts the activity whose class name is read
 * from the push_handler_activity_name string resource, in a new task, and copies over the extras
 * from the "extra" bundle.
 */
package com.beltenex.baby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the push handler activity when an Appboy notification is opened.
 */
public class AppboyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is null-checked first, so intents without an action are ignored rather than
        // causing an exception.
        boolean appBoyNotificationOpen = (intent.getAction() != null && intent.getAction().equals("com.beltenex.baby.intent.APPBOY_NOTIFICATION_OPENED"));
        if(appBoyNotificationOpen) {
            Bundle extras = intent.getBundleExtra("extra");
            String pushHandlerActivity = context.getResources().getString(R.string.push_handler_activity_name);
            // An empty resource value disables the forwarding entirely.
            if (pushHandlerActivity != null && !pushHandlerActivity.equals("")) {
                //Create the Activity intent using the activity name from strings.xml
                Intent appboySDKIntent = new Intent();
                appboySDKIntent.putExtras(extras);
                appboySDKIntent.setClassName(context, pushHandlerActivity);
                // NEW_TASK is required because a receiver's context is not an activity context.
                appboySDKIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(appboySDKIntent);
            }
        }
    }
}
