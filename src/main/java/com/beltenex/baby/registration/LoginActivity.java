/*
 * Drives the launch and sign-in screen. onCreate lays out the view, starts the consent SDK,
 * captures a push token, forwards push deep links, checks the install directory and starts a
 * remote force-update check. The force-update callbacks and the consent callback all lead to
 * initOnForceUpResponse, which starts the start-up work once. That work unpacks or refreshes
 * bundled content on a worker thread. It then either animates the login form in or, for a stored
 * signed-in user, re-authenticates, syncs babies and opens the home or baby-profile screen. State
 * passes through Settings keys and flags on this activity such as isInFront and shouldStartLogin.
 */
package com.beltenex.baby.registration;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.adobe.mobile.Config;
import com.ib.foreceup.ForceUpdateManager;
import com.beltenex.baby.Application;
import com.beltenex.baby.Constants;
import com.beltenex.baby.CreatePinActivity;
import com.beltenex.baby.ForgotPasswordActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ReAuthenticateAsync;
import com.beltenex.baby.StartupManager;
import com.beltenex.baby.appboy.PushHandlerActivity;
import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.database.ContentDbManager;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.invite.WBInvitationManager;
import com.beltenex.baby.invite.api.WBInvitation;
import com.beltenex.baby.invite.api.WBInvitationService;
import com.beltenex.baby.invite.api.WBInvitationServiceHandler;
import com.beltenex.baby.onetrust.OneTrustHelper;
import com.beltenex.baby.photo.ProfilePhotoDownloader;
import com.beltenex.baby.regapi.NetworkResponseHandler;
import com.beltenex.baby.regapi.WBRegistrationService;
import com.beltenex.baby.settings.VideoPlayerActivity;
import com.beltenex.baby.update.MasterUpdater;
import com.beltenex.baby.update.OnUpdateListener;
import com.beltenex.baby.update.UnzipContentTask;
import com.beltenex.baby.utils.BabyCrashlytics;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.MemoryUtil;
import com.beltenex.baby.utils.Operation;
import com.beltenex.baby.utils.ServerCreateDateMigration;
import com.beltenex.baby.utils.RunBackgroundSingleTask;
import com.beltenex.baby.utils.RunBackgroundTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.Trace;
import com.beltenex.baby.utils.UpdateAdapter;
import com.beltenex.baby.views.AlertDialogFragment;
import com.beltenex.core.Tracking;
import com.beltenex.image.ImageFetcher;
import com.beltenex.wbmdsimullytics.callbacks.IFetchPlatformsListener;
import com.beltenex.wbmdsimullytics.callbacks.IPlatformConfigurationListener;
import com.beltenex.wbmdsimullytics.constants.NotificationConstants;
import com.beltenex.wbmdsimullytics.model.PlatformUserConfig;
import com.beltenex.wbmdsimullytics.platform.PlatformConfigurationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Acts as the login fragment's delegate for sign-in, sign-up, forgot-password and ad hoc tracking
 * requests. It also receives the force-update result (onNext or onError) and the consent SDK's
 * onSDKInitialized, and all three continue start-up the same way.
 */
public class LoginActivity extends BaseSplashStylingRegistrationActivity implements
        LoginFragment.LoginFragmentDelegate, ForceUpdateManager.UpdateListener, OneTrustHelper.OneTrustSDKInitialized {
    /**
     * Starts true. init sets it false when the stored "preference_logged_in_status" parses as
     * true. While false, content start-up goes to re-authentication or the home screen instead of
     * showing the form.
     */
    private boolean shouldStartLogin = true;
    /**
     * Read from the "RunStartUp" intent extra in performRemainingStartUp and defaults to true.
     * When false, init skips the content work in beginStartUpFlow and only calls showLogin.
     * performRemainingStartUp is skipped when an install error dialog is shown, so the field then
     * keeps true.
     */
    private boolean runStartUpFlow = true;

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog. Directory status 1 maps to
     * NO_PATH_FOUND, 2 to SAVED_PATH_NOT_FOUND and 3 to APP_DIRECTORY_NOT_FOUND. NO_MEMORY comes
     * from the first-run unzip callback.
     */
    private final static int NO_PATH_FOUND = 2;
    private final static int SAVED_PATH_NOT_FOUND = 3;
    private final static int NO_MEMORY = 4;
    private final static int APP_DIRECTORY_NOT_FOUND = 5;

    /**
     * Holds the system-configuration dialog. showSystemTypeDialog uses it to avoid stacking a
     * second copy, and onPause dismisses it.
     */
    private AlertDialog alertDialog;
    /**
     * Settings key, not an intent extra. onCreate sets it true, and startAnimationFlow sets it
     * false once the form is on its way in. While it is true, initOnForceUpResponse forces the
     * start-up manager and may start the start-up work.
     */
    private static final String FULL_STARTUP = "login_activity_login_mode";

    private static final String TAG = "LoginActivity";
    private LoginFragment loginFragment;
    /**
     * Copied from requestLogin's pin argument. After a successful login it chooses between opening
     * PIN creation and running the initial server sync.
     */
    private boolean showPin;
    /**
     * Set true by postAuthenticationFailure while the activity is in the background. onRestart
     * then performs the deferred return to a fresh login screen.
     */
    private boolean shouldLogin;

    /**
     * True after onResume or initOnForceUpResponse and false after onPause. It decides whether
     * login errors are shown, whether a failed re-authentication navigates at once, and whether
     * post-migration start-up runs now or later.
     */
    private boolean isInFront;
    /**
     * Set only when the baby-book migration finished while the activity was in the background. The
     * next initOnForceUpResponse pass then preloads the card images before running startupFlow.
     */
    private boolean runOptionalWhenReady = false;
    /**
     * Lets only the first of the up to three callbacks that reach initOnForceUpResponse start the
     * work. The deferred-migration path resets it so a later callback can retry.
     */
    private boolean startupWorkStarted = false;

    /**
     * Root view watched by GlobalLayoutListener. The login animation reads sizes and positions, so
     * it waits until this view has a height.
     */
    private View mRoot;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    /**
     * Two-sided handshake between showLogin and the layout listener. Whichever side comes second
     * starts startAnimationFlow, and the pending flag is cleared first so the animation starts
     * only once.
     */
    private boolean mIsReadyForAnimation = false;
    private boolean mShouldAnimateWhenReady = false;

    private static final int FORWARD = 1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout, consent, push and install checks follow. Start-up itself waits for one of the
        // asynchronous callbacks that run initOnForceUpResponse.
        super.onCreate(savedInstanceState);

        // Runs before any content is written. A ".nomedia" file in a folder tells the platform
        // media scanner to leave that folder's images out of galleries.
        createNoMediaFile();
        setContentView(R.layout.signin_root);
        // The consent helper reports back through onSDKInitialized, which is one of the paths into
        // initOnForceUpResponse.
        checkOneTrust();

        PlatformConfigurationManager manager = PlatformConfigurationManager.getInstance();
        // Runs asynchronously and is independent of start-up. A null platform list is ignored. For
        // each returned configuration only the one whose name equals "Firebase", ignoring case,
        // has its user id stored under "FirebaseDeviceToken".
        manager.fetchPlatforms(this, new IFetchPlatformsListener() {
            @Override
            public void onPlatformsFetched(List<String> list) {
                if(list != null) {
                    PlatformConfigurationManager manager =
                            PlatformConfigurationManager.getInstance();
                    manager.getUserConfigs(LoginActivity.this, list, new IPlatformConfigurationListener() {
                        @Override
                        public void onPlatformConfigurationReceived(PlatformUserConfig platformUserConfig) {
                            Log.i(TAG, "Platform: " + platformUserConfig.getName() + " - Id: " + platformUserConfig.getUserId());
                            if(platformUserConfig.getName().equalsIgnoreCase("Firebase")) {
                                Settings.singleton(LoginActivity.this).saveSetting("FirebaseDeviceToken", platformUserConfig.getUserId());
                            }
                        }
                    });
                }
            }
        });

        // Forward a push deep link to the push handler.
        if(getIntent() != null) {
            String deepLink = getIntent().getStringExtra(NotificationConstants.PUSH_DEEP_LINK_KEY);
            // TextUtils.isEmpty already treats null as empty, so the extra is forwarded only when
            // it holds at least one character. The push handler opens on top while this activity
            // continues its own start-up.
            if(deepLink != null && !TextUtils.isEmpty(deepLink)) {
                Intent intent = new Intent(LoginActivity.this, PushHandlerActivity.class);
                intent.putExtra(NotificationConstants.PUSH_DEEP_LINK_KEY, deepLink);
                LoginActivity.this.startActivity(intent);
            }
        }

        // The listener is attached before any start-up work so that a showLogin request arriving
        // before layout can be deferred and picked up.
        mLayoutListener = new GlobalLayoutListener();
        addViewTreeObserverToRoot();

        // Marks a full start-up as pending before any callback can arrive. If this flag were left
        // false from an earlier run, initOnForceUpResponse would skip the start-up work.
        Settings.singleton(LoginActivity.this).saveBoolean(FULL_STARTUP, true);

        // checkForValidInstall records a directory status, where -1 means nothing to report. For
        // example, status 2 shows the SAVED_PATH_NOT_FOUND dialog and resets the status to -1, so
        // it is not reported again. In that case uuid creation and the RunStartUp extra are
        // skipped.
        Application.get().checkForValidInstall();
        if (Application.get().getDirectoryLocationStatus() != -1) {
            if (Application.get().getDirectoryLocationStatus() == 1)
                showDialog(NO_PATH_FOUND);
            else if (Application.get().getDirectoryLocationStatus() == 2)
                showDialog(SAVED_PATH_NOT_FOUND);
            else if (Application.get().getDirectoryLocationStatus() == 3)
                showDialog(APP_DIRECTORY_NOT_FOUND);
            Application.get().setDirectoryLocationStatus(-1);
        } else {
            performRemainingStartUp();
        }

        // Hands the application context to the analytics library's configuration before the
        // tracking calls made in initOnForceUpResponse.
        Config.setContext(getApplicationContext());
        // The check's result arrives in onNext or onError. Both continue start-up, so start-up
        // waits on the check's outcome, not on its success.
        configureForceUp();

        // Runs in parallel with start-up. Only a successful response updates the cached invite
        // flag, and a failure leaves the previous cached value.
        cacheHasInvitesResult(getApplicationContext());

        // Clears the wait-for-next-start flag when it is set, so that flag affects at most one
        // launch.
        if (StartupManager.shouldWaitNextStart(LoginActivity.this)) {
            StartupManager.setShouldWaitNextStart(LoginActivity.this, false);
        }
        // The password-changed dialog relaunches this activity with "inject_user_email_key" set,
        // so the form opens with the stored email filled in.
        configureFragment(getIntent().getBooleanExtra("inject_user_email_key", false));


    }

    private void configureForceUp() {
        // Built with the bundled remote-config defaults and this app's package name. This activity
        // is the UpdateListener, so the result comes back through onNext or onError.
        ForceUpdateManager updateManager = new ForceUpdateManager(this, R.xml.remote_config_defaults, getApplicationContext().getPackageName(), this);
        updateManager.checkRemoteConfig();
    }

    private void checkOneTrust() {
        // The second argument is the OneTrustSDKInitialized callback, which makes onSDKInitialized
        // another entry into initOnForceUpResponse.
        OneTrustHelper.INSTANCE.initOneTrustSdkAndShowBannerActivity(this, this);
    }

    @Override
    public void onNext() {
        initOnForceUpResponse();
    }

    @Override
    public void onError(Throwable e) {
        initOnForceUpResponse();
    }

    private void initOnForceUpResponse() {
        // Page-view tracking data is sent every time this method runs, including repeated
        // callbacks. The start-up work further down is guarded separately.
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("pageName", "health.example/app-bby-registration/login-bby");
        data.put("prop5", "web account");
        data.put("prop6", "login");
        data.put("prop37", "app-bby-registration");
        data.put("prop30", "registration-nosp");
        Tracking.getInstance(getApplicationContext()).OmnitureTrackingPage(data);

        // Marks the app as active and in the foreground for the splash. startupNormalSplash polls
        // the second flag and playAnimation checks the first.
        Application.get().setIsAppActive(true);
        Application.get().setIsAppActiveForSplash(true);

        // "is_app_version_upgraded" only moves from false to true. It is saved once, the first
        // time checkForAppUpgrade reports an upgrade past "1.9.1" while the flag is still unset.
        boolean appUpgraded = Settings.singleton(LoginActivity.this).getBoolean("is_app_version_upgraded", false);
        boolean versionUpgraded = BabyUtils.checkForAppUpgrade("1.9.1", LoginActivity.this);

        if (!appUpgraded && versionUpgraded) {
            Settings.singleton(LoginActivity.this).saveBoolean("is_app_version_upgraded", true);
        }

        // initOnForceUpResponse is reached from the force-update success and error callbacks and
        // from the OneTrust callback. FULL_STARTUP gates the start-up work until
        // startAnimationFlow clears it, and startupWorkStarted lets only one callback start it.
        if (Settings.singleton(LoginActivity.this).getBoolean(FULL_STARTUP, true)) {
            // Forces the start-up manager to run its start-up on every callback while a full
            // start-up is still pending, even those that do not start the work below.
            StartupManager.setForceFireStartup(this, true);
        }

        isInFront = true;

        if (Settings.singleton(LoginActivity.this).getBoolean(FULL_STARTUP, true) && !startupWorkStarted) {
            // Set before any work so that a second callback arriving during migration or content
            // unzip cannot start the same work twice.
            startupWorkStarted = true;
            ServerCreateDateMigration.handleMigration(this);

            // The under-age message appears at most once. showLogin also refuses to animate the
            // form for under-age users, so the screen stays on the logo.
            if (Settings.isUserUnderAge()) {
                handleUserUnderage();
            }

            // When media GUIDs still need migrating, startupFlow is delayed until the migration
            // task finishes. Otherwise start-up runs directly here.
            if(StartupManager.shouldMigrateMediaGuid(this)) {
                migrateBabyBookThenStartApp();
            }
            else {
                // runOptionalWhenReady is true only after a migration that finished in the
                // background, so image preloading happens on the retried pass.
                if (runOptionalWhenReady) {
                    initializeImages();
                }

                startupFlow();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming restores both flags, so the screen counts as in front again even when no
        // start-up callback arrives.
        Application.get().setIsAppActive(true);
        isInFront = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so callbacks arriving during the pause see the app as
        // inactive. playAnimation then skips the animation and failed logins show no dialog.
        Application.get().setIsAppActive(false);
        isInFront = false;
        super.onPause();

        // Dismisses the system-configuration dialog so it is not left showing on a paused
        // activity.
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    private void addViewTreeObserverToRoot() {
        // If the root or its observer is missing, no listener is registered. mIsReadyForAnimation
        // then stays false, showLogin only records a pending request, and the form is never
        // animated in.
        mRoot = findViewById(R.id.signin_root);

        if (mRoot != null) {
            final ViewTreeObserver observer = mRoot.getViewTreeObserver();
            if (observer != null) {
                if (null != mLayoutListener) {
                    observer.addOnGlobalLayoutListener(mLayoutListener);
                }
            }
        }
    }

    private void cacheHasInvitesResult(final Context context) {
        // The result is not awaited. A failed or unsuccessful response leaves the cached invite
        // flag unchanged.
        WBInvitationService.getInstance(context)
                .getSentInvitations(new WBInvitationServiceHandler() {
                    @Override
                    public void onResult(boolean success, List<WBInvitation> objectResponseList, String message, int errorCode) {
                        if (success) {
                            WBInvitationManager.handleCachedInviteFlag(context, objectResponseList);
                        }
                    }
                });
    }

    private void migrateBabyBookThenStartApp() {

        // The migration runs in the background, and runOnMainOnAfter then continues start-up on
        // the main thread.
        new RunBackgroundSingleTask(new RunBackgroundSingleTask.RunBackgroundSingle() {
            @Override
            public void runInBackground() {
                try {
                    // Exceptions are swallowed so the main-thread step still runs and start-up is
                    // not stuck after a failed migration.
                    StartupManager.migrateExistingBabyBookData(LoginActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void runOnMainOnAfter() {
                //Sync babies who failed to sync but guids have already been migrated
                List<Babies> babies = getBabiesThatNeedSync();

                if (babies.size() > 0) {
                    final Context context = getApplicationContext();
                    // Each completed sync removes that baby's id, as a string, from the pending
                    // set, so a later launch only retries babies that are still unsynced.
                    StartupManager.OnSyncOperationCompleteForBaby callback = new StartupManager.OnSyncOperationCompleteForBaby() {
                        @Override
                        public void onSyncOperationCompleteForBaby(Babies baby, Object result) {
                            //Remove baby id from list
                            Settings.singleton(context).removeFromSet("babies_that_need_initial_baby_book_sync", baby.getId() + "");
                            StartupManager.handleOptInResult(baby, result, context);
                        }
                    };
                    // The syncs are started but not awaited. The start-up steps below run at once,
                    // whatever the sync outcome.
                    for (Babies b : babies) {
                        StartupManager.syncDependentsMediaDataFromPapiXChain(context, b, callback);
                    }
                }
                if (isInFront) {
                    initializeImages();
                    startupFlow();
                } else {
                    // If the activity was backgrounded during migration, start-up is deferred.
                    // startupWorkStarted is reset so the next initOnForceUpResponse pass, while
                    // FULL_STARTUP is still true, can rerun the work with image preloading.
                    runOptionalWhenReady = true;
                    startupWorkStarted = false;
                }
            }
        }).execute();
    }

    private void startupFlow() {
        try {
            // All three environment types are reset to "Production" on every run, before init
            // reads state. Any exception from either step is printed and start-up stops without a
            // crash.
            saveDefaultEnvTypeValues();
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display content
     */
    private void init() {
        // Boolean.parseBoolean yields true only for "true", ignoring case. A missing setting reads
        // as "false", so the form is shown.
        boolean status = Boolean.parseBoolean(Settings.singleton(this).getSetting("preference_logged_in_status", "false"));

        if (status) {
            shouldStartLogin = false;
        }

        // With the full start-up flow, content checks and routing happen on a worker thread.
        // Otherwise the form is requested straight away.
        if (runStartUpFlow) {
            beginStartUpFlow("StartUpFlow");
        } else {
            showLogin();
        }
    }

    private void showLogin() {
        // Under-age users never get the form animated in. For other users the animation runs now
        // if the root is laid out, or is handed to GlobalLayoutListener.
        if (!Settings.isUserUnderAge()) {
            if (mIsReadyForAnimation) {
                startAnimationFlow();
            } else {
                mShouldAnimateWhenReady = true;
            }
        }
    }

    private void saveDataType(String dataType) {
        // Each of these three savers writes the value to Settings and mirrors it into the
        // Application object, so both sources agree.
        Settings.singleton(this).saveSetting("datatype", dataType);
        Application.get().setDataType(dataType, getApplicationContext());
    }

    private void saveRegType(String regType) {
        Settings.singleton(this).saveSetting("regtype", regType);
        Application.get().setRegistrationType(regType, getApplicationContext());
    }

    private void saveAdsType(String adsType) {
        Settings.singleton(this).saveSetting("adsEnvType", adsType);
        Application.get().setAdsEnvType(adsType);
    }

    private void showSystemTypeDialog() {
        // Returns early when the dialog is already showing, so repeated calls do not stack dialogs
        // or replace the alertDialog reference that onPause dismisses.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("System Configuration");

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.layout_system_type, null);
        builder.setView(view);

        // The dialog is shown before the spinners are wired up. The spinners live in the inflated
        // view, so they can be set up after showing.
        alertDialog = builder.create();
        alertDialog.show();

        // Each spinner is preselected with the value stored in Settings, with a built-in default
        // when nothing is stored.
        final Spinner dataSpinner = getDataSpinner(view);
        final Spinner regSpinner = getRegSpinner(view);
        final Spinner adsSpinner = getAdsSpinner(view);

        View okButton = view.findViewById(R.id.layout_system_type_okay);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting to not wait for user input.
                Settings.singleton(LoginActivity.this).saveBoolean("splash_waiting_for_user_input", false);

                String dataType = (String)dataSpinner.getSelectedItem();
                String regType = (String)regSpinner.getSelectedItem();
                String adsType = (String)adsSpinner.getSelectedItem();
                saveDataType(dataType);
                saveRegType(regType);
                saveAdsType(adsType);
                alertDialog.dismiss();
                init();
            }
        });

        View photoButton = view.findViewById(R.id.layout_system_photo);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BabyUtils.showPhotoOptionsDialog(LoginActivity.this);
            }
        });
    }

    private int getSpinnerIndex(String item, int resourceId) {
        // Linear search over the resource array by exact, case-sensitive match. A stored value
        // missing from the array selects index 0. For example, a stored "QA01" absent from the
        // array shows the first entry.
        String[] environments = getResources().getStringArray(resourceId);
        for( int i=0; i<environments.length; i++ ) {
            if (environments[i].equals(item)) {
                return i;
            }
        }
        return 0;
    }

    private void initializeImages() {
        // Flushes the fetcher's cache and then loads four card drawables through it. The ImageView
        // is created here and never added to a layout, so the lasting effect is the fetcher's
        // cache.
        ImageFetcher imageFetcher = Application.get().getImageFetcher(getSupportFragmentManager());
        imageFetcher.flushCache();
        ImageView imageView = new ImageView(this);

        int[] imageArray = new int[] {
                R.drawable.blue2,
                R.drawable.orange_dots,
                R.drawable.green_chevron
        };

        // The three feature cards are loaded at FEATURE_CARD_RATIO and the checkup card at
        // QA_CARD_RATIO, all into the same throwaway view.
        for (int resource : imageArray) {
            BabyUtils.loadImageResizable(resource, imageView, null, imageFetcher,
                    getResources(), Constants.FEATURE_CARD_RATIO, null);
        }

        // Load other sized cards
        BabyUtils.loadImageResizable(R.drawable.checkup_card, imageView, null,
                imageFetcher, this.getResources(), Constants.QA_CARD_RATIO, null);
    }

    private void beginStartUpFlow(String name) {
        Log.e("login being startup", String.valueOf(name));
        // run is overridden, so the HandlerThread's own message loop is not used. Looper.prepare
        // gives this worker thread a Looper, but loop is never called.
        Thread loginThread = new HandlerThread(name) {
            @Override
            public void run() {
                Looper.prepare();

                boolean hasFeedsDatabase = Settings.singleton(LoginActivity.this).getBoolean("hasfeedsdb",
                        false);
                // Bundled content counts as present only when the app directory exists,
                // "general.db" exists inside it (joined directly to the path string), and the
                // "hasfeedsdb" flag is set. If any of these fails, the first-run unzip is used.
                if (new File(MemoryUtil.getAppDirectoryPath(LoginActivity.this)).exists()
                        && new File(MemoryUtil.getAppDirectoryPath(LoginActivity.this) + "general.db")
                        .exists() && hasFeedsDatabase) {
                    // May block this worker thread on a latch while the UI thread unpacks a newer
                    // bundled content zip.
                    updateContentBundled();

                    // The form is requested on the UI thread before the update fetch below, so a
                    // signed-out user is not kept waiting.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Show user login page, don't wait on database
                            // content to finish.
                            if (shouldStartLogin) {
                                showLogin();
                            }
                        }
                    });

                    // Fetches update data from this worker thread, after the form has been
                    // requested.
                    new MasterUpdater(getApplicationContext()).getUpdateData();

                    // A stored signed-in user goes to re-authentication when online. When offline,
                    // nothing happens if a PIN screen is already showing, and otherwise the home
                    // screen opens.
                    if (!shouldStartLogin) {
                        if (BabyUtils.isOnline(LoginActivity.this))
                            checkReAuthenticationCookieAsync();
                        else if (Application.get().isPinVisible()) {
                            // don't start the pin activity, its already showing
                        } else {
                            normalStartUp();
                        }
                    }
                } else {
                    // First-run path: both zips are unpacked into the app directory, and
                    // onUpdateLocalFilesEvents continues from there.
                    new UnzipContentTask(onUpdateLocalFilesEvents, true)
                            .execute(MemoryUtil.getAppDirectoryPath(LoginActivity.this),
                                    "content.zip",
                                    "legal.zip");
                }
            }
        };
        loginThread.start();
    }

    /**
     * Completion handler for the first-run unzip. The success argument is not read. Only the
     * application's free-memory check decides between the NO_MEMORY dialog and continuing.
     */
    private UpdateAdapter onUpdateLocalFilesEvents = new UpdateAdapter() {
        public void onProgressUpdate(int progress) {
        }

        public void onUpdateComplete(boolean success) {
            Log.v("TAG", "onUpdateComplete");

            if (!Application.get().isMemoryAvailable()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // showDialog must be called on the UI thread. The NO_MEMORY dialog's
                        // buttons both finish this activity.
                        showDialog(NO_MEMORY);
                    }
                });
            } else {
                setFlagsAndMoveUserToOtherUI();
            }
        }
    };

    private void setFlagsAndMoveUserToOtherUI() {
        // Replaces the content database file on the calling thread before any flags are written,
        // so the recorded versions never get ahead of the file on disk.
        ContentDbManager.replaceDbFileFromSDCard(Application.get()
                .getApplicationContext());

        // update the app to recognize that bundled content has been unzipped
        runOnUiThread(new Runnable() {
            public void run() {
                // Records the bundled versions: content "8", legal "16", notification "0". It also
                // sets "hasfeedsdb", so the next launch takes the content-present branch in
                // beginStartUpFlow.
                Settings.singleton(LoginActivity.this).saveSetting("contentVersion", "8");
                Settings.singleton(LoginActivity.this).saveSetting("legalVersion", "16");
                Settings.singleton(LoginActivity.this).saveSetting("notificationVersion", "0");
                Settings.singleton(LoginActivity.this).saveBoolean("hasfeedsdb", true);

                // update the ui
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Same routing as the content-present branch: the form for signed-out
                        // users, otherwise re-authentication, nothing, or the home screen.
                        if (shouldStartLogin) {
                            showLogin();
                        } else {
                            if (BabyUtils.isOnline(LoginActivity.this)) {
                                checkReAuthenticationCookieAsync();
                            } else if (Application.get().isPinVisible()) {
                                // don't start the pin activity, its already
                                // showing
                            } else {
                                normalStartUp();
                            }
                        }
                    }
                });
            }
        });
    }

    private void showHomeScreen() {
        // Move to home screen
        String username = Settings.singleton(LoginActivity.this).getSetting("preference_user_email", "");
        // A missing database manager counts as zero babies. For example, no manager sends the user
        // to the profile screen with NO_SAVED_BABIES set.
        int count = Application.get().getDatabaseManager() != null ?
                Babies.getBabyCountForUser(Application.get().getDatabaseManager(), username, null) : 0;

        if (count == 0) {
            // show baby profile
            Intent i = new Intent(this, AddOrEditBabyProfileActivity.class);
            // Both destinations receive the crash-reporting setup extra. Only the profile screen
            // is also told that no babies are saved.
            i.putExtra("com.beltenex.baby.NO_SAVED_BABIES", true);
            i.putExtra("com.beltenex.baby.EXTRA_SHOULD_SETUP_CRASHLYTICS", true);
            startActivity(i);
        } else {
            Intent i = new Intent(this, MasterActivity.class);
            i.putExtra("com.beltenex.baby.EXTRA_SHOULD_SETUP_CRASHLYTICS", true);
            startActivity(i);
        }

        // The handler is removed before finishing so this activity is no longer registered with
        // the Application once it goes away.
        Application.get().removeHandler(this);
        this.finish();
    }

    private void checkReAuthenticationCookieAsync() {
        // Re-authentication runs only when the logged-in cache check passes. Otherwise nothing
        // further is started from here.
        if (BabyUtils.isLoggedInCache(LoginActivity.this)) {
            ReAuthenticateAsync async = new ReAuthenticateAsync(LoginActivity.this,
                    new ReAuthenticateAsync.ReauthResult() {

                        @Override
                        public void onSuccess() {
                            postAuthentication(true, false);
                        }

                        @Override
                        public void onFailure(String message) {
                            // A "timeout" message is treated as success with isLocal set, so the
                            // user continues offline with local data. Any other failure, including
                            // a null message, goes to postAuthenticationFailure.
                            if (message != null && message.equals("timeout")) {
                                postAuthentication(true, true);
                            } else {
                                postAuthenticationFailure();
                            }
                        }

                        @Override
                        public void onPasswordChanged() {
                            // Clears the stored logged-in status before showing dialog 2015, which
                            // relaunches the login screen with the email filled in.
                            Settings.singleton(LoginActivity.this).saveSetting("preference_logged_in_status", "false");
                            LoginActivity.this.showDialog(2015);
                        }

                        @Override
                        public void onPreExecute() {
                        }

                        @Override
                        public void onPostExecute() {
                        }
                    });
            // From API 11 the task runs on the shared thread pool so it is not queued behind other
            // tasks. Older versions use plain execute.
            if (Build.VERSION.SDK_INT >= 11) {
                async.executeOnExecutor(ReAuthenticateAsync.THREAD_POOL_EXECUTOR);
            } else {
                async.execute();
            }
        }
    }

    /**
     * Splits babies into groups of owner and other for syncOptIn call.
     * Once all callbacks from syncOptIn have been called, the application's home screen is started.
     *
     * @param isLoggedIn indicates whether the user is logged in or not
     * @param isLocal    true when reauthentication timed out; skips the invite check and sync
     */
    public void postAuthentication(boolean isLoggedIn, boolean isLocal) {
        // While a PIN screen is visible, nothing is started, so a second screen is not launched on
        // top.
        if (Application.get().isPinVisible()) {
            // don't start the pin activity, its already showing
        } else {
            if (isLocal) {
                normalStartUp();
            } else {
                // Invite results are applied before the babies are split. Sync therefore includes
                // babies that arrived through new invites.
                WBInvitationManager.getInstance(this)
                        .checkNewBabyFromInvites(new WBInvitationManager.WBInvitationManagerNewConnections() {
                            @Override
                            public void onResult(boolean invitesSuccess, List<WBInvitation> newInvites, List<WBInvitation> updatedInvites, List<WBInvitation> otherInvites) {
                                if (invitesSuccess) {
                                    if (newInvites != null && newInvites.size() > 0) {
                                        WBInvitationManager.getInstance(LoginActivity.this)
                                                .handleNewInviteBabies(LoginActivity.this, newInvites);

                                        //Save the new dependent ids for the profile photo download.
                                        WBInvitationManager.getInstance(LoginActivity.this)
                                                .saveNewlyAddedDependentIds(newInvites);

                                        // Turns off the new-feature flag only when new invite
                                        // babies were added.
                                        WBInvitationManager.getInstance(LoginActivity.this).setShouldShowNewFeature(false);
                                    }

                                    if (updatedInvites != null && updatedInvites.size() > 0) {
                                        //update all foster children if they have been updated...
                                        WBInvitationManager.getInstance(LoginActivity.this)
                                                .handleUpdateInviteBabies(LoginActivity.this, updatedInvites);
                                    }
                                }

                                // Runs whether or not the invite check succeeded. A failed check
                                // only skips applying invite changes.
                                Pair<List<Babies>, List<Babies>> babySplit = StartupManager.splitIntoOwnerAndOthers(BabyDataManager.getCurrentUserBabiesNotDeleted(LoginActivity.this));

                                //Sync every baby before starting up.
                                final int babyCount = babySplit.first.size() + babySplit.second.size();
                                if (babyCount != 0) {
                                    final StartupManager.OnSyncOperationCompleteForBaby callback = new StartupManager.OnSyncOperationCompleteForBaby() {
                                        private int syncComplete = 0;

                                        @Override
                                        public void onSyncOperationCompleteForBaby(Babies baby, Object response) {
                                            // The counter lives in this one callback instance, so
                                            // every sync started by syncOptIn must report back
                                            // through it. Fewer reports than babyCount leave
                                            // start-up waiting.
                                            syncComplete++;

                                            //Must wait for sync of all babies to complete
                                            if (syncComplete == babyCount) {
                                                // Babies added through new invites during this run
                                                // are looked up by dependent id. Ids with no
                                                // matching baby are dropped.
                                                List<String> fosterChildrenIds = WBInvitationManager.getInstance(LoginActivity.this).getNewlyAddedDependentIds();

                                                List<Babies> newFosterBabies = getNewBabies(fosterChildrenIds);
                                                if (newFosterBabies.size() > 0) {
                                                    ProfilePhotoDownloader downloader = new ProfilePhotoDownloader(Application.get());

                                                    // With new invite babies, their profile photos are
                                                    // downloaded first, and the foreground-waiting
                                                    // start-up runs when the download finishes.
                                                    downloader.downloadProfilePhoto(newFosterBabies, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            startupNormalSplash();
                                                        }
                                                    });
                                                } else {
                                                    normalStartUp();
                                                }
                                            }
                                        }
                                    };

                                    // The null argument is passed through to the start-up manager
                                    // unchanged. All completions come back through callback.
                                    StartupManager.syncOptIn(LoginActivity.this, null, callback);
                                } else {
                                    normalStartUp();
                                }
                            }
                        });
            }
        }
    }

    //Waits for the app to be in the foreground, then starts up normally
    private void startupNormalSplash() {
        RunBackgroundTask.RunBackground task = new RunBackgroundTask.RunBackground() {
            @Override
            public void runInBackground() {
                // Polls once a second until the app reports it is active for the splash. An
                // interrupt is printed and polling continues.
                while (!Application.get().isAppActiveForSplash()) {
                    //Wait for application to be in foreground before starting splash.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // The runnable given to the task calls normalStartUp once the polling work is done.
        RunBackgroundTask bTask = new RunBackgroundTask(new Runnable() {
            @Override
            public void run() {
                normalStartUp();
            }
        });

        if (Build.VERSION.SDK_INT >= 11) {
            bTask.executeOnExecutor(ReAuthenticateAsync.THREAD_POOL_EXECUTOR, task);
        } else {
            bTask.execute(task);
        }
    }

    private void navigateToLoginAfterUpgrade() {
        // Clears the pending flag so onRestart does not repeat the relaunch. The upgrade flag
        // makes the next successful login pass EXTRA_IS_APP_UPGRADE to PIN creation.
        shouldLogin = false;
        Settings.singleton(LoginActivity.this).saveSetting("preference_app_upgrade", "true");
        Settings.singleton(LoginActivity.this).saveSetting("preference_logged_in_status", "false");
        Trace.d("Splash", "Test ReAuthentication else Result:: ");
        // Finishes this instance and starts a fresh LoginActivity. Its onCreate runs start-up
        // again with the logged-in status now "false", so the form is shown.
        finish();
        startActivity(new Intent(LoginActivity.this, LoginActivity.class));
    }

    private void performRemainingStartUp() {

        // A random UUID is stored only when none exists, so the value stays the same across
        // launches.
        if (Settings.singleton(LoginActivity.this).getSetting("uuid", null) == null) {
            String dateBytes = UUID.randomUUID().toString();
            Settings.singleton(LoginActivity.this).saveSetting("uuid", dateBytes);
        }

        if (getIntent() != null)
            runStartUpFlow = getIntent().getBooleanExtra("RunStartUp", true);
    }

    private void startAnimationFlow() {
        BabyCrashlytics.setup(this);

        // Clearing FULL_STARTUP here stops later force-update or consent callbacks from starting
        // the start-up work again.
        Settings.singleton(this).saveBoolean(FULL_STARTUP, false);

        // animate the logo up and the sign in fragment in
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example trace: screen height 1920, logo height 400 and root top offset 75 give
        // finalHeight 220, fragment height 1920-220-75=1625 and difference 180. The logo then
        // moves to y=-90.
        final int screenHeight = size.y;
        final int screenWidth = size.x;

        // Want the drawable dimensions to scale the logo down
        final View logoView = findViewById(R.id.signin_logo);
        // The root's y position on screen covers whatever the window places above the activity
        // content. It is subtracted so the fragment exactly fills the space under the shrunk logo.
        int tabHeight = getWindowActivityHeightDifference(findViewById(R.id.signin_root));

        final float scaleFactor = 0.55f;
        final int finalHeight = (int) (logoView.getHeight() * scaleFactor);
        final int heightOfFragmentToAllowLogoAtTop = screenHeight - finalHeight - tabHeight;
        int difference = logoView.getHeight() - finalHeight;
        // Waits one second before sizing and animating, so the full-size logo stays on screen
        // first.
        Operation.runOnMainAfterDelay(1000, new Runnable() {
            @Override
            public void run() {
                setLayoutParamsAndHeight(screenWidth, screenHeight, heightOfFragmentToAllowLogoAtTop);
                playAnimation(finalHeight, scaleFactor, difference);
            }
        });
    }

    private void setLayoutParamsAndHeight(int screenWidth, int screenHeight, int heightOfFragmentToAllowLogoAtTop) {
        // Gives the fragment container its final height and parks it at y=screenHeight, just below
        // the visible area, so it can slide up.
        findViewById(R.id.signin_fragment_root).setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, heightOfFragmentToAllowLogoAtTop));
        findViewById(R.id.signin_fragment_root).setY(screenHeight);
    }

    private int getWindowActivityHeightDifference(View view) {
        if(view != null) {
            int pos[] = new int[2];
            view.getLocationOnScreen(pos);
            // pos[1] is the view's top edge on screen. A null view gives 0, so no offset is
            // subtracted.
            return pos[1];
        }
        return 0;
    }

    private void playAnimation(int finalHeight, float scaleFactor, float difference) {
        // Skipped when finishing or inactive. The fragment container then stays below the screen,
        // and FULL_STARTUP is already cleared.
        if (!isFinishing() && Application.get().isAppActive()) {
            View logoView = findViewById(R.id.signin_logo);
            // The logo scales around its pivot, which defaults to the view centre, so shrinking
            // leaves difference/2 pixels of space above it. Moving y to -(difference/2) puts the
            // shrunk logo's top at the top edge.
            logoView.animate().scaleX(scaleFactor).setDuration(800).start();
            logoView.animate().scaleY(scaleFactor).setDuration(800).start();
            logoView.animate().y(-(difference / 2.0f)).setDuration(800).start();

            View fragmentRoot = findViewById(R.id.signin_fragment_root);
            // The container is made visible and slides from below the screen up to finalHeight,
            // just under the shrunk logo, in the same 800 ms as the logo.
            fragmentRoot.setVisibility(View.VISIBLE);
            fragmentRoot.animate().y(finalHeight).setDuration(800).start();
        }
    }

    private void configureFragment(boolean injectUserEmail) {
        // The fragment is created with this activity as its delegate. replace swaps out any
        // fragment already in the container.
        loginFragment = LoginFragment.getNewInstance(this);
        if (injectUserEmail) {
            String email = Settings.singleton(this).getSetting("preference_user_email", "");
            loginFragment.setUserEmail(email);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.signin_fragment_root, loginFragment).commit();
    }

    @Override
    public void requestLogin(String username, String password, final boolean pin) {
        // The progress dialog is hidden here only on failure. On success it is hidden later, on
        // the PIN path of navigateToPinOrBabyProfileFromSignIn.
        Application.get().showProgress(this, "Sign In", "Signing in, please wait...", false);

        // Stored in the field because the answer arrives in a callback, after which
        // onSuccessfulLogin uses it to choose the next screen.
        this.showPin = pin;

        WBRegistrationService.getInstance(getApplicationContext()).login(username, password, null, new NetworkResponseHandler() {
            @Override
            public void onResult(boolean success, Object responseObject, String resultMessage, int httpStatusCode) {
                if (success) {
                    onSuccessfulLogin();
                } else {
                    Application.get().hideProgress();
                    onFailedLogin(httpStatusCode, resultMessage);
                }
            }
        });
    }

    private void onFailedLogin(int errorCode, final String errorMessage) {
        // Nothing is shown while backgrounded. Code 0 gives a dialog with a Contact Us link and a
        // default message for a null one. -1 marks the form's credentials as wrong. Two specific
        // codes get fixed messages, and any other code gets a generic message.
        if (isInFront) {
            if (errorCode == 0) {
                AlertDialogFragment.newInstance("Sign In Error",
                        (errorMessage == null) ? "Please try again" : errorMessage,
                        "Contact Us", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Records the tracking property before opening the support page in
                                // a browser.
                                Application.get()
                                        .getmBeacon()
                                        .put("prop20",
                                                "health.example/app-bby-registration/login-bby_bby-reg-login-lnk_trbl");

                                Uri uri = Uri
                                        .parse("https://support.health.example/ics/support/default.asp?deptID=18003");
                                startActivity(new Intent(
                                        Intent.ACTION_VIEW, uri));
                            }
                        }, "OK", null).show(
                        getSupportFragmentManager(), "");
            } else if (errorCode == -1) {
                if (loginFragment != null) {
                    loginFragment.onIncorrectNamePassword();
                }
            } else if (errorCode == 2415123) {
                AlertDialogFragment.newInstance(null, "There was an error. Please try again later.", "OK", null, null, null).show(getSupportFragmentManager(), "");
            } else if (errorCode == 66125123) {
                AlertDialogFragment.newInstance(null,
                        "Connection required to sign in.", "OK", null, null, null).show(
                        getSupportFragmentManager(), "");
            } else {
                AlertDialogFragment.newInstance(null,
                        "There was an error. Please try again later.", "OK", null, null, null).show(
                        getSupportFragmentManager(), "");
            }
        }
    }

    @Override
    public void signUpRequested() {
        Application.get()
                .getmBeacon()
                .put("prop20",
                        "health.example/app-bby-registration/welcome-bby_bby-reg-new_bby");

        Intent intent = new Intent(this, RegistrationActivity.class);
        // Clears activities above any existing registration screen. The result comes back with
        // code 1018 in onActivityResult.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1018);
    }

    @Override
    public void onForgotPassword() {
        Application.get()
                .getmBeacon()
                .put("prop20",
                        "health.example/app-bby-registration/login-bby_bby-reg-login-lnk_fgpsw");
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // The reset page address, with its return parameter, is passed as the "URL" extra for
        // ForgotPasswordActivity to open.
        intent.putExtra(
                "URL",
                "https://member.health.example/password-reset?appid=YOUR_APP_ID&returl=beltenex%3A%2F%2Fsignin-success");


        startActivity(intent);

    }

    @Override
    public void requestAdHoc(String payload) {
        // A null payload sends nothing. Otherwise the payload is appended to the registration page
        // prefix as the ad hoc property.
        if (payload != null) {
            Hashtable<String, String> data = new Hashtable<String, String>();
            data.put("prop20", "health.example/app-bby-registration/" + payload);
            Tracking.getInstance(getApplicationContext()).OmnitureTrackingAdHoc(data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1018 with RESULT_OK is handled. This activity finishes, and the returned
        // intent is started as the next screen unless "pin_creation_skipped" is set.
        if (requestCode == 1018
                && resultCode == Activity.RESULT_OK) {
            finish();

            if (!Settings.singleton(LoginActivity.this).getBoolean("pin_creation_skipped", false)) {
                startActivity(data);
            }
        }
    }

    private void onSuccessfulLogin() {
        // Records the login-success property before navigation.
        Application.get().getmBeacon().put("prop20", "health.example/app-bby-registration/login-bby_reg-login-suc_bby");
        navigateToPinOrBabyProfileFromSignIn();
    }

    private void navigateToPinOrBabyProfileFromSignIn() {
        Trace.d("Test Email", Settings.singleton((this)).getSetting("preference_user_email", ""));
        // Marks the user as logged in and resets "proceed_with_pin" before either branch.
        // "preference_app_upgrade" is read as a boolean string with default "false".
        Settings.singleton(this).saveSetting("preference_logged_in_status", "true");
        Settings.singleton(this).saveSetting("proceed_with_pin", "false");
        boolean showUpgradeMessage = Boolean.parseBoolean(Settings
                .singleton(this).getSetting("preference_app_upgrade", "false"));

        boolean finish = false;

        if (showPin) {
            Application.get().hideProgress();

            String userEmail = Settings.singleton((this)).getSetting("preference_user_email", "");
            // With a stored email, any babies whose username has no "@" trigger a cleanup for that
            // user. The SQL "not like" pattern selects usernames without the character.
            if (!userEmail.equalsIgnoreCase("")) {
                List<Babies> children = Babies
                        .findAllBabiesAsList(
                                Application.get().getDatabaseManager(),
                                "username not like \"%@%\"", null);

                if (children.size() > 0) {
                    BabyUtils.cleanupUsersDb(userEmail);
                }
            }

            // EXTRA_GO_HOME mirrors the "Pin Reset" extra. On a PIN reset the home screen is
            // started first and PIN creation on top, so finishing PIN creation returns home.
            Intent intent = new Intent(this, CreatePinActivity.class).putExtra("com.beltenex.baby.EXTRA_GO_HOME", getIntent().getBooleanExtra("Pin Reset", false));
            intent.putExtra("EXTRA_IS_APP_UPGRADE", showUpgradeMessage);
            if (getIntent().getBooleanExtra("Pin Reset", false)) {
                startActivity(new Intent(this, MasterActivity.class));
                startActivity(intent);
            } else if (showUpgradeMessage) {
                // The upgrade flag is cleared once it has been passed along, so only the first
                // login after an upgrade sees the message.
                Settings.singleton((this)).saveSetting("preference_app_upgrade", "false");
                startActivity(intent);
            } else
                startActivity(intent);

            finish = true;
        } else {
            String userEmail = Settings.singleton((this)).getSetting("preference_user_email", "");
            if (!userEmail.equalsIgnoreCase("")) {
                List<Babies> children = Babies
                        .findAllBabiesAsList(
                                Application.get().getDatabaseManager(),
                                "username not like \"%@%\"", null);

                if (children.size() > 0) {
                    BabyUtils.cleanupUsersDb(userEmail);
                }
            }
            // Without PIN creation, the initial server sync takes over. This activity is not
            // finished here, and the progress dialog is not hidden here.
            serverSync(showUpgradeMessage, userEmail);
        }

        if (finish) {
            Application.get().hideProgress();
            finish();
        }
    }

    private void serverSync(boolean showUpgradeMessage, String userEmail) {
        // The trailing true is passed through unchanged to the start-up manager along with the
        // upgrade flag and email.
        StartupManager.startInitialServerSync(this, showUpgradeMessage, userEmail, true);
    }

    private List<Babies> getBabiesThatNeedSync() {
        List<Babies> babies = new ArrayList<>();

        // A missing set gives an empty list. Null, empty or unknown ids are skipped, so only
        // babies found in the database are synced.
        Set<String> babyIds = Settings.singleton(this).getSet("babies_that_need_initial_baby_book_sync");
        if (babyIds != null) {
            for (String id : babyIds) {
                if (id != null) {
                    if (!id.isEmpty()) {
                        Babies baby = BabyDataManager.getBabyWithId(id);
                        if (baby != null) {
                            babies.add(baby);
                        }
                    }
                }
            }
        }

        return babies;
    }

    private void handleUserUnderage() {
        //Shown only once.
        if (!Settings.isDidShowUserUnderAgeMessage()) {
            AlertDialog.Builder b = new AlertDialog.Builder(LoginActivity.this);
            b.setTitle("Sorry");
            b.setMessage("You are not eligible to register with ExampleHealth.\nIf you have any questions, please contact us.");
            b.setPositiveButton("Contact Us", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A mailto URI with ACTION_SENDTO limits the chooser to email apps. The
                    // subject is prefilled.
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "babyapp@health.example", null));
                    i.putExtra(Intent.EXTRA_SUBJECT, "Registration Feedback");
                    startActivity(Intent.createChooser(i, "Send email..."));
                }
            });
            b.setNegativeButton("OK", null);
            b.create().show();

            Settings.setDidShowUserUnderAgeMessage(true);
        }
    }

    private void createNoMediaFile() {

        try {
            Log.e(TAG, "Create .nomedia txt file in ExampleHealthBaby folder  ");
            // The directory string is joined directly with ".nomedia", so it must end with a
            // separator. Any failure is printed and start-up goes on without the file.
            File f = new File(Application.get().getApp_Directory() + ".nomedia");
            if (!f.exists())

                f.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Dialogs the base class builds for this id take priority. Only when it returns null are
        // this activity's ids handled below.
        Dialog d = super.onCreateDialog(id);

        if(d != null)
            return d;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case NO_PATH_FOUND:
                builder.setTitle(getResources().getString(R.string.install_error_title));
                builder.setMessage(getResources().getString(R.string.no_location_found_on_install));
                // In each install or memory error dialog, OK finishes the activity. Contact Us
                // opens a prefilled feedback email showing the app and content versions and also
                // finishes.
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                LoginActivity.this.finish();
                            }
                        });
                builder.setNegativeButton("Contact Us",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                launchGmail(
                                        "<br /><br /> -------------------------------------- <br />"
                                                + "Android > ExampleHealth Baby version "
                                                + BabyUtils.getVersionName(
                                                LoginActivity.this,
                                                getClass()) + "/"
                                                + Application.get().getContentVersion(),
                                        "Android Feedback: ExampleHealth BabyApp v"
                                                + BabyUtils.getVersionName(
                                                LoginActivity.this,
                                                getClass()) + "/"
                                                + Application.get().getContentVersion(),
                                        "babyapp@health.example",
                                        LoginActivity.this);
                                LoginActivity.this.finish();
                            }
                        });
                return builder.create();

            case SAVED_PATH_NOT_FOUND:
                builder.setTitle(getResources().getString(R.string.install_error_title));
                builder.setMessage(getResources().getString(R.string.base_path_no_longer_found));
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                LoginActivity.this.finish();
                            }
                        });
                builder.setNegativeButton("Contact Us",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                launchGmail(
                                        "<br /><br /> -------------------------------------- <br />"
                                                + "Android > ExampleHealth Baby version "
                                                + BabyUtils.getVersionName(
                                                LoginActivity.this,
                                                getClass()) + "/"
                                                + Application.get().getContentVersion(),
                                        "Android Feedback: ExampleHealth BabyApp v"
                                                + BabyUtils.getVersionName(
                                                LoginActivity.this,
                                                getClass()) + "/"
                                                + Application.get().getContentVersion(),
                                        "babyapp@health.example",
                                        LoginActivity.this);
                                LoginActivity.this.finish();
                            }
                        });
                return builder.create();

            case APP_DIRECTORY_NOT_FOUND:
                builder.setTitle(getResources().getString(
                        R.string.install_error_title));

                String path = MemoryUtil.getAppDirectoryPath(this);

                String updateBoth = getResources().getString(R.string.app_directory_no_longer_found);
                String baseDir = "";
                // Takes the parent of the app directory. For example, "/a/b/App/" loses its
                // trailing slash and gives "/a/b", and "/a/b/App" gives "/a/b" directly. This
                // value replaces the literal "baseDir" placeholder in the message.
                if (path.endsWith("/")) {
                    baseDir = path.substring(0,
                            path.substring(0, path.length() - 1)
                                    .lastIndexOf("/"));
                } else {
                    baseDir = path
                            .substring(0, path.lastIndexOf("/"));
                }

                updateBoth = updateBoth.replace("baseDir", baseDir);
                builder.setMessage(updateBoth);

                builder.setNegativeButton("Close app",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                LoginActivity.this.finish();
                            }
                        });

                builder.setPositiveButton("Clear Data",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // From API 19 the platform call clears the app's data and ends the
                                // process. On older versions the package manager's clear command
                                // is run, and failures are printed.
                                if (19 <= android.os.Build.VERSION.SDK_INT) {
                                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                    am.clearApplicationUserData();
                                } else {
                                    try {
                                        Runtime runtime = Runtime.getRuntime();
                                        runtime.exec("pm clear com.beltenex.baby");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                LoginActivity.this.finish();
                            }
                        });
                return builder.create();
            case NO_MEMORY:
                builder.setTitle(getResources().getString(
                        R.string.not_enough_memory_title));

                String memoryString = getResources().getString(R.string.not_enough_memory);
                // Replaces the literal "41MB" in the message with Double's text form, so it reads
                // "41.0MB".
                memoryString = memoryString.replace("41MB",
                        (new Double(41)).toString() + "MB");

                builder.setMessage(memoryString);

                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                LoginActivity.this.finish();
                            }
                        });

                builder.setNegativeButton("Contact Us",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                launchGmail(
                                        "<br /><br /> -------------------------------------- <br />"
                                                + "Android > ExampleHealth Baby version "
                                                + BabyUtils.getVersionName(
                                                LoginActivity.this,
                                                getClass()) + "/"
                                                + Application.get().getContentVersion(),
                                        "Android Feedback: ExampleHealth BabyApp v"
                                                + BabyUtils.getVersionName(
                                                LoginActivity.this,
                                                getClass()) + "/"
                                                + Application.get().getContentVersion(),
                                        "babyapp@health.example",
                                        LoginActivity.this);
                                LoginActivity.this.finish();
                            }
                        });
                return builder.create();

            case 402:
                builder.setTitle(getResources().getString(R.string.no_internet_connection));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.bttn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // removeDialog discards the cached dialog so the next
                                // showDialog(402) builds it fresh. Try again calls onVideoClicked,
                                // which rechecks the connection.
                                LoginActivity.this
                                        .removeDialog(402);
                            }
                        });
                builder.setNegativeButton(R.string.network_try_again,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();

                                LoginActivity.this
                                        .removeDialog(402);
                                onVideoClicked(null);
                            }
                        });
                return builder.create();
            case 0:
                builder.setTitle(getResources().getString(R.string.no_connection_signin));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.bttn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // Same pattern for the sign-in offline dialog. Try again calls
                                // onSignInClicked, which shows this dialog again if still offline.
                                LoginActivity.this.removeDialog(0);
                            }
                        });
                builder.setNegativeButton(R.string.network_try_again,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                LoginActivity.this.removeDialog(0);
                                onSignInClicked(null);
                            }
                        });
                return builder.create();
            case 2015:
                builder.setTitle(getResources().getString(R.string.password_has_been_changed));
                builder.setPositiveButton(R.string.bttn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Finishes, deletes the "password_changed" setting, and starts a new task
                        // with the email filled in and "force_start_pin" set. CLEAR_TASK with
                        // NEW_TASK removes the existing back stack.
                        LoginActivity.this.finish();
                        Settings.singleton(LoginActivity.this).deleteSetting(
                                "password_changed");

                        Intent i = new Intent(LoginActivity.this, LoginActivity.class);
                        i.putExtra("inject_user_email_key", true);
                        i.putExtra("force_start_pin", true);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        LoginActivity.this.startActivity(i);
                    }
                });
                builder.setCancelable(false);
                return builder.create();
        }
        // Ids not handled above return null, so showDialog shows nothing.
        return null;
    }


    private void saveDefaultEnvTypeValues() {
        // Overwrites any earlier choice with "Production" for all three types. It is called on
        // every startupFlow run.
        saveDataType("Production");
        saveRegType("Production");
        saveAdsType("Production");
    }

    private void normalStartUp() {
        // Finishes before starting the next screen. showHomeScreen finishes again, which changes
        // nothing once finishing has begun.
        finish();
        showHomeScreen();
    }

    private List<Babies> getNewBabies(List<String> fosterChildrenIds) {
        List<Babies> newBabies = new ArrayList<>();
        // Keeps only ids that match a stored baby by dependent id, in the order the ids were
        // saved.
        for (String id : fosterChildrenIds) {
            Babies baby = Babies.getBabyWithDependentId(id);

            if (baby != null) {
                newBabies.add(baby);
            }
        }

        return newBabies;
    }

    public void postAuthenticationFailure() {
        // When backgrounded, the relaunch waits for onRestart. In front, the flag is cleared and
        // the relaunch happens now.
        shouldLogin = true;
        if (isInFront) {
            shouldLogin = false;
            navigateToLoginAfterUpgrade();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Completes a relaunch deferred by postAuthenticationFailure when the user returns to the
        // activity.
        if (shouldLogin) {
            navigateToLoginAfterUpgrade();
        }
    }

    public void onSignInClicked(View view) {
        // When offline, hides any progress and shows dialog 0, whose retry calls this method
        // again. When online, a new LoginActivity is started for result 1018.
        if (!BabyUtils.isOnline(this)) {
            Application.get().hideProgress();
            showDialog(0);
            return;
        }

        Application.get()
                .getmBeacon()
                .put("prop20",
                        "health.example/app-bby-registration/welcome-bby_reg-login-start_bby");
        startActivityForResult(new Intent(this, LoginActivity.class),
                1018);
    }

    public void onSignUpClicked(View v) {
        // The offline dialog here is built directly, not through showDialog. Try again calls this
        // method again with the same view, so it repeats until online or dismissed.
        if (!BabyUtils.isOnline(this)) {
            Application.get().hideProgress();
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(getResources().getString(R.string.no_internet_connection));

            alertBuilder.setPositiveButton(R.string.bttn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertBuilder.setNegativeButton(R.string.network_try_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onSignUpClicked(v);
                }
            });

            AlertDialog alert = alertBuilder.create();
            alert.show();
            return;
        }

        Application.get()
                .getmBeacon()
                .put("prop20",
                        "health.example/app-bby-registration/welcome-bby_bby-reg-new_bby");

        startActivityForResult(new Intent(this, RegistrationActivity.class),
                1018);
    }

    public void onVideoClicked(View v) {
        // When offline, dialog 402 offers a retry. When online, the tour view is tracked and the
        // player opens with a flag telling it to finish after the video.
        if (!BabyUtils.isOnline(this)) {
            Application.get().hideProgress();
            showDialog(402);
            return;
        }

        Intent intent = new Intent(new Intent(this, VideoPlayerActivity.class));
        Hashtable<String, String> omnitureData = new Hashtable<String, String>();
        omnitureData.put("prop20",
                "health.example/app-bby-registration/welcome-bby_bby-tour");
        Tracking.getInstance(this)
                .OmnitureTrackingAdHoc(omnitureData);

        intent.putExtra(
                "videourl",
                "http://video.health.example/media/cons_video_assets/editorial/parenting/miscellaneous/baby-app/video/center-well/baby-app-low.mp4");
        intent.putExtra("com.beltenex.baby.settings.SHOULD_VIDEO_FINISH", true);
        startActivity(intent);
    }

    private void updateContentBundled() {

        try {
            // Runs only when a local content update is flagged. A missing stored version reads as
            // "8", the bundled version. A non-numeric value throws, which is caught and leaves the
            // flag set.
            if (Settings.singleton(LoginActivity.this).getBoolean("needsLocalContentUpdate", false)) {
                int localVersionInt = Integer.parseInt(Settings
                        .singleton(LoginActivity.this)
                        .getSetting("contentVersion",
                                "8"));

                int bundledVersionInt = Integer
                        .parseInt("8");

                // For example, stored 7 or 8 against bundled 8 extracts again. Stored 9 is newer
                // than the bundle, so the flag is just cleared.
                if (localVersionInt <= bundledVersionInt) {
                    extractLocalContent();
                } else {
                    Settings.singleton(LoginActivity.this).saveBoolean(
                            "needsLocalContentUpdate", false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void extractLocalContent() {
        // 0001 is an octal literal equal to 1, so one countDown releases the waiting worker
        // thread.
        final CountDownLatch contentLatch = new CountDownLatch(0001);
        runOnUiThread(new Runnable() {
            public void run() {
                OnUpdateListener onUpdateLocalFilesEvents = new OnUpdateListener() {

                    @Override
                    public void onUpdateComplete(boolean success) {
                        // On failure the flag stays set, so the next launch tries again. The latch
                        // is released either way.
                        if (success) {
                            Settings.singleton(LoginActivity.this).saveBoolean(
                                    "needsLocalContentUpdate",
                                    false);

                            // need to reload content databases
                            Application.get().reloadContentDatabaseManagers();
                        }

                        contentLatch.countDown();
                    }

                    @Override
                    public void onNetworkError(int errorCode) {
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                    }

                    @Override
                    public void onUpdateAvailable(String message) {
                    }

                    @Override
                    public void onUpdateNotAvailable(String message) {
                    }

                    @Override
                    public void setMaxProgress(int max) {
                    }

                    @Override
                    public void setProgressMessage(String message) {
                    }
                };

                // The unzip is started from the UI thread inside runOnUiThread, while the calling
                // worker waits below. This method must not itself run on the UI thread, or the
                // wait would block the thread that has to start the unzip.
                UnzipContentTask needsToUnzipContent = new UnzipContentTask(
                        onUpdateLocalFilesEvents, false);
                needsToUnzipContent.execute(MemoryUtil
                        .getAppDirectoryPath(LoginActivity.this),
                        "content.zip");
            }
        });
        try {
            // Blocks until onUpdateComplete counts down. An interrupt is printed and start-up
            // continues without waiting further.
            contentLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private Spinner getDataSpinner(View view) {
        final Spinner dataSpinner = (Spinner) view.findViewById(R.id.layout_system_type_dataSpinner);
        // The data and ads spinners share one option array and default to "Production".
        // setSelection passes false, so the preselection is not animated.
        final ArrayAdapter<CharSequence> dataAdapter = ArrayAdapter
                .createFromResource(LoginActivity.this, R.array.three_type_array,
                        android.R.layout.simple_spinner_item);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dataSpinner.setAdapter(dataAdapter);

        String dataValue = Settings.singleton(LoginActivity.this).getSetting(
                "datatype", "Production");
        dataSpinner.setSelection(getSpinnerIndex(dataValue, R.array.three_type_array), false);

        return dataSpinner;
    }

    private Spinner getAdsSpinner(View view) {
        final Spinner adsSpinner = (Spinner) view.findViewById(R.id.layout_system_type_adsSpinner);
        final ArrayAdapter<CharSequence> adsAdapter = ArrayAdapter
                .createFromResource(LoginActivity.this, R.array.three_type_array,
                        android.R.layout.simple_spinner_item);
        adsAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adsSpinner.setAdapter(adsAdapter);

        String adsValue = Settings.singleton(LoginActivity.this).getSetting(
                "adsEnvType", "Production");
        adsSpinner.setSelection(getSpinnerIndex(adsValue, R.array.three_type_array), false);

        return adsSpinner;
    }


    private Spinner getRegSpinner(View view) {
        final Spinner regSpinner = (Spinner) view.findViewById(R.id.layout_system_type_regSpinner);
        // The registration spinner uses its own environment list and defaults to "QA01" when
        // nothing is stored.
        final ArrayAdapter<CharSequence> regAdapter = ArrayAdapter
                .createFromResource(LoginActivity.this, R.array.reg_environments,
                        android.R.layout.simple_spinner_item);
        regAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regSpinner.setAdapter(regAdapter);
        String regValue = Settings.singleton(LoginActivity.this).getSetting(
                "regtype", "QA01");

        regSpinner.setSelection(getSpinnerIndex(regValue, R.array.reg_environments), false);

        return regSpinner;
    }

    private void launchGmail(String body, String subject, String recipient,
                             Context context) {
        // Uses a general send intent through a chooser, so any app that handles ACTION_SEND can
        // answer. The HTML body is converted with Html.fromHtml so its line breaks show as text.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipient });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                Html.fromHtml(body));
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    @Override
    public void onSDKInitialized(boolean isInitialized) {
        // The isInitialized value is not checked. Start-up proceeds whether or not the consent SDK
        // initialized.
        Log.d(TAG, "onSDKInitialized: " );
        initOnForceUpResponse();
    }

    /**
     * Fires on each layout pass until the root has a positive height. It then marks the root
     * ready, runs any pending animation and removes itself.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{
        @Override
        public void onGlobalLayout() {
            if (mRoot.getHeight() > 0) {
                mIsReadyForAnimation = true;

                if (mShouldAnimateWhenReady) {
                    mShouldAnimateWhenReady = false;
                    startAnimationFlow();
                }

                try {
                    // API 16 renamed the removal method. The older name is used below that level,
                    // and any failure to remove is only logged.
                    if (Build.VERSION.SDK_INT >= 16) {
                        mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
                    } else {
                        mRoot.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
                    }
                } catch (Exception e) {
                    Trace.w(TAG, "Failed to remove layout listener");
                }
            }
        }
    }
}
