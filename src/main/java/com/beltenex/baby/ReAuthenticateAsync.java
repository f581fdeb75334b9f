/*
 * Checks on a background thread whether the stored login cookies are still valid, and reports the
 * outcome through a ReauthResult listener. doInBackground returns false at once when offline;
 * otherwise it sends the saved cookies to a URL read from settings, takes "reauth_result" from the
 * response map and notes a "timeout" failure. onPostExecute always calls the listener's
 * onPostExecute first, then, unless cancelled, onSuccess, onPasswordChanged when the
 * "password_changed" setting is true, or onFailure with the timeout reason or null.
 */
package com.beltenex.baby;

import android.app.Activity;
import android.os.AsyncTask;

import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.Trace;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public class ReAuthenticateAsync extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "ReAuthenticateAsync";
	public static final String TIMEOUT_REASON = "timeout";

	/**
	 * AsyncTask runs onPreExecute and onPostExecute on the main thread, so every callback here is
	 * delivered there.
	 */
	public interface ReauthResult {
		void onSuccess();

		void onFailure(String reason);

		void onPreExecute();

		void onPostExecute();

		void onPasswordChanged();
	}

	private ReauthResult events;
	private Activity mContext;
	/**
	 * Set during doInBackground and read in onPostExecute to choose the reason passed to
	 * onFailure.
	 */
	private boolean wasTimeout;

	public ReAuthenticateAsync (Activity context, ReauthResult events) {
		this.mContext = context;
		this.events = events;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (events != null) {
			events.onPreExecute();
		}
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		if (!Application.isOnline(this.mContext)) {
			return false;
		}
		String auth_cookies = Settings.singleton(mContext).getSetting(
				"auth_cookies", "");
		String cookie_valid_url = Settings.singleton(mContext).getSetting(
				"https://regapi.beltenex.com/regapi.svc/json2/iscookievalid", "");

		Trace.d(TAG, "Test Cookies:: " + auth_cookies + " Url:: " + cookie_valid_url);
		boolean success = false;
		// network or parse errors are treated as a failed re-authentication
		boolean result = false;
		try {
			Map<String, String> response = BabyUtils.getHttpUrlUserProfileResponseWithCookie(mContext, cookie_valid_url, auth_cookies, true);
			if (response != null) {
				// parseBoolean yields false for a missing or non-"true" value, so an absent key
				// counts as a failed check.
				success = Boolean.parseBoolean(response.get("reauth_result"));
				Trace.d(TAG, "Test ReAuthentication Check:: " + success);
				String errorMessage = response.get("failure");
				if (errorMessage != null && errorMessage.equals(TIMEOUT_REASON)) {
					this.wasTimeout = true;
				}
			}
			result = success;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		if (events != null) {
			events.onPostExecute();
		}
		// A cancelled task still tells the listener that work has ended, but delivers no success
		// or failure.
		if (isCancelled()) return;
		if (success) {
			if (events != null) {
				events.onSuccess();
			}
		} else {
			if (Settings.singleton(mContext).
					getBoolean("password_changed", false)) {
				if (events != null) {
					events.onPasswordChanged();
				}
			} else {
				if (events != null) {
					events.onFailure(this.wasTimeout ? TIMEOUT_REASON : null);
				}
			}
		}
	}
}
