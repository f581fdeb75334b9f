/*
 * Wraps the app's default SharedPreferences behind a lazily created singleton, and also holds
 * process-wide state in static fields that is never persisted: login flags, cookie, header fields,
 * the duplicate list and the under-age flags. String values go through getSetting and saveSetting,
 * which append "xml" to every key and translate gender between M/F and Male/Female. getSetting
 * also passes every read through serverUrl. The boolean, int, set and delete calls use the key
 * unchanged. Each preference call first checks the static context and returns its default, null or
 * false when there is none. Writes use commit, so they block and report success.
 */
package com.beltenex.baby.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beltenex.core.SimpleCrypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Settings {
	public static final String UUID = "uuid";
	public static final String APP_VERSION = "AppVersion";
	public static final String APP_REPLACED = "AppReplaced";
	public static final String NOTIFICATION_VERSION = "notificationVersion";
	public static final String HAS_FEEDS_DB = "hasfeedsdb";
	public static final String FIRST_SYMPTOM_VISIT = "firstSymptomVisit";
	public static final String NEEDS_LOCAL_CONTENT_UPDATE = "needsLocalContentUpdate";
	public static final String CONTENT_VERSION = "contentVersion";
	public static final String LegalSettings = "legalSettings";
	public static final String LEGAL_VERSION = "legalVersion";
	public static final String DIRECTION_ZIP = "direction_zip";
	public static final String SEARCH_FILTER_KEY = "filter_key";
	public static final String ZIP = "zip";
	public static final String ADDRESS = "address";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String FIRST_TOUR_VISIT = "firstTourVisit";
	public static final String EMAIL = "email";
	public static final String SHARED_KEY_ONETRUST_SDK_ACCEPTED="onetrust_sdk_accept";

	public static final String AGE = "age";
	public static final String GENDER = "gender";
	public static final String advertising_identifier = "advertising_identifier";


	/**
	 * Held in memory only. saveLoginHeaderFields replaces the whole map and does not merge into
	 * it.
	 */
	public static Map<String, List<String>> loginHeaderFields = new HashMap<String, List<String>>();
	/**
	 * setDuplicateBabies replaces this list, and getDuplicateBabies hands back that same list
	 * object.
	 */
	public static List<String> duplicateBabies = new ArrayList<String>();

	/**
	 * Process-wide cookie kept in memory only. The instance methods saveLoginCookie and
	 * getLoginCookie read and write this static field, so every instance sees one value, and it is
	 * gone when the process ends.
	 */
	public static String _cookie = null;
	/**
	 * Static, so all instances share it. Each constructor call overwrites it.
	 */
	private static Context mContext;
	private static Settings _sd = null;

	private Settings(Context applicationContext) {
		mContext = applicationContext;
	}

	/**
	 * Both under-age flags live only in memory and start as false in every new process.
	 */
	private static boolean isUserUnderAge = false;
	private static boolean didShowUserUnderAgeMessage = false;

	public static boolean isDidShowUserUnderAgeMessage() {
		return didShowUserUnderAgeMessage;
	}

	public static void setDidShowUserUnderAgeMessage(boolean didShowUserUnderAgeMessage) {
		Settings.didShowUserUnderAgeMessage = didShowUserUnderAgeMessage;
	}

	/**
	 * False only when the instance was built with a null context. In that case the next singleton
	 * call builds a fresh instance.
	 */
	public boolean hasService() {
		return (null != mContext);
	}

	public static Settings singleton(Context applicationContext) {
		// Rebuilds when no instance exists or the last one got a null context, so a later call
		// with a real context replaces it.
		if (null == _sd || !_sd.hasService()) {
			_sd = new Settings(getApplicationContext(applicationContext));
		}
		return _sd;
	}

	/**
	 * Returns the application context when one is available, so the static field does not hold the
	 * caller's shorter-lived context. It falls back to the given context when
	 * getApplicationContext returns null, and returns null for null input.
	 */
	private static Context getApplicationContext(Context mContext) {
		Context applicationContext = mContext;
		if (null != mContext) {
			applicationContext = mContext.getApplicationContext();
		}
		if (null == applicationContext) {
			applicationContext = mContext;
		}
		return applicationContext;
	}

	/**
	 * Reads the string stored under key + "xml". For example, key "gender" reads "genderxml" and
	 * returns "M" for a stored "Male", "F" for "Female", and the stored text otherwise. With no
	 * context or no stored key the default is used. Every result, the default included, still goes
	 * through serverUrl.
	 */
	public String getSetting(final String key, final String defaultValue) {
		String value = defaultValue;
		final String keyToGet = key + "xml";
		if (mContext != null) {
			SharedPreferences defaultPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			if (defaultPreferences.contains(keyToGet)) {
				if (keyToGet.equals("genderxml")) {
					String s = defaultPreferences.getString(keyToGet, defaultValue);
					if(s.equals("Male")){
						value="M";
					}else if(s.equals("Female")){
						value="F";
					}else{
						value = defaultPreferences.getString(keyToGet, defaultValue);

					}
				}else {
					value = defaultPreferences.getString(keyToGet, defaultValue);
				}
			}
		}

		return serverUrl(mContext, value);
	}

	/**
	 * With the setting "local_server" (a base such as http://127.0.0.1:8080) present, a server URL
	 * keeps its path but points at that base instead of its own host; without it nothing changes.
	 */
	public static String serverUrl(Context context, String url) {
		// A null context or url skips the lookup, so a null url comes back null. Otherwise the
		// scheme and host, up to the first slash after them, are replaced by the base, and the
		// path and query stay.
		String base = context == null || url == null ? null
				: PreferenceManager.getDefaultSharedPreferences(context).getString("local_server", null);
		return base == null ? url : url.replaceFirst("(?i)^https?://[^/]+", base);
	}

	/**
	 * Returns null when there is no context. The save and delete helpers below check for that
	 * before writing.
	 */
	public SharedPreferences.Editor getEditor() {

		SharedPreferences.Editor retEditor = null;
		if (mContext != null) {

			SharedPreferences defaultPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			retEditor = defaultPreferences.edit();
		}
		return retEditor;
	}

	public SharedPreferences getPreferences() {

		SharedPreferences preferences = null;
		if (mContext != null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		return preferences;
	}


	/**
	 * Writes under key + "xml". For key "gender" it stores "Male" or "Female" in place of "M" or
	 * "F", so getSetting can map them back; other values are stored as given. Returns commit's
	 * result, or false when there is no context.
	 */
	public boolean saveSetting(final String key, String value) {
		final String keyToUse = key + "xml";
		boolean result = false;
		if (mContext != null) {
			if (mContext != null) {

				SharedPreferences applicationPreferences = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				final SharedPreferences.Editor appSettings = applicationPreferences
						.edit();

				if (keyToUse.equals("genderxml")) {
					if(value.equals("M")){
						value="Male";
					}else if(value.equals("F")){
						value="Female";
					}

				}
				appSettings.putString(keyToUse, value);

				// commit writes synchronously and returns whether the write succeeded.
				result = appSettings.commit();
			}
		}

		return result;
	}

	/**
	 * Removes the key exactly as given, with no "xml" suffix. A value written by saveSetting has
	 * to be removed by its suffixed name.
	 */
	public boolean deleteSetting(final String key){
		boolean result = false;
		SharedPreferences.Editor edit = getEditor();
		if (null != edit) {
			edit = edit.remove(key);
			result = edit.commit();
		}
		return result;
	}
	public boolean saveBoolean(final String key, boolean value) {
		boolean result = false;
		SharedPreferences.Editor edit = getEditor();
		if (null != edit) {
			edit = edit.putBoolean(key, value);
			result = edit.commit();
		}
		return result;
	}

	public boolean saveInt(final String key, int value) {
		boolean result = false;
		SharedPreferences.Editor edit = getEditor();
		if (null != edit) {
			edit = edit.putInt(key, value);
			result = edit.commit();
		}
		return result;
	}

	/**
	 * Uses the key unsuffixed, matching saveInt. Returns the default when there is no context or
	 * nothing is stored.
	 */
	public int getInt(final String key, int defaultValue) {

		if (mContext != null) {
			SharedPreferences defaultPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			if (defaultPreferences.contains(key)) {
				return defaultPreferences.getInt(key, defaultValue);
			}
		}
		return defaultValue;
	}

	/**
	 * Returns null when there is no context, the key is null, or nothing is stored under the key.
	 */
	public Set<String> getSet(final String key) {
		Set<String> set = null;
		if (mContext != null && key != null) {
			final SharedPreferences defaultPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			set = defaultPreferences.getStringSet(key, null);
		}
		return set;
	}

	/**
	 * Reads the current set, or an empty one if absent, adds the value to a copy and commits the
	 * copy. Adding a value already present leaves the set unchanged but still commits. Returns
	 * false with no context, a null key or a failed commit.
	 */
	public boolean addToSet(final String key, final String value) {
		boolean result = false;
		if (null != mContext && null != key) {
			Set<String> set = getSet(key);
			if (null == set) {
				set = new HashSet<String>();
			}
			// The copy is needed because the set returned by getStringSet must not be modified in
			// place.
			set = new HashSet<String>(set);
			set.add(value);
			final SharedPreferences.Editor edit = getEditor();
			if (null != edit) {
				result = edit.putStringSet(key, set).commit();
			}
		}
		return result;
	}

	/**
	 * Same copy-then-commit steps as addToSet. Removing a value that is not there still commits
	 * the unchanged set.
	 */
	public boolean removeFromSet(final String key, final String value) {
		boolean result = false;
		if (null != mContext && null != key) {
			Set<String> set = getSet(key);
			if (null == set) {
				set = new HashSet<String>();
			}
			set = new HashSet<String>(set);
			set.remove(value);
			final SharedPreferences.Editor edit = getEditor();
			if (null != edit) {
				result = edit.putStringSet(key, set).commit();
			}
		}
		return result;
	}

	/**
	 * Unsuffixed key, matching saveBoolean. Returns the default when there is no context or
	 * nothing is stored.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		if (mContext != null) {
			SharedPreferences defaultPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			if (defaultPreferences.contains(key)) {
				return defaultPreferences.getBoolean(key, defaultValue);
			}
		}
		return defaultValue;
	}

	public void saveLoginCookie(String cookie) {
		this._cookie = cookie;
	}

	public String getLoginCookie() {
		return this._cookie;
	}

	/**
	 * Keeps the caller's map reference itself, so later changes the caller makes to that map show
	 * up here.
	 */
	public void saveLoginHeaderFields(Map<String, List<String>> headerFields){
		loginHeaderFields = headerFields;
	}

	public Map<String, List<String>> getLoginHeaderFields(){
		return loginHeaderFields;
	}

	private static boolean isLoggedIn = false;
	private static boolean isConditionsUpToDate = false;
	private static boolean isDrugsUpToDate = false;
	private static boolean isFirstAidUpToDate = false;
	private static boolean isAllUpToDate = false;

	public static boolean isLoggedIn() {
		return isLoggedIn;
	}

	/**
	 * Call this method with Boolean.FALSE when logout should happen.
	 * @param isLoggedIn
     */
	public static void setLoggedIn(boolean isLoggedIn) {
		// Logging out also clears the four content up-to-date flags. Logging in leaves them as
		// they are.
		if(isLoggedIn==false){
			setConditionsUpToDate(false);
			setDrugsUpToDate(false);
			setFirstAidUpToDate(false);
			setAllUpToDate(false);
		}
		Settings.isLoggedIn = isLoggedIn;
	}

	public static boolean isConditionsUpToDate() {
		return isConditionsUpToDate;
	}

	public static void setConditionsUpToDate(boolean isConditionsUpToDate) {
		Settings.isConditionsUpToDate = isConditionsUpToDate;
	}

	public static boolean isDrugsUpToDate() {
		return isDrugsUpToDate;
	}

	public static void setDrugsUpToDate(boolean isDrugsUpToDate) {
		Settings.isDrugsUpToDate = isDrugsUpToDate;
	}

	public static boolean isFirstAidUpToDate() {
		return isFirstAidUpToDate;
	}

	public static void setFirstAidUpToDate(boolean isFirstAidUpToDate) {
		Settings.isFirstAidUpToDate = isFirstAidUpToDate;
	}

	public static boolean isAllUpToDate() {
		return isAllUpToDate;
	}

	public static void setAllUpToDate(boolean isAllUpToDate) {
		Settings.isAllUpToDate = isAllUpToDate;
	}

	/**
	 * Stores the encrypted password as "passwordxml" and the name as "usernamexml". Any exception
	 * is printed and swallowed. If encryption throws, neither value is written.
	 */
	public static void saveUserInfo(Context context, String userName, String password) {
		try {
			String encryptPassword = SimpleCrypto.encrypt("BelteNex", password);
			singleton(context).saveSetting("password", encryptPassword);
			singleton(context).saveSetting("username", userName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isUserUnderAge() {
		return isUserUnderAge;
	}

	/**
	 * Reads "pref_breastfeed" without the "xml" suffix and treats an unset value as true.
	 */
	public boolean isBreastFeedingEnabled(){
		SharedPreferences preferences=getPreferences();
		return preferences.getBoolean("pref_breastfeed", true);

	}

	public static void setUserUnderAge(boolean userUnderAge) {
		isUserUnderAge = userUnderAge;
	}

	public static void setDuplicateBabies(List<String> babiesList){
		duplicateBabies = babiesList;
	}

	public static List<String> getDuplicateBabies() {
		return duplicateBabies;
	}

	/**
	 * Stored unsuffixed through saveBoolean and getBoolean. An unset value reads as false.
	 */
	private static String SHOW_DUPLICATE_DIALOG_KEY = "showduplicatedialogkey";

	public boolean getShowDuplicateDialogShown(){
		return getBoolean(SHOW_DUPLICATE_DIALOG_KEY, false);
	}

	public void setShowDuplicateDialogShown(boolean isShown){
		saveBoolean(SHOW_DUPLICATE_DIALOG_KEY, isShown);
	}

	/**
	 * Stored as "preference_user_emailxml". When unset it returns an empty string, which still
	 * passes through serverUrl like every getSetting result.
	 */
	public String getUserEmail() {
		return getSetting("preference_user_email", "");
	}

	public void setUserEmail(String initialEmail) {
		saveSetting("preference_user_email", initialEmail);
	}

	/**
	 * Reads "FirebaseDeviceTokenxml" and gives an empty string when no token has been saved.
	 */
	public String getFirebaseToken() {
		return getSetting("FirebaseDeviceToken", "");
	}

}
