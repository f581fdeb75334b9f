// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics of Firebase Crashlytics
// (firebase-crashlytics, not available here). It keeps the collection switch, the user id and the
// custom keys, writes log messages to logcat and reports nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private static final String TAG = "FirebaseCrashlytics";

    private final Map<String, String> customKeys = new ConcurrentHashMap<String, String>();
    private volatile boolean collectionEnabled;
    private volatile String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }

    public void setCustomKey(String key, String value) {
        if (key != null) {
            customKeys.put(key, value == null ? "" : value);
        }
    }

    public void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
