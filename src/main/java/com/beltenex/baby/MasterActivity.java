/*
 * Hosts the app's tabbed main screen by running child activities through a LocalActivityManager
 * inside one content frame, keeping their string keys in mActivityStack so tab switches, back
 * presses and result handlers can destroy, restore and animate them. A shared header shows the
 * selected baby (name, age, color, photo) from the "preference_selected_baby" setting, and a popup
 * drop-down lists the user's other babies through BabyAdapter, whose cursor is rebuilt with
 * buildOtherBabiesSelection whenever the selection may have changed. Child activities call back
 * into this class to swap header buttons, open share sheets and dialogs, and start further
 * screens, while onActivityResult routes camera, gallery, calendar and profile results to the
 * matching child. onResume registers the birth-date and download receivers (onPause drops them)
 * and replays notification extras, deferred local urls and deep links stored on the intent.
 */
package com.beltenex.baby;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.baby101.Baby101SearchActivity;
import com.beltenex.baby.baby101.BabyArticleActivity;
import com.beltenex.baby.baby101.BabyInfoActivity;
import com.beltenex.baby.baby101.BabyRemoteArticleActivity;
import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.babyProfile.BabyProfilesActivity;
import com.beltenex.baby.capture.NewMediaActivity;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.managers.LibraryDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Content;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Notes;
import com.beltenex.baby.database.objects.NotesAttachments;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.base.MediaObject;
import com.beltenex.baby.home.HomeActivity;
import com.beltenex.baby.invite.WBInvitationManager;
import com.beltenex.baby.invite.WBInvitationUI;
import com.beltenex.baby.memoryBrowser.MemoryBrowserActivity;
import com.beltenex.baby.native_article.ArticleActivity;
import com.beltenex.baby.papix.BabyPapiXCallback;
import com.beltenex.baby.papix.WBPapiXManager;
import com.beltenex.baby.photo.BulkUpload;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.registration.LoginActivity;
import com.beltenex.baby.settings.SettingsActivity;
import com.beltenex.baby.share.ShareActionProviderHelper;
import com.beltenex.baby.tracker.AddOrEditTrackerEntryActivity;
import com.beltenex.baby.tracker.BabyBookGridActivity;
import com.beltenex.baby.tracker.BabyBookHelper;
import com.beltenex.baby.tracker.BabyBookListActivity;
import com.beltenex.baby.tracker.CalendarActivity;
import com.beltenex.baby.tracker.GrowthActivity;
import com.beltenex.baby.tracker.NoteAddActivity;
import com.beltenex.baby.tracker.NotepadActivity;
import com.beltenex.baby.tracker.TrackersActivity;
import com.beltenex.baby.tracker.WatchMeGrowActivity;
import com.beltenex.baby.tracker.diaper.DiaperTrackerActivity;
import com.beltenex.baby.tracker.feeding.FeedingTrackerActivity;
import com.beltenex.baby.tracker.sleep.SleepTrackerActivity;
import com.beltenex.baby.utils.BabyCrashlytics;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.FileHelper;
import com.beltenex.baby.utils.FontManager;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.Operation;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.Trace;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.baby.views.BabyCellView;
import com.beltenex.baby.views.PlayblockPhotoView;
import com.beltenex.core.AnimationHelper;
import com.beltenex.core.LocalActivityManagerHelper;
import com.beltenex.core.Tracking;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

public class MasterActivity extends BaseActivityGroup implements ApplicationMessageHandler {
    private static final String TAG = "MasterActivity";

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog, and each caller
     * records the id in lastDialogShown so dismissLastDialog can close the most recent one.
     */
    public static final int DIALOG_UPLOAD_PHOTO = 0;
    private static final int DIALOG_SHARE = 2;
    private static final int DIALOG_BABY_ARRIVED = 3;
    /**
     * Shown from the share options when the device is offline; its OK button calls removeDialog,
     * so the dialog is rebuilt rather than reused the next time.
     */
    private static final int SHOW_NETWORK_ERROR_DIALOG = 1000;

    /**
     * Extra written onto the current intent once launchDeepLinks has dispatched its data URI, so a
     * later onResume with the same intent does not open the link a second time.
     */
    private static final String HANDLED_DEEP_LINK_KEY = "handled_deep_link_key";

    /**
     * Frame holding the decor view of the child activity on screen; performActivityConfig,
     * performActivityConfigWithoutAnimation and finishCurrentActivity add the incoming view and
     * remove the outgoing one.
     */
    private FrameLayout mContentLayout;

    /**
     * Tappable baby title in the header; its measured width sizes the drop-down popup, and its
     * screen bounds count as "inside" in dispatchTouchEvent, so touching it does not auto-dismiss
     * the popup.
     */
    private RelativeLayout mMenuTitle;

    private PopupWindow mPopup;

    /**
     * Bottom tab bar; each ViewGroup child is one tab, and the visibility of that tab's selector
     * view is what getCurrentTab uses to find the highlighted tab.
     */
    private ViewGroup mTabContainer;

    /**
     * Decor view currently attached to mContentLayout; performActivityConfig and
     * finishCurrentActivity dereference it, so attachFirstActivity must have given it a value
     * before any other child is started.
     */
    private View mCurrentActivityView;

    private LocalActivityManager mActivityManager;

    /**
     * Keys of the child activities started in mActivityManager, with the visible one on top;
     * returning home clears it down to the single home key, and startActivity(String, Intent,
     * boolean) never pushes a key that is already present.
     */
    private Stack<String> mActivityStack;

    /**
     * Lists every baby of the signed-in user except the selected one; its cursor is swapped with
     * changeCursor in onResume, after a drop-down pick and after the profiles screen returns.
     */
    private BabyAdapter mAdapter;

    private DropDownListView mDropDownList;

    /**
     * Cached result of isNoteAttachmentExists, refreshed when a share sheet or the share dialog is
     * built; startNotes and getAddOrViewNotes read it later to choose between opening the existing
     * note and creating one.
     */
    private boolean noteAttachmentExists = false;
    /**
     * Recreated on every onResume and unregistered in onPause, so a receiver instance lives only
     * while the activity is in the foreground.
     */
    private BroadcastReceiver dateOfBirthChanged;

    /**
     * Id of the managed dialog shown most recently; only dismissLastDialog reads it.
     */
    private int lastDialogShown;

    /**
     * Listens for finished profile-picture downloads; registered and unregistered together with
     * dateOfBirthChanged, and fed by updateBabyPictureFromRemote.
     */
    private DownloadReceiverHelper helper;

    /**
     * Gate for the "baby arrived" prompt in setSelectedBaby; onNewIntent clears it after opening
     * the arrival screen directly, so the next header refresh skips the prompt once and sets it
     * back to true.
     */
    private boolean mShowArrivedDialog = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BabyCrashlytics.setupWithIntent(this, getIntent());
        // When the stored login status is not "true" this only launches the login screen in a new,
        // cleared task; the setup below still runs, and attachFirstActivity is skipped further
        // down for the same status.
        validateSignin();
        setContentView(R.layout.main);

        // Must run before configureDropDownList, which hands mAdapter to the list; it may also
        // replace a stored baby id that no longer matches a row with the first one found, and
        // returns the id to show.
        String selectedBabyId = configureAdapter();
        configureDropDownList();

        // The popup wraps the drop-down list; its width is set later in the posted runnable, once
        // the title has been measured.
        mPopup = new PopupWindow(mDropDownList);
        findViewById(R.id.camera_area).setVisibility(View.GONE);

        mMenuTitle = (RelativeLayout) findViewById(R.id.drop_down_baby_menu);

        mTabContainer = (ViewGroup) findViewById(R.id.menu);
        mContentLayout = (FrameLayout) findViewById(R.id.master_content);
        // mTabContainer (assigned just above) is read by setSelectedBaby through
        // setSelectedBabyColor and getCurrentTab, so these assignments must precede that call.
        mActivityManager = getLocalActivityManager();
        mActivityStack = new Stack<String>();

        setSelectedBaby(selectedBabyId);

        // Registers this activity for application-wide messages, which arrive in handleMessage.
        Application.get().addHandler(this);

        Settings settings = Settings.singleton(this);
        boolean signedInStatus = Boolean.parseBoolean(settings.getSetting("preference_logged_in_status", "false"));
        // Only a signed-in user gets the home child attached; otherwise the content frame stays
        // empty while the login screen opens.
        if (signedInStatus) {
            attachFirstActivity();
        }

        // Posted so it runs after layout, when mMenuTitle has a real width; before layout getWidth
        // returns 0 and the popup would be sized to nothing.
        mDropDownList.post(new Runnable() {
            @Override
            public void run() {

                int currentDropDownWidth = mMenuTitle.getWidth();

                mPopup.setWindowLayoutMode(currentDropDownWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        // "preferenceis_list_view" is "1" when the baby book uses the list layout and "0" for the
        // grid (see onGridListMenuClicked); the header toggles are initialised to match the stored
        // choice.
        String temp = Settings.singleton(this).getSetting("preferenceis_list_view", "0");

        if (temp.equalsIgnoreCase("0")) {
            findViewById(R.id.grid_header).setEnabled(false);
            findViewById(R.id.grid_list_menu).setBackgroundDrawable(null);
        } else {
            findViewById(R.id.grid_header).setEnabled(true);
            findViewById(R.id.grid_list_menu).setBackgroundResource(R.drawable.new_button_disabled);
        }

        // Only onImageReady acts: once a profile photo finishes downloading, the header is redrawn
        // so the new picture shows; failed or exhausted requests are ignored here.
        helper = new DownloadReceiverHelper(new DownloadReceiverHelper.DownloadEvents() {
            @Override
            public void onImageReady(long dbId) {
                // profile picture has changed
                setBabyToCurrent();
            }

            @Override
            public void onImageRequestFailed(long dbId) {

            }

            @Override
            public void onImageRequestedMaxTimes(long dbId) {

            }
        });

        Intent intent = getIntent();

        if (intent != null)  {
            // A notification type of 5 reaching a newly created activity is handled here;
            // onNewIntent handles the same value when the activity already exists.
            int theType = intent.getIntExtra("com.beltenex.baby.NOTIF_TYPE", -1);

            // explainer notification
            if (theType == 5) {
                setupAppToShowExplainer();
            }
        }

        // Runs last so the startup work it schedules sees the layout, adapter and first child
        // already in place.
        handleFirstStartup();
    }

    @Override
    public void onResume() {

        // Tells an ad-hosting child it is no longer closing because of a pause; onPause sets the
        // opposite value.
        Activity activity = getCurrentActivity();
        if (activity instanceof BaseAdsActivity) {
            ((BaseAdsActivity) activity).setClosingDueToPause(false);
        }

        Application.get().cancelLocalNotifications();
        registerBroadcastListeners();
        syncDependentsFromPapiX();
        WBInvitationManager.getInstance(MasterActivity.this).checkBabyInviteDataChanged();

        // Re-reads the stored selection, which another screen may have changed while this one was
        // paused, and redraws the header from it before the list below is re-queried with the same
        // id.
        String theSelectedBabyId = Settings.singleton(getApplicationContext()).getSetting("preference_selected_baby", "1");
        setSelectedBaby(theSelectedBabyId);

        super.onResume();
        Application.get().setMasterActivityRef(this);

        Settings settings = Settings.singleton(this);
        // Stays empty unless a type-1 notification without the feed subtype 2 builds a local
        // tracking url below.
        String theLocalUrl = "";
        String usernamePartialString = settings.getSetting("preference_user_email", "");
        String encryptedEmailPartialString = BabyUtils.getEncryptedEmail(this);
        mAdapter.changeCursor(
            Babies.findAllBabies(Application.get().getDatabaseManager(),
                buildOtherBabiesSelection(theSelectedBabyId, usernamePartialString, encryptedEmailPartialString)
                , null)
        );

        String signedInStatus = Settings.singleton(this).getSetting("preference_logged_in_status", "false");
        boolean continueProcessing = true;
        // A type-1 notification is handled only when signed in and no PIN screen is up; its extra
        // is removed first so a later resume with the same intent does not replay it.
        if (!Application.get().isPinVisible() && Boolean.parseBoolean(signedInStatus)) {
            int theType = getIntent().getIntExtra("com.beltenex.baby.NOTIF_TYPE", -1);
            if (theType == 1) {
                // Clear extras
                getIntent().removeExtra("com.beltenex.baby.NOTIF_TYPE");
                long currentWeek = BabyUtils.getSelectedBabyCurrentWeek(MasterActivity.this);
                String theUri = getIntent().getStringExtra("destination");
                // A feed-notification subtype of 2 is cleared and leaves theLocalUrl empty; any
                // other value builds a url whose last part is the selected baby's current week, so
                // week 12 ends in "_12".
                if (getIntent().getIntExtra("com.beltenex.baby.FEEDNOTIF_TYPE", -1) == 2) {
                    getIntent().removeExtra("com.beltenex.baby.FEEDNOTIF_TYPE");
                } else {
                    theLocalUrl = "examplehealth.example/app-bby-notification/notification_bby-local_" + currentWeek;
                }

                BabyUtils.handleAppUrls(theUri, this, theLocalUrl);
                // Having opened the notification's destination, the deferred-url replay at the end
                // of this method is skipped.
                continueProcessing = false;
            }
        }

        // The go-home flag set by setupAppToShowExplainer is consumed once: it is cleared before
        // the home tab is selected.
        if (StartupManager.shouldGotoHome(this)) {
            StartupManager.setShouldGotoHome(this, false);
            onTabClicked(findViewById(R.id.menu_home));
        }

        // Returns true only when a deep link was dispatched during this call; the reauthentication
        // check starts either way.
        boolean didHandleDeepLinks = launchDeepLinks();
        checkReAuthenticationCookieAsync();

        // A local url stored while a PIN screen was showing is opened once and then cleared by
        // saving null, but only when neither a notification nor a deep link already navigated in
        // this resume.
        if (continueProcessing && !didHandleDeepLinks) {
            String theLaterLocalUrl = Settings.singleton(MasterActivity.this).getSetting("com.beltenex.baby.EXTRA_PIN_SHOWING_SO_SHOW_LOCAL_URL_LATER", null);
            if (theLaterLocalUrl != null && !theLaterLocalUrl.isEmpty()) {
                BabyUtils.handleLocalAppUrl(theLaterLocalUrl, MasterActivity.this, null);
                Settings.singleton(MasterActivity.this).saveSetting("com.beltenex.baby.EXTRA_PIN_SHOWING_SO_SHOW_LOCAL_URL_LATER", null);
            }
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the ad-hosting child is told it is closing because of the pause before
        // the group pauses its children.
        Activity activity = getCurrentActivity();
        if (activity instanceof BaseAdsActivity) {
            ((BaseAdsActivity) activity).setClosingDueToPause(true);
        }

        super.onPause();
        // Receivers are dropped after super.onPause so no birth-date or download broadcast reaches
        // a paused screen.
        unregisterBroadcastReceivers();
    }

    @Override
    public void onBackPressed() {
        Log.e("EXAMPLEHEALTHBABY", mActivityStack.toString());

        // With more than one child on the stack, back returns to the previous child instead of
        // leaving; if that reveals the child under the home key, the home tab is highlighted
        // again.
        if (mActivityStack.size() > 1) {
            finishCurrentActivity(0, 0);
            if (mActivityManager.getCurrentId().equals("2131362731")) {
                configureTabViews(findViewById(R.id.menu_home));
            }
        }
        else {
            // With one child or none left, the default back handling closes the activity and a
            // logout broadcast is sent.
            super.onBackPressed();
            BabyUtils.sendLogoutBroadcast(this);
        }
    }

    private void setBabyToCurrent() {
        // Re-selects the current baby so its header info is refreshed
        Babies currentBaby = BabyDataManager.getCurrentBaby(MasterActivity.this);
        if (currentBaby != null) {
            setSelectedBaby("" + currentBaby.getId());
        }
    }

    /**
     * Delay briefly so the screen can come up before the startup work runs
     */
    private void handleFirstStartup() {
        // The flag is cleared inside the delayed runnable, so the startup work runs once each time
        // "on_first_startup_delay" is set; isDisplayUI is true when any of the four invitation
        // checks asks for UI, and resumeApp receives that.
        boolean correctAppState = Settings.singleton(this).getBoolean("on_first_startup_delay", false);
        if (correctAppState) {
            Operation.runOnMainAfterDelay(50L, new Runnable() {
                @Override
                public void run() {
                    Settings.singleton(MasterActivity.this).saveBoolean("on_first_startup_delay", false);
                    boolean isDisplayUI = WBInvitationManager.getInstance(MasterActivity.this).shouldShowNewFeature()
                        || WBInvitationManager.getInstance(MasterActivity.this).shouldShowNewConnection()
                        || WBInvitationManager.getInstance(MasterActivity.this).shouldGotoInvite()
                        || WBInvitationManager.getInstance(MasterActivity.this).shouldGotoJournal();

                    StartupManager.resumeApp(MasterActivity.this, isDisplayUI);
                }
            });
        }
    }

    private void checkReAuthenticationCookieAsync() {
        // Only runs for a cached signed-in state; every callback but onPasswordChanged is empty,
        // so success and failure leave the screen as it is.
        boolean isSignedIn = BabyUtils.isLoggedInCache(this);
        if (isSignedIn) {
            ReAuthenticateAsync.ReauthResult resultHandler = new ReAuthenticateAsync.ReauthResult() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(String errorId) {

                }

                @Override
                public void onPasswordChanged() {
                    // Non-cancelable, so the user must press OK; the handler closes this screen,
                    // deletes the "password_changed" setting, broadcasts logout and opens login
                    // with the stored email injected and the PIN forced.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MasterActivity.this);
                    String strMsg = getResources().getString(R.string.password_has_been_changed);
                    builder.setMessage(strMsg);
                    builder.setPositiveButton(R.string.bttn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            Settings.singleton(MasterActivity.this).deleteSetting("password_changed");
                            BabyUtils.sendLogoutBroadcast(MasterActivity.this);
                            Intent intent = new Intent(MasterActivity.this, LoginActivity.class);
                            intent.putExtra("inject_user_email_key", true);
                            intent.putExtra("force_start_pin", true);
                            startActivity(intent);
                        }
                    });

                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                @Override
                public void onPostExecute() {

                }
            };

            ReAuthenticateAsync reAuthenticateAsync = new ReAuthenticateAsync(this, resultHandler);
            // On HONEYCOMB and later plain execute runs AsyncTasks one at a time on a shared
            // serial queue, so executeOnExecutor with the thread pool lets this check run
            // alongside other tasks; earlier versions only offer execute.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                reAuthenticateAsync.executeOnExecutor(ReAuthenticateAsync.THREAD_POOL_EXECUTOR);
            } else {
                reAuthenticateAsync.execute();
            }
        }
    }

    private void refreshHomeActivity() {
        // Only refreshes when the top of the stack is a HomeActivity; peek throws
        // EmptyStackException on an empty stack, so a child must already be attached.
        Activity activity = mActivityManager.getActivity(mActivityStack.peek());
        if (activity instanceof HomeActivity) {
            HomeActivity actualHomeActivity = (HomeActivity) activity;
            actualHomeActivity.refreshFragment();
        }
    }

    private void registerBroadcastListeners() {
        // A fresh receiver is created on each call, which pairs with the single unregisterReceiver
        // in onPause.
        dateOfBirthChanged = new OnCurrentBabyDateOfBirthChanged();
        IntentFilter intentFilter = new IntentFilter("baby_dob_changed");
        // From TIRAMISU on, the flag keeps broadcasts from other apps away from this receiver; the
        // three-argument overload does not exist on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dateOfBirthChanged, intentFilter,  Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dateOfBirthChanged, intentFilter);
        }

        if (helper != null) {
            helper.register(this);
        }
    }

    private void unregisterBroadcastReceivers() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is logged and ignored so onPause can continue.
            unregisterReceiver(dateOfBirthChanged);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (helper != null) {
            helper.unregister(this);
        }
    }

    private void syncDependentsFromPapiX() {
        StartupManager.SyncEvents eventHandler = new StartupManager.SyncEvents() {
            @Override
            public void onDependentOptInComplete() {}

            @Override
            public void onBabyBookSyncCompleted(Babies theBaby) {}

            // Only completion of the dependent sync matters here: it checks whether the selected
            // baby was deleted remotely and switches or prompts accordingly.
            @Override
            public void onDependentSyncComplete() {
                switchBabyIfDeleted();
            }

            @Override
            public void onNewBabies() {}
        };
        StartupManager.syncDependentsFromPapiX(this, eventHandler);
    }

    /**
     * Check whether the current baby has been deleted. If so, switch to another baby that is not deleted.
     *
     * @return true if the current baby is deleted and no other baby could be selected; false otherwise
     */
    public boolean handleCurrentlyUsingDeletedBaby() {
        boolean currentBabyDeleted = BabyDataManager.isCurrentBabyDeleted(this);
        boolean doSwitchActivities = false;

        // Select the first one not deleted
        if (currentBabyDeleted) {
            List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(this);
            Babies currentBaby = BabyDataManager.getCurrentBaby(this);

            if (currentBaby != null) {
                // Takes the first non-deleted baby whose id differs from the current one; with an
                // empty list, a list holding only the current baby, or no current baby, nothing is
                // switched and the method returns true.
                for (Babies theBaby : babies) {
                    if (currentBaby.getId() != theBaby.getId()) {
                        // Set this baby to current
                        BabyDataManager.setCurrentBaby(MasterActivity.this, theBaby);
                        setSelectedBaby("" + theBaby.getId());
                        doSwitchActivities = true;
                        break;
                    }
                }
            }

            if (doSwitchActivities) {
                // After a switch the visible content is replaced by a fresh home screen (or the
                // home screen is refreshed) so it shows the new baby.
                tellCurrentActivityToUpdateUIDueToBabySwitch();
            }

            return !doSwitchActivities;
        }

        return false;
    }

    private void tellCurrentActivityToUpdateUIDueToBabySwitch() {
        this.switchToHomeWithUpdate();
    }

    private String configureAdapter() {
        // if the current id is not in the database, we want to show one that is in the database.
        // If there is none, then we will show the default
        String theSelectedBabyId = Settings.singleton(this).getSetting("preference_selected_baby", "1");

        Settings settings = Settings.singleton(this);

        String usernamePartialString = settings.getSetting("preference_user_email", "");

        // The stored id is parsed as an integer, and the lookup also requires the row to belong to
        // the stored user email.
        Babies baby = Babies.findOneByBabyIdAndUsername(Application.get().getDatabaseManager(),
            Integer.parseInt(theSelectedBabyId), usernamePartialString);

        String encryptedEmailPartialString = BabyUtils.getEncryptedEmail(this);

        // When the stored id has no matching row, the first row of the user's other babies becomes
        // the selection and is saved; if there is none, the stored id is kept.
        if (baby == null) {
            Babies newBaby = Babies.findFirstBabyInList(Application.get().getDatabaseManager(),
                buildOtherBabiesSelection(theSelectedBabyId, usernamePartialString, encryptedEmailPartialString)
                , null);


            if (newBaby != null) {
                theSelectedBabyId = ((Long) newBaby.getId()).toString();
                Settings.singleton(this).saveSetting("preference_selected_baby", theSelectedBabyId);
            }
        }

        // The adapter's cursor excludes the id chosen above, so the drop-down never lists the baby
        // already shown in the header.
        mAdapter = new BabyAdapter(this,
            Babies.findAllBabies(Application.get().getDatabaseManager(),
                buildOtherBabiesSelection(theSelectedBabyId, usernamePartialString, encryptedEmailPartialString)
                , null));

        return theSelectedBabyId;
    }

    private static String buildOtherBabiesSelection(String babyId, String username, String encryptedEmail) {
        return "_id!=" + DatabaseUtils.sqlEscapeString(String.valueOf(babyId))
            + " AND (username = " + DatabaseUtils.sqlEscapeString(String.valueOf(username))
            + " COLLATE NOCASE OR username = " + DatabaseUtils.sqlEscapeString(String.valueOf(encryptedEmail)) + " COLLATE NOCASE)";
    }

    private void configureDropDownList() {
        mDropDownList = new DropDownListView(this);
        // The footer row reuses the baby row layout with a plus icon and the add/edit text, and is
        // added before setAdapter is called.
        View view = View.inflate(this, R.layout.add_baby_menu_item, null);
        ((TextView) view.findViewById(R.id.menu_item_text)).setText(R.string.add_edit);
        ((ImageView) view.findViewById(R.id.menu_item_icon)).setImageResource(R.drawable.bttn_plus_green);
        view.findViewById(R.id.menu_item_icon).setBackgroundDrawable(null);
        mDropDownList.addFooterView(view, null, true);

        // The footer opens the profiles screen with request 1014, which onActivityResult answers
        // by reloading the header, the list and the home screen; the popup is closed at once.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_bby-barnav_babybar");
                Intent intent = new Intent(MasterActivity.this, BabyProfilesActivity.class);
                pushNewIntent(intent, 1014);

                mPopup.dismiss();
            }
        });

        mDropDownList.setAdapter(mAdapter);

        mDropDownList.setVerticalFadingEdgeEnabled(true);
        mDropDownList.setFocusable(true);

        // The list takes focus in touch mode inside the popup, which together with the focus
        // overrides in DropDownListView lets item clicks register.
        mDropDownList.setFocusableInTouchMode(true);

        mDropDownList.setAdapter(mAdapter);

        // For a CursorAdapter the id argument is the row's _id column, so it is saved directly as
        // the selected baby; the list is then re-queried to drop the new selection and bring back
        // the previously selected baby.
        mDropDownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_bby-barnav_babybar");
                Settings.singleton(MasterActivity.this).saveSetting("preference_selected_baby", "" + id);
                setSelectedBaby("" + id);
                Settings settings = Settings.singleton(MasterActivity.this);
                String usernamePartialString = settings.getSetting("preference_user_email", "");

                String encryptedEmailPartialString = BabyUtils.getEncryptedEmail(MasterActivity.this);

                mAdapter.changeCursor(
                    Babies.findAllBabies(Application.get().getDatabaseManager(),
                        buildOtherBabiesSelection("" + id, usernamePartialString, encryptedEmailPartialString)
                    , null) );

                mPopup.dismiss();

                // Ask the current activity to refresh screen
                Activity currentActivity = mActivityManager.getCurrentActivity();
                if (currentActivity instanceof TrackersActivity) {
                    TrackersActivity currentTrackActivity = (TrackersActivity) mActivityManager.getCurrentActivity();
                    currentTrackActivity.refreshScreen();
                }
            }
        });
    }

    private void validateSignin() {
        Settings settings = Settings.singleton(this);
        boolean signedInStatus = Boolean.parseBoolean(settings.getSetting("preference_logged_in_status", "false"));
        // The new-task and clear-task flags start login as the root of a fresh task, removing this
        // activity's task from back navigation.
        if (!signedInStatus) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Show the top right calendar and plus buttons
     */
    public void showCalendarAndPlus() {
        findViewById(R.id.separator).setVisibility(View.GONE);
        findViewById(R.id.done_header).setVisibility(View.GONE);

        // Anchors the title left of camera_area so it does not run under the right-hand buttons;
        // showDoneOnly re-anchors it to done_header instead.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.baby_subclass_header).getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, R.id.camera_area);

        findViewById(R.id.camera_area).setVisibility(View.VISIBLE);
        findViewById(R.id.camera_header).setVisibility(View.GONE);
        findViewById(R.id.grid_header).setVisibility(View.GONE);
        findViewById(R.id.grid_list_menu).setVisibility(View.GONE);
        findViewById(R.id.share_header).setVisibility(View.GONE);
        findViewById(R.id.main_header_right_utility_slot).setVisibility(View.GONE);

        // Of the right-hand header buttons only calendar and plus end up visible; every other
        // button in camera_area is hidden first so leftovers from a previous screen do not remain.
        findViewById(R.id.calendar_header).setVisibility(View.VISIBLE);
        findViewById(R.id.plus_header).setVisibility(View.VISIBLE);
    }

    public void setPlusButtonEnabled(boolean enabled) {
        findViewById(R.id.plus_button).setEnabled(enabled);
    }

    /**
     * Show the plus button only on the right hand side
     */
    public void showPlusOnly() {
        // Same layout as showCalendarAndPlus, except the calendar button is hidden too, leaving
        // the plus button alone on the right.
        findViewById(R.id.separator).setVisibility(View.GONE);
        findViewById(R.id.done_header).setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.baby_subclass_header).getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, R.id.camera_area);

        findViewById(R.id.camera_area).setVisibility(View.VISIBLE);
        findViewById(R.id.camera_header).setVisibility(View.GONE);
        findViewById(R.id.grid_header).setVisibility(View.GONE);
        findViewById(R.id.grid_list_menu).setVisibility(View.GONE);
        findViewById(R.id.share_header).setVisibility(View.GONE);
        findViewById(R.id.calendar_header).setVisibility(View.GONE);
        findViewById(R.id.main_header_right_utility_slot).setVisibility(View.GONE);
        findViewById(R.id.plus_header).setVisibility(View.VISIBLE);
    }

    public void showDoneOnly() {
        // Shows only the done button and anchors the title to its left; the other right-hand
        // buttons are left in whatever visibility they had, but their container camera_area is
        // hidden.
        findViewById(R.id.separator).setVisibility(View.GONE);
        findViewById(R.id.done_header).setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.baby_subclass_header).getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, R.id.done_header);

        findViewById(R.id.camera_area).setVisibility(View.GONE);
    }

    /**
     * Swaps the bottom bar: for menu_journal the tab bar becomes INVISIBLE, keeping its space, and
     * the journal bar is shown and rebuilt; any other id restores the tab bar and removes the
     * journal bar; nothing happens when either view is missing.
     */
    public void showMenu(int id) {
        View menu = findViewById(R.id.menu);
        View jmenu = findViewById(R.id.journal_menu);

        if (menu != null && jmenu != null) {
            switch (id) {
            case R.id.menu_journal:
                menu.setVisibility(View.INVISIBLE);
                jmenu.setVisibility(View.VISIBLE);
                configureBabyBookHeader((ViewGroup) jmenu);
                break;
            default:
                menu.setVisibility(View.VISIBLE);
                jmenu.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Rebuilds the journal bar from scratch on each call: a baby with write access gets the layout
     * with an add-memory button, while no current baby or read-only access gets the
     * read-permission layout; both layouts wire button_view_all into onTabClicked.
     */
    private void configureBabyBookHeader(ViewGroup parent) {
        parent.removeAllViews();
        LayoutInflater inflaterService = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Babies currentBaby = BabyDataManager.getCurrentBaby(this);
        if (currentBaby != null && currentBaby.hasWriteAccess()) {
            parent.addView(inflaterService.inflate(R.layout.journal_menu, null));
            parent.findViewById(R.id.imageButtonrelativeLayout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAddMemoryClicked(v);
                    }
                });
        } else {
            parent.addView(inflaterService.inflate(R.layout.journal_menu_read_permission, null));
        }

        parent.findViewById(R.id.button_view_all).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(v);
                }
            });
    }

    public void setHeaderText(String text) {
        ((TextView) findViewById(R.id.baby_subclass_header_title)).setText(text);
    }

    /**
     * Same effect as setHeaderText.
     */
    public void setHeaderTextOnly(String text) {
        ((TextView) findViewById(R.id.baby_subclass_header_title)).setText(text);
    }

    public String getHeaderText() {
        // Returns the title currently shown, so a child can save it before changing it and restore
        // it later.
        return ((TextView) findViewById(R.id.baby_subclass_header_title)).getText().toString();
    }

    /**
     * The plain title and the baby drop-down share the header position; this shows the title and
     * hides the drop-down, and showDropDown reverses it.
     */
    public void hideDropDown() {
        View header = findViewById(R.id.baby_subclass_header);
        View toolbar = findViewById(R.id.drop_down_baby_menu);
        header.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.GONE);
    }

    /**
     * The separator is hidden too so no line is left over the content when the header is gone;
     * showHeader does not restore the separator.
     */
    public void hideHeader() {
        findViewById(R.id.separator).setVisibility(View.GONE);
        findViewById(R.id.header).setVisibility(View.GONE);
    }

    public void showHeader() {
        findViewById(R.id.header).setVisibility(View.VISIBLE);
    }

    public void showDropDown() {
        findViewById(R.id.drop_down_baby_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.baby_subclass_header).setVisibility(View.GONE);
    }

    public void hideMenu() {
        View menu = findViewById(R.id.menu);
        View jmenu = findViewById(R.id.journal_menu);

        // Unlike showMenu there is no null check, so both bars must be present in the current
        // layout.
        menu.setVisibility(View.GONE);
        jmenu.setVisibility(View.GONE);
    }

    public void showShareButton() {
        findViewById(R.id.separator).setVisibility(View.GONE);
        findViewById(R.id.done_header).setVisibility(View.GONE);

        findViewById(R.id.camera_area).setVisibility(View.VISIBLE);
        findViewById(R.id.camera_header).setVisibility(View.GONE);
        findViewById(R.id.grid_header).setVisibility(View.GONE);
        findViewById(R.id.grid_list_menu).setVisibility(View.GONE);
        findViewById(R.id.calendar_header).setVisibility(View.GONE);
        findViewById(R.id.plus_header).setVisibility(View.GONE);
        findViewById(R.id.main_header_right_utility_slot).setVisibility(View.GONE);

        findViewById(R.id.share_header).setVisibility(View.VISIBLE);
    }

    /**
     * Turns the right utility slot into a share button: views left there by configureBabyIcon or
     * configurePlusIcon are removed, the whole slot is wired to onShareClicked, and a share icon
     * is added.
     */
    public void showRightUtilityShare() {
        findViewById(R.id.separator).setVisibility(View.GONE);
        findViewById(R.id.done_header).setVisibility(View.GONE);

        findViewById(R.id.camera_area).setVisibility(View.GONE);
        findViewById(R.id.share_header).setVisibility(View.GONE);
        findViewById(R.id.camera_header).setVisibility(View.GONE);
        findViewById(R.id.grid_header).setVisibility(View.GONE);
        findViewById(R.id.grid_list_menu).setVisibility(View.GONE);
        findViewById(R.id.calendar_header).setVisibility(View.GONE);
        findViewById(R.id.plus_header).setVisibility(View.GONE);

        RelativeLayout utilitySlot = (RelativeLayout) findViewById(R.id.main_header_right_utility_slot);
        utilitySlot.setVisibility(View.VISIBLE);
        utilitySlot.removeAllViews();

        utilitySlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked(v);
            }
        });

        addShareIcon(utilitySlot);
    }

    public void hideRightUtilityShare() {
        RelativeLayout utilitySlot = (RelativeLayout) findViewById(R.id.main_header_right_utility_slot);
        // Only acts when the slot is visible, so calling it on a screen that never showed the
        // share slot leaves the header untouched.
        if (utilitySlot != null && utilitySlot.getVisibility() == View.VISIBLE) {
            findViewById(R.id.separator).setVisibility(View.GONE);
            findViewById(R.id.done_header).setVisibility(View.GONE);

            findViewById(R.id.camera_area).setVisibility(View.GONE);
            findViewById(R.id.share_header).setVisibility(View.GONE);
            findViewById(R.id.camera_header).setVisibility(View.GONE);
            findViewById(R.id.grid_header).setVisibility(View.GONE);
            findViewById(R.id.grid_list_menu).setVisibility(View.GONE);
            findViewById(R.id.calendar_header).setVisibility(View.GONE);
            findViewById(R.id.plus_header).setVisibility(View.GONE);

            utilitySlot.setVisibility(View.GONE);
            utilitySlot.removeAllViews();
        }
    }

    /**
     * Replaces the title's layout params entirely, which discards any LEFT_OF rule set by the
     * show* methods and centres the title in the header.
     */
    public void centerHeader() {
        View header = findViewById(R.id.baby_subclass_header);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        header.setLayoutParams(lp);
    }

    private void addShareIcon(RelativeLayout layout) {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageResource(android.R.drawable.ic_menu_share);
        int padding = (int) getResources().getDimension(R.dimen.share_icon_padding);
        iv.setPadding(padding, padding, padding, padding);

        // The icon is a fixed width from resources and fills the slot's height, centred in the
        // slot.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            (int)getResources().getDimension(R.dimen.share_icon_width),
            RelativeLayout.LayoutParams.MATCH_PARENT); // full height
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        layout.addView(iv, lp);
    }

    /**
     * true hides camera_area and false shows it.
     */
    public void hideShareForRemote(boolean show) {
        if (show) {
            findViewById(R.id.camera_area).setVisibility(View.GONE);
        } else {
            findViewById(R.id.camera_area).setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the child started under the key used for HomeActivity is current; any exception
     * from the lookup is logged and reported as false.
     */
    public boolean isHome() {
        try {
            return mActivityManager.getCurrentId().equals("2131362731");
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The title and url come from the current child: both remote and native article screens look
     * their url up in the content database for a title and keep the default title when none is
     * found, BabyArticleActivity supplies its own fields, and any other screen returns without a
     * share sheet.
     */
    public void onShareClicked(View v) {
        String articleTitle = "Check Out This ExampleHealth Content";
        String articleUrl = null;

        if (mActivityManager.getCurrentActivity() instanceof BabyRemoteArticleActivity) {
            BabyRemoteArticleActivity currentActivity = (BabyRemoteArticleActivity) mActivityManager.getCurrentActivity();
            Content content = null;
            if (currentActivity.mRemoteUrl != null && !currentActivity.mRemoteUrl.isEmpty()) {
                content = LibraryDataManager.getContentByUrl(Application.get().getContentDbManager(), currentActivity.mRemoteUrl);
            }

            if (content != null) {
                articleTitle = content.getTitle();
            }

            articleUrl = currentActivity.mRemoteUrl;
        } else if (mActivityManager.getCurrentActivity() instanceof ArticleActivity) {
            ArticleActivity currentActivity = (ArticleActivity) mActivityManager.getCurrentActivity();
            Content content = null;
            if (currentActivity.mRemoteUrl != null && !currentActivity.mRemoteUrl.isEmpty()) {
                content = LibraryDataManager.getContentByUrl(Application.get().getContentDbManager(), currentActivity.mRemoteUrl);
            }

            if (content != null) {
                articleTitle = content.getTitle();
            }

            articleUrl = currentActivity.mRemoteUrl;
        } else if (mActivityManager.getCurrentActivity() instanceof BabyArticleActivity) {
            BabyArticleActivity currentActivity = (BabyArticleActivity) mActivityManager.getCurrentActivity();
            articleTitle = currentActivity.mTitle;
            articleUrl = currentActivity.mRemoteUrl;
        } else {
            return; // this means we are not on an article related screen
        }

        // Refreshed before the delegate is built, because getAddOrViewNotes reads this field when
        // the sheet asks for its list of targets.
        noteAttachmentExists = isNoteAttachmentExists();
        // Effectively final copies, which the anonymous delegate below requires to capture them.
        String finalArticleTitle = articleTitle;
        String finalArticleUrl = articleUrl;
        ShareActionProviderHelper.ShareDelegate delegate = new ShareActionProviderHelper.ShareDelegate() {
            @Override
            public void modifyLaunchIntent(Activity activity, Intent intent) {
                // set the intent values for the arguments
                ShareActionProviderHelper.modifyPayloadForRemoteArticle(activity, intent,
                    finalArticleTitle, finalArticleUrl);
            }

            @Override
            public void modifyActivityList(List<ResolveInfo> activityList) {
                // Appends a custom "View Note" or "Add Note" target after the system share
                // targets; null from getAddOrViewNotes leaves the list unchanged.
                if (activityList != null) {
                    ResolveInfo resolveInfo = getAddOrViewNotes();
                    if (resolveInfo != null) {
                        activityList.add(resolveInfo);
                    }
                }
            }

            @Override
            public String modifyText(ResolveInfo resolveInfo) {
                return ShareActionProviderHelper.disambiguateTwitter(resolveInfo);
            }

            @Override
            public Drawable modifyIcon(ResolveInfo resolveInfo) {
                return null;
            }

            @Override
            public void onIntentFinalized(Intent intent) {
                ShareActionProviderHelper.sendShareArticleMetrics(MasterActivity.this, intent);
            }
        };

        ShareActionProviderHelper.showShareDialogForText(this, delegate);
    }

    private ResolveInfo getAddOrViewNotes() {
        // "View Note" is offered whenever a note is attached; "Add Note" only when the current
        // baby exists and has write access, otherwise null removes the entry.
        if (noteAttachmentExists) {
            return ShareActionProviderHelper.getCustomShareStartActivity(
                getResources().getDrawable(R.drawable.save_note),
                "View Note", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startNotes();
                    }
                });
        } else {
            Babies currentBaby = BabyDataManager.getCurrentBaby(this);
            if (currentBaby == null || !currentBaby.hasWriteAccess()) {
                return null;
            }

            return ShareActionProviderHelper.getCustomShareStartActivity(
                getResources().getDrawable(R.drawable.save_note),
                "Add Note", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startNotes();
                    }
                });
        }
    }

    /**
     * True only when the current article has a note attachment whose note belongs to the selected
     * baby and is not deleted. BabyArticleActivity is matched by url alone with an empty dctm id;
     * the remote and native article screens match by dctm id or url, with nulls turned into empty
     * strings first.
     */
    private boolean isNoteAttachmentExists() {
        if (getCurrentActivity() instanceof BabyArticleActivity) {

            BabyArticleActivity currentActivityBaby = (BabyArticleActivity) getCurrentActivity();
            String mBabyUrl = currentActivityBaby.mUrl;

            NotesAttachments notAttachment =
                NotesAttachments.findOneByDctmIdOrUrl(Application.get().getDatabaseManager(), "", mBabyUrl);
            if (notAttachment != null) {
                Notes notesObj = Notes.findOneBy(Application.get().getDatabaseManager(),
                    null, "_id",
                    ((Integer) notAttachment.getNoteId()).toString());
                if (notesObj != null) {
                    // The stored selection is parsed as an int and widened to long so it can be
                    // compared with the note's baby id.
                    long selectedBabyId = Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby", "1"));
                    return notesObj.getBabyId() == selectedBabyId && notesObj.getIsDeleted() == 0;
                }
            }
        } else if (getCurrentActivity() instanceof BabyRemoteArticleActivity) {
            BabyRemoteArticleActivity currentActivityRemote =
                (BabyRemoteArticleActivity) getCurrentActivity();
            String mRemoteDctmId = currentActivityRemote.mDctmId;
            String mRemoteUrl = currentActivityRemote.mUrl;
            mRemoteDctmId = mRemoteDctmId == null ? "" : mRemoteDctmId;
            mRemoteUrl = mRemoteUrl == null ? "" : mRemoteUrl;

            NotesAttachments notAttachment =
                NotesAttachments.findOneByDctmIdOrUrl(Application.get().getDatabaseManager(), mRemoteDctmId, mRemoteUrl);
            if (notAttachment != null) {
                Notes notesObj = Notes.findOneBy(Application.get().getDatabaseManager(),
                    null, "_id",
                    ((Integer) notAttachment.getNoteId()).toString());
                if (notesObj != null) {
                    long selectedBabyId = Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby", "1"));
                    return notesObj.getBabyId() == selectedBabyId && notesObj.getIsDeleted() == 0;
                }
            }
        } else if (getCurrentActivity() instanceof ArticleActivity) {
            ArticleActivity currentActivity = (ArticleActivity) getCurrentActivity();

            String mRemoteDctmId = currentActivity.mDctmId;
            String mRemoteUrl = currentActivity.mUrl;
            mRemoteDctmId = mRemoteDctmId == null ? "" : mRemoteDctmId;
            mRemoteUrl = mRemoteUrl == null ? "" : mRemoteUrl;

            NotesAttachments notAttachment = NotesAttachments.findOneByDctmIdOrUrl(Application.get().getDatabaseManager(),
                mRemoteDctmId, mRemoteUrl);

            if (notAttachment != null) {
                Notes notesObj = Notes.findOneBy(Application.get().getDatabaseManager(),
                    null, "_id",
                    ((Integer) notAttachment.getNoteId()).toString());
                if (notesObj != null) {
                    long selectedBabyId = Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby", "1"));
                    return notesObj.getBabyId() == selectedBabyId && notesObj.getIsDeleted() == 0;
                }
            }
        }

        return false;
    }

    public void showCamera() {
        // The camera layout shows the separator and the camera button alone, and hides camera_area
        // itself.
        findViewById(R.id.separator).setVisibility(View.VISIBLE);
        findViewById(R.id.done_header).setVisibility(View.GONE);

        findViewById(R.id.camera_area).setVisibility(View.GONE);
        findViewById(R.id.share_header).setVisibility(View.GONE);

        findViewById(R.id.grid_header).setVisibility(View.GONE);
        findViewById(R.id.grid_list_menu).setVisibility(View.GONE);

        findViewById(R.id.calendar_header).setVisibility(View.GONE);
        findViewById(R.id.plus_header).setVisibility(View.GONE);
        findViewById(R.id.main_header_right_utility_slot).setVisibility(View.GONE);

        findViewById(R.id.camera_header).setVisibility(View.VISIBLE);
    }

    public void showGridAndList() {
        findViewById(R.id.separator).setVisibility(View.GONE);
        findViewById(R.id.done_header).setVisibility(View.GONE);

        findViewById(R.id.camera_area).setVisibility(View.VISIBLE);
        findViewById(R.id.camera_header).setVisibility(View.GONE);

        findViewById(R.id.calendar_header).setVisibility(View.GONE);
        findViewById(R.id.plus_header).setVisibility(View.GONE);
        findViewById(R.id.share_header).setVisibility(View.GONE);
        findViewById(R.id.main_header_right_utility_slot).setVisibility(View.GONE);

        // grid_header is INVISIBLE rather than GONE, so it keeps its space while only the
        // grid/list toggle can be tapped.
        findViewById(R.id.grid_header).setVisibility(View.INVISIBLE);
        findViewById(R.id.grid_list_menu).setVisibility(View.VISIBLE);
    }

    public void hideRightSide() {
        // Clears only the separator and camera_area; the buttons inside keep their visibility for
        // the next show* call.
        findViewById(R.id.separator).setVisibility(View.GONE);
        findViewById(R.id.camera_area).setVisibility(View.GONE);
    }

    public void setSelectedBaby(String id, boolean dismissDialog) {
        // An id with no matching row leaves the header exactly as it was.
        Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(),
            null, "_id", id);
        if (baby != null) {
            ((TextView) findViewById(R.id.baby_main_name)).setText(baby.getDisplayScreenName());

            TextView babyAgeTV = ((TextView) findViewById(R.id.baby_main_age));

            Calendar selectedCal = Calendar.getInstance(); // this is the selected calendar
            selectedCal.setTime(baby.getDobAsDate());

            Calendar cal = Calendar.getInstance(); // this is the present day
            // A birth date after the present moment is shown as a pre-birth countdown; anything
            // else is shown as an age.
            if (selectedCal.after(cal)) {
                babyAgeTV.setText(DateUtil.getPrebirthString(selectedCal));
            }
            else {
                babyAgeTV.setText(DateUtil.getDisplayAgeString(selectedCal, cal));
            }

            // A prebirth baby that is due today or past the due date may have arrived
            if (((babyAgeTV.getText().toString().equals("Due Today!"))
                && baby.getPrebirth())
                || (selectedCal.before(cal) && baby.getPrebirth())) {
                // dismissDialog true, or mShowArrivedDialog cleared by a notification, suppresses
                // the prompt; this branch then sets the flag back to true so only one prompt is
                // skipped.
                if (mShowArrivedDialog && !dismissDialog) {
                    showDialog(DIALOG_BABY_ARRIVED);
                    lastDialogShown = DIALOG_BABY_ARRIVED;
                } else {
                    mShowArrivedDialog = true;
                }
            } else if (babyAgeTV.getText().toString().equals("Due Today!")) {
                babyAgeTV.setText("Birthday");
            }

            // The color is applied before the photo so the header background and tab highlights
            // change together.
            setSelectedBabyColor(baby.getAndroidColor());

            PlayblockPhotoView photo = ((PlayblockPhotoView) findViewById(R.id.baby_image_root));

            // Photo choice uses the date comparison, not the stored prebirth flag, so a baby past
            // its due date but still flagged prebirth gets the regular photo.
            boolean isPrebirth = selectedCal.after(cal);
            photo.setSelectedBabyPhoto(baby, isPrebirth);
        }
    }

    public void setSelectedBaby(String id) {
        setSelectedBaby(id, false);
    }

    public void setSelectedBabyColor(String hexColorCode) {
        // A null drawable from the helper leaves the current header background in place; the
        // selected tab, if any, is re-tinted with the baby's color.
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
        Drawable id = BabyUtils.getHeaderBackgroundDrawableId(this, hexColorCode);

        if (id != null) {
            header.setBackgroundDrawable(id);
        }

        View selectedView = getCurrentTab();
        if (selectedView != null) {
            configureTabViews(selectedView);
        }
    }

    private View getCurrentTab() {
        // Every ViewGroup tab must contain a selector view, since its visibility is read without a
        // null check; returns null when no tab is highlighted.
        for (int i = 0, count = mTabContainer.getChildCount(); i < count; ++i) {
            View singleTab = mTabContainer.getChildAt(i);
            if (singleTab instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) singleTab;
                if (group.findViewById(R.id.selector).getVisibility() == View.VISIBLE) {
                    return singleTab;
                }
            }
        }
        return null;
    }

    public void attachFirstActivity() {
        // Home is attached directly without animation because there is no previous view to slide
        // out; this also gives mCurrentActivityView its first value.
        Intent intent = new Intent(this, HomeActivity.class);
        mCurrentActivityView = mActivityManager
            .startActivity("2131362731", intent).getDecorView();
        mContentLayout.addView(mCurrentActivityView);
        mActivityStack.push("2131362731");

        configureTabViews(findViewById(R.id.menu_home));
    }

    private void switchBabyIfDeleted() {
        // A true result means the current baby was deleted and no other baby could be selected, so
        // the profile editor opens in its all-babies-deleted mode.
        if (handleCurrentlyUsingDeletedBaby()) {
            Intent intent = new Intent(this, AddOrEditBabyProfileActivity.class);
            intent.putExtra("com.beltenex.baby.ALL_BABIES_DELETED", true);
            startActivity(intent);
        }
    }

    public void onBabyBookClicked(View view) {
        // Nothing happens when the baby book key is already current; otherwise the list or grid
        // screen opens, replacing the previous non-home child because the flag is true.
        if (!mActivityManager.getCurrentId()
            .equals("2131362728")) {
            Class<?> clazz = BabyBookGridActivity.class;
            if (SubordinateActivity.isBabyBookIsListView(MasterActivity.this)) {
                clazz = BabyBookListActivity.class;
            }

            Intent intent = new Intent(this, clazz);

            startActivity("2131362728", intent, true);
        }
    }

    public void switchToHomeWithUpdate() {
        // Check if on home
        if (!mActivityManager.getCurrentId().equals("2131362731")) {
            // Clean up previous view
            int count = mActivityStack.size();
            // Every child on the stack, bottom to top, is destroyed so the new home screen is
            // built fresh for the newly selected baby.
            for (int i = 0; i < count; i++) {
                LocalActivityManagerHelper.destroy(mActivityStack.get(i), mActivityManager);
            }
            mActivityStack.clear();

            // Add home activity
            Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_bby-bartab_home");
            Intent intent = new Intent(this, HomeActivity.class);
            performActivityConfig("2131362731", mActivityManager.startActivity("2131362731",
                intent).getDecorView());

            mActivityStack.push("2131362731");
        }
        else {
            // Already on home: the existing home screen reloads its fragment instead of being
            // recreated.
            Activity activity = mActivityManager.getActivity(mActivityStack.peek());
            if (activity instanceof HomeActivity) {
                HomeActivity actualHomeActivity = (HomeActivity) activity;
                actualHomeActivity.refreshFragment();
            }
        }
    }

    public void onTabClicked(View v, boolean sendMetrics) {
        // Evaluated first so a deleted baby is switched before the tab content is built; the
        // result is acted on at the end.
        boolean result = handleCurrentlyUsingDeletedBaby();

        if (v != null) {
            switch (v.getId()) {
            // handleViewAll returns true when it did not open the browser (non-numeric stored id
            // or no media), and then this method returns immediately, skipping tab highlighting
            // and the all-deleted check.
            case R.id.button_view_all:
                if (handleViewAll(sendMetrics)) return; // remember, this is done as a return, not a break;
                break;
            case R.id.menu_home:
                // Same rebuild as switchToHomeWithUpdate, except the page metric is sent only when
                // sendMetrics is true and nothing is refreshed when home is already current.
                if (!mActivityManager.getCurrentId()
                    .equals("2131362731")) {
                    int count = mActivityStack.size();
                    for (int i = 0; i < count; i++) {
                        LocalActivityManagerHelper.destroy(mActivityStack.get(i), mActivityManager);
                    }
                    mActivityStack.clear();
                    if (sendMetrics) {
                        Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_bby-bartab_home");
                    }
                    Intent intent = new Intent(this, HomeActivity.class);
                    performActivityConfig("2131362731", mActivityManager.startActivity("2131362731",
                        intent).getDecorView());

                    mActivityStack.push("2131362731");
                }
                break;

            case R.id.menu_journal:
                if (!mActivityManager.getCurrentId().equals("2131362735")) {
                    // The journal metric is skipped when prop20 already ends in "bby-feature",
                    // keeping a feature-entry tag set by the caller; sendMetrics false also skips
                    // it.
                    if ((Application.get().getmBeacon().get("prop20") == null
                            || !Application.get().getmBeacon().get("prop20").endsWith("bby-feature"))
                            && sendMetrics) {
                        Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_bby-bartab_jrnl");
                    }
                    Intent intent = new Intent(this, TrackersActivity.class);
                    // The flag true destroys the previous child unless it is home, so tabs replace
                    // one another above the home child instead of stacking up.
                    startActivity("2131362735", intent, true);
                }

                break;

            case R.id.menu_settings:
                if (!mActivityManager.getCurrentId().equals("2131362736")) {
                    if (sendMetrics) {
                        Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_bby-bartab_stng");
                    }
                    Intent intent = new Intent(this, SettingsActivity.class);
                    startActivity("2131362736", intent, true);
                }

                break;
            case R.id.menu_baby_book:
                onBabyBookClicked(null);
                break;
            case R.id.menu_baby_info:
                if (!mActivityManager.getCurrentId()
                        .equals("2131362729")) {
                    if ((Application.get().getmBeacon().get("prop20") == null
                            || !Application.get().getmBeacon().get("prop20").endsWith("bby-feature"))
                            && sendMetrics) {
                        Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_bby-bartab_sprt");
                    }

                    Intent intent = new Intent(this, BabyInfoActivity.class);

                    startActivity("2131362729", intent, true);
                }

                break;
            }
            // Highlights the clicked view's tab; the comparison in configureTabViews is by
            // identity, so only a tab ViewGroup itself gets highlighted.
            configureTabViews(v);
        }

        // Runs after the tab switch so the profile editor opens on top of the new content.
        if (result) {
            Intent intent = new Intent(this, AddOrEditBabyProfileActivity.class);
            intent.putExtra("com.beltenex.baby.ALL_BABIES_DELETED", true);
            startActivity(intent);
        }
    }

    private boolean handleViewAll(boolean sendMetrics) {
        // User clicked on "view all" button
        String theSelectedBabyIdString = Settings.singleton(this).getSetting("preference_selected_baby", "1");
        List<Object> media = null;
        int theSelectedBabyId;

        try {
            theSelectedBabyId = Integer.parseInt(theSelectedBabyIdString);
        }
        catch (NumberFormatException nfe) {
            return true;
        }

        // Three parallel lists are built so index i describes the same item in each: photos
        // contribute their large url, videos their local url, and any other object in the list is
        // skipped. Example: two photos then a video give isPhoto [true, true, false].
        media = BabyUtils.getBabyBookMedia(theSelectedBabyId);
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<Boolean> isPhoto = new ArrayList<>();

        for (Object theMedia : media) {
            if (theMedia instanceof Photos) {
                Photos photo = (Photos) theMedia;
                String url = photo.getLargeUrl();
                urls.add(url);
                // The database id is narrowed from long to int to fit the browser's integer id
                // list.
                ids.add((int)photo.getId());
                isPhoto.add(true);
            } else if (theMedia instanceof Videos) {
                Videos video = (Videos) theMedia;
                String theLocalUrl = video.getLocalUrl();
                urls.add(theLocalUrl);
                ids.add((int)video.getId());
                isPhoto.add(false);
            }
        }

        if (urls.size() == 0) {
            return true;
        }

        Intent intent = new Intent(this, MemoryBrowserActivity.class);

        // The page name and metric depend on whether the list or the grid baby book is currently
        // shown.
        if (getCurrentActivity() instanceof BabyBookListActivity) {
            intent.putExtra("pageName", "examplehealth.example/app-bby-book/bbybookls");
            if (sendMetrics) {
                Application.get().getmBeacon().put("prop20",
                        "examplehealth.example/app-bby-book/bbybookls_bby-bb-navlst_more");
            }
        } else {
            intent.putExtra("pageName", "examplehealth.example/app-bby-book/bbybookgrid");
            if (sendMetrics) {
                Application.get().getmBeacon().put("prop20",
                        "examplehealth.example/app-bby-book/bbybookgrid_bby-bb-navlst_more");
            }
        }

        intent.putExtra("com.beltenex.baby.BROWSER_PHOTOS", urls)
                .putExtra("com.beltenex.baby.MEDIA_TYPE", isPhoto)
                .putExtra("com.beltenex.baby.ASSOCIATION_MASK", 0x40)
                .putExtra("com.beltenex.baby.BROWSER_IDS", ids);

        // Request 1009 is answered in onActivityResult, which saves the ids deleted in the browser
        // and flags the baby book for refresh.
        startActivityForResult(intent, 1009);
        return false;
    }

    public void onTabClicked(View v) {
        onTabClicked(v, true);
    }

    /*
     * This is a special use case when a required tab doesn't create its UI
     * hierarchy
     */
    public void onTabWithoutUIClick(View v, ArrayList<String> activitiesId,
        ArrayList<Intent> intents) {
        // Only the journal tab is handled; it starts every given activity without animation, and
        // the flag false keeps all previous children alive.
        switch (v.getId()) {
        case R.id.menu_journal:
            if (!mActivityManager.getCurrentId().equals("2131362735")) {
                Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_bby-bartab_jrnl");
                boolean result = false;// start activity without animation
                startActivityWithoutAnimation(activitiesId, intents, result);
            }

            break;
        }
    }

    public void configureTabViews(View selectedView) {

        // Every ViewGroup tab is styled, so calling this with a view outside the tab bar leaves
        // all tabs unhighlighted.
        for (int i = 0, count = mTabContainer.getChildCount(); i < count; ++i) {
            View singleTab = mTabContainer.getChildAt(i);
            if (singleTab instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) singleTab;

                boolean isCurrentTab = group == selectedView;

                configureTextIcon((ViewGroup) singleTab, isCurrentTab);
                configureSelector((ViewGroup) singleTab, isCurrentTab);
                configureSubtitleText((ViewGroup) singleTab, isCurrentTab);
            }
        }
    }

    private void configureSubtitleText(ViewGroup singleTab,
        boolean isCurrentTab) {

        // The selected state and the text color are both set, so selector drawables and the baby
        // color agree.
        singleTab.findViewById(R.id.tab_text).setSelected(isCurrentTab);

        TextView textView = ((TextView) (singleTab.findViewById(R.id.tab_text)));

        if (isCurrentTab) {
            textView.setTextColor(BabyDataManager.getCurrentBabyColor(this));
        }
        else {
            // 0xff888888 is an opaque mid grey used for all unselected tab text and icons.
            textView.setTextColor(0xff888888);
        }
    }

    private void configureSelector(ViewGroup singleTab, boolean isCurrentTab) {
        // The selector stays INVISIBLE rather than GONE, and its color is set even when hidden, so
        // it is already the baby's color when the tab is next selected.
        singleTab.findViewById(R.id.selector).setVisibility(isCurrentTab ? View.VISIBLE : View.INVISIBLE);

        singleTab.findViewById(R.id.selector)
            .setBackgroundColor(BabyDataManager.getCurrentBabyColor(this));
    }

    private void configureTextIcon(ViewGroup singleTab, boolean isCurrentTab) {
        // Only tabs whose icon is a TextView get the icon font; the grey set here is overwritten
        // with the baby color for the current tab.
        if (singleTab.findViewById(R.id.tab_image) instanceof TextView) {
            TextView textView = ((TextView) (singleTab.findViewById(R.id.tab_image)));
            textView.setTypeface(FontManager.getBabyIcons(this));

            textView.setTextColor(0xff888888);

            configureIconTextColor(textView, isCurrentTab);
        }
    }

    private void configureIconTextColor(TextView textView, boolean currentTab) {
        if (textView != null) {
            if (currentTab) {
                setTextViewToCurrentBabyColor(textView);
            }
            else {
                textView.setTextColor(0xff888888);
            }
        }
    }

    // Colors a text view with the current baby's color
    private void setTextViewToCurrentBabyColor(TextView textView) {
        textView.setTextColor(BabyDataManager.getCurrentBabyColor(this));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs on every show of a managed dialog, while onCreateDialog runs only the first time,
        // so the upload title always reflects the current memory count: zero memories gives the
        // first-memory wording.
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_UPLOAD_PHOTO:
            long memories = Memories.getTotalMemories();
            String title = ((memories > 0) ? getString(R.string.add_photo) : "Capture Your First Memory!");
            dialog.setTitle(title);
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;

        // A dialog supplied by the base class takes precedence; ids handled by neither return
        // null.
        if ((dialog = super.onCreateDialog(id)) != null) {
            return dialog;
        }

        dialog = null;

        AlertDialog.Builder builder = null;

        switch (id) {
        case DIALOG_UPLOAD_PHOTO:
            builder = new AlertDialog.Builder(this);
            dialog = createUploadPhotoDialog(builder);
            break;

        // Managed dialogs are cached per id, so handleMessage removes this one before each show to
        // rebuild it with the new args.
        case DIALOG_SHARE:
            builder = new AlertDialog.Builder(this);

            dialog = createShareDialog(args, builder);
            break;

        case DIALOG_BABY_ARRIVED:
            builder = new AlertDialog.Builder(this);
            dialog = createBabyArrivedDialog(builder);
            break;

        case SHOW_NETWORK_ERROR_DIALOG:
            dialog = createShowNetworkDialog();
            break;

        case 2009:
            dialog = createCaptureSuccessDialog();
            break;
		}

		return dialog;
	}

	private Dialog createCaptureSuccessDialog() {

		DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The baby book opens in the layout stored in "preferenceis_list_view", list for
				// "1" and grid otherwise.
				String theStoredValue = Settings.singleton(MasterActivity.this)
						.getSetting("preferenceis_list_view", "0");
				Intent intent = null;
				if (theStoredValue.equals("1")) {
					intent = new Intent(MasterActivity.this,
							BabyBookListActivity.class);
					startSubordinateActivity(intent);

				} else {
					intent = new Intent(MasterActivity.this,
							BabyBookGridActivity.class);
					startSubordinateActivity(intent);
				}

			}
		};

		// No remove action is passed to the dialog helper.
		DialogInterface.OnClickListener removeListener = null;

		Dialog dialog = ViewUtil.getViewBabyBookDialog(this, proceedListener,
				removeListener);
		return dialog;
	}

	private Dialog createBabyArrivedDialog(AlertDialog.Builder builder) {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The OK button opens the profile editor prefilled with the selected baby's
				// details and marked as a baby arrival, sliding up from the bottom; when the row
				// is missing only the arrival flag is sent.
				String selectedBabyId = Settings.singleton(MasterActivity.this)
						.getSetting("preference_selected_baby",
								"1");
				Babies baby = Babies.findOneBy(Application.get()
						.getDatabaseManager(), null,
						"_id", selectedBabyId);

				Intent intent = new Intent(MasterActivity.this,
						AddOrEditBabyProfileActivity.class);
				if (baby != null) {
					intent.putExtra("com.beltenex.baby.babyProfile.BABY_NAME", baby.getDisplayScreenName())
							.putExtra("com.beltenex.baby.babyProfile.BABY_DOB", baby.getDobAsString())
							.putExtra("com.beltenex.baby.babyProfile.BABY_GENDER", baby.getGender())
							.putExtra("com.beltenex.baby.babyProfile.BABY_RELATIONSHIP", baby.getRelationship())
							.putExtra("com.beltenex.baby.babyProfile.BABY_COLOR", baby.getAndroidColor())
							.putExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID", baby.getPhotoId())
							.putExtra("com.beltenex.baby.babyProfile.BABY_ID", baby.getId());
				}
				intent.putExtra("com.beltenex.baby.FOR_BABY_ARRIVAL", true);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.do_nothing);
			}
		};

		DialogInterface.OnClickListener remindListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String selectedBabyId = Settings.singleton(MasterActivity.this)
						.getSetting("preference_selected_baby",
								"1");
				Babies baby = Babies.findOneBy(Application.get()
						.getDatabaseManager(), null,
						"_id", selectedBabyId);
				if (baby != null) {
					// move the due date to two days from today's midnight
					Calendar cal=Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					baby.setDob(cal.getTimeInMillis()+172800000L);
					baby.setDirty(1);
					baby.save();
					setSelectedBaby("" + baby.getId());
				}
			}
		};

		Dialog dialog = builder.setTitle("Has Your Baby Arrived Yet?")
				.setMessage(
						"Enter key details to start exploring what's new in your baby's world each week based on their birth date")
				.setNegativeButton("Remind Me", remindListener)
				.setPositiveButton("OK", okListener).create();

		return dialog;
	}

	private Dialog createShareDialog(Bundle args, AlertDialog.Builder builder) {

		// args must be non-null, since it is read without a check.
		boolean isFromSettings = args.getBoolean("from_settings");
		noteAttachmentExists = isNoteAttachmentExists();
		String[] array;
		// From settings the plain share list is used; otherwise the note-exists list appears only
		// when a note is attached. The item order in each string array must match the which values
		// in the listeners below.
		if (isFromSettings || !noteAttachmentExists) {
			array = getResources().getStringArray(
					isFromSettings ? R.array.share_array
							: R.array.share_array_master);
		} else {
			array = getResources().getStringArray(
					R.array.share_array_master_note_exists);
		}

		DialogInterface.OnClickListener listener;
		if (isFromSettings) {
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Hashtable<String, String> data = new Hashtable<String, String>();
					// which is the position of the tapped item in the settings share array.
					switch (which) {

					case 0:
						Application.get().getmBeacon().put("prop20", "examplehealth.example/app-bby-set/settings_bby-settings_frnd_email");
						// The email bundle must hold "Subject" and "Body" for launchEmailIntent.
						launchEmailIntent(args.getBundle("bundle_email"));

						// track as ajax call
						data.put("pageName",
								"examplehealth.example/app-bby-set/tell-a-friend");
						data.put("prop37",
								"app-bby-set");
						Tracking.getInstance(MasterActivity.this)
								.OmnitureTrackingPage(data);

						break;
					case 1:
						launchShareSheetIntent(args
								.getBundle("bundle_facebook"));
						Application.get().getmBeacon().put("prop20", "examplehealth.example/app-bby-set/settings_bby-settings_frnd_fb");

						// track as ajax call
						data.put("pageName",
								"examplehealth.example/app-bby-set/tell-a-friend");
						data.put("prop37",
								"app-bby-set");
						Tracking.getInstance(MasterActivity.this)
								.OmnitureTrackingPage(data);

						break;
					// Positions 2 and 3 first check connectivity; when offline the progress
					// indicator is hidden and the network dialog is shown instead of the share
					// sheet.
					case 2:
                        if (!BabyUtils.isOnline(MasterActivity.this)) {
                            Application.get().hideProgress();
                            showDialog(SHOW_NETWORK_ERROR_DIALOG);
                            lastDialogShown = SHOW_NETWORK_ERROR_DIALOG;
                        } else {
                            launchShareSheetIntent(args
                                    .getBundle("bundle_twitter"));
                            Application.get().getmBeacon().put("prop20", "examplehealth.example/app-bby-set/settings_bby-settings_frnd_fb");

                            // track as ajax call
                            data.put("pageName",
                                    "examplehealth.example/app-bby-set/tell-a-friend");
                            data.put("prop37",
                                    "app-bby-set");
                            Tracking.getInstance(MasterActivity.this)
                                    .OmnitureTrackingPage(data);
                        }
						break;
					case 3:
                        if (!BabyUtils.isOnline(MasterActivity.this)) {
                            Application.get().hideProgress();
                            showDialog(SHOW_NETWORK_ERROR_DIALOG);
                            lastDialogShown = SHOW_NETWORK_ERROR_DIALOG;
                        } else {
                            launchShareSheetIntent(args
                                    .getBundle("bundle_twitter"));
                        }
						break;
					}
				}
			};
		} else {
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// For article screens position 0 is the note entry, which opens or creates a
					// note depending on noteAttachmentExists.
					switch (which) {
					case 0:
						startNotes();
						break;
					case 1:
						launchEmailIntent(args.getBundle("bundle_email"));
						break;

					case 2:
						launchShareSheetIntent(args
								.getBundle("bundle_facebook"));
						Application.get().getmBeacon().put("prop20", "examplehealth.example/app-bby-set/settings_bby-settings_frnd_fb");
						break;
					case 3:
                        if (!BabyUtils.isOnline(MasterActivity.this)) {
                            Application.get().hideProgress();
                            showDialog(SHOW_NETWORK_ERROR_DIALOG);
                            lastDialogShown = SHOW_NETWORK_ERROR_DIALOG;
                        } else {
                            launchShareSheetIntent(args
                                    .getBundle("bundle_twitter"));
                        }
						break;
					}
				}
			};
		}

		Dialog dialog = builder
				.setTitle(isFromSettings ? R.string.tell_friend : R.string.share_title)
				.setItems(array, listener).create();

		return dialog;
	}

	private void startNotes() {
		// Reads the cached flag, so it reflects the last share sheet or dialog that was built
		// rather than a new lookup.
		if (noteAttachmentExists) {
			handleExistingNote();
		} else {
			handleNewNote();
		}
	}

	private void handleNewNote() {
		Intent myIntent = new Intent(this, NoteAddActivity.class);

		// A blank note is saved first so its id exists for the attachment and the editor.
		Long addedNoteId = addNoteEntry();
		myIntent.putExtra("NoteId", addedNoteId);

		NotesAttachments notAttachment = new NotesAttachments(Application.get().getDatabaseManager());
		// The add-note option is hidden in the editor for the baby article screens and left
		// available for the native article screen; for any other screen the attachment's url stays
		// unset.
		if (getCurrentActivity() instanceof BabyArticleActivity) {
			myIntent.putExtra("com.beltenex.baby.journal.tracker.HIDE_ADD_NOTE_OPTION", true);
			BabyArticleActivity currentActivityBaby = (BabyArticleActivity) getCurrentActivity();
			String mBabyUrl = currentActivityBaby.mUrl;
			notAttachment.setUrl(mBabyUrl);
		} else if (getCurrentActivity() instanceof BabyRemoteArticleActivity) {
			myIntent.putExtra("com.beltenex.baby.journal.tracker.HIDE_ADD_NOTE_OPTION", true);

			BabyRemoteArticleActivity currentActivityBaby = (BabyRemoteArticleActivity) getCurrentActivity();
			String mBabyUrl = currentActivityBaby.mUrl;

			notAttachment.setUrl(mBabyUrl);
		} else if (getCurrentActivity() instanceof ArticleActivity) {
			myIntent.putExtra("com.beltenex.baby.journal.tracker.HIDE_ADD_NOTE_OPTION", false);

			ArticleActivity currentActivity = (ArticleActivity) getCurrentActivity();
			String mUrl = currentActivity.mUrl;

			notAttachment.setUrl(mUrl);
		}
		// Attachment type 4 links the note to an article url; the note's guid is copied when the
		// note can be read back.
		notAttachment.setAttachmentType(4);
		notAttachment.setNoteId(addedNoteId.intValue());
		Notes noteTemp = Notes.findOneById(Application.get().getDatabaseManager(), addedNoteId.intValue());
		if (noteTemp != null) {
			notAttachment.setNoteGuid(noteTemp.getGuid());
		}
		notAttachment.save();
		// Opens the editor as a new child under a fresh key, keeping the article underneath.
		startActivity(myIntent, false);
	}

	private void handleExistingNote() {
		if (getCurrentActivity() instanceof BabyArticleActivity) {
			// When the article screen is flagged to finish on back it is finished here instead of
			// opening another note editor.
			if (((BabyArticleActivity) getCurrentActivity()).shouldFinishOnBack) {
				Activity currentActivityTemp = getCurrentActivity();
				currentActivityTemp.finish();
			} else {
				BabyArticleActivity currentActivityBaby = (BabyArticleActivity) getCurrentActivity();
				String mBabyUrl = currentActivityBaby.mUrl;
				NotesAttachments notAttachment = NotesAttachments
						.findOneByDctmIdOrUrl(Application.get().getDatabaseManager(), "", mBabyUrl);

				if (notAttachment != null) {
					Intent myIntent = new Intent(this, NoteAddActivity.class);
					long noteId = Integer.valueOf(notAttachment.getNoteId())
							.longValue();
					myIntent.putExtra("NoteId", noteId);
					myIntent.putExtra(
							"com.beltenex.baby.journal.tracker.HIDE_ADD_NOTE_OPTION",
							true);
					startActivity(myIntent, false);
				}

			}

		} else if (getCurrentActivity() instanceof BabyRemoteArticleActivity) {
			if (((BabyRemoteArticleActivity) getCurrentActivity()).shouldFinishOnBack) {
				Activity currentActivityTemp = getCurrentActivity();
				currentActivityTemp.finish();
			} else {
				BabyRemoteArticleActivity currentActivityRemote = (BabyRemoteArticleActivity) getCurrentActivity();
				String mRemoteDctmId = currentActivityRemote.mDctmId;
				String mRemoteUrl = currentActivityRemote.mUrl;

				mRemoteDctmId = mRemoteDctmId == null ? "" : mRemoteDctmId;
				mRemoteUrl = mRemoteUrl == null ? "" : mRemoteUrl;

				NotesAttachments notAttachment = NotesAttachments
						.findOneByDctmIdOrUrl(Application.get().getDatabaseManager(), mRemoteDctmId,
								mRemoteUrl);

				if (notAttachment != null) {
					Intent myIntent = new Intent(this, NoteAddActivity.class);
					long noteId = Integer.valueOf(notAttachment.getNoteId())
							.longValue();
					myIntent.putExtra("NoteId", noteId);
					myIntent.putExtra(
							"com.beltenex.baby.journal.tracker.HIDE_ADD_NOTE_OPTION",
							true);
					startActivity(myIntent, false);
				}

			}

		} else if (getCurrentActivity() instanceof ArticleActivity) {
			ArticleActivity currentActivity = (ArticleActivity) getCurrentActivity();
			String mRemoteDctmId = currentActivity.mDctmId;
			String mRemoteUrl = currentActivity.mUrl;

			mRemoteDctmId = mRemoteDctmId == null ? "" : mRemoteDctmId;
			mRemoteUrl = mRemoteUrl == null ? "" : mRemoteUrl;

			NotesAttachments notAttachment = NotesAttachments
					.findOneByDctmIdOrUrl(Application.get().getDatabaseManager(), mRemoteDctmId, mRemoteUrl);

			if (notAttachment != null) {
				Intent myIntent = new Intent(this, NoteAddActivity.class);
				long noteId = Integer.valueOf(notAttachment.getNoteId())
						.longValue();
				myIntent.putExtra("NoteId", noteId);

				myIntent.putExtra(
						"com.beltenex.baby.journal.tracker.HIDE_ADD_NOTE_OPTION",
						false);
				// Passes the note id minus one as the position, so note id 7 gives 6.
				myIntent.putExtra("NotePosition", notAttachment.getNoteId() - 1);

				startActivity(myIntent, false);
			}
		}
	}

	private Dialog createShowNetworkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Could not connect to the Internet.");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// removeDialog rather than dismiss, so the dialog is rebuilt the next time
						// it is shown.
						removeDialog(SHOW_NETWORK_ERROR_DIALOG);
					}
				});
		return builder.create();
	}

	public Dialog createUploadPhotoDialog(AlertDialog.Builder builder) {
		CharSequence[] items = { getString(R.string.launch_camera),
				getString(R.string.launch_camcorder),
				getString(R.string.choose_gallery) };

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which follows the order of items: 0 camera, 1 camcorder, 2 gallery chooser;
				// permission-request codes for the same actions are retried in
				// onRequestPermissionsResult.
				switch (which) {
				case 0:
					Application.get().launchCamera(MasterActivity.this, null);
					break;
				case 1:
					Application.get().launchCamcorder(MasterActivity.this);
					break;
				case 2:
					Application.get().onChoosePhotoOrVideoClick(
							MasterActivity.this);
					break;
				}
			}
		};

		// This title is replaced in onPrepareDialog with wording based on the memory count.
		Dialog dialog = builder.setTitle(getString(R.string.add_photo))
				.setItems(items, listener).create();
		return dialog;
	}

	public void launchShareSheetIntent(final Bundle args) {
        // The share metric is only recorded when an article screen is current.
        if (getCurrentActivity() instanceof BabyRemoteArticleActivity
            || getCurrentActivity() instanceof ArticleActivity) {
            Hashtable<String, String> data = new Hashtable<String, String>();

            data.put("prop20", "examplehealth.example/app-bby-101/101share_bby-share_fb");

            Tracking.getInstance(this).OmnitureTrackingAdHoc(data);
        }

		// The delegate fills the payload for sharing the app itself and sends share metrics once
		// the user has picked a target.
		ShareActionProviderHelper.ShareDelegate delegate = new ShareActionProviderHelper.ShareDelegate() {
			@Override
			public void onIntentFinalized(Intent theIntent) {
				ShareActionProviderHelper.sendShareAppMetrics(MasterActivity.this, theIntent);
			}

			@Override
			public void modifyActivityList(List<ResolveInfo> activityList) {
				// Nothing to do here
			}

			@Override
			public void modifyLaunchIntent(Activity activity, Intent intent) {
				ShareActionProviderHelper.modifyPayloadForShareApp(activity, intent);
			}

			@Override
			public String modifyText(ResolveInfo resolveInfo) {
				return ShareActionProviderHelper.disambiguateTwitter(resolveInfo);
			}

			@Override
			public Drawable modifyIcon(ResolveInfo resolveInfo) {
				return null;
			}
		};

		ShareActionProviderHelper.showShareDialogForText(this, delegate);
	}

	public void launchEmailIntent(final Bundle args) {
        if (getCurrentActivity() instanceof BabyRemoteArticleActivity
            || getCurrentActivity() instanceof ArticleActivity) {
            Hashtable<String, String> data = new Hashtable<String, String>();

            data.put("prop20", "examplehealth.example/app-bby-101/101share_bby-share_email");

            Tracking.getInstance(this).OmnitureTrackingAdHoc(data);
        }

		// The HTML body is converted with Html.fromHtml to styled text before being placed in
		// EXTRA_TEXT.
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/html");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				args.getString("Subject"));
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				Html.fromHtml(args.getString("Body")));
		startActivity(sendIntent);
	}

	public void startActivity(String id, Intent intent, boolean flag) {
		// The new child's view slides in before the stack changes, so the peek below still sees
		// the previous top.
		performActivityConfig(id, mActivityManager.startActivity(id, intent)
				.getDecorView());
		// With the flag true, the previous top is destroyed unless it is home. Example: stack
		// [home, journal] and settings started with true gives [home, settings]; the key is pushed
		// only if it is not already in the stack.
		if ((mActivityStack.size() > 0) && (flag)
				&& (!mActivityStack.peek().equals("2131362731"))) {
			LocalActivityManagerHelper.destroy(mActivityStack.pop(),
					mActivityManager);
		}

		if (!mActivityStack.contains(id)) {
			mActivityStack.push(id);
		}
	}

	/**
	 * This is a special use case so to remove the animation effect of "pushing"
	 * a new tab. Generally used when when an distinct tab doesn't have its own
	 * UI hierarchy.
	 */
	public void startActivityWithoutAnimation(ArrayList<String> ids,
			ArrayList<Intent> intents, boolean flag) {
		// ids and intents are parallel lists, so both must have the same length; each pair is
		// started and pushed in order without animation.
		for (int i = 0, count = ids.size(); i < count; ++i) {
			performActivityConfigWithoutAnimation(ids.get(i),
					mActivityManager.startActivity(ids.get(i), intents.get(i))
							.getDecorView());
			if ((mActivityStack.size() > 0)
					&& (flag)
					&& (!mActivityStack.peek().equals(
							"2131362731"))) {
				LocalActivityManagerHelper.destroy(mActivityStack.pop(),
						mActivityManager);
			}

			if (!mActivityStack.contains(ids.get(i))) {
				mActivityStack.push(ids.get(i));
			}
		}
	}

	public void startActivity(Intent intent, boolean btn) {
		// The key is the current time in milliseconds, so every call creates a new child even for
		// the same intent.
		String id = String.valueOf(System.currentTimeMillis());
		performActivityConfig(id,
				mActivityManager.startActivity(id, intent).getDecorView());
		// btn true pops and destroys the previous top whatever it is, including home; pop throws
		// EmptyStackException on an empty stack.
		if (btn) {
			LocalActivityManagerHelper.destroy(mActivityStack.pop(),
					mActivityManager);
		}

		mActivityStack.push(id);
	}

	private void performActivityConfig(String id, View view) {
		// The new view is added before the old one is removed so both can animate; the slide-in
		// listener broadcasts when the new child has fully arrived.
		mContentLayout.addView(view);
		mCurrentActivityView.clearFocus();
		view.requestFocus();
		mCurrentActivityView.startAnimation(AnimationHelper
				.createHorizontalSlideOut(true, null));
		Animation animation = AnimationHelper.createHorizontalSlideIn(true,
				null);
		animation.setAnimationListener(new OnTabAnimationCompleted(id));
		view.startAnimation(animation);

		mContentLayout.removeView(mCurrentActivityView);
		mCurrentActivityView = view;
	}

	/**
	 * Purposely skip animation
	 */
	private void performActivityConfigWithoutAnimation(String id, View view) {
		mContentLayout.addView(view);
		mContentLayout.removeView(mCurrentActivityView);
		mCurrentActivityView = view;
	}

	public void finishCurrentActivity(int enterAnimation, int exitAnimation) {

		boolean isHome = false;

		// Pops and destroys the top child; if another remains, its view is obtained by calling
		// startActivity again with its key and an intent for its class.
		if (mActivityManager != null) {
			if (mActivityStack.size() > 0) {
				LocalActivityManagerHelper.destroy(mActivityStack.pop(),
						mActivityManager);
			}

			if (mActivityStack.size() > 0) {
				Activity activity = mActivityManager.getActivity(mActivityStack
						.peek());

				isHome = (activity instanceof HomeActivity);

				if (activity != null) {

					View view = mActivityManager.startActivity(
							mActivityStack.peek(),
							new Intent(this, activity.getClass())).getDecorView();
					mContentLayout.addView(view);

					// An animation id of 0 selects the default horizontal slide, in the reverse
					// direction of the one performActivityConfig uses; any other value is loaded
					// as an animation resource.
					mCurrentActivityView.startAnimation((exitAnimation == 0) ? AnimationHelper
							.createHorizontalSlideOut(false, null)
							: AnimationUtils.loadAnimation(this, exitAnimation));

					String topOfStack = mActivityStack.peek();
					Animation animation = null;
					if (enterAnimation == 0) {
						animation = AnimationHelper.createHorizontalSlideIn(
								false, null);
					} else {
						animation = AnimationUtils.loadAnimation(this, enterAnimation);
					}
					animation.setAnimationListener(new OnTabAnimationCompleted(
							topOfStack));
					view.startAnimation(animation);

					mContentLayout.removeView(mCurrentActivityView);
					mCurrentActivityView = view;
				}
			}
		}

		getCurrentFocus();
		// Focus is cleared from the whole window so no view in the destroyed child keeps it.
		getWindow().getDecorView().clearFocus();
		getCurrentFocus();

		// The home tab is re-highlighted only when the revealed child is a HomeActivity.
		if (isHome) {
			configureTabViews(findViewById(R.id.menu_home));
		}
	}

	private void switchToTrackerTab() {
		// Clears the invitation flag before switching so the journal is not opened again, and
		// sends no tab metric.
		WBInvitationManager.getInstance(MasterActivity.this).setShouldGotoJournal(false);
		onTabClicked(findViewById(R.id.menu_journal), false);
	}

	/**
	 * Broadcasts "tab_animate_in_completed" when a child's slide-in ends, carrying that child's
	 * key when one was given.
	 */
	private class OnTabAnimationCompleted implements Animation.AnimationListener {

		private String id;

		public OnTabAnimationCompleted(String id) {
			this.id = id;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
        Intent intent = new Intent("tab_animate_in_completed");
        if (id != null) {
            intent.putExtra("tab_id_that_animated_in", id);
        }
        sendBroadcast(intent);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A data URI is stored with setIntent so the next onResume can pass it to launchDeepLinks.
		if (intent.getData() != null) {
			// save the data so we have access in onResume
			setIntent(intent);
		} else if (intent.getIntExtra("com.beltenex.baby.NOTIF_TYPE", -1) != -1) {
			// Any notification closes the baby drop-down before navigating.
			if (mPopup.isShowing()) {
				mPopup.dismiss();
			}

			// Type 0 goes to the home tab, type 1 waits for onResume, type 3 opens the arrival
			// editor at once and type 5 prepares the explainer.
			if (intent.getIntExtra("com.beltenex.baby.NOTIF_TYPE", -1) == 0) {
				onTabClicked(findViewById(R.id.menu_home));
			} else if (intent.getIntExtra("com.beltenex.baby.NOTIF_TYPE", -1) == 1) {
				setIntent(intent); // we handle this in onResume
			} else if (intent.getIntExtra("com.beltenex.baby.NOTIF_TYPE", -1) == 3) {
				String selectedBabyId = Settings.singleton(MasterActivity.this).getSetting("preference_selected_baby", "1");
				Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", selectedBabyId);

				Intent showArrivedDialog = new Intent(MasterActivity.this, AddOrEditBabyProfileActivity.class);
				if (baby != null) {
					showArrivedDialog.putExtra("com.beltenex.baby.babyProfile.BABY_NAME", baby.getDisplayScreenName())
							.putExtra("com.beltenex.baby.babyProfile.BABY_DOB", baby.getDobAsString())
							.putExtra("com.beltenex.baby.babyProfile.BABY_GENDER", baby.getGender())
							.putExtra("com.beltenex.baby.babyProfile.BABY_RELATIONSHIP", baby.getRelationship())
							.putExtra("com.beltenex.baby.babyProfile.BABY_COLOR", baby.getAndroidColor())
							.putExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID", baby.getPhotoId())
							.putExtra("com.beltenex.baby.babyProfile.BABY_ID", baby.getId());
				}
				showArrivedDialog.putExtra("com.beltenex.baby.FOR_BABY_ARRIVAL", true);
				startActivity(showArrivedDialog);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.do_nothing);
				// Cleared so the onResume that follows does not also raise the arrival prompt from
				// setSelectedBaby.
				mShowArrivedDialog = false;
			} else if (intent.getIntExtra("com.beltenex.baby.NOTIF_TYPE", -1) == 5) {
				setupAppToShowExplainer();
			}
		}
	}

	private void setupAppToShowExplainer() {
		String serverId = BabyUtils.getServerId(this);
		// Forces the initial bulk-upload screen for this server id and sets the go-home flag that
		// onResume consumes.
		BulkUpload.getInstance(this).setForceShowInitialBulkUploadUI(serverId, true);
		StartupManager.setShouldGotoHome(this, true);
	}

	private boolean launchDeepLinks() {

		// An intent already marked as handled is skipped and reported as not handled this time.
		boolean hasHandledDeepLinks = getIntent() != null
				&& getIntent().getExtras() != null
				&& getIntent().getExtras().getBoolean(
						HANDLED_DEEP_LINK_KEY);

		if (hasHandledDeepLinks) {
			return false;
		}

		if (getIntent() != null) {
			Uri data = getIntent().getData();
			try {
				Settings settings = Settings.singleton(this);
				String signedInStatus = settings.getSetting("preference_logged_in_status", "false");
				// A URI without a scheme makes getScheme return null; the resulting exception is
				// swallowed by the catch below and false is returned.
				if (data != null
						&& Boolean.parseBoolean(signedInStatus)
						&& data.getScheme().equalsIgnoreCase("webmdbby")) {
					// The local tracking url ends with the selected baby's current week, e.g. week
					// 8 gives "_8".
					String theLocalUrl =
							"examplehealth.example/app-bby-notification/notification_bby-external_"
									+ BabyUtils.getSelectedBabyCurrentWeek(this);

					BabyUtils.handleAppUrls(data.toString(), this, theLocalUrl);
					getIntent().putExtra(HANDLED_DEEP_LINK_KEY, true);
					return true;
				}
			} catch (Exception e) {
				e.getCause();
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result except request 1006 slides the screen in from the left; 1006 comes from the
		// calendar, which slides up from the bottom.
		if (requestCode != 1006) {
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
		switch (requestCode) {
		case 1001:
			if (resultCode == RESULT_OK) {
				Application.get().getmBeacon().put("dont_send_metric", "true");
				System.gc();
				// The captured file's URI comes from the shared media name factory; null means no
				// name was recorded and the user gets a toast.
				Uri mCapturedImageURI = Application.get().getMediaNameFactory().getMediaNameAsUriNullable();

				if (mCapturedImageURI != null) {
					// delete the gallery photos

					deleteGalleryImage(mCapturedImageURI);

					String fileName = mCapturedImageURI.getLastPathSegment();

					BabyUtils.correctImageOrientation(this, mCapturedImageURI);
					// The file is copied from the app's pictures directory, under the URI's last
					// path segment, into the baby book directory with the same name.
					FileHelper.copyfile(
							getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/"
									+ mCapturedImageURI.getLastPathSegment(), Application.get()
									.get_babybook_directory()
									+ fileName);

					if (getCurrentActivity() instanceof BaseAdsActivity) {
						((BaseAdsActivity) getCurrentActivity()).setLaunchingNewActivityFromResult(true);
					}
					Intent intent = new Intent(this, NewMediaActivity.class);
					intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI",mCapturedImageURI);
					intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap");

					// check to see if it was a video (2) or photo (1)
					String path = fileName.toLowerCase();

					// Names ending in jpg, png, gif or bmp (checked after lowercasing) are marked
					// 1, anything else 2. Example: "IMG_1.JPG" gives 1 and "clip.mp4" gives 2.
					int mediaType = 1;
					if (path.endsWith("jpg") || path.endsWith("png")
							|| path.endsWith("gif") || path.endsWith("bmp")) {
						mediaType = 1;
					}
					else {
						mediaType = 2;
					}

					intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType);
					startActivityForResult(intent,
							1004);
				}
				else {
					Toast.makeText(this, "Unable to load image", Toast.LENGTH_LONG).show();
				}
			}
			else {
                Toast.makeText(this, "No image selected",
                        Toast.LENGTH_LONG).show();
			}
			break;
		case 1003:
			if (resultCode == RESULT_OK) {
				Application.get().getmBeacon().put("dont_send_metric", "true");
				System.gc();

				// A picked video's URI must be present in data; the media type is fixed at 2.
				Uri path = data.getData();
				String fileName = path.getLastPathSegment();
				FileHelper.copyfile(path.toString(),
						Application.get().get_babybook_directory() + fileName);

				if (getCurrentActivity() instanceof BaseAdsActivity) {
					((BaseAdsActivity) getCurrentActivity()).setLaunchingNewActivityFromResult(true);
				}
				Intent intent = new Intent(this, NewMediaActivity.class);
				intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", path);
				intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap");
				intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 2);
				startActivityForResult(intent, 1004);
			} else {
				Toast.makeText(this, "No image selected",
						Toast.LENGTH_LONG).show();
			}

            break;

        case 1017:
            handleVideoChoose(resultCode, data);
            break;

        case 1026:
            handlePictureRecorder(resultCode, data);
            break;
        case 1014:
            // The profiles screen may have added, removed or switched babies, so the header,
            // drop-down list and home screen are all reloaded from the stored selection.
            String theSelectedBabyId = Settings.singleton(MasterActivity.this).getSetting("preference_selected_baby", "1");
            setSelectedBaby(theSelectedBabyId);
            Settings settings = Settings.singleton(this);
            String usernamePartialString = settings.getSetting("preference_user_email", "");
            String encryptedEmailPartialString = BabyUtils.getEncryptedEmail(this);
            mAdapter.changeCursor(
                Babies.findAllBabies(Application.get().getDatabaseManager(),
                    buildOtherBabiesSelection(theSelectedBabyId, usernamePartialString, encryptedEmailPartialString)
                , null)
            );

            refreshHomeActivity();

            break;

        case 1028:
            switchToTrackerTab();
            break;
        case 1004:
            if (resultCode == RESULT_OK) {
                // Message 13 makes handleMessage record that the selected baby has a captured
                // memory; the baby book then reloads on its next resume.
                Application
                        .get()
                        .sendLocalMessage(
                                Message.obtain(null,
                                        13));
                BabyBookHelper.shouldRefreshOnResume(this, true);
            }
            break;

        case 1009:

            if (data != null && data.getExtras() != null) {
                // The deleted ids, if any, are saved for the baby book, with the baby id kept only
                // when it arrived as a Long; the refresh flag is set whether or not anything was
                // deleted.
                Object deletedImageIds = data.getExtras().get("DeletedImages");
                Object deletedPhotos = data.getExtras().get("DeletedPhoto");
                Object deletedVideos = data.getExtras().get("DeletedVideo");

                Object babyID = data.getExtras().get("current_baby_deleted_media");

                BabyBookHelper.saveDeletedMedia(this, babyID instanceof Long ? (Long) babyID : null,
                        deletedImageIds, deletedPhotos, deletedVideos);

            }

            BabyBookHelper.shouldRefreshOnResume(this, true);
            break;

        case 1007:
            if (resultCode == RESULT_OK) {
                Activity activity = getCurrentActivity();
                // Defaults to now; when data is present its extras must exist and the date is read
                // from "SelectedDate".
                Long selectedDate = System.currentTimeMillis();
                if (data != null) {
                    selectedDate = data.getExtras().getLong(
                            "SelectedDate");
                }

                // Only sleep, feeding and diaper trackers react; any other current child ignores
                // the date.
                if (activity instanceof SleepTrackerActivity) {
                    SleepTrackerActivity currentActivity = (SleepTrackerActivity) activity;
                    currentActivity.displaySelectedList(selectedDate);
                } else if (activity instanceof FeedingTrackerActivity) {
                    final FeedingTrackerActivity currentActivity = (FeedingTrackerActivity) activity;
                    currentActivity.setSelectedDate(selectedDate);
                } else if (activity instanceof DiaperTrackerActivity) {
                    DiaperTrackerActivity currentActivity = (DiaperTrackerActivity) activity;
                    currentActivity.displaySelectedList(selectedDate);
                }

            }

            break;
        case 1008:
            if (resultCode == RESULT_OK) { // refresh the note list
                // Assumes the notepad screen is still the current child when its result arrives.
                NotepadActivity notepadActivity = (NotepadActivity) getCurrentActivity();

                notepadActivity.displayList();
            }
            break;
        case 1006:
            if (resultCode == RESULT_OK) {
                Activity activity = getCurrentActivity();
                // The calendar result reads "Selected Date" (with a space) from its extras, which
                // must be present.
                Bundle bundle = data.getExtras();

                if (activity instanceof SleepTrackerActivity) {
                    SleepTrackerActivity currentActivity = (SleepTrackerActivity) activity;
                    currentActivity.displaySelectedList(bundle
                            .getLong("Selected Date"));
                } else if (activity instanceof FeedingTrackerActivity) {
                    final FeedingTrackerActivity currentActivity = (FeedingTrackerActivity) activity;
                    currentActivity.setSelectedDate(bundle.getLong(
                            "Selected Date"));
                } else if (activity instanceof DiaperTrackerActivity) {
                    DiaperTrackerActivity currentActivity = (DiaperTrackerActivity) activity;
                    currentActivity.displaySelectedList(bundle
                            .getLong("Selected Date"));
                }

            }

            break;

        case 1010:
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(this, WatchMeGrowActivity.class), false);
            }
            break;
        case 4231:
            if (resultCode == RESULT_OK) {
                // The settings screen only gets the new preview image if it is still current; the
                // URI comes from the media name factory.
                if (getCurrentActivity() instanceof SettingsActivity) {
                    SettingsActivity activity = (SettingsActivity) getCurrentActivity();
                    System.gc();

                    Uri uri = Application.get().getMediaNameFactory().getMediaNameAsUri();
                    activity.setPopulateBabyBookImagePreview(uri);
                }
            }
            break;

        default:
            break;
        }
    }

    private void handleVideoChoose(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // they just chose and newly selected a photo
            Application.get().getmBeacon().put("dont_send_metric", "true");
            System.gc();

            String selectedImagePath = null;
            Uri selectedImageURI = null;

            Uri path = data.getData();
            // A null path or an http path means the media is not a local file and has to be
            // fetched by the media screen.
            selectedImagePath = BabyUtils.getFilePathFromURI(path, this);
            if (selectedImagePath == null || selectedImagePath.startsWith("http")) {
                // We need to download the image
                boolean isOnline = BabyUtils.isOnline(this);

                // Offline, remote media cannot be fetched, so the user only gets a toast.
                if (!isOnline) {
                    Toast.makeText(this,
                            R.string.no_internet_connection_autobackup,
                            Toast.LENGTH_SHORT).show();
                } else {

                    if (getCurrentActivity() instanceof BaseAdsActivity) {
                        ((BaseAdsActivity) getCurrentActivity()).setLaunchingNewActivityFromResult(true);
                    }
                    Intent intent = new Intent(this, NewMediaActivity.class);
                    intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", path);
                    // Remote picks are sent with the original URI, media type 1 and the
                    // auto-backup flag.
                    intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 1);
                    intent.putExtra("com.beltenex.baby.EXTRA_IS_FROM_AUTO_BACKP", true);
                    intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose");

                    startActivityForResult(intent, 1004);
                }
            } else {
                // -1 means the extension is not a supported media type; the local file must also
                // exist before the media screen opens.
                int mediaType = BabyUtils.getMediaTypeFromUri(selectedImagePath);

                if (mediaType != -1) {
                    File file = new File(selectedImagePath);
                    if (file.exists()) {

                        if (getCurrentActivity() instanceof BaseAdsActivity) {
                            ((BaseAdsActivity) getCurrentActivity()).setLaunchingNewActivityFromResult(true);
                        }
                        Intent intent = new Intent(this,
                                NewMediaActivity.class);

                        selectedImageURI = Uri.parse(selectedImagePath);

                        intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", selectedImageURI);
                        intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose");
                        intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType);
                        startActivityForResult(intent, 1004);
                    } else {
                        Toast.makeText(this,
                                R.string.image_not_avilable,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_LONG).show();
                }

            }

        }
    }

	private void handlePictureRecorder(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Application.get().getmBeacon().put("dont_send_metric", "true");
			System.gc();

			Uri mCapturedImageURI = null;
			
			// Without returned data the recording's URI comes from the media name factory.
			if (data == null
					|| data.getData() == null) {
				mCapturedImageURI = Application.get().getMediaNameFactory().getMediaNameAsUri();

			} else {
                Trace.d(TAG,
                        "Trace The Video Intent Data onActivityResult:: " + data.getData());
				Uri selectedImageUri = data.getData();
				String[] projection = { MediaStore.Video.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImageUri,
						projection, null, null, null);

				// For media-store video URIs the file path is read from the video DATA column; for
				// others the first query's path is used, or the URI's own path when the query
				// returns no cursor.
				if (selectedImageUri.toString().contains(
						"content://media/external/video")) {
					String[] proj = { (selectedImageUri
							.toString()
							.contains("content://media/external/video")) ? MediaStore.Video.Media.DATA
							: MediaStore.Images.Media.DATA };

					if (cursor != null) cursor.close();
					cursor = getContentResolver().query(selectedImageUri, proj,
							null, null, null);
					if (cursor != null) {
						int fieldIndex = cursor.getColumnIndex(proj[0]);
						if (cursor.moveToFirst() && fieldIndex >= 0) {
							mCapturedImageURI = Uri.parse(cursor.getString(fieldIndex));
						}
						cursor.close();
				    }
				} else {
					if (cursor != null) {
						int fieldIndex = cursor.getColumnIndex(projection[0]);
						if (cursor.moveToFirst() && fieldIndex >= 0) {
							mCapturedImageURI = Uri.parse(cursor.getString(fieldIndex));
						}
						cursor.close();
					} else {
						mCapturedImageURI = Uri.parse(selectedImageUri
								.getPath());
					}
				}

			}

			if (mCapturedImageURI != null) {

				// The recorded file is copied into the baby book directory under its own name,
				// then its extension sets media type 1 for jpg, png, gif or bmp and 2 otherwise.
				String fileName = mCapturedImageURI.getLastPathSegment();
				FileHelper.copyfile(mCapturedImageURI.getPath(), Application
						.get().get_babybook_directory() + fileName);

				if (getCurrentActivity() instanceof BaseAdsActivity) {
					((BaseAdsActivity) getCurrentActivity()).setLaunchingNewActivityFromResult(true);
				}
				Intent intent = new Intent(this, NewMediaActivity.class);
				intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_URI",
						mCapturedImageURI);
				intent.putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "snap");

				// check to see if it was a video (2) or photo (1)
				String path = fileName.toLowerCase();

				int mediaType = 1;
				if (path.endsWith("jpg") || path.endsWith("png")
						|| path.endsWith("gif") || path.endsWith("bmp"))
					mediaType = 1;
				else
					mediaType = 2;

				intent.putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", mediaType);
				startActivityForResult(intent,
						1004);
			}
		} else {
			Toast.makeText(this, "No image selected", Toast.LENGTH_LONG)
					.show();
		}
	}

	private void deleteGalleryImage(final Uri mCapturedImageURI) {

		String[] projection = { MediaStore.Images.ImageColumns._ID };
		// Reads the newest row of the video or image store, sorted by _ID descending; a row newer
		// than the last id known to the media name factory is taken to be the gallery copy of this
		// capture.
		Cursor cursor = managedQuery(mCapturedImageURI.toString().endsWith(
				"mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
				null, MediaStore.Images.ImageColumns._ID + " DESC");

		if (cursor.moveToFirst()) {
			int columnId = cursor.getInt(cursor
					.getColumnIndex(projection[0]));
			if (columnId > Application.get().getMediaNameFactory()
					.getLastMediaId()) {
				// The projection array is reused to hold the file-path column name for the
				// matching store.
				projection[0] = (mCapturedImageURI.toString().endsWith("mp4") ? MediaStore.Video.Media.DATA
						: MediaStore.Images.Media.DATA);

				Uri galleryImageUri = Uri.parse(cursor.getString(cursor
						.getColumnIndex(projection[0])));

				// Check the preference for saving in the gallery
				Settings settings = Settings
						.singleton(Application.get().getApplicationContext());
				boolean saveToGallery = settings.getPreferences().getBoolean(
						"pref_photo_gallery", true);
				// The gallery copy is deleted only when the "pref_photo_gallery" preference is
				// off; a media-mounted broadcast is then sent, and any exception from it is
				// ignored.
				if (!saveToGallery) {
					new File(galleryImageUri.getPath()).delete();
					// now tell the gallery to update

					try {
						Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
								Uri.parse("file://"
										+ Environment
												.getExternalStorageDirectory()));
						sendBroadcast(intent);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private long addNoteEntry() {
		// add a new entry
		Notes noteInfo = new Notes(Application.get().getDatabaseManager());
		// The note belongs to the selected baby and starts with equal created and updated times;
		// the id is read after save.
		noteInfo.setBabyId(Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby", "1")));

		noteInfo.setCreatedDate(System.currentTimeMillis());
		noteInfo.setUpdatedDate(System.currentTimeMillis());

		noteInfo.save();

		return noteInfo.getId();
	}

	public void onCalendarClick(View v) {
		Bundle calendarBundle  = new Bundle();
		// Only the three trackers fill the bundle; on any other screen the calendar opens with an
		// empty bundle.
		if (getCurrentActivity() instanceof SleepTrackerActivity) {
			Application.get().getmBeacon().put("prop20", "examplehealth.example/app-bby-sleep/sleeptracker-st-cal");
			calendarBundle.putString("SuperCenter", "app-bby-sleep");
			calendarBundle.putString("TrackerType", "sleep");
		} else if (getCurrentActivity() instanceof FeedingTrackerActivity) {
			Application.get().getmBeacon().put("prop20", "examplehealth.example/app-bby-eat/feedingtracker_bby-ft-cal");
			calendarBundle.putString("SuperCenter", "app-bby-eat");
			calendarBundle.putString("TrackerType", "feed");
		} else if (getCurrentActivity() instanceof DiaperTrackerActivity) {
			Application.get().getmBeacon().put("prop20", "examplehealth.example/app-bby-diaper/diapertracker_bby-dp-cal");
			calendarBundle.putString("SuperCenter", "app-bby-diaper");
			calendarBundle.putString("TrackerType", "diaper");
		}
		Intent modalActivityIntent = new Intent(this, CalendarActivity.class).putExtras(calendarBundle);
		// Request 1006 sends the chosen date back to the tracker through onActivityResult.
		startActivityForResult(modalActivityIntent,1006);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.do_nothing);

	}

	public void onDoneClicked(View v) {
        onBackPressed();
	}

    public void setAddEnabled(boolean isEnabled) {
        findViewById(R.id.plus_button).setEnabled(isEnabled);
    }

	public void onAddEntryClick(View v) {
		Bundle data = new Bundle();

		if (getCurrentActivity() instanceof GrowthActivity) {
			// we need to know if we should disable this button
			if (((GrowthActivity) getCurrentActivity()).onAddEntryClick()) {
				v.setEnabled(false);
			}
			return;
		} else if (getCurrentActivity() instanceof NotepadActivity) {
			Application.get().getmBeacon().put("prop20", "examplehealth.example/app-bby-note/notepad_bby-note_add");
			// On the notepad a blank note is created and opened with the keyboard shown, as a new
			// child.
			long noteId = addNoteEntry();
			// put the intent value that you want the note to be shown right
			// away
			data.putLong("NoteId", noteId);
			data.putBoolean("com.beltenex.baby.journal.tracker.SHOW_KEYBOARD_IN_NOTE", true);
			Intent intent = new Intent(this, NoteAddActivity.class);
			intent.putExtras(data);
			startActivity(intent, false);
			return;
		}

		// Every other screen opens the tracker entry editor with request 1007, whose result
		// returns the entry's date.
		Intent intent = new Intent(this, AddOrEditTrackerEntryActivity.class)
				.putExtras(data);
		pushNewIntent(intent, 1007);
	}

	public void onEditBabyClick(View v) {
		Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_bby-babybar_default");
		pushNewIntent(new Intent(this, BabyProfilesActivity.class), 1014);
	}

	public void pushNewIntent(Intent intent, int requestCode) {
		// Started with a result so the outcome returns to this activity's onActivityResult, then
		// slid in from the right.
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Shows the current baby's icon in the far right-hand corner of the
	 * main title bar
	 *
	 * @param activity The activity
	 * @param listener Handle click events on the baby icon
	 */
	public static void configureBabyIcon(final Activity activity, View.OnClickListener listener) {
		// Only acts when the caller is hosted by this activity; the calendar and plus buttons
		// become INVISIBLE and the utility slot is shown.
		if (activity.getParent() instanceof MasterActivity) {

			activity.getParent().findViewById(R.id.calendar_header).setVisibility(View.INVISIBLE);
			activity.getParent().findViewById(R.id.plus_header).setVisibility(View.INVISIBLE);
			activity.getParent().findViewById(R.id.main_header_right_utility_slot).setVisibility(View.VISIBLE);

			final BabyCellView cellView = WBInvitationUI.getBabyCellView(activity,
					BabyDataManager.getCurrentBaby(activity),
					(int) activity.getResources().getDimension(R.dimen.baby_cube_height));

			cellView.hideSubtitleText();
			cellView.setOnClickListener(listener);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

			// If the view is attached, remove before adding
			RelativeLayout rl = (RelativeLayout) activity.getParent().findViewById(R.id.main_header_right_utility_slot);
			// Clearing the slot first avoids stacking icons when called repeatedly; the slot's own
			// click listener is removed so only the baby cell handles taps.
			rl.removeAllViews();
			rl.addView(cellView, lp);
			rl.setOnClickListener(null);
		}
	}

	/**
	 * Shows a plus icon in the far right-hand corner of the main title bar
	 *
	 * @param activity The activity
	 * @param listener Handle click events on the plus icon
	 */
	public static void configurePlusIcon(final Activity activity, View.OnClickListener listener) {
		// Same steps as configureBabyIcon but with a plus image sized from resources; the slot's
		// share listener is removed so only the image handles taps.
		if (activity.getParent() instanceof MasterActivity) {

			activity.getParent().findViewById(R.id.calendar_header).setVisibility(View.INVISIBLE);
			activity.getParent().findViewById(R.id.plus_header).setVisibility(View.INVISIBLE);
			activity.getParent().findViewById(R.id.main_header_right_utility_slot).setVisibility(View.VISIBLE);

			final int dim = (int) (activity.getResources().getDimension(R.dimen.plus_icon));
			final int padding = (int) (activity.getResources().getDimension(R.dimen.plus_icon_padding));
			final ImageView imageView = new ImageView(activity);
			imageView.setImageResource(R.drawable.plus);
			imageView.setOnClickListener(listener);
			imageView.setPadding(padding, padding, padding, padding);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dim, dim);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

			// If the view is attached, remove before adding
			RelativeLayout rl = (RelativeLayout) activity.getParent().findViewById(R.id.main_header_right_utility_slot);
			rl.removeAllViews();
			rl.addView(imageView, lp);
			rl.setOnClickListener(null);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class gets the message first; only messages it does not consume reach the
		// switch.
		if (super.handleMessage(msg)) {
			return true;
		}
		switch (msg.what) {
		case 3:
			finish();
			return false;

		case 10:
			removeDialog(DIALOG_SHARE);
			// Message 10 carries the share arguments as a Bundle in obj; the cached dialog is
			// removed first so it is rebuilt with them.
			showDialog(DIALOG_SHARE, (Bundle) msg.obj);
			lastDialogShown = DIALOG_SHARE;
			return false;
        case 13:

            String selectedBabyId = Settings.singleton(this).getSetting("preference_selected_baby", "1");

            // The captured flag is stored per baby, e.g. baby 4 uses "pref_has_captured_4", and is
            // only written when it is still "false".
            String key = "pref_has_captured_" + selectedBabyId;

            if (Settings.singleton(this).getSetting(key, "false").equalsIgnoreCase("false")) {
                Settings.singleton(this).saveSetting(key, "true");
            }
            return true;
			
		case 14:
			return true;
		default:
			return false;
		}
	}

	public void onGridListMenuClicked(View v) {

		String temp = Settings.singleton(this).getSetting("preferenceis_list_view", "0");

		// Toggles the stored layout and replaces the current baby book child with the other
		// layout; the toggle's background is cleared for grid and dimmed for list.
		if (temp.equalsIgnoreCase("1")) {

			findViewById(R.id.grid_list_menu).setBackgroundDrawable(null);
			Settings.singleton(this).saveSetting("preferenceis_list_view", "0");
			Intent intent = new Intent(this, BabyBookGridActivity.class);
			startActivity(intent, true);
		}
		else {
			Settings.singleton(this).saveSetting("preferenceis_list_view", "1");
			Intent intent = new Intent(this, BabyBookListActivity.class);
			startActivity(intent, true);
			findViewById(R.id.grid_list_menu).setBackgroundResource(R.drawable.new_button_disabled);
		}

	}

	public void onGridClicked(View v) {
		// Always selects the grid layout and enables the grid/list toggle.
		Settings.singleton(this).saveSetting("preferenceis_list_view", "0");

		Intent intent = new Intent(this, BabyBookGridActivity.class);
		startActivity(intent, true);

		findViewById(R.id.grid_header).setEnabled(false);
		findViewById(R.id.grid_list_menu).setEnabled(true);
	}

	public void dismissLastDialog(){
		try{
			// dismissDialog throws when no dialog with that id was shown; that case is ignored.
			dismissDialog(lastDialogShown);

		}catch(Exception e){
		}
	}

	public void onAddMemoryClicked(View v) {
		// The upload dialog's title is set in onPrepareDialog from the memory count.
		showDialog(DIALOG_UPLOAD_PHOTO);
		lastDialogShown = DIALOG_UPLOAD_PHOTO;

		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("prop20",  Application.get().getLastPageViewed() + "_bby-bartab_cptr");
		Tracking.getInstance(this).OmnitureTrackingAdHoc(data);
	}

	public void onSearchClicked(View v) {
		// prop20 is set to an empty value before the search screen opens.
		Application.get().getmBeacon().put("prop20", "");
		startActivity(new Intent(this, Baby101SearchActivity.class), false);
	}

	public void onMenuClicked(View v) {
		Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_bby-barnav_babybar");
		pushNewIntent(new Intent(this, BabyProfilesActivity.class), 1014);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the popup is open, a touch outside both the popup and the title closes it.
		// Example: a popup at (0,200) of 300×400 gives the rectangle (0,200)-(300,600); a touch at
		// (100,700) outside the title dismisses it. The touch is still dispatched either way.
		if (mPopup.isShowing()) {
			int[] location = new int[2];
			int[] location2 = new int[2];
			mPopup.getContentView().getLocationOnScreen(location);
			mMenuTitle.getLocationOnScreen(location2);

			Rect popupRect = new Rect(location[0], location[1], location[0]
					+ mPopup.getContentView().getWidth(), location[1]
					+ mPopup.getContentView().getHeight());

			Rect buttonRect = new Rect(location2[0], location2[1],
					location2[0] + mMenuTitle.getWidth(), location2[1]
							+ mMenuTitle.getHeight());

			if (!popupRect.contains((int) ev.getRawX(), (int) ev.getRawY())
					&& !buttonRect.contains((int) ev.getRawX(),
							(int) ev.getRawY())) {
				mPopup.dismiss();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

    public void grayOutPlus() {
        ViewUtil.changeAlpha(findViewById(R.id.plus_button), 0.33f);
    }

    public void restorePlus() {
        ViewUtil.changeAlpha(findViewById(R.id.plus_button), 1.0f);
    }

    /**
     * Reports focus and window focus at all times so the list behaves as focused inside the popup.
     */
    private static class DropDownListView extends ListView {
        private boolean mListSelectionHidden;

        public DropDownListView(Context context) {
            super(context, null, 0);

        }

        @Override
        public boolean isInTouchMode() {
            return mListSelectionHidden || super.isInTouchMode();
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            return super.onCreateDrawableState(extraSpace);
        }

        @Override
        public boolean hasFocus() {
            return true;
        }

        @Override
        public boolean hasWindowFocus() {
            return true;
        }

        @Override
        public boolean isFocused() {
            return true;
        }
    }

    /**
     * Binds each baby row: name from the row, then a thumbnail looked up by photo_id, or a
     * fallback icon.
     */
    private class BabyAdapter extends CursorAdapter {
        public BabyAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Babies baby = new Babies(Application.get().getDatabaseManager(), cursor, false);

            ((TextView) view.findViewById(R.id.menu_item_text)).setText(baby.getDisplayScreenName());

            Integer photoId = cursor.getInt(cursor.getColumnIndex("photo_id"));
            Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", photoId.toString());

            if (photo != null) {
                String photoUrl = photo.getThumbnailLocalUrl();
                ImageView tempImageView = ((ImageView) view.findViewById(R.id.menu_item_icon));

                // The photo's local thumbnail url is parsed and loaded as the icon.
                Uri uri = Uri.parse(photoUrl);
                tempImageView.setImageDrawable(ImageUtil.getAssetImage(context, uri, 1));
            } else {
				// Babies not yet born get the stork icon
				java.util.Calendar selectedCal = java.util.Calendar.getInstance(); // this is the selected calendar
				long dob = cursor.getLong(cursor.getColumnIndex("dob"));
				Date d = new Date(dob);

				selectedCal.setTime(d);

				java.util.Calendar cal = java.util.Calendar.getInstance(); // this is the present day
				// Without a photo, a birth date after now gets the stork icon and any other date
				// the default baby icon.
				if (selectedCal.after(cal)) {
					((ImageView) view.findViewById(R.id.menu_item_icon))
							.setImageDrawable(ImageUtil.getAssetImage(context,
									R.drawable.stork_thumbnail_baby_blank, 0));

				}

				else {
					((ImageView) view.findViewById(R.id.menu_item_icon))
							.setImageDrawable(ImageUtil.getAssetImage(context,
									R.drawable.default_baby_blank, 0));
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Rows use the same layout as the add/edit footer.
			return View.inflate(MasterActivity.this,
					R.layout.add_baby_menu_item, null);
		}

	}

    public void refreshProfilePictureFromRemote() {
        Babies currentBaby = BabyDataManager.getCurrentBaby(this);

        // A download is only requested when media may be downloaded for the current baby and it
        // has a non-empty dependent id; success leads to updateBabyPictureFromRemote.
        if (BabyUtils.shouldDownloadMedia(this, currentBaby)
            && currentBaby != null
            && currentBaby.getDependentId() != null
            && !currentBaby.getDependentId().isEmpty())
        {
            BabyPapiXCallback resultHandler = new BabyPapiXCallback() {
                @Override
                public void onResult(boolean isSuccess, Object result, int errorCode) {
                    if (isSuccess) { // check to see if we now have photos
                        updateBabyPictureFromRemote();
                    }
                }
            };

            WBPapiXManager.getInstance(MasterActivity.this).downloadPhotos(currentBaby, resultHandler);
        }
    }

    private void updateBabyPictureFromRemote() {
        Babies currentBaby = BabyDataManager.getCurrentBaby(MasterActivity.this);
        if (currentBaby != null && currentBaby.getPhotoGuid() != null && !currentBaby.getPhotoGuid().isEmpty()) {
            Photos benefitPhoto = Photos.getPhotoWithGuid(Application.get().getDatabaseManager(), currentBaby.getPhotoGuid());

            // A download is needed only when the photo exists and its thumbnail file is missing; a
            // missing photo row or an existing file redraws the header right away.
            boolean needsDownload = benefitPhoto != null
                    && !PhotoDataManager.urlHasFile(benefitPhoto.getThumbnailLocalUrl());

            if (needsDownload) {
                if (BabyUtils.shouldDownloadMedia(MasterActivity.this, currentBaby)) {
                    // The helper's onImageReady redraws the header once the file arrives.
                    if (helper != null) {
                        // profile picture has changed
                        helper.requestDownload(MasterActivity.this, benefitPhoto);
                    }
                }
            } else {
                setBabyToCurrent();
            }
        }
    }

    public void showTotalMemoriesLoading() {
        View progress = findViewById(R.id.progressBar);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts the selected baby's memories in the background
     */
    private class TotalMemories extends AsyncTask<Void, Void, Long> {
        /**
         * @return number of non-deleted photos and videos of the baby that have at least one of
         * the association mask bits 0x01, 0x04, 0x10 or 0x20 set; 0 if the baby id is not a number
         */
        public long getBabyBookCount(String selectedBaby) {

            // Starts at the total of non-deleted photos and videos and subtracts one for each item
            // with none of the four bits. Example: masks 0x01, 0x00, 0x40, 0x20, 0x02 give 5 − 3 =
            // 2. A non-numeric id gives 0.
            int count = 0;

            try {
                final List<Photos> photos = Photos.findNonDeletedManyByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(selectedBaby), null);
                final List<Videos> videos = Videos.findNonDeletedManyByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(selectedBaby), null);

                List<MediaObject> media = new ArrayList<>();
                media.addAll(photos);
                media.addAll(videos);

                count = media.size();
                for (MediaObject mediaObject: media) {
                    int associationMask = mediaObject.getAssociationMask();
                    if (    (associationMask & 0x01) == 0 &&
                            (associationMask & 0x10) == 0 &&
                            (associationMask & 0x04) == 0 &&
                            (associationMask & 0x20) == 0)
                    {
                        count--;
                    }
                }
            } catch (NumberFormatException nfe) {
                count = 0;
            }

            return count;
        }

        @Override
        protected Long doInBackground(Void... params) {
            String selectedBabyIdString =
                Settings.singleton(MasterActivity.this).getSetting("preference_selected_baby", "1");

            long total = getBabyBookCount(selectedBabyIdString);

            // The total is cached before it is returned, so setTotalMemories can show it at once
            // next time.
            BabyUtils.saveCachedTotalMemories(MasterActivity.this, (int) total);

            return total;
        }

        @Override
        protected void onPostExecute(Long integer) {
            super.onPostExecute(integer);

            // The count is only shown if a baby book screen is still current when the task
            // finishes.
            if (getCurrentActivity() instanceof BabyBookGridActivity
                || getCurrentActivity() instanceof BabyBookListActivity)
            {
                setTotalMemory(integer);
            }
        }
    }

    public void setTotalMemories() {
        // get cached values first
        int totalMemories = BabyUtils.getCachedTotalMemories(this);

        // A negative cached value means no count is stored, so the progress bar shows until the
        // task below finishes.
        if (totalMemories >= 0) {
            setTotalMemory(totalMemories);
        } else {
            showTotalMemoriesLoading();
        }

        // Runs on the serial executor, so repeated calls count one after another and the last to
        // finish sets the text.
        new TotalMemories().executeOnExecutor(Operation.getSerialExecutor());
    }

    private void setTotalMemory(long total) {
        // Only exactly 1 uses the singular, so 0 shows "0 Memories".
        String memoryText = (total == 1) ? "Memory" : "Memories";
        View baseText = findViewById(R.id.memories_base_text);
        if (baseText != null) {
            ((TextView) baseText).setText(memoryText);
        }

        View count = findViewById(R.id.memories_count);
        if (count != null) {
            ((TextView) count).setText("" + total);
        }

        View progress = findViewById(R.id.progressBar);
        if (progress != null) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The first result must be granted, and a second one too when present; the request code
        // then retries the same action that asked for permission.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && (grantResults.length > 1
            ? grantResults[1] == PackageManager.PERMISSION_GRANTED
            : true))
        {
            switch(requestCode) {
                case 1026:
                    Application.get().launchCamcorder(this);
                    break;
                case 1001:
                    Application.get().launchCamera(this, null);
                    break;
                case 1017:
                    Application.get().onChoosePhotoOrVideoClick(this);
                    break;
            }
        }
    }

    private class OnCurrentBabyDateOfBirthChanged extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A remote birth-date change for the current baby redraws the header and home screen
            // and tells the user with a toast.
            Babies baby = BabyDataManager.getCurrentBaby(context);
            if (baby != null) {
                setSelectedBaby("" + baby.getId());
                refreshHomeActivity();
                Toast.makeText(context,
                        "This baby's birthday was remotely changed",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
