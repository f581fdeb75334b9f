/*
 * Stores what the app routes in the shared preferences file that PlatformConfigurationManager also
 * reads. A routed user id overwrites the key its getUserId checks first, so later configurations
 * report it instead of the install id. Attributes and event counts are kept under their own key
 * prefixes.
 */
package com.beltenex.wbmdsimullytics.platform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.beltenex.wbmdsimullytics.util.SimulyticsPreferences;

/**
 * Routes the user id, user attributes and events to the configured platforms. The only platform is
 * the local one, so everything is kept in the app's preferences and nothing is sent anywhere.
 * Events are counted only while performance cookies are allowed.
 */
public class PlatformRouteDispatcher {

    private static final String TAG = "PlatformRouteDispatcher";
    private static final String KEY_ATTRIBUTE_PREFIX = "attr_";
    private static final String KEY_EVENT_PREFIX = "event_";
    private static final String KEY_LAST_EVENT = "last_event";

    private final Context context;

    public PlatformRouteDispatcher(Activity activity) {
        // Keeps only the application context, so the dispatcher does not hold the activity.
        this.context = activity.getApplicationContext();
    }

    public void routeUserId(String userId) {
        if (userId == null) {
            return;
        }
        // Uses the same key that getUserId reads, so from now on this id replaces the id made for
        // the installation.
        preferences().edit().putString(PlatformConfigurationManager.KEY_USER_ID, userId).apply();
        Log.d(TAG, "user id routed to " + PlatformConfigurationManager.getInstance().getPlatforms(context));
    }

    public void routeUserAttribute(String key, String value) {
        if (key == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences().edit();
        // A null value removes the stored attribute instead of saving null.
        if (value == null) {
            editor.remove(KEY_ATTRIBUTE_PREFIX + key);
        } else {
            editor.putString(KEY_ATTRIBUTE_PREFIX + key, value);
        }
        editor.apply();
    }

    public void routeEvent(String eventName) {
        // Returns before any count is changed when the performance cookie check is false.
        if (eventName == null || !SimulyticsPreferences.INSTANCE.isPerformanceCookiesEnabled(context)) {
            return;
        }
        SharedPreferences preferences = preferences();
        // Per-name counter: the first "open" event stores 1 under event_open and the second stores
        // 2; the last routed name is kept as well.
        int count = preferences.getInt(KEY_EVENT_PREFIX + eventName, 0);
        preferences.edit()
                .putInt(KEY_EVENT_PREFIX + eventName, count + 1)
                .putString(KEY_LAST_EVENT, eventName)
                .apply();
        Log.d(TAG, "event " + eventName + " routed locally");
    }

    private SharedPreferences preferences() {
        // The same preferences file as PlatformConfigurationManager, which is why the key prefixes
        // keep attributes and counters apart from its keys.
        return PlatformConfigurationManager.getPreferences(context);
    }
}
