package com.beltenex.baby.utils;

import android.app.Activity;
import android.content.Intent;

import com.beltenex.baby.registration.LoginActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Adds the user and launch context to Crashlytics reports. Collection itself is switched on in
 * Application.onCreate.
 */
public class BabyCrashlytics {

	private static final String TAG = "BabyCrashlytics";

	/**
	 * Called when the splash starts: tags reports with the server user id and the app version.
	 */
	public static void setup(LoginActivity activity) {
		if (activity == null) {
			return;
		}
		try {
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			String serverId = BabyUtils.getServerId(activity);
			if (serverId != null && !serverId.isEmpty()) {
				crashlytics.setUserId(serverId);
			}
			crashlytics.setCustomKey("app_version", BabyUtils.getVersionName(activity, activity.getClass()));
			crashlytics.setCustomKey("logged_in", Settings.singleton(activity)
					.getSetting("preference_logged_in_status", "false"));
		} catch (Exception e) {
			Trace.e(TAG, "Crashlytics setup failed: " + e.getMessage());
		}
	}

	/**
	 * Like setup, plus a breadcrumb naming the screen and how it was launched (action, deep link
	 * and notification type), so crashes after a push or link can be traced.
	 */
	public static void setupWithIntent(Activity activity, Intent intent) {
		if (activity == null) {
			return;
		}
		try {
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			String serverId = BabyUtils.getServerId(activity);
			if (serverId != null && !serverId.isEmpty()) {
				crashlytics.setUserId(serverId);
			}
			StringBuilder message = new StringBuilder(activity.getClass().getSimpleName());
			if (intent != null) {
				message.append(" action=").append(intent.getAction());
				if (intent.getData() != null) {
					message.append(" data=").append(intent.getData().toString());
				}
				int notifType = intent.getIntExtra("com.beltenex.baby.NOTIF_TYPE", -1);
				if (notifType != -1) {
					message.append(" notif_type=").append(notifType);
				}
			}
			crashlytics.log(message.toString());
		} catch (Exception e) {
			Trace.e(TAG, "Crashlytics setup failed: " + e.getMessage());
		}
	}
}
