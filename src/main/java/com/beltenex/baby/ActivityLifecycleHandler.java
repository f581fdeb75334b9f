package com.beltenex.baby;

import android.app.Activity;
import android.os.Bundle;

import com.beltenex.baby.utils.Settings;

/**
 * Turns the per-activity callbacks into application-wide ones: started/stopped when the first
 * activity starts or the last one stops, resumed/paused for every activity. The moment the app
 * leaves the foreground is saved under "app_background_time" so the next start can tell how long
 * it was away.
 */
public class ActivityLifecycleHandler implements android.app.Application.ActivityLifecycleCallbacks {

	public static final String APP_BACKGROUND_TIME = "app_background_time";

	public interface LifecycleListener {
		void onApplicationStopped();

		void onApplicationStarted();

		void onApplicationPaused();

		void onApplicationResumed();
	}

	private static int sStartedCount = 0;
	private static boolean sWentToBackground = true;

	private final LifecycleListener mListener;

	public ActivityLifecycleHandler(LifecycleListener listener) {
		mListener = listener;
	}

	/**
	 * True while at least one activity of the app is started.
	 */
	public static boolean isApplicationInForeground() {
		return sStartedCount > 0;
	}

	/**
	 * True once after the app was started fresh or came back from the background; reading it
	 * clears it.
	 */
	public static boolean consumeWentToBackground() {
		boolean went = sWentToBackground;
		sWentToBackground = false;
		return went;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (sStartedCount == 0) {
			// Each return to the foreground is a session; the rate and share prompts count them.
			Settings settings = Settings.singleton(activity);
			settings.saveSetting("preference_session_count",
					String.valueOf(Integer.parseInt(settings.getSetting("preference_session_count", "0")) + 1));
		}
		if (sStartedCount == 0 && mListener != null) {
			mListener.onApplicationStarted();
		}
		sStartedCount++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (mListener != null) {
			mListener.onApplicationResumed();
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (mListener != null) {
			mListener.onApplicationPaused();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (sStartedCount > 0) {
			sStartedCount--;
		}
		// Activities hosted in an ActivityGroup stop with their parent, so only the count of
		// top-level activities decides.
		if (sStartedCount == 0) {
			sWentToBackground = true;
			Settings.singleton(activity).saveSetting(APP_BACKGROUND_TIME,
					String.valueOf(System.currentTimeMillis()));
			if (mListener != null) {
				mListener.onApplicationStopped();
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
