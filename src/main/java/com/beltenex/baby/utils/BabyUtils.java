package com.beltenex.baby.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.beltenex.baby.ActivityLifecycleHandler;
import com.beltenex.baby.Application;
import com.beltenex.baby.ConfirmPinActivity;
import com.beltenex.baby.CreatePinActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.baby101.BabyRemoteArticleActivity;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.invite.api.WBInvitation;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.registration.BaseSplashStylingRegistrationActivity;
import com.beltenex.baby.settings.SettingsActivity;
import com.beltenex.baby.tracker.TrackersActivity;
import com.beltenex.baby.tracker.diaper.DiaperTrackerActivity;
import com.beltenex.baby.tracker.feeding.FeedingTrackerActivity;
import com.beltenex.baby.tracker.nursing.NursingTrackerActivity;
import com.beltenex.baby.tracker.sleep.SleepTrackerActivity;
import com.beltenex.core.SimpleCrypto;
import com.beltenex.core.UpdateProcessUtil;
import com.beltenex.image.ImageFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by most screens: login state, server id and cookies, saving and deleting
 * media rows and files, app deep links, the PIN lock on resume, connectivity and small list and
 * image helpers.
 */
public class BabyUtils {

	private static final String TAG = "BabyUtils";

	public static final String APP_SCHEME = "webmdbby";

	/** Same key the Babies queries use for encrypted user names. */
	private static final String USERNAME_CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

	private static final String SERVER_ID_KEY = "preference_server_id";
	private static final String REG_ID_KEY = "preference_reg_id";
	private static final String CACHED_TOTAL_MEMORIES_KEY = "cached_total_memories_";
	private static final String PIN_LATER_URL_KEY = "com.beltenex.baby.EXTRA_PIN_SHOWING_SO_SHOW_LOCAL_URL_LATER";

	private static final long THIRTY_MINUTES = 30L * 60L * 1000L;
	private static final long DAY = 24L * 60L * 60L * 1000L;
	private static final int DEFAULT_BATCH_SIZE = 50;
	private static final int HTTP_TIMEOUT = 30000;

	/** Tab ids MasterActivity uses for its LocalActivityManager entries. */
	private static final String JOURNAL_TAB_ID = "2131362735";

	public static final int MEDIA_TYPE_PHOTO = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	private static final String[] PHOTO_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"};
	private static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "3gpp", "mov", "m4v", "mkv", "webm", "avi"};

	// ------------------------------------------------------------------
	// Login state, server id, cookies
	// ------------------------------------------------------------------

	/**
	 * True when the stored state says the user is signed in and a session cookie is kept.
	 */
	public static boolean isLoggedInCache(Activity activity) {
		Settings settings = Settings.singleton(activity);
		boolean loggedIn = Boolean.parseBoolean(settings.getSetting("preference_logged_in_status", "false"));
		String cookies = settings.getSetting("auth_cookies", "");
		return loggedIn && cookies != null && !cookies.trim().isEmpty();
	}

	public static String getServerId(Context context) {
		return Settings.singleton(context).getSetting(SERVER_ID_KEY, "");
	}

	public static void saveServerId(Context context, String serverId) {
		Settings.singleton(context).saveSetting(SERVER_ID_KEY, serverId == null ? "" : serverId);
	}

	/**
	 * Stores the registration id carried in the login cookies ("a=1; b=2"): the value of the first
	 * cookie whose name contains "regid", ignoring case. Nothing is written when there is none.
	 */
	public static void updateRegIDinSP(Context context, String cookies) {
		if (context == null || cookies == null) {
			return;
		}
		for (String cookie : cookies.split(";")) {
			int separator = cookie.indexOf('=');
			if (separator <= 0) {
				continue;
			}
			String name = cookie.substring(0, separator).trim();
			String value = cookie.substring(separator + 1).trim();
			if (name.toLowerCase(Locale.US).contains("regid") && !value.isEmpty()) {
				Settings.singleton(context).saveSetting(REG_ID_KEY, value);
				return;
			}
		}
	}

	/**
	 * The signed-in email encrypted the way older versions stored baby user names. Empty when it
	 * cannot be encrypted.
	 */
	public static String getEncryptedEmail(MasterActivity activity) {
		String email = Settings.singleton(activity).getSetting("preference_user_email", "");
		try {
			return SimpleCrypto.encrypt(USERNAME_CRYPTO_KEY, email);
		} catch (Exception e) {
			Trace.e(TAG, "Could not encrypt email", e);
			return "";
		}
	}

	/**
	 * Older versions stored baby user names encrypted. Rows whose user name is not an email are
	 * decrypted and rewritten with the plain address; rows that decrypt to nothing usable but match
	 * the encrypted form of this user's email get the email.
	 */
	public static void cleanupUsersDb(String email) {
		if (email == null || !email.contains("@")) {
			return;
		}
		String encryptedEmail = null;
		try {
			encryptedEmail = SimpleCrypto.encrypt(USERNAME_CRYPTO_KEY, email);
		} catch (Exception e) {
			Trace.e(TAG, "Could not encrypt email", e);
		}
		List<Babies> babies = Babies.findBabies(Application.get().getDatabaseManager(),
				"username NOT LIKE ?", new String[]{"%@%"});
		if (babies == null) {
			return;
		}
		for (Babies baby : babies) {
			String username = baby.getUsername();
			String plain = null;
			if (username != null && !username.isEmpty()) {
				try {
					plain = SimpleCrypto.decrypt(USERNAME_CRYPTO_KEY, username);
				} catch (Exception e) {
					plain = null;
				}
			}
			if (plain != null && plain.contains("@")) {
				baby.setUsername(plain);
				baby.save();
			} else if (username != null && username.equals(encryptedEmail)) {
				baby.setUsername(email);
				baby.save();
			}
		}
	}

	/**
	 * Finishes every open base activity (they listen for this action).
	 */
	public static void sendLogoutBroadcast(Activity activity) {
		if (activity == null) {
			return;
		}
		Intent intent = new Intent("com.beltenex.baby.LOGOUT");
		intent.setPackage(activity.getPackageName());
		activity.sendBroadcast(intent);
	}

	/**
	 * GETs url with the session cookies. The reply's {"d":{"stat":"success"}} (or a top-level
	 * stat) gives "reauth_result" = "true"; anything else "false". A read timeout gives "failure" =
	 * "timeout". With refreshCookies, new WBMD cookies sent back replace the stored ones.
	 */
	public static Map<String, String> getHttpUrlUserProfileResponseWithCookie(Context context, String url,
			String cookies, boolean refreshCookies) throws IOException, JSONException {
		Map<String, String> result = new HashMap<String, String>();
		result.put("reauth_result", "false");
		if (url == null || url.isEmpty()) {
			result.put("failure", "no_url");
			return result;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(HTTP_TIMEOUT);
			connection.setReadTimeout(HTTP_TIMEOUT);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "application/json");
			if (cookies != null && !cookies.isEmpty()) {
				connection.setRequestProperty("Cookie", cookies);
			}
			int code;
			try {
				code = connection.getResponseCode();
			} catch (SocketTimeoutException e) {
				result.put("failure", "timeout");
				return result;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				result.put("failure", String.valueOf(code));
				return result;
			}
			String body = readStream(connection.getInputStream());
			JSONObject json = new JSONObject(body);
			JSONObject data = json.optJSONObject("d");
			if (data == null) {
				data = json;
			}
			boolean success = "success".equalsIgnoreCase(data.optString("stat", ""));
			result.put("reauth_result", String.valueOf(success));
			if (!success) {
				result.put("failure", data.optString("code", "invalid"));
			}
			if (success && refreshCookies && context != null) {
				List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
				if (setCookies != null) {
					List<String> kept = new ArrayList<String>();
					for (String header : setCookies) {
						String pair = header.split(";")[0].trim();
						if (pair.contains("WBMD")) {
							kept.add(pair);
						}
					}
					if (!kept.isEmpty()) {
						String joined = android.text.TextUtils.join("; ", kept);
						Settings.singleton(context).saveSetting("auth_cookies", joined);
						updateRegIDinSP(context, joined);
					}
				}
			}
		} finally {
			connection.disconnect();
		}
		return result;
	}

	private static String readStream(InputStream in) throws IOException {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} finally {
			reader.close();
		}
		return builder.toString();
	}

	// ------------------------------------------------------------------
	// Versions, background, PIN lock
	// ------------------------------------------------------------------

	public static String getVersionName(Context context, Class<?> cls) {
		return Application.getApplicationVersion(context);
	}

	/**
	 * True when the installed version is newer than the given one.
	 */
	public static boolean checkForAppUpgrade(String version, Activity activity) {
		return new UpdateProcessUtil(activity).updateVersion(version, getVersionName(activity, activity.getClass()));
	}

	/**
	 * True when the app last went to the background at least thirty minutes ago.
	 */
	public static boolean appBackgroundForThirtyMinutes(Application application) {
		String stored = Settings.singleton(application).getSetting(ActivityLifecycleHandler.APP_BACKGROUND_TIME, "");
		if (stored == null || stored.isEmpty()) {
			return false;
		}
		try {
			return System.currentTimeMillis() - Long.parseLong(stored) >= THIRTY_MINUTES;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * True when none of the app's activities is started any more (the user left the app).
	 */
	public static boolean isApplicationRunningInBackground(Context context) {
		return !ActivityLifecycleHandler.isApplicationInForeground();
	}

	/**
	 * Called first in every base activity's onResume. When a PIN is set and the user is signed
	 * in, the PIN screen (CreatePinActivity in sign-in mode) is shown after a cold start or a
	 * return from the background, and again while an earlier PIN prompt was left unanswered
	 * ("proceed_with_pin" / "pin_signin_skipped"). From the splash or registration screens the PIN
	 * screen goes on to home. Returns true when it started the PIN screen.
	 */
	public static boolean respondToResume(Activity activity) {
		boolean cameBack = ActivityLifecycleHandler.consumeWentToBackground();
		if (activity == null || activity instanceof CreatePinActivity
				|| activity instanceof ConfirmPinActivity) {
			return false;
		}
		Settings settings = Settings.singleton(activity);
		String pin = settings.getSetting("pin", "");
		boolean loggedIn = Boolean.parseBoolean(settings.getSetting("preference_logged_in_status", "false"));
		if (pin == null || pin.trim().isEmpty() || !loggedIn) {
			return false;
		}
		boolean pending = Boolean.parseBoolean(settings.getSetting("proceed_with_pin", "false"))
				|| settings.getBoolean("pin_signin_skipped", false);
		if (!(cameBack || pending) || Application.get().isPinVisible()) {
			return false;
		}

		Intent intent = new Intent(activity, CreatePinActivity.class);
		intent.putExtra("Show Sign In", true);
		if (activity instanceof BaseSplashStylingRegistrationActivity) {
			intent.putExtra("Show HomeScreen", true);
		}
		// Marked at once so the rest of this resume (links, notifications, start-up) waits for
		// the PIN.
		Application.get().setPinVisible(true);
		activity.startActivity(intent);
		return true;
	}

	// ------------------------------------------------------------------
	// App URLs
	// ------------------------------------------------------------------

	/**
	 * Opens a link from a notification, deep link or article. App links (webmdbby://...) are
	 * handled in the app, web links open in the remote article screen. While the PIN screen shows,
	 * an app link is kept and opened by MasterActivity after unlock. localUrl, when given, is the
	 * page the link is attributed to in the metrics.
	 */
	public static void handleAppUrls(String url, Activity activity, String localUrl) {
		if (url == null || url.trim().isEmpty() || activity == null) {
			return;
		}
		url = url.trim();
		if (url.toLowerCase(Locale.US).startsWith(APP_SCHEME + ":")) {
			if (Application.get().isPinVisible()) {
				Settings.singleton(activity).saveSetting(PIN_LATER_URL_KEY, url);
				return;
			}
			handleLocalAppUrl(url, activity, localUrl);
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			setAttribution(localUrl);
			Intent intent = new Intent(activity, BabyRemoteArticleActivity.class);
			intent.putExtra("com.beltenex.baby.EXTRA_BABY_REMOTE_URL", url);
			intent.putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", url);
			activity.startActivity(intent);
		} else {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				Trace.e(TAG, "No handler for " + url);
			}
		}
	}

	/**
	 * Opens an app link: webmdbby://home, //journal (optionally /feeding, /nursing, /sleep or
	 * /diaper), //babybook, //settings and //babyinfo switch the matching MasterActivity tab.
	 * Without a running MasterActivity it is started with the link, which it handles on resume.
	 */
	public static void handleLocalAppUrl(String url, Activity activity, String localUrl) {
		if (url == null || activity == null) {
			return;
		}
		Uri uri = Uri.parse(url.trim());
		String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
		List<String> segments = uri.getPathSegments();
		String sub = segments.isEmpty() ? "" : segments.get(0).toLowerCase(Locale.US);

		MasterActivity master = null;
		if (activity instanceof MasterActivity) {
			master = (MasterActivity) activity;
		} else if (activity.getParent() instanceof MasterActivity) {
			master = (MasterActivity) activity.getParent();
		} else if (Application.get().getMasterActivityRef() != null
				&& !Application.get().getMasterActivityRef().isFinishing()) {
			master = Application.get().getMasterActivityRef();
		}
		if (master == null) {
			Intent intent = new Intent(activity, MasterActivity.class);
			intent.setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
			return;
		}
		setAttribution(localUrl);

		if ("journal".equals(host)) {
			Class<?> tracker = null;
			if ("feeding".equals(sub)) {
				tracker = FeedingTrackerActivity.class;
			} else if ("nursing".equals(sub)) {
				tracker = NursingTrackerActivity.class;
			} else if ("sleep".equals(sub)) {
				tracker = SleepTrackerActivity.class;
			} else if ("diaper".equals(sub)) {
				tracker = DiaperTrackerActivity.class;
			}
			View journalTab = master.findViewById(R.id.menu_journal);
			if (tracker == null) {
				master.onTabClicked(journalTab, false);
			} else {
				ArrayList<String> ids = new ArrayList<String>();
				ArrayList<Intent> intents = new ArrayList<Intent>();
				ids.add(JOURNAL_TAB_ID);
				intents.add(new Intent(master, TrackersActivity.class));
				ids.add(String.valueOf(System.currentTimeMillis()));
				intents.add(new Intent(master, tracker));
				master.onTabWithoutUIClick(journalTab, ids, intents);
				master.configureTabViews(journalTab);
			}
		} else if ("babybook".equals(host) || "baby_book".equals(host)) {
			master.onTabClicked(master.findViewById(R.id.menu_baby_book), false);
		} else if ("settings".equals(host)) {
			master.onTabClicked(master.findViewById(R.id.menu_settings), false);
		} else if ("babyinfo".equals(host) || "baby_info".equals(host) || "support".equals(host)) {
			master.onTabClicked(master.findViewById(R.id.menu_baby_info), false);
		} else {
			master.onTabClicked(master.findViewById(R.id.menu_home), false);
		}
	}

	private static void setAttribution(String localUrl) {
		if (localUrl != null && !localUrl.isEmpty() && Application.get().getmBeacon() != null) {
			Application.get().getmBeacon().put("prop20", localUrl);
		}
	}

	// ------------------------------------------------------------------
	// Media rows and files
	// ------------------------------------------------------------------

	public static Photos savePhoto(Photos photo, String name, String note, long timestamp, int associationMask,
			String location, int memoryId) {
		return savePhoto(photo, name, note, timestamp, associationMask, location, memoryId, getSelectedBabyId());
	}

	/**
	 * Creates (photo null) or updates a photos row for the file name in the baby book directory
	 * (or the row's own local path), with its medium and thumbnail copies. An updated row adds
	 * associationMask to its mask and keeps its date when no timestamp is given; the row is
	 * marked dirty for the next sync.
	 */
	public static Photos savePhoto(Photos photo, String name, String note, long timestamp, int associationMask,
			String location, int memoryId, int babyId) {
		boolean isNew = photo == null;
		if (isNew) {
			photo = new Photos(Application.get().getDatabaseManager());
			photo.setBabyId(babyId);
			photo.setIsDeleted(0);
		}
		if (name != null && !name.isEmpty() && (isNew || photo.getLocalUrl() == null
				|| !(photo.getLocalUrl().endsWith("/" + name) || photo.getLocalUrl().equals(name)))) {
			String localPath = Application.get().get_babybook_directory() + name;
			photo.setLocalUrl(localPath);
			photo.setLargeUrl(localPath);
			photo.setMediumUrl(SaveMediaTask.getMediumUrl(name));
			photo.setSmallUrl(SaveMediaTask.getMediumUrl(name));
			photo.setThumbnailLocalUrl(SaveMediaTask.getThumbnailUrl(name));
			photo.setBackedUp(0);
		}
		if (note != null) {
			photo.setNote(note);
		}
		if (location != null) {
			photo.setLocationStr(location);
		}
		if (timestamp > 0) {
			photo.setTimestamp(timestamp);
		}
		photo.setAssociationMask(isNew ? associationMask : (photo.getAssociationMask() | associationMask));
		if (memoryId > 0 || isNew) {
			photo.setMemoryId(memoryId);
			photo.setMemoryGuid(getMemoryGuid(memoryId));
		}
		photo.setDirty(1);
		photo.save();
		return photo;
	}

	/**
	 * Saves the photo once per baby id: the given row for the first baby, new rows for the
	 * others. Returns the local id of the first row, -1 when nothing was saved.
	 */
	public static long savePhoto(Photos photo, String name, String note, long timestamp, int associationMask,
			String location, int memoryId, long[] babyIds) {
		if (babyIds == null || babyIds.length == 0) {
			babyIds = new long[]{getSelectedBabyId()};
		}
		long firstId = -1;
		for (int i = 0; i < babyIds.length; i++) {
			Photos saved = savePhoto(i == 0 ? photo : null, name, note, timestamp, associationMask, location,
					memoryId, (int) babyIds[i]);
			if (i == 0) {
				firstId = saved.getId();
			}
		}
		return firstId;
	}

	public static Videos saveVideo(Videos video, String name, String note, long timestamp, int associationMask,
			String location, int memoryId) {
		return saveVideo(video, name, note, timestamp, associationMask, location, memoryId, getSelectedBabyId());
	}

	private static Videos saveVideo(Videos video, String name, String note, long timestamp, int associationMask,
			String location, int memoryId, int babyId) {
		boolean isNew = video == null;
		if (isNew) {
			video = new Videos(Application.get().getDatabaseManager());
			video.setBabyId(babyId);
			video.setIsDeleted(0);
		}
		if (name != null && !name.isEmpty()) {
			video.setLocalUrl(Application.get().get_babybook_directory() + name);
			video.setThumbnailLocalUrl(SaveMediaTask.getThumbnailUrl(name));
		}
		if (note != null) {
			video.setNote(note);
		}
		if (location != null) {
			video.setLocationStr(location);
		}
		video.setTimestamp(timestamp);
		video.setAssociationMask(isNew ? associationMask : (video.getAssociationMask() | associationMask));
		if (memoryId > 0 || isNew) {
			video.setMemoryId(memoryId);
			video.setMemoryGuid(getMemoryGuid(memoryId));
		}
		video.setDirty(1);
		video.save();
		return video;
	}

	public static long saveVideo(Videos video, String name, String note, long timestamp, int associationMask,
			String location, int memoryId, long[] babyIds) {
		if (babyIds == null || babyIds.length == 0) {
			babyIds = new long[]{getSelectedBabyId()};
		}
		long firstId = -1;
		for (int i = 0; i < babyIds.length; i++) {
			Videos saved = saveVideo(i == 0 ? video : null, name, note, timestamp, associationMask, location,
					memoryId, (int) babyIds[i]);
			if (i == 0) {
				firstId = saved.getId();
			}
		}
		return firstId;
	}

	/**
	 * Releases the photo from the owner with this mask bit. Mask 0 removes it everywhere. When no
	 * owner and no memory is left, the row is marked deleted (so the deletion syncs) and its files
	 * are removed.
	 */
	public static void deletePhoto(Photos photo, int associationMask) {
		if (photo == null) {
			return;
		}
		int remaining = associationMask == 0 ? 0 : (photo.getAssociationMask() & ~associationMask);
		photo.setAssociationMask(remaining);
		boolean inMemory = associationMask != 0 && photo.getMemoryId() > 0 && (remaining & 1) != 0;
		if (remaining == 0 && !inMemory) {
			photo.setIsDeleted(1);
			deleteFiles(photo.getLocalUrl(), photo.getLargeUrl(), photo.getMediumUrl(), photo.getSmallUrl(),
					photo.getThumbnailLocalUrl());
		}
		photo.setDirty(1);
		photo.save();
	}

	public static void deleteVideo(Videos video, int associationMask) {
		if (video == null) {
			return;
		}
		int remaining = associationMask == 0 ? 0 : (video.getAssociationMask() & ~associationMask);
		video.setAssociationMask(remaining);
		boolean inMemory = associationMask != 0 && video.getMemoryId() > 0 && (remaining & 1) != 0;
		if (remaining == 0 && !inMemory) {
			video.setIsDeleted(1);
			deleteFiles(video.getLocalUrl(), video.getThumbnailLocalUrl());
		}
		video.setDirty(1);
		video.save();
	}

	private static void deleteFiles(String... paths) {
		for (String path : paths) {
			if (path == null || path.isEmpty() || path.startsWith("http")) {
				continue;
			}
			File file = new File(Uri.parse(path).getPath() != null ? Uri.parse(path).getPath() : path);
			if (file.exists() && !file.delete()) {
				Trace.w(TAG, "Could not delete " + file.getPath());
			}
		}
	}

	private static String getMemoryGuid(int memoryId) {
		if (memoryId <= 0) {
			return null;
		}
		Memories memory = Memories.getMemoryById(Application.get().getDatabaseManager(), memoryId);
		return memory == null ? null : memory.getGuid();
	}

	private static int getSelectedBabyId() {
		try {
			return Integer.parseInt(Settings.singleton(Application.get())
					.getSetting("preference_selected_baby", "1"));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/**
	 * Non-deleted photos and videos of the baby that belong to a baby-book memory, newest first.
	 */
	public static List<Object> getBabyBookMedia(int babyId) {
		List<Object> media = new ArrayList<Object>();
		List<Photos> photos = Photos.findNonDeletedManyByBabyId(Application.get().getDatabaseManager(), babyId,
				"timestamp DESC");
		if (photos != null) {
			for (Photos photo : photos) {
				if (photo.getMemoryId() > 0) {
					media.add(photo);
				}
			}
		}
		List<Videos> videos = Videos.findNonDeletedManyByBabyId(Application.get().getDatabaseManager(), babyId,
				"timestamp DESC");
		if (videos != null) {
			for (Videos video : videos) {
				if (video.getMemoryId() > 0) {
					media.add(video);
				}
			}
		}
		Collections.sort(media, new Comparator<Object>() {
			@Override
			public int compare(Object left, Object right) {
				long l = timestampOf(left);
				long r = timestampOf(right);
				return l == r ? 0 : (l < r ? 1 : -1);
			}
		});
		return media;
	}

	private static long timestampOf(Object media) {
		if (media instanceof Photos) {
			return ((Photos) media).getTimestamp();
		} else if (media instanceof Videos) {
			return ((Videos) media).getTimestamp();
		}
		return 0;
	}

	private static long serverCreateDateOf(Object media) {
		if (media instanceof Photos) {
			return ((Photos) media).getServerCreateDateAsLong();
		} else if (media instanceof Videos) {
			return ((Videos) media).getServerCreateDateAsLong();
		}
		return 0;
	}

	public static boolean hasEntryPastOrEqualServerCreateDate(List<Object> media, long serverCreateDate) {
		if (media != null) {
			for (Object item : media) {
				if (serverCreateDateOf(item) >= serverCreateDate) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Oldest server create date first.
	 */
	public static void sortMediaServerCreateDate(List<Object> media) {
		if (media == null) {
			return;
		}
		Collections.sort(media, new Comparator<Object>() {
			@Override
			public int compare(Object left, Object right) {
				long l = serverCreateDateOf(left);
				long r = serverCreateDateOf(right);
				return l == r ? 0 : (l < r ? -1 : 1);
			}
		});
	}

	public static int getCachedTotalMemories(MasterActivity activity) {
		return Settings.singleton(activity).getInt(CACHED_TOTAL_MEMORIES_KEY + getSelectedBabyId(), -1);
	}

	public static void saveCachedTotalMemories(MasterActivity activity, int total) {
		Settings.singleton(activity).saveInt(CACHED_TOTAL_MEMORIES_KEY + getSelectedBabyId(), total);
	}

	/**
	 * Rows of both cursors, photos first. Column lookups go to the cursor of the current row.
	 */
	public static Cursor getMergedCursor(Cursor first, Cursor second) {
		List<Cursor> cursors = new ArrayList<Cursor>();
		if (first != null) {
			cursors.add(first);
		}
		if (second != null) {
			cursors.add(second);
		}
		if (cursors.isEmpty()) {
			return null;
		}
		return new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
	}

	// ------------------------------------------------------------------
	// Babies and sync rules
	// ------------------------------------------------------------------

	/**
	 * True when the signed-in user has babies and every one of them was shared by another
	 * account.
	 */
	public static boolean areAllCurrentUserBabiesFromCollaboration(Activity activity) {
		String email = Settings.singleton(activity).getSetting("preference_user_email", "");
		List<Babies> babies = Babies.findBabies(Application.get().getDatabaseManager(),
				"username = ? COLLATE NOCASE AND is_deleted = 0", new String[]{email});
		if (babies == null || babies.isEmpty()) {
			return false;
		}
		for (Babies baby : babies) {
			if (baby.isOwner()) {
				return false;
			}
		}
		return true;
	}

	public static long getDaysSinceBirth(String babyId) {
		Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", babyId);
		if (baby == null) {
			return 0;
		}
		return (System.currentTimeMillis() - baby.getDob()) / DAY;
	}

	public static long getSelectedBabyCurrentWeek(Context context) {
		Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id",
				Settings.singleton(context).getSetting("preference_selected_baby", "1"));
		if (baby == null) {
			return 0;
		}
		return DateUtil.getCurrentWeek(baby.getDob());
	}

	/**
	 * Media is downloaded only for a synced baby whose opt-in is on, and while online.
	 */
	public static boolean shouldDownloadMedia(Context context, Babies baby) {
		return baby != null && hasMediaOptIn(context, baby) && hasDependentId(baby) && isOnline(context);
	}

	public static boolean shouldUploadPhotoData(Context context, Babies baby) {
		return baby != null && hasMediaOptIn(context, baby) && hasDependentId(baby)
				&& !getServerId(context).isEmpty();
	}

	/** As the photo services decide: an owned baby follows the account's photo opt-in, a shared one its own media opt-in. */
	private static boolean hasMediaOptIn(Context context, Babies baby) {
		if (!baby.isOwner()) {
			return baby.getMediaOptInBool();
		}
		Account account = Account.findOneWithUserId(Application.get().getDatabaseManager(), getServerId(context));
		return account == null || account.getPhotoOptInBool();
	}

	/**
	 * Media entries go to the data service only for babies known to it (with a dependent id).
	 */
	public static boolean shouldUploadMediaPapiData(Babies baby) {
		return baby != null && hasDependentId(baby);
	}

	private static boolean hasDependentId(Babies baby) {
		return baby.getDependentId() != null && !baby.getDependentId().isEmpty();
	}

	// ------------------------------------------------------------------
	// Lists and batches
	// ------------------------------------------------------------------

	public static List<List<String>> getBatches(List<String> items) {
		return getBatches(items, DEFAULT_BATCH_SIZE);
	}

	/**
	 * Splits items into consecutive lists of at most batchSize; none for an empty list.
	 */
	public static List<List<String>> getBatches(List<String> items, int batchSize) {
		List<List<String>> batches = new ArrayList<List<String>>();
		if (items == null || items.isEmpty()) {
			return batches;
		}
		int size = batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE;
		for (int start = 0; start < items.size(); start += size) {
			batches.add(new ArrayList<String>(items.subList(start, Math.min(start + size, items.size()))));
		}
		return batches;
	}

	public static void combineNonNull(List<WBInvitation> source, List<WBInvitation> destination) {
		if (source == null || destination == null) {
			return;
		}
		for (WBInvitation invitation : source) {
			if (invitation != null) {
				destination.add(invitation);
			}
		}
	}

	public static List<WBInvitation> getListWithNonNullObjects(List<WBInvitation> list) {
		List<WBInvitation> result = new ArrayList<WBInvitation>();
		combineNonNull(list, result);
		return result;
	}

	/**
	 * "[1,2,3]" to a list of longs; null for null or unparsable text.
	 */
	public static ArrayList<Long> stringToArrayList(String text) {
		if (text == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(text);
			ArrayList<Long> list = new ArrayList<Long>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getLong(i));
			}
			return list;
		} catch (JSONException e) {
			Trace.e(TAG, "Not a list of numbers: " + text);
			return null;
		}
	}

	public static String arrayListToString(ArrayList<Long> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (Long value : list) {
				array.put(value);
			}
		}
		return array.toString();
	}

	// ------------------------------------------------------------------
	// Connectivity and threads
	// ------------------------------------------------------------------

	public static boolean isOnline(Context context) {
		return context != null && Application.isOnline(context);
	}

	public static boolean isConnectedWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isConnectedCellular(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	// ------------------------------------------------------------------
	// Files, images and orientation
	// ------------------------------------------------------------------

	/**
	 * The file path behind a picked content or file Uri; null when the provider has no local file
	 * (for example a cloud item), or an http url when that is all it offers.
	 */
	public static String getFilePathFromURI(Uri uri, Activity activity) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme()) || uri.getScheme() == null) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			Trace.e(TAG, "Could not resolve " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 1 for a photo file, 2 for a video file (by extension), -1 for anything else.
	 */
	public static int getMediaTypeFromUri(String path) {
		if (path == null) {
			return -1;
		}
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot == path.length() - 1) {
			return -1;
		}
		String extension = path.substring(dot + 1).toLowerCase(Locale.US);
		for (String photo : PHOTO_EXTENSIONS) {
			if (photo.equals(extension)) {
				return MEDIA_TYPE_PHOTO;
			}
		}
		for (String video : VIDEO_EXTENSIONS) {
			if (video.equals(extension)) {
				return MEDIA_TYPE_VIDEO;
			}
		}
		return -1;
	}

	/**
	 * The EXIF orientation (ExifInterface.ORIENTATION_*) of the file; normal when unreadable.
	 */
	public static int getImageOrientation(Uri uri) {
		if (uri == null || uri.getPath() == null) {
			return ExifInterface.ORIENTATION_NORMAL;
		}
		try {
			ExifInterface exif = new ExifInterface(uri.getPath());
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	/**
	 * Rewrites a rotated JPEG upright and resets its EXIF orientation to normal.
	 */
	public static void correctImageOrientation(Context context, Uri uri) {
		int orientation = getImageOrientation(uri);
		int degrees;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			degrees = 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			degrees = 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			degrees = 270;
		} else {
			return;
		}
		String path = uri.getPath();
		Bitmap source = null;
		Bitmap rotated = null;
		try {
			source = BitmapFactory.decodeFile(path);
			if (source == null) {
				return;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			FileOutputStream out = new FileOutputStream(path);
			try {
				rotated.compress(Bitmap.CompressFormat.JPEG, 95, out);
			} finally {
				out.close();
			}
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
			exif.saveAttributes();
		} catch (IOException | OutOfMemoryError e) {
			Trace.e(TAG, "Could not correct orientation of " + path);
		} finally {
			if (rotated != null && rotated != source) {
				rotated.recycle();
			}
			if (source != null) {
				source.recycle();
			}
		}
	}

	public static int dpToPx(int dp, DisplayMetrics metrics) {
		return Math.round(dp * metrics.density);
	}

	public static int getStatusBarHeight(Resources resources) {
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/**
	 * A plain background in the baby's colour ("#RRGGBB"); null when the colour is missing or
	 * invalid.
	 */
	public static Drawable getHeaderBackgroundDrawableId(Context context, String color) {
		if (color == null || color.isEmpty()) {
			return null;
		}
		try {
			return new ColorDrawable(Color.parseColor(color.startsWith("#") ? color : "#" + color));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static void loadImageResizable(Object source, View view, Object placeholder, ImageFetcher fetcher,
			Resources resources, double heightRatio, View progressView) {
		loadImageResizable(source, view, placeholder, fetcher, resources, heightRatio, 1f, progressView);
	}

	/**
	 * Has fetcher load a drawable id, a file path or an http(s) url into view, sized to the screen
	 * width by heightRatio of the screen height and scaled by scale. progressView is visible while
	 * loading.
	 */
	public static void loadImageResizable(final Object source, final View view, Object placeholder,
			ImageFetcher fetcher, final Resources resources, double heightRatio, float scale,
			final View progressView) {
		if (source == null || view == null || resources == null || fetcher == null) {
			return;
		}
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float factor = scale > 0 ? scale : 1f;
		fetcher.loadImage(source, view, Math.max(1, (int) (metrics.widthPixels * factor)),
				Math.max(1, (int) (metrics.heightPixels * heightRatio * factor)), null, progressView);
	}

	// ------------------------------------------------------------------
	// Dialogs and intents
	// ------------------------------------------------------------------

	/**
	 * Sends an HTML report by email through the system chooser.
	 */
	public static void launchEmailChooser(Activity activity, String chooserTitle, String subject, String htmlBody) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody == null ? "" : htmlBody));
		try {
			activity.startActivity(Intent.createChooser(intent, chooserTitle));
		} catch (android.content.ActivityNotFoundException e) {
			SettingsActivity.launchGmail(htmlBody, subject, "", activity);
		}
	}

	private static final String[] PHOTO_ENVIRONMENTS = {"Production", "Development", "Perf", "QA00", "QA01"};

	/**
	 * Test option: picks the server environment ("regtype") the photo service talks to and
	 * reloads it.
	 */
	public static void showPhotoOptionsDialog(final AppCompatActivity activity) {
		String current = Settings.singleton(activity).getSetting("regtype", "Production");
		int checked = 0;
		for (int i = 0; i < PHOTO_ENVIRONMENTS.length; i++) {
			if (PHOTO_ENVIRONMENTS[i].equals(current)) {
				checked = i;
			}
		}
		new AlertDialog.Builder(activity)
				.setTitle("Photo Options")
				.setSingleChoiceItems(PHOTO_ENVIRONMENTS, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Settings.singleton(activity).saveSetting("regtype", PHOTO_ENVIRONMENTS[which]);
						PhotoDataManager.getInstance(activity).refreshEnvironment();
						dialog.dismiss();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * Gallery picking for photos and videos together.
	 */
	public static class PhotoOrVideoPicker {

		public static final int REQUEST_CHOOSE_PHOTO_OR_VIDEO = 1017;

		/**
		 * Opens a picker for images and videos; the result arrives with request code 1017.
		 */
		public static void handleChoosePhotoOrVideo(Activity activity) {
			if (activity == null) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/* video/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
			try {
				activity.startActivityForResult(intent, REQUEST_CHOOSE_PHOTO_OR_VIDEO);
			} catch (android.content.ActivityNotFoundException e) {
				Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
				fallback.setType("*/*");
				fallback.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
				fallback.addCategory(Intent.CATEGORY_OPENABLE);
				activity.startActivityForResult(fallback, REQUEST_CHOOSE_PHOTO_OR_VIDEO);
			}
		}
	}
}
