/*
 * Acts as the process-wide object that the rest of the app reaches through get(). onCreate sets
 * up, in this order, crash reporting, a local photo-upload receiver, storage paths, the two
 * database managers, migrations of stored settings, a rotating session id, lifecycle tracking and
 * the consent SDK. Screens exchange integer-coded Message objects through addHandler,
 * removeHandler and sendLocalMessage, which share one handler list and one queue of undelivered
 * messages under lock1. Other callers use it to read network location and turn it into a place
 * name, to launch camera, camcorder and gallery intents, to show one progress dialog at a time,
 * and to set or cancel AlarmManager broadcasts for prebirth, weekly, feeding and nursing
 * reminders. The remaining setters write environment-specific URLs into Settings and hold small
 * pieces of shared UI state.
 */
package com.beltenex.baby;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welrafen.onetrust.manager.OneTrustManager;
import com.beltenex.baby.camera.CameraActivity;
import com.beltenex.baby.database.ContentDbManager;
import com.beltenex.baby.database.DbManager;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.invite.OnPhotoUploaded;
import com.beltenex.baby.notifications.FeedBroadcast;
import com.beltenex.baby.notifications.HomeBroadcast;
import com.beltenex.baby.notifications.NursingBroadcast;
import com.beltenex.baby.notifications.PrebirthBroadcast;
import com.beltenex.baby.notifications.WeekBroadcast;
import com.beltenex.baby.onetrust.OneTrustHelper;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.registration.LoginActivity;
import com.beltenex.baby.update.UpdateData;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.MediaNameFactory;
import com.beltenex.baby.utils.MemoryUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.SimpleCrypto;
import com.beltenex.image.ImageCache;
import com.beltenex.image.ImageFetcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives application start, stop, pause and resume events from the ActivityLifecycleHandler
 * registered in onCreate, and mirrors them into the static isInBackground flag.
 */
public class Application extends MultiDexApplication implements ActivityLifecycleHandler.LifecycleListener {
    /**
     * Persistent label key that configureComScore attaches to each client, carrying 1 for opt-in
     * and 0 otherwise.
     */
    private final String COMSCORE_USER_CONSENT_KEY = "cs_ucfr";
    /**
     * Publisher id passed to each PublisherConfiguration built in configureComScore.
     */
    private final String COMSCORE_PUBLISHER_ID = "YOUR_COMSCORE_PUBLISHER_ID";

    private ImageFetcher mImageFetcher;

    /**
     * Ad environment code written by setAdsEnvType: 1 for Development, 2 for Perf, 0 for anything
     * else, and -1 until that method runs.
     */
    public int ENV = -1;

    /**
     * Assigned in onCreate and returned by get(), so it is null for any code that runs before
     * onCreate reaches that assignment.
     */
    private static Application mInstance;

    private LocationManager mLocationManager;
    private static final String TAG = "Application";
    /**
     * Last known network position, with latitude in x and longitude in y, or null when no fix has
     * been seen yet.
     */
    private PointF mCurrLocation;

    private MasterActivity mMasterActivityRef;

    private ProgressDialog mProgressDialog;

    /**
     * True while the dialog opened by showProgress counts as on screen; while it is true,
     * showProgress opens no second dialog.
     */
    private boolean mProgressVisible;

    public boolean mIsPinVisble = false;

    /**
     * Registered receivers of local messages, kept in registration order, which is the order
     * sendLocalMessage tries them; read and changed only while holding lock1.
     */
    private List<ApplicationMessageHandler> mHandlers;

    /**
     * Messages waiting for a handler: any message sent while no handler is registered, plus
     * messages of kinds 4 to 9, 11 and 12 that every handler refused. Guarded by lock1.
     */
    private List<Message> mUnhandledMessages;

    private UpdateData mDownloadUpdate = null;

    /**
     * Content version reported by getContentVersion, 4 until setContentVersion changes it.
     */
    private int mCurrentContentVersion = 4;

    private Hashtable<String, String> mBeacon = new Hashtable<String, String>();

    private DbManager mDbManager;

    private ContentDbManager mContentDbManager;

    private String mApp_Directory;

    private String mBabyBook_Directory;

    private String mDB_Directory;

    private boolean isAppActiveForSplash;

    private boolean isAppActive;

    private MediaNameFactory mMediaNameFactory;

    public static boolean isInBackground = false;

    private String mLastPageViewed;

    /**
     * Random token naming the dialog that showProgress currently owns; a dismiss listener resets
     * the progress state only while its own token is still the current one.
     */
    private static String lastProgress;

    /**
     * Settings flag, true by default, that keeps cancelLocalNotifications trying until one full
     * pass finishes without an exception.
     */
    private static final String CANCEL_LOCAL_NOTIF_KEY = "app_boy_local_notifs_should_cancel";

    /**
     * Monitor guarding mHandlers and mUnhandledMessages in addHandler, removeHandler and
     * sendLocalMessage.
     */
    private final Object lock1 = new Object();

    /**
     * Result of checkForValidInstall: SAVED_PATH_NOT_FOUND or APP_DIRECTORY_NOT_FOUND, or -1 when
     * both directories checked out; no code here ever sets NO_PATH_FOUND.
     */
    private int mDirectoryLocationStatus = -1;
    public static final int NO_PATH_FOUND = 1;
    public static final int SAVED_PATH_NOT_FOUND = 2;
    public static final int APP_DIRECTORY_NOT_FOUND = 3;

    private boolean mMemoryAvailable = true;

    /**
     * Cache directory name handed to ImageCacheParams in getNewImageFetcher.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";

    /**
     * Receiver for the local photo_upload_complete broadcast, created and registered in
     * registerAppWideReceivers.
     */
    private BroadcastReceiver onPhotoUploaded;

    /**
     * Runs once per process before any activity. The order of steps matters: the Babies queries
     * further down go through get() and getDatabaseManager, so mInstance and the managers must be
     * set first, and the version checks must read the stored version before it is overwritten near
     * the end.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Enables Crashlytics crash collection at runtime.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Register app-wide broadcast receivers
        this.registerAppWideReceivers();

        Log.i(TAG, "Application onCreate");
        try {
            // Loads and initializes the AsyncTask class on the thread that runs onCreate, which is
            // the main thread, before any other code gets to touch the class first.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Resolves the storage paths and records the directory status before anything reads
        // getApp_Directory or the derived directories.
        checkForValidInstall();
        mInstance = this;
        // The handler list and the queue must exist before signOutUser below, because
        // clearPreferencesBeforeSignout sends a message through them.
        this.mHandlers = new ArrayList<ApplicationMessageHandler>();
        this.mUnhandledMessages = new ArrayList<Message>();

        initLocationManager();

        // Opens both database managers; the Babies queries below depend on getDatabaseManager
        // returning a live one.
        reloadDatabaseManagers();

        initializeAdLibrary();

        // Version stored by the previous run, 1.6 when the setting has never been written; the
        // checks that follow compare against this old value.
        String appVersion = Settings.singleton(this).getSetting("preference_app_version", "1.6");
        if (appVersion.equalsIgnoreCase("1.9.4")) {
            boolean dataLoss = false;
            List<Babies> baby = Babies.findAllObjects(Application.get().getDatabaseManager(), null);

            // check if baby usernames exist that differ only by case
            ArrayList<Babies> tempbaby = new ArrayList<Babies>();
            // tempbaby only ever receives the first baby, because it is added to only while empty,
            // so each later baby is compared with that first one; a later baby whose username is
            // null is skipped.
            for (Babies b : baby) {
                if (dataLoss == true) {
                    break;
                }
                if (!tempbaby.isEmpty()) {
                    for (Babies dbbaby : tempbaby) {
                        if (dataLoss == true) {
                            break;
                        }
                        if (b.getUsername() != null && b.getUsername().equalsIgnoreCase(dbbaby.getUsername())) {
                            // Names that match ignoring case but differ exactly are what sets
                            // dataLoss; an exact duplicate does not.
                            if (!b.getUsername().equals(dbbaby.getUsername())) {
                                dataLoss = true;
                            }
                        }
                    }
                } else {
                    tempbaby.add(b);
                }
            }
            if (dataLoss == true) {
                Settings.singleton(this).saveBoolean("SHOW_DATA_LOSS_MSG", true);
            }
        }

        // For a signed-in user coming from 1.6.1 to 1.6.4, the stored email is decrypted with a
        // fixed key; an empty stored email, a failed decryption or a result without @ signs the
        // user out.
        if (appVersion.equalsIgnoreCase("1.6.1") || appVersion.equalsIgnoreCase("1.6.2")
                || appVersion.equalsIgnoreCase("1.6.3") || appVersion.equalsIgnoreCase("1.6.4")) {
            if (Settings.singleton(this).getSetting("preference_logged_in_status", "false").equalsIgnoreCase("true")) {
                String user_name = Settings.singleton(this).getSetting("preference_user_email", "");

                if (!user_name.equalsIgnoreCase("")) {
                    String email = "";
                    try {
                        // On an exception email stays empty, which then fails the @ test below and
                        // leads to sign-out.
                        email = SimpleCrypto.decrypt("YOUR_CRYPTO_KEY", user_name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!email.contains("@")) {
                        signOutUser();
                    }
                    // Runs after any signOutUser call above, so the decrypted value, possibly
                    // empty, replaces the value that sign-out just cleared.
                    Settings.singleton(this).saveSetting("preference_user_email", email);
                } else {
                    signOutUser();
                }
            }
        }

        // clean users db if babies exist whose username is not an email
        int cnt = Babies.findAllBabiesAsList(Application.get().getDatabaseManager(), "username not like \"%@%\"", null)
                .size();
        // When any username lacks @, a signed-in user whose stored email has @ keeps the session
        // and the users table is cleaned for that email; everyone else is signed out.
        if (cnt > 0) {
            if (Settings.singleton(this).getSetting("preference_logged_in_status", "false").equalsIgnoreCase("true")
                    && Settings.singleton(this).getSetting("preference_user_email", "").contains("@")) {
                BabyUtils.cleanupUsersDb(Settings.singleton(this).getSetting("preference_user_email", ""));
            } else {
                signOutUser();
            }
        }

        // Records the running version and restarts the session count at 1 whenever it differs from
        // the stored one, which is the case on every first launch after an upgrade.
        if (!appVersion.equalsIgnoreCase(BabyUtils.getVersionName(this, this.getClass()))) {
            Settings.singleton(this).saveSetting("preference_app_version", BabyUtils.getVersionName(this, this.getClass()));
            Settings.singleton(this).saveSetting("preference_session_count", "1");
        }

        // First run: nextInt(21) yields 0 to 20 and 0 is moved to 1, so the starting id lies in 1
        // to 20, the same range the wrap below keeps.
        if (Settings.singleton(this).getSetting("session_id", "").equals("")) {
            int ranNum = new Random().nextInt(21);

            if (ranNum == 0)
                ranNum = ranNum + 1;

            Settings.singleton(this).saveSetting("session_id", "" + ranNum);
        } else {
            if (BabyUtils.appBackgroundForThirtyMinutes(this)) {
                // session_id must hold an integer string here, or parseInt throws. A stored 20 is
                // written back as 1, and any other value is advanced by one.
                int sessionId = Integer.parseInt(Settings.singleton(this).getSetting("session_id", ""));

                if (sessionId == 20)
                    sessionId = 1;
                else
                    sessionId = sessionId + 1;

                Settings.singleton(this).saveSetting("session_id", "" + sessionId);
            }
        }

        // From here on, the lifecycle callbacks at the end of this class keep isInBackground in
        // step with the activities.
        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler(this));

        // Starts the OneTrustManager SDK, then lets OneTrustHelper register its receiver against
        // this context.
        OneTrustManager.INSTANCE.initSDK(this);

        OneTrustHelper.INSTANCE.registerBroadcastReceiver(this);
    }

    private void initializeAdLibrary() {
        // initialize Ad library
    }

    /**
     * Registers OnPhotoUploaded with LocalBroadcastManager, so only photo_upload_complete
     * broadcasts sent inside this process reach it.
     */
    private void registerAppWideReceivers() {
        IntentFilter photoUploadIntentFilter = new IntentFilter("photo_upload_complete");
        onPhotoUploaded = new OnPhotoUploaded();
        LocalBroadcastManager.getInstance(this).registerReceiver(onPhotoUploaded, photoUploadIntentFilter);
    }

    /**
     * Builds a comScore publisher client whose persistent label cs_ucfr is 1 for opt-in and 0 for
     * opt-out, adds it to the global configuration and starts Analytics. Each call adds one more
     * client before starting again.
     */
    public void configureComScore(final boolean isOptIn) {
        HashMap<String, String> clabels = new HashMap<>();

        clabels.put(COMSCORE_USER_CONSENT_KEY, String.valueOf(isOptIn ? 1 : 0));

        PublisherConfiguration c = new PublisherConfiguration.Builder().secureTransmission(true)
                .publisherId(COMSCORE_PUBLISHER_ID).persistentLabels(clabels).build();
        Analytics.getConfiguration().addClient(c);
        Analytics.start(getApplicationContext());
    }

    /**
     * Clears the stored session, then opens LoginActivity with RunStartUp set to false.
     * FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
     * which has no task of its own.
     */
    private void signOutUser() {
        clearPreferencesBeforeSignout();
        Intent similarNameIntent = new Intent(this, LoginActivity.class);
        similarNameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        similarNameIntent.putExtra("RunStartUp", false);
        startActivity(similarNameIntent);
    }

    /**
     * Blanks the login, PIN, registration and cookie settings and deletes two flags outright, then
     * sends message kind 3. That kind is not one of the retained kinds, so current handlers get
     * it; with no handler registered it is queued and then discarded by the clearUnhandledMessages
     * call right after.
     */
    public void clearPreferencesBeforeSignout() {
        Settings.singleton(this).saveSetting("preference_reg_id", "");
        Settings.singleton(this).saveSetting("preference_logged_in_status", "false");
        Settings.singleton(this).saveSetting("pin", "");
        Settings.singleton(this).saveSetting("PinCreated", "false");
        Settings.singleton(this).saveSetting("preference_user_email", "");
        Settings.singleton(this).saveSetting("preference_user_password", "");
        Settings.singleton(this).saveSetting("preference_app_upgrade", "false");
        Settings.singleton(this).deleteSetting("pin_creation_skipped");
        Settings.singleton(this).deleteSetting("is_app_version_upgraded");
        Settings.singleton(this).saveSetting("auth_cookies", "");
        Application.get().sendLocalMessage(Message.obtain(null, 3));

        Application.get().clearUnhandledMessages();
    }

    /**
     * Deletes every entry of the app's private data directory, found as the parent of getCacheDir,
     * except the entry named lib, recursing into folders through deleteDir.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                }
            }
        }
    }

    /**
     * Deletes depth first: a directory's children go before the directory itself, and the first
     * child that fails to delete stops the walk and returns false, leaving the remaining entries
     * in place. A null argument returns false, and a plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else {
            return dir != null && dir.delete();
        }
    }

    /**
     * Derives the parent of the app directory and checks that it exists and is readable and
     * writable, then that the app directory exists, recording the first problem found. The app,
     * BabyBook and general.db paths are stored whatever the outcome.
     */
    public void checkForValidInstall() {
        //see if app directory and parent exist on SD card

        String appPath = MemoryUtil.getAppDirectoryPath(this);
        String tempPath;

        //test if final / exists, otherwise two / will be removed
        if (appPath.endsWith("/") && appPath.substring(0, appPath.length() - 1).contains("/"))
            tempPath = appPath.substring(0, appPath.substring(0, appPath.length() - 1).lastIndexOf("/"));
        else
            tempPath = appPath.substring(0, appPath.lastIndexOf("/"));

        File parentDir = new File(tempPath);
        File appDir = new File(appPath);

        //is parent dir readable/writable?
        if (!parentDir.exists() || !parentDir.canRead() || !parentDir.canWrite()) {
            this.setDirectoryLocationStatus(SAVED_PATH_NOT_FOUND);
        } else {
            //is app dir found?
            if (!appDir.exists()) {
                this.setDirectoryLocationStatus(APP_DIRECTORY_NOT_FOUND);
            }
        }

        this.setApp_Directory(MemoryUtil.getAppDirectoryPath(this));

        // Both subpaths are appended directly to the app path, as BabyBook/ and general.db/.
        this.set_babybook_directory(MemoryUtil.getAppDirectoryPath(this) + "BabyBook/");
        this.set_database_directory(MemoryUtil.getAppDirectoryPath(this) + "general.db/");
    }

    /**
     * Reports whether the network location provider is enabled, creating the LocationManager first
     * when needed.
     */
    public boolean isNetworkProviderOn() {
        initLocationManager();
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public MasterActivity getMasterActivityRef() {
        return mMasterActivityRef;
    }

    public void setMasterActivityRef(MasterActivity mMasterActivityRef) {
        this.mMasterActivityRef = mMasterActivityRef;
    }

    /**
     * Seeds mCurrLocation from the last network fix or clears it, then asks for network updates at
     * most every five minutes with no minimum distance. Updates arrive later on mLocationListener;
     * a SecurityException caused by a missing location permission is caught here and only printed.
     */
    public void startLocationUpdates() {
        initLocationManager();

        Location lastLoc = getLastKnownLocation();

        if (lastLoc != null) {
            resetLocation((float) lastLoc.getLatitude(), (float) lastLoc.getLongitude());
        } else {
            mCurrLocation = null;
        }

        // start listening for provider events and see if we can't get a more
        // up-to-date location
        try {
            long MIN_TIME = 5 * 60 * 1000;// five minutes
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME,
                    0, mLocationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the point with a new object, so anyone holding the old PointF keeps the old
     * coordinates.
     */
    public void resetLocation(float newLatitude, float newLongitude) {
        mCurrLocation = null;
        mCurrLocation = new PointF(newLatitude, newLongitude);
    }

    /**
     * Does nothing when the manager was never created.
     */
    public void stopLocationUpdates() {
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * Starts updates on first use. The result can still be null right after that call, because
     * when no last known fix exists a position only arrives later through the listener.
     */
    public PointF getCurrentLocation() {
        if (mCurrLocation == null) {
            startLocationUpdates();
        }
        return mCurrLocation;
    }

    /**
     * Creates the LocationManager once; getLastKnownLocation and the update methods depend on it
     * having run.
     */
    public void initLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Returns the first geocoder match for the location, or null when the location is null, no
     * address matches or the lookup throws.
     */
    public Address getAddress(Location l, Context c) {

        Geocoder geocoder;
        List<Address> addresses = null;
        geocoder = new Geocoder(c, Locale.getDefault());

        if (l != null) {
            try {
                Log.d(TAG, "Trying to geoCode " + l.getLatitude() + "," + l.getLongitude());

                // Asks for at most one result; the lookup blocks the calling thread until it
                // answers.
                addresses = geocoder.getFromLocation(l.getLatitude(), l.getLongitude(), 1);

                if (addresses.size() > 0) {
                    return addresses.get(0);
                } else {
                    Log.w(TAG, "Address not found for " + l.getLatitude() + ", " + l.getLongitude());
                }
            } catch (Exception ex) {
                Log.w(TAG, "Exception retrieving address: " + ex.toString());
            }
        }

        return null;
    }

    /**
     * Returns the network provider's last fix, or null when ACCESS_COARSE_LOCATION is not granted.
     * mLocationManager must already be set by initLocationManager or the call fails.
     */
    public Location getLastKnownLocation() {
        Location lastLoc;

        lastLoc = null;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            lastLoc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return lastLoc;
    }

    /**
     * Formats locality and admin area as "City, Region": locality Springfield with admin area
     * Illinois gives "Springfield, Illinois", an admin area alone gives that area, and a null
     * location, no address, both parts missing or any exception gives Location Unavailable.
     */
    public String getAddressStringFromLocation(Location location) {
        String addrFormatted = "";
        String defaultString = "Location Unavailable";

        try {
            if (location != null) {
                Address myAddress = getAddress(location, this);

                if (myAddress != null) {
                    String localityPart = myAddress.getLocality();
                    String adminPart = myAddress.getAdminArea();

                    if (localityPart != null) {
                        addrFormatted += localityPart;
                    }

                    if (adminPart != null) {
                        if (addrFormatted.length() > 0) {
                            addrFormatted += ", " + myAddress.getAdminArea();
                        } else {
                            addrFormatted += myAddress.getAdminArea();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Failed to get address string from location");
            return defaultString;
        }

        if (addrFormatted.equals("")) {
            return defaultString;
        } else {
            return addrFormatted;
        }
    }

    /**
     * Only onLocationChanged does work; the three provider callbacks are empty.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        // The first fix creates the point; later fixes write latitude and longitude into the
        // existing PointF in place, so a caller holding that object sees the new values.
        @Override
        public void onLocationChanged(Location newLoc) {
            try {
                if (mCurrLocation == null) {
                    resetLocation((float) newLoc.getLatitude(), (float) newLoc.getLongitude());
                    return;
                }
                float dist[] = new float[3];
                Location.distanceBetween(mCurrLocation.x, mCurrLocation.y, newLoc.getLatitude(),
                        newLoc.getLongitude(), dist);

                mCurrLocation.x = (float) newLoc.getLatitude();
                mCurrLocation.y = (float) newLoc.getLongitude();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public static Application get() {
        return mInstance;
    }

    /**
     * Adds a handler only when it is not already registered, and only then replays the queue
     * through sendLocalMessage, so the new handler and the existing ones each get a chance at
     * every waiting message.
     */
    public void addHandler(ApplicationMessageHandler handler) {
        synchronized (lock1) {
            if (!mHandlers.contains(handler)) {
                mHandlers.add(handler);
                int i;
                if (mUnhandledMessages.size() > 0) {
                    // Replays the queue oldest first. The count is fixed at the starting size, so
                    // any kind 4 to 9, 11 or 12 message that sendLocalMessage puts back on the queue is not
                    // replayed again in this pass. The nested sendLocalMessage call takes lock1
                    // again, which works because Java monitors are reentrant.
                    for (i = mUnhandledMessages.size(); i > 0; i--) {
                        sendLocalMessage(mUnhandledMessages.get(0));
                        // Removing index 0 pairs with get(0): the replayed message is always the
                        // head, while any message put back by sendLocalMessage goes to the tail.
                        mUnhandledMessages.remove(0);
                    }
                }
            }
        }
    }

    /**
     * Unregistering leaves the queue untouched; messages already waiting stay there for the next
     * handler that is added.
     */
    public void removeHandler(ApplicationMessageHandler handler) {
        synchronized (lock1) {
            mHandlers.remove(handler);
        }
    }

    /**
     * With no handler registered, a message is queued unless it is already waiting. Otherwise
     * handlers are tried in registration order until one returns true.
     */
    public void sendLocalMessage(Message m) {
        synchronized (lock1) {
            Log.d(TAG, "Test Bundle Handler data:: " + m.what);
            if (mHandlers.size() == 0) {
                if (!mUnhandledMessages.contains(m)) {
                    mUnhandledMessages.add(m);
                }
            } else {
                boolean handled = false;

                // these messages are kept for later if no handler takes them
                if (m.what == 4 || m.what == 9
                        || m.what == 5 || (m.what == 6) || (m.what == 7) || (m.what == 8) || m.what == 11 || m.what == 12) {
                    for (ApplicationMessageHandler handler : mHandlers) {
                        handled = handler.handleMessage(m);

                        if (handled) {
                            break;
                        }
                    }

                    // A retained kind refused by every handler goes to the back of the queue to be
                    // replayed when another handler is added; any other kind that no handler
                    // accepts is dropped.
                    if (!handled) {
                        mUnhandledMessages.add(m);
                    }
                } else {
                    // A handler may remove itself (14, 15) while the list is walked: walk a copy
                    // and skip the ones already removed.
                    for (ApplicationMessageHandler handler : new ArrayList<ApplicationMessageHandler>(mHandlers)) {
                        if (!mHandlers.contains(handler)) continue;
                        handled = handler.handleMessage(m);

                        if (handled) {
                            break;
                        }
                    }
                }
            }
        }

    }

    public void setUpdateData(UpdateData ud) {
        this.mDownloadUpdate = ud;
    }

    public UpdateData getUpdateData() {
        return this.mDownloadUpdate;
    }

    public void setContentVersion(int version) {
        this.mCurrentContentVersion = version;
    }

    public int getContentVersion() {
        return this.mCurrentContentVersion;
    }

    /**
     * Release database object
     */
    @Override
    public void onTerminate() {
        // Closes both managers before the base call. Android calls onTerminate only in emulated
        // process environments, so on devices the managers are not closed through this path.
        mDbManager.close();
        mContentDbManager.close();
        super.onTerminate();
    }

    /**
     * Getter method for the mDbManager property
     *
     * @return mDbManager object
     */
    public DbManager getDatabaseManager() {
        return mDbManager;
    }

    /**
     * Getter method for the mContentDbManager property
     */
    public ContentDbManager getContentDbManager() {
        return this.mContentDbManager;
    }

    /**
     * Closes and replaces only the content manager; the main DbManager stays open.
     */
    public void reloadContentDatabaseManagers() {
        if (this.mContentDbManager != null) {
            this.mContentDbManager.close();
            this.mContentDbManager = null;
        }

        this.mContentDbManager = new ContentDbManager(this);
    }

    /**
     * Closes each open manager before opening its replacement, so this method never leaves two
     * instances of either alive.
     */
    public void reloadDatabaseManagers() {
        if (this.mDbManager != null) {
            this.mDbManager.close();
            this.mDbManager = null;
        }

        if (this.mContentDbManager != null) {
            this.mContentDbManager.close();
            this.mContentDbManager = null;
        }

        this.mDbManager = new DbManager(this);
        this.mContentDbManager = new ContentDbManager(this);
    }

    /**
     * Same as the no-argument form, except that DbManager opens at the given path; the content
     * manager always opens with its default constructor.
     */
    public void reloadDatabaseManagers(String path) {
        if (this.mDbManager != null) {
            this.mDbManager.close();
            this.mDbManager = null;
        }

        if (this.mContentDbManager != null) {
            this.mContentDbManager.close();
            this.mContentDbManager = null;
        }

        this.mDbManager = new DbManager(this, path);
        this.mContentDbManager = new ContentDbManager(this);
    }

    /**
     * Returns the shared MediaNameFactory, creating it on first use
     */
    public MediaNameFactory getMediaNameFactory() {
        if (mMediaNameFactory == null) {
            mMediaNameFactory = new MediaNameFactory();
        }

        return mMediaNameFactory;
    }

    // facebook
    public void storeFacebookToken(String token) {
        Settings.singleton(this).saveSetting("facebook_token", token);
    }

    /**
     * Writes the expiry as a long under facebok_token_expires through the Settings editor and
     * commits synchronously; getFacebookExpires and removeAuthentication use the same key
     * spelling.
     */
    public void storeFacebookExpires(long token) {
        Settings.singleton(this).getEditor().putLong("facebok_token_expires", token).commit();
    }

    public void storeFacebookName(String token) {
        Settings.singleton(this).saveSetting("facebook_name", token);
    }

    public String getFacebookToken() {
        return Settings.singleton(this).getSetting("facebook_token", null);
    }

    public long getFacebookExpires() {
        // Reads the default shared preferences directly and returns 0 when no expiry was stored.
        return PreferenceManager.getDefaultSharedPreferences(this).getLong("facebok_token_expires", 0);
    }

    public String getFacebookName() {
        return Settings.singleton(this).getSetting("facebook_name", null);
    }

    public void removeAuthentication() {
        // Removes the token, expiry and name in a single commit.
        Settings.singleton(this).getEditor().remove("facebook_token").remove("facebok_token_expires")
                .remove("facebook_name").commit();
    }

    /**
     * Looks up the package of the given context and returns its versionName, or an empty string
     * when the package cannot be found.
     */
    public static String getApplicationVersion(Context con) {

        String appVersion = "";
        try {
            ComponentName comp = new ComponentName(con, con.getClass());

            PackageInfo pinfo = con.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            appVersion = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /*
     * This method returns a boolean value indicating whether the device is connected to the internet
     *
     * @param ac - the calling context
     */
    public static boolean isOnline(Context ac) {
        ConnectivityManager cm = (ConnectivityManager) ac.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as online; no active network gives false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * This method launches the user's photo gallery
     */
    public void onChoosePhotoClick(Activity activity) {
        Intent intent;

        intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        intent.setType("image/*");

        // Request code 1002 identifies the picked image in the activity's onActivityResult.
        activity.startActivityForResult(intent, 1002);
    }

    public void onChoosePhotoOrVideoClick(Activity activity) {

        BabyUtils.PhotoOrVideoPicker.handleChoosePhotoOrVideo(activity);
    }

    /**
     * This method launches the platform camera app
     */
    public void launchCamera(Activity activity, Integer camPermissionCode) {

        if (activity == null) {
            return;
        }

        int cameraPermissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);

        int storagePermissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted. When either is missing, both are
        // requested under code 1001, the same code the capture result uses, and nothing is
        // launched.
        if (cameraPermissionCheck == PackageManager.PERMISSION_GRANTED && storagePermissionCheck == PackageManager.PERMISSION_GRANTED) {

            // Type 0 is passed both here and to updateLastMediaId below, while the camcorder path
            // passes 1; the capture app writes its photo to the returned URI.
            Uri imageUri = getMediaNameFactory().updateAndReturnMediaNameAsUri(0, activity);

            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                    imageUri);

            getMediaNameFactory().updateLastMediaId(activity, 0);

            activity.startActivityForResult(takePhotoIntent, 1001);

        } else {

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1001);

        }
    }

    /**
     * Checks external storage instead of permissions and lets the caller choose the result code;
     * when storage is missing, unreadable or not writable, only a toast appears.
     */
    public void launchCameraWithRequestCode(Activity activity, int requestCode) {
        if (Environment.getExternalStorageDirectory().exists()
                && Environment.getExternalStorageDirectory().canWrite()
                && Environment.getExternalStorageDirectory().canRead()) {

            Uri imageUri = getMediaNameFactory().updateAndReturnMediaNameAsUri(0, activity);

            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                    imageUri);
            getMediaNameFactory().updateLastMediaId(activity, 0);
            activity.startActivityForResult(takePhotoIntent, requestCode);

        } else {
            Toast.makeText(getApplicationContext(), "Please insert SD card before using the camera.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method launches the platform camcorder app
     */
    public void launchCamcorder(Activity activity) {

        int cameraPermissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);

        int storagePermissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (cameraPermissionCheck == PackageManager.PERMISSION_GRANTED && storagePermissionCheck == PackageManager.PERMISSION_GRANTED) {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            // Only on models whose name contains Nexus is an output URI supplied; elsewhere the
            // capture app chooses where to save the video. The last media id of type 1 is recorded
            // either way.
            if (Build.MODEL.contains("Nexus")) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        getMediaNameFactory().updateAndReturnMediaNameAsUri(1, activity));
            }

            getMediaNameFactory().updateLastMediaId(activity, 1);

            // Code 1026 serves both the capture result and the permission request below.
            activity.startActivityForResult(takeVideoIntent, 1026);

        } else {

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1026);

        }


    }

    /**
     * This method launches the CameraActivity, set to video mode
     */
    public void onNewVideoClick(Activity activity) {
        // Opens the in-app CameraActivity rather than a system capture app, passing media type 2
        // and expecting its result under code 1003.
        Intent intent = new Intent(activity, CameraActivity.class);

        // We want to start the camera in video mode
        intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 2);

        activity.startActivityForResult(intent, 1003);
    }

    // utility for a progress dialog
    public void showProgressDialogIfNecessary(Context c, int operationCount, String title, String msg) {
        // Shows the dialog only when no operation is counted: a count of 0 or below shows it, a
        // count of 3 does not.
        if (operationCount <= 0) {
            Application.get().showProgress(c, title, msg);
        }
    }

    /**
     * Colors the header for the baby whose id is stored in preference_selected_baby, defaulting to
     * id 1, and leaves the header as it is when that baby or its drawable is missing.
     */
    public void setHeaderColor(View header) {
        String babyId = Settings.singleton(getApplicationContext()).getSetting("preference_selected_baby", "1");
        Babies aBaby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", babyId);

        if (aBaby != null) {
            Drawable babyHeader = BabyUtils.getHeaderBackgroundDrawableId(this, aBaby.getAndroidColor());
            if (babyHeader != null) {
                header.setBackgroundDrawable(babyHeader);
            }
        }
    }

    /**
     * Cancelable form of the four-argument showProgress.
     */
    public synchronized void showProgress(Context context, String title, String message) {
        showProgress(context, title, message, true);
    }

    /**
     * Opens at most one dialog: while mProgressVisible is true, later calls return without showing
     * anything. Each dialog gets a fresh UUID token in lastProgress so that its dismiss listener
     * can tell whether it is still the current one; exceptions while showing are printed and
     * swallowed.
     */
    public synchronized void showProgress(Context context, String title, String message, boolean cancelable) {
        try {
            if (mProgressVisible) {
                return;
            }

            lastProgress = UUID.randomUUID().toString();

            mProgressDialog = ProgressDialog.show(context, title, message, true, true);
            mProgressVisible = true;

            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                // Captures the token that was current when this dialog was created.
                private final String lastProgressAtCreation = lastProgress;

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A dialog that closes after hideProgress reset the state, or after a newer
                    // dialog replaced its token, leaves mProgressVisible alone; only the current
                    // dialog's own dismissal clears it.
                    boolean doProgressNullification = lastProgress != null && lastProgressAtCreation != null
                            && lastProgress.equals(lastProgressAtCreation);
                    if (doProgressNullification) {
                        mProgressVisible = false;
                        lastProgress = null;
                    }
                }
            });

            // ProgressDialog.show made the dialog cancelable; callers asking for a non-cancelable
            // dialog turn off both back-button and outside-touch cancel here.
            if (!cancelable) {
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The finally block resets the flag, dialog and token even when dismiss throws, so the next
     * showProgress is not blocked; the dismiss listener then finds no token and changes nothing.
     */
    public synchronized void hideProgress() {
        if (mProgressVisible && mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                mProgressVisible = false;
                mProgressDialog = null;
                lastProgress = null;
            }
        }
    }

    /**
     * Schedules one wake-up alarm at 19:00 on the given date, keeping that time's minutes and
     * seconds, and only when that moment is still ahead. Example: an earliestDob at 10:30 becomes
     * 19:30 the same day. Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent
     * with fresh extras, so the alarm set here replaces an earlier prebirth alarm.
     */
    public void configurePrebirthNotifications(AlarmManager am, long earliestDob, boolean lastNotification) {
        Calendar dob = Calendar.getInstance();
        dob.setTimeInMillis(earliestDob);
        dob.set(Calendar.HOUR_OF_DAY, 19);

        Calendar today = Calendar.getInstance();
        if (dob.getTimeInMillis() > today.getTimeInMillis()) {
            Intent intent = new Intent(getApplicationContext(), PrebirthBroadcast.class);
            intent.putExtra("com.beltenex.baby.babyProfile.BABY_DOB", dob.getTimeInMillis());
            intent.putExtra("com.beltenex.baby_LAST_NOTIFICATION", lastNotification);
            PendingIntent prepregSender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.set(AlarmManager.RTC_WAKEUP, dob.getTimeInMillis(), prepregSender);
        }
    }

    /**
     * Runs the cancel pass while the stored flag is true, its default, and clears the flag only
     * after a pass completes without an exception, so a failed pass is retried on the next call.
     */
    public void cancelLocalNotifications() {
        boolean shouldCancel = Settings.singleton(this).getBoolean(CANCEL_LOCAL_NOTIF_KEY, true);
        boolean canceledSuccessfully = false;

        if (shouldCancel) {
            canceledSuccessfully = cancelAllCurrentUserLocalNotifications();
        }

        if (canceledSuccessfully) {
            Settings.singleton(this).saveBoolean(CANCEL_LOCAL_NOTIF_KEY, false);
        }
    }

    /**
     * Cancels alarms for each non-null baby of the current user; returns true even when the user
     * has no babies, and false on any exception that reaches it.
     */
    private boolean cancelAllCurrentUserLocalNotifications() {
        try {
            List<Babies> babies = BabyDataManager.getCurrentUserBabies(this, null, null);
            for (Babies baby : babies) {
                if (baby != null) {
                    cancelLocalNotifications("" + baby.getId());
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Cancels the request-code-0 HomeBroadcast and WeekBroadcast alarms, then reads
     * local_notification.json from the app directory and cancels each future weekly alarm rebuilt
     * from its entries. Because the caller loops over babies, the two plain cancels run again for
     * each baby.
     */
    private void cancelLocalNotifications(String babyId) {
        // FLAG_UPDATE_CURRENT creates the PendingIntent when none exists, so cancelNotification
        // always gets a non-null sender here.
        PendingIntent notifCenterSender = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(
                        getApplicationContext(), HomeBroadcast.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        cancelNotification(notifCenterSender);

        PendingIntent weeklySender = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(
                        getApplicationContext(), WeekBroadcast.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        cancelNotification(weeklySender);

        Babies aBaby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", babyId);
        // Without the baby's record there is no birth date to schedule from, so the file is not
        // read.
        if (aBaby == null) {
            return;
        }
        long dob = aBaby.getDob();
        int daysFromDob;
        String hour;
        String min;
        String destination;

        String directory = MemoryUtil.getAppDirectoryPath(getApplicationContext());
        File dir = new File(directory);
        File localNotificationsFile = new File(dir, "local_notification.json");

        StringBuilder text = new StringBuilder();

        try {
            try (BufferedReader br = new BufferedReader(new FileReader(localNotificationsFile))) {
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            }

            // Text that is not JSON, or that lacks the local_notifications array, throws
            // JSONException, which is logged below.
            JSONObject json = new JSONObject(text.toString());

            JSONArray localNotifs = json.getJSONArray("local_notifications");
            long daysSinceBirth = BabyUtils.getDaysSinceBirth(babyId);
            int notifCount = 0;

            for (int i = 0; i < localNotifs.length(); i++) {
                // notifCount starts at 0 and the test is <= 10, so at most eleven future entries
                // are matched before the loop breaks; past entries and entries with empty copy do
                // not count.
                if (notifCount <= 10) {
                    JSONObject aNotification = localNotifs.getJSONObject(i);

                    daysFromDob = aNotification.getInt("days_from_birthdate");

                    hour = aNotification.getString("hour");

                    min = aNotification.getString("min");

                    destination = aNotification.getString("destination");

                    String draftCopy = aNotification.getString("draft_copy");
                    // Entries with empty copy are skipped before any defaults are applied.
                    if (draftCopy.isEmpty()) {
                        continue;
                    }

                    // Blank fields take defaults: hour 19, minute 00 and the home destination.
                    if (hour.isEmpty()) {
                        hour = "19";//7PM
                    }

                    if (min.isEmpty()) {
                        min = "00";
                    }

                    if (destination.isEmpty()) {
                        destination = "webmdbby://home";
                    }


                    // Only entries later than the baby's current age are handled. Example:
                    // days_from_birthdate 7 with hour 9 and min 30 gives 09:30:00.000 seven days
                    // after the birth date.
                    if (daysFromDob > daysSinceBirth) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(dob);
                        cal.add(Calendar.DATE, daysFromDob);
                        // A non-numeric hour or minute throws NumberFormatException, which neither
                        // catch below handles; it reaches cancelAllCurrentUserLocalNotifications,
                        // which then returns false.
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                        cal.set(Calendar.MINUTE, Integer.parseInt(min));
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);

                        int localnotifcode = (int) cal.getTimeInMillis() / 1000;

                        // The rebuilt intent must match the scheduled one in component and data
                        // URI, because PendingIntent matching ignores extras; the destination set
                        // as data is what tells the entries apart.
                        Intent intent = new Intent(getApplicationContext(), WeekBroadcast.class)
                                .putExtra("message", draftCopy)
                                .putExtra("destination", destination)
                                .putExtra("WeeklyRequestCode", localnotifcode)
                                .putExtra("com.beltenex.baby.NOTIF_TYPE", 1)
                                .setData(Uri.parse(destination));

                        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                        // FLAG_NO_CREATE returns null instead of creating anything when no
                        // matching PendingIntent with this request code exists, so only alarms
                        // that were actually set get cancelled.
                        PendingIntent pendingIntent =
                                PendingIntent.getBroadcast(getApplicationContext(), (int) cal.getTimeInMillis() / 1000,
                                        intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);

                        Log.v(TAG, pendingIntent == null ? "Pending indent not found" : "Pending indent found");

                        if (pendingIntent != null) {
                            am.cancel(pendingIntent);
                        }

                        ++notifCount;
                    }
                } else {
                    // We've reached the end of the weekly look-ahead, nobody needs to be
                    // notified for any more weeks than the set maximum, abort the loop
                    break;
                }

            }
        } catch (IOException e) {
            // A missing or unreadable file ends this baby's pass with a log entry; nothing is
            // thrown, so the caller still counts the pass as a success.
            Log.e("LocalNotifications", e.getMessage());
        } catch (JSONException e) {
            Log.w(TAG, "Json exception");
            e.printStackTrace();
        }
    }

    /**
     * Replaces any pending feeding alarm with one firing at millis, using request code 0 and "Time
     * to feed!" when no text is given. An intent with no data and the feeding intent with a data
     * URI are different PendingIntents, so both are cancelled first to clear whichever was set.
     */
    public void scheduleFeedingNotification(String feedReminder, long millis) {
        if (feedReminder == null || feedReminder.isEmpty()) {
            feedReminder = "Time to feed!";
        }

        int requestCode = 0;

        cancelNotification(PendingIntent.getBroadcast(getApplicationContext(), requestCode, new Intent(
                        getApplicationContext(), FeedBroadcast.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));

        cancelNotification(getPendingIntentForFeeding(feedReminder, requestCode,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT puts the new message into the extras of the same PendingIntent, and
        // setting an alarm for it replaces any earlier time.
        am.set(AlarmManager.RTC_WAKEUP, millis,
                getPendingIntentForFeeding(feedReminder, requestCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Nursing counterpart of scheduleFeedingNotification, using request code 2002 and "Time to
     * nurse!" as the default text.
     */
    public void scheduleNursingNotification(String nuresingReminder, long millis) {
        if (nuresingReminder == null || nuresingReminder.isEmpty()) {
            nuresingReminder = "Time to nurse!";
        }

        int requestCode = 2002;

        cancelNotification(PendingIntent.getBroadcast(getApplicationContext(), requestCode, new Intent(
                        getApplicationContext(), NursingBroadcast.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));

        cancelNotification(getPendingIntentForNursing(nuresingReminder, requestCode,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, millis,
                getPendingIntentForNursing(nuresingReminder, requestCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Builds the FeedBroadcast PendingIntent whose data URI is the feeding journal destination;
     * with FLAG_NO_CREATE it returns null when no such PendingIntent exists.
     */
    private PendingIntent getPendingIntentForFeeding(String message, int requestCode, int flag) {
        String destination = "webmdbby://journal/feeding";

        Intent intent = new Intent(getApplicationContext(), FeedBroadcast.class)
                .putExtra("message", message)
                .putExtra("destination", destination)
                .putExtra("com.beltenex.baby.NOTIF_TYPE", 1)
                .setData(Uri.parse(destination));

        return PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, flag);
    }

    /**
     * Same as the feeding builder but for NursingBroadcast and the nursing journal destination.
     */
    private PendingIntent getPendingIntentForNursing(String message, int requestCode, int flag) {
        String destination = "webmdbby://journal/nursing";

        Intent intent = new Intent(getApplicationContext(), NursingBroadcast.class)
                .putExtra("message", message)
                .putExtra("destination", destination)
                .putExtra("com.beltenex.baby.NOTIF_TYPE", 1)
                .setData(Uri.parse(destination));

        return PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, flag);
    }

    /**
     * Ignores null, which the FLAG_NO_CREATE lookups return when nothing is scheduled.
     */
    public void cancelNotification(PendingIntent sender) {
        if (sender != null) {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(sender);
        }
    }

    public String getLastPageViewed() {
        return mLastPageViewed;
    }

    public void setLastPageViewed(String mLastPageViewed) {
        this.mLastPageViewed = mLastPageViewed;
    }

    /**
     * Matches case-sensitively: Development gives 1, Perf gives 2, and any other value gives 0. A
     * null envType throws.
     */
    public void setAdsEnvType(String envType) {

        if (envType.equals("Development"))
            ENV = 1;
        else if (envType.equals("Perf"))
            ENV = 2;
        else
            ENV = 0;


    }


    /**
     * Stores the version and legal-update URLs; Development and Perf share the same host, and
     * every other value gets the production pair.
     */
    public void setDataType(String envType, Context cxt) {
        if (envType.equals("Development")) {
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("version_url", "https://203.0.113.10/baby/ver.txt");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("legal_update_url",
                    "https://203.0.113.10/baby/android/legal-%d.zip");
        } else if (envType.equals("Perf")) {
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("version_url", "https://203.0.113.10/baby/ver.txt");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("legal_update_url",
                    "https://203.0.113.10/baby/android/legal-%d.zip");

        } else {
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("version_url",
                    "https://img.health.example/baby-app-updates/android/ver.txt");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("legal_update_url",
                    "https://img.health.example/mobile-app-updates/legal-%d.zip");
        }
    }

    /**
     * Refreshes PhotoDataManager first, then writes seven registration and API URLs for
     * Development, Perf, QA01 or QA00; any other value gets the production set.
     */
    public void setRegistrationType(String envType, Context cxt) {
        PhotoDataManager.getInstance(cxt).refreshEnvironment();

        if (envType.equals("Development")) {

            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("registration_url",
                    "https://member.dev01.health.example/register?returl=healthapp://signup-success&appid=YOUR_APP_ID");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("login_url",
                    "https://member.dev01.health.example/signin?returl=healthapp://signin-success&appid=YOUR_APP_ID");

            // This setting's key is itself a full URL string, and readers must use that exact
            // string as the key.
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("https://regapi.beltenex.com/regapi.svc/json2/iscookievalid",
                    "https://member.dev01.health.example/api/reg/regapi.svc/json2/iscookievalid");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("invite_url", "https://invapi.dev01.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("user_profile_url",
                    "https://member.dev01.health.example/api/reg/regapi.svc/json2/user");

            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("registration_base_url",
                    "https://member.dev01.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("api_base_url",
                    "https://www.dev01.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("reg_base_url",
                    "https://member.dev01.health.example/api/reg");
        } else if (envType.equals("Perf")) {
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("registration_url",
                    "https://member.perf.health.example/register?returl=healthapp://signup-success&appid=YOUR_APP_ID");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("login_url",
                    "https://member.perf.health.example/signin?returl=healthapp://signin-success&appid=YOUR_APP_ID");

            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("https://regapi.beltenex.com/regapi.svc/json2/iscookievalid",
                    "https://regapi.perf.health.example/regapi.svc/json2/iscookievalid");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("invite_url", "https://invapi.perf.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("user_profile_url",
                    "https://regapi.perf.health.example/regapi.svc/json2/user");

            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("registration_base_url",
                    "https://member.perf.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("api_base_url",
                    "https://www.perf.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("reg_base_url",
                    "https://regapi.perf.health.example");
        } else if (envType.equals("QA01")) {
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("registration_url",
                    "https://member.qa01.health.example/register?returl=healthapp://signup-success&appid=YOUR_APP_ID");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("login_url",
                    "https://member.qa01.health.example/signin?returl=healthapp://signin-success&appid=YOUR_APP_ID");

            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("https://regapi.beltenex.com/regapi.svc/json2/iscookievalid",
                    "https://member.qa01.health.example/api/reg/regapi.svc/json2/iscookievalid");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("invite_url",
                    "https://member.qa01.health.example/api/invitation");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("user_profile_url",
                    "https://member.qa01.health.example/api/reg/regapi.svc/json2/user");

            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("registration_base_url",
                    "https://member.qa01.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("api_base_url",
                    "https://www.qa01.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("reg_base_url",
                    "https://regapi.qa01.health.example");


        } else if (envType.equals("QA00")) {
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("registration_url",
                    "https://member.qa00.health.example/register?returl=healthapp://signup-success&appid=YOUR_APP_ID");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("login_url",
                    "https://member.qa00.health.example/signin?returl=healthapp://signin-success&appid=YOUR_APP_ID");

            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("https://regapi.beltenex.com/regapi.svc/json2/iscookievalid",
                    "https://member.qa00.health.example/api/reg/regapi.svc/json2/iscookievalid");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("invite_url",
                    "https://member.qa00.health.example/api/invitation");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("user_profile_url",
                    "https://member.qa00.health.example/api/reg/regapi.svc/json2/user");

            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("registration_base_url",
                    "https://member.qa00.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("api_base_url",
                    "https://www.qa00.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("reg_base_url",
                    "https://regapi.qa00.health.example");
        } else {
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("registration_url",
                    "https://member.health.example/register?returl=healthapp://signup-success&appid=YOUR_APP_ID");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("login_url",
                    "https://member.health.example/signin?returl=healthapp://signin-success&appid=YOUR_APP_ID");

            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("https://regapi.beltenex.com/regapi.svc/json2/iscookievalid",
                    "https://regapi.health.example/regapi.svc/json2/iscookievalid");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("invite_url",
                    "https://member.health.example/api/invitation");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("user_profile_url",
                    "https://regapi.health.example/regapi.svc/json2/user");

            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("registration_base_url",
                    "https://www.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("api_base_url",
                    "https://www.health.example");
            com.beltenex.baby.utils.Settings.singleton(cxt).saveSetting("reg_base_url",
                    "https://regapi.health.example");
        }
    }

    /**
     * @return the mBeacon
     */
    public Hashtable<String, String> getmBeacon() {
        return mBeacon;
    }

    /**
     * @param mBeacon the mBeacon to set
     */
    public void setmBeacon(Hashtable<String, String> mBeacon) {
        this.mBeacon = mBeacon;
    }

    /**
     * @return the mBabyBook_Directory
     */
    public String get_babybook_directory() {
        return mBabyBook_Directory;
    }

    /**
     * @param _babybook_directory the mBabyBook_Directory to set
     */
    public void set_babybook_directory(String _babybook_directory) {
        this.mBabyBook_Directory = _babybook_directory;
    }

    /**
     * @return the mDB_Directory
     */
    public String get_database_directory() {
        return mDB_Directory;
    }

    /**
     * @param _database_directory the mDB_Directory to set
     */
    public void set_database_directory(String _database_directory) {
        this.mDB_Directory = _database_directory;
    }

    /**
     * @return the mApp_Directory
     */
    public String getApp_Directory() {
        // Filled by checkForValidInstall during onCreate with the path from MemoryUtil.
        return mApp_Directory;
    }

    /**
     * @param mApp_Directory the mApp_Directory to set
     */
    public void setApp_Directory(String mApp_Directory) {
        this.mApp_Directory = mApp_Directory;
    }

    /**
     * @return the mDirectoryLocationStatus
     */
    public int getDirectoryLocationStatus() {
        return mDirectoryLocationStatus;
    }

    /**
     * @param directoryLocationStatus the mDirectoryLocationStatus to set
     */
    public void setDirectoryLocationStatus(int directoryLocationStatus) {
        this.mDirectoryLocationStatus = directoryLocationStatus;
    }

    /**
     * @return the mMemoryAvailable
     */
    public boolean isMemoryAvailable() {
        return mMemoryAvailable;
    }

    /**
     * @param memoryAvailable the mMemoryAvailable to set
     */
    public void setMemoryAvailable(boolean memoryAvailable) {
        this.mMemoryAvailable = memoryAvailable;
    }

    /**
     * @return the mProgressVisible
     */
    public boolean isProgressVisible() {
        return mProgressVisible;
    }

    /**
     * @param mProgressVisible the mProgressVisible to set
     */
    public void setProgressVisible(boolean mProgressVisible) {
        this.mProgressVisible = mProgressVisible;
    }

    /**
     * reset mUnhandledMessages list
     */
    public void clearUnhandledMessages() {
        // Drops every queued message, retained kinds still waiting for a handler included.
        this.mUnhandledMessages = new ArrayList<Message>();
    }

    /**
     * @return the mIsPinVisble
     */
    public boolean isPinVisible() {
        return mIsPinVisble;
    }

    /**
     * @param isPinVisble the mIsPinVisble to set
     */
    public void setPinVisible(boolean isPinVisble) {
        this.mIsPinVisble = isPinVisble;
    }

    /**
     * Creates the shared fetcher on the first call; the FragmentManager passed then hosts its
     * cache, and later arguments are ignored until setImageFetcher replaces the fetcher.
     */
    public ImageFetcher getImageFetcher(FragmentManager fm) {
        if (mImageFetcher == null) {
            mImageFetcher = getNewImageFetcher(fm);
        }
        return mImageFetcher;
    }

    public void setImageFetcher(ImageFetcher value) {
        this.mImageFetcher = value;
    }

    /**
     * Builds a fresh fetcher each call with a 0.25 memory-cache fraction, no fade-in and the
     * serial executor, so loads through it run one at a time.
     */
    public ImageFetcher getNewImageFetcher(FragmentManager fm) {
        ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        imageCacheParams.setMemCacheSizePercent(0.25f);
        ImageFetcher imageFetcher = new ImageFetcher(this);
        imageFetcher.setImageFadeIn(false);
        imageFetcher.addImageCache(fm, imageCacheParams);
        imageFetcher.setExecutorForLoadImage(AsyncTask.SERIAL_EXECUTOR);
        // decode resources at half resolution
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // inSampleSize 2 halves width and height, so an 800 by 600 resource decodes at 400 by 300,
        // a quarter of the pixels.
        decodeOptions.inSampleSize = 2;
        imageFetcher.setGlobalDecodeResourceOptions(decodeOptions);
        imageFetcher.setGlobalIgnoreResizeForDecodeResource(true);
        imageFetcher.setGlobalIgnoreResizeForHttpBitmap(true);
        return imageFetcher;
    }

    public void setIsAppActiveForSplash(boolean isAppActive) {
        this.isAppActiveForSplash = isAppActive;
    }

    public boolean isAppActiveForSplash() {
        return isAppActiveForSplash;
    }

    public void setIsAppActive(boolean isAppActive) {
        this.isAppActive = isAppActive;
    }

    public boolean isAppActive() {
        return isAppActive;
    }

    /**
     * Pause and stop both mark the app as in the background; start and resume clear the mark.
     */
    @Override
    public void onApplicationStopped() {
        Log.d("saved: ", "onApplicationStopped");
        isInBackground = true;
    }

    @Override
    public void onApplicationStarted() {
        Log.d("saved: ", "onApplicationStarted");
        isInBackground = false;
    }

    @Override
    public void onApplicationPaused() {
        Log.d("saved: ", "onApplicationPaused");
        isInBackground = true;
    }

    @Override
    public void onApplicationResumed() {
        Log.d("saved: ", "onApplicationResumed");
        isInBackground = false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files on the base context before the application's other
        // classes are loaded.
        MultiDex.install(this);
    }
}
