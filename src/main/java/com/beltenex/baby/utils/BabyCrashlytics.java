package com.beltenex.baby.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Adds the user and launch context to Crashlytics reports. Collection itself is switched on in
 * Application.onCreate.
 */
public class BabyCrashlytics {

	/**
	 * Tags reports with the server user id.
	 */
	public static void setup(Activity activity) {
		String serverId = BabyUtils.getServerId(activity);
		if (serverId != null && !serverId.isEmpty()) {
			FirebaseCrashlytics.getInstance().setUserId(serverId);
		}
	}

	/**
	 * Like setup, plus a breadcrumb naming the screen and how it was launched.
	 */
	public static void setupWithIntent(Activity activity, Intent intent) {
		setup(activity);
		FirebaseCrashlytics.getInstance().log(activity.getClass().getSimpleName() + " " + intent);
	}
}
