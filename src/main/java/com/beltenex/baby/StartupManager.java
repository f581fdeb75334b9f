/*
 * Runs the app's startup, resume, server-sync and one-time local data migration work as static
 * steps linked by callbacks. On resume, resumeApp shows at most one prompt: the photo-backup
 * explainer, an invitation screen or a Wi-Fi suggestion, in that order of priority. It then
 * restarts bulk upload. Server sync is a chain that passes control from one response callback to
 * the next: save the server user id, link babies to server dependents, create missing dependents,
 * process invitations, sync baby info, delete removed dependents, then sync trackers and media for
 * each baby. The steps share flags kept in Settings. The migration must run its steps in order,
 * because each later step reads GUIDs that an earlier step wrote.
 */
package com.beltenex.baby;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Favorites;
import com.beltenex.baby.database.objects.GrowthTracker;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Notes;
import com.beltenex.baby.database.objects.NotesAttachments;
import com.beltenex.baby.database.objects.PersistentPapiObject;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.database.objects.Words;
import com.beltenex.baby.database.objects.base.MediaObject;
import com.beltenex.baby.invite.CollaborationMessenger;
import com.beltenex.baby.invite.WBInvitationManager;
import com.beltenex.baby.invite.WBInvitationNewConnectionActivity;
import com.beltenex.baby.invite.WBInvitationNewFeatureActivity;
import com.beltenex.baby.invite.WBInvitationSendInviteActivity;
import com.beltenex.baby.invite.api.WBInvitation;
import com.beltenex.baby.invite.api.WBInvitationService;
import com.beltenex.baby.invite.api.WBInvitationServiceHandler;
import com.beltenex.baby.papix.BabyPapiXCallback;
import com.beltenex.baby.papix.WBPapiXManager;
import com.beltenex.baby.photo.BulkUpload;
import com.beltenex.baby.photo.OptIn;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.photo.ProfilePhotoDownloader;
import com.beltenex.baby.regapi.Dependent;
import com.beltenex.baby.regapi.NetworkResponseHandler;
import com.beltenex.baby.regapi.WBProfileService;
import com.beltenex.baby.registration.LoginActivity;
import com.beltenex.baby.registration.RegistrationActivity;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.FileHelper;
import com.beltenex.baby.utils.Operation;
import com.beltenex.baby.utils.DependentIdCheck;
import com.beltenex.baby.utils.PhotoDataRepair;
import com.beltenex.baby.utils.RunBackgroundTask;
import com.beltenex.baby.utils.RunOnMainAfterDelayTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every member is static and the constructor is private, so the class is never instantiated and
 * all state lives in Settings or the database.
 */
public final class StartupManager {
    /**
     * Keys into Settings for the boolean flags that the accessor pairs below read and write.
     */
    private static final String IS_FORCE_STARTUP_KEY = "is_force_startup_key";
    private static final String SHOULD_MIGRATE_MEDIA_GUID_KEY = "should_migrate_media_guid_key";
    private static final String SHOULD_GOTO_HOME_KEY = "should_goto_home_key";
    /**
     * While this flag is true, resumeApp and willShowCollaborationModal both skip the invitation
     * flow; resumeApp sets it the first time the backup explainer is shown.
     */
    private static final String SHOULD_WAIT_NEXT_START = "should_wait_next_start";

    /**
     * Per-baby completion callback, and the type of data depends on the sender. Owned-baby opt-in,
     * media and windowed tracker paths send a Boolean. syncOptInForCollaborator sends the baby's
     * Integer media opt-in, or -1 when the row is gone. A single-baby tracker sync sends null.
     */
    public static interface OnSyncOperationCompleteForBaby {
         void onSyncOperationCompleteForBaby(Babies baby, Object data);
    }

    /**
     * Progress events of the server-sync chain. onNewBabies comes from the invitation step, and
     * onDependentSyncComplete comes after the delete step or after syncDependentsFromPapiX.
     * onBabyBookSyncCompleted fires once per baby after media sync. Within this file, only the
     * startServerSync wrapper raises onDependentOptInComplete.
     */
    public static interface SyncEvents {
         void onNewBabies();
         void onDependentSyncComplete();
         void onDependentOptInComplete();
         void onBabyBookSyncCompleted(Babies baby);
    }

    private StartupManager() {
    }

    /**
     * Reads the four invitation flags before any work starts and captures the result for the
     * deferred resume step. The whole method does nothing while "on_first_startup_delay" is true;
     * migrateExistingBabyBookData sets that flag when it finishes.
     */
    public static void handleAppNormalResume(final MasterActivity activity) {
        final boolean shouldGoIntoInvitationFlow = WBInvitationManager.getInstance(activity).shouldShowNewFeature() || WBInvitationManager.getInstance(activity).shouldShowNewConnection() || WBInvitationManager.getInstance(activity).shouldGotoInvite() || WBInvitationManager.getInstance(activity).shouldGotoJournal();
        if (!Settings.singleton(activity).getBoolean("on_first_startup_delay", false)) {
            // The bulk-upload list is refreshed through Operation.runInBackground, and the resume
            // step is passed as the second runnable.
            Operation.runInBackground(new Runnable() {
                @Override
                public void run() {
                    BulkUpload.getInstance(activity).refreshBulkUpload();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Resume runs only while the master activity is on its home screen and the
                    // current activity is not finishing, so that dialogs and new screens are
                    // started from a live screen.
                    if (activity.isHome() && activity.getCurrentActivity() != null && !activity.getCurrentActivity().isFinishing()){
                        resumeApp(activity, shouldGoIntoInvitationFlow);
                    }
                }
            });
        }
    }

    /**
     * Returns true only when resumeApp would take the invitation branch and that branch would open
     * the new-connection or new-feature screen. For example, with three photo GUIDs pending and
     * the explainer not yet shown, bulkUpload is true and this returns false, because the
     * explainer takes priority.
     */
    public static boolean willShowCollaborationModal(Context context) {
        String userId = BabyUtils.getServerId(context);
        Set<String> guidsToUpload = BulkUpload.getInstance(context).getAllPhotoGuidsToBulkUpload(userId);
        boolean bulkUploadShownAlready = BulkUpload.getInstance(context).didShowInitialBulkUploadUI(userId);
        // Bulk upload counts as pending only when at least one GUID is queued and the initial
        // explainer has not been shown for this server user id.
        boolean bulkUpload = guidsToUpload.size() > 0 && !bulkUploadShownAlready;
        boolean forceBulkUpload = BulkUpload.getInstance(context).forceShowInitialBulkUploadUI(userId);
        boolean hasInviteInfo = WBInvitationManager.getInstance(context).shouldShowNewFeature() || WBInvitationManager.getInstance(context).shouldShowNewConnection() || WBInvitationManager.getInstance(context).shouldGotoInvite() || WBInvitationManager.getInstance(context).shouldGotoJournal();
        // Any pending or forced bulk upload wins over invitations here, as it does in resumeApp,
        // and the wait flag also blocks invitations. Only the new-connection and new-feature flags
        // lead to true; the invite and journal flags alone give false.
        if (!bulkUpload && !forceBulkUpload && hasInviteInfo && !shouldWaitNextStart(context)) {
            if (WBInvitationManager.getInstance(context).shouldShowNewConnection()) {
                return true;
            }

            if (WBInvitationManager.getInstance(context).shouldShowNewFeature()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses one prompt by priority: the backup explainer when bulk upload is pending or forced;
     * otherwise the invitation flow unless the wait flag is set; otherwise the Wi-Fi prompt when
     * forceShowWifi agrees. resumeBulkUpload runs after the choice in every case.
     */
    public static void resumeApp(final MasterActivity activity, final boolean shouldGoIntoInvitationFlow) {
        String userId = BabyUtils.getServerId(activity);
        Set<String> guidsToUpload = BulkUpload.getInstance(activity).getAllPhotoGuidsToBulkUpload(userId);
        boolean bulkUploadShownAlready = BulkUpload.getInstance(activity).didShowInitialBulkUploadUI(userId);
        boolean bulkUpload = guidsToUpload.size() > 0 && !bulkUploadShownAlready;
        boolean forceBulkUpload = BulkUpload.getInstance(activity).forceShowInitialBulkUploadUI(userId);
        if (bulkUpload || forceBulkUpload) {
            if (forceBulkUpload) {
                // The force flag is cleared before the dialog is shown, so a forced explainer
                // appears once per setting of the flag.
                BulkUpload.getInstance(activity).setForceShowInitialBulkUploadUI(userId, false);
                Hashtable<String,String> tracking = new Hashtable<String,String>();
                // prop20 = last page viewed + "_bby-pback_bkpinfo"
                tracking.put("prop20", Application.get().getLastPageViewed() + "_bby-pback_bkpinfo");
                Tracking.getInstance(activity).OmnitureTrackingAdHoc(tracking);
            }
            showExplainerDialog(activity, userId);

            // This runs only the first time the explainer appears for this user. It sets the wait
            // flag, which keeps the invitation screens from opening on later resumes while the
            // flag stays true.
            if (!bulkUploadShownAlready) {
                setShouldWaitNextStart(activity, true);
            }
        } else if (shouldGoIntoInvitationFlow && !shouldWaitNextStart(activity)) {
            handleInvitationFlow(activity);
        } else if (forceShowWifi(activity, userId)) {
            checkToShowWifi(activity);
        }

        resumeBulkUpload(activity);
    }

    /**
     * Both conditions are needed: the "extra_show_wifi_alert" setting and at least one photo GUID
     * still remaining for this user.
     */
    private static boolean forceShowWifi(Context context, String userId) {
        boolean showWifiAlert = Settings.singleton(context).getBoolean("extra_show_wifi_alert", false);
        boolean hasBulkUpload = BulkUpload.getInstance(context).getPhotoGuidsRemaining(userId).size() > 0;
        return showWifiAlert && hasBulkUpload;
    }

    /**
     * Builds the backup explainer on the main thread after a 100 ms delay. Users whose babies all
     * come from collaboration get the longer message and no Opt-Out button. Every other user can
     * opt out through a confirmation dialog.
     */
    private static void showExplainerDialog(final MasterActivity activity, final String userId) {
        new RunOnMainAfterDelayTask(100).execute(new RunOnMainAfterDelayTask.RunOnMain() {
            @Override
            public void runOnMain() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Photo Backup");
                // Pressing OK goes straight on to the cellular check, so the Wi-Fi suggestion can
                // follow the explainer.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkToShowWifi(activity);
                    }
                });
                if (BabyUtils.areAllCurrentUserBabiesFromCollaboration(activity)) {
                    builder.setMessage("We now backup your photos in the Baby Book so you can recover them even if you change devices. Upload time may be longer if you have a large number of photos. Videos cannot be backed up or shared with collaborators. Only the original account owner for a baby can opt-out of back-up/syncing");
                } else {
                    builder.setMessage("We now backup your photos in the Baby Book so you can recover them even if you change devices. Upload time may be longer if you have a large number of photos. Videos cannot be backed up or shared with collaborators.");
                    builder.setNegativeButton("Opt-Out", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opt-out waits 250 ms before logging the tracking value and opening
                            // the confirmation. The confirmation's listener runs the same Wi-Fi
                            // check as the OK button.
                            new RunOnMainAfterDelayTask(250).execute(new RunOnMainAfterDelayTask.RunOnMain() {
                                @Override
                                public void runOnMain() {
                                    Hashtable<String,String> tracking = new Hashtable<String,String>();
                                    tracking.put("prop20", Application.get().getLastPageViewed() + "_bby-pback_bkppopt");
                                    Tracking.getInstance(activity).OmnitureTrackingAdHoc(tracking);
                                    OptIn.showDisableConfirmation(activity, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkToShowWifi(activity);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
                AlertDialog dialog = builder.create();
                // Tapping outside the dialog does not dismiss it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // The explainer is recorded as shown as soon as it is displayed, whichever button
                // is pressed afterward. That makes bulkUpload false on later resumes for this
                // user.
                BulkUpload.getInstance(activity).setDidShowInitialBulkUploadUI(userId, true);
            }
        });
    }

    /**
     * Prompts only on cellular with no Wi-Fi. The "extra_show_wifi_alert" flag is cleared only
     * when the prompt is shown, so on Wi-Fi it stays set and resumeApp may offer the prompt on a
     * later resume.
     */
    private static void checkToShowWifi(final MasterActivity activity) {
        if (BabyUtils.isConnectedCellular(activity) && !BabyUtils.isConnectedWifi(activity)) {
            showWifi(activity);
            Settings.singleton(activity).saveBoolean("extra_show_wifi_alert", false);
        }
    }

    /**
     * The Settings button opens the system Wi-Fi settings through the platform action string. No
     * Thanks has a null listener, so it only dismisses the dialog.
     */
    private static void showWifi(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Switch to WiFi?").setMessage("We recommend switching to WiFi while uploading photos to reduce data charges.").setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }
        }).setNegativeButton("No Thanks", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Requests the upload service in every case except one: pending work, the Wi-Fi-only
     * preference set, and a cellular connection without Wi-Fi. In that case the notification is
     * cancelled and the method returns. For example, pending work on Wi-Fi updates the
     * notification and then requests the upload.
     */
    private static void resumeBulkUpload(Context context) {
        boolean pendingBulkUpload = BulkUpload.getInstance(context).isWorkToDo();
        if (pendingBulkUpload) {
            if (Settings.singleton(context).getBoolean("preference_upload_wifi_only", false)) {
                if (BabyUtils.isConnectedCellular(context) && !BabyUtils.isConnectedWifi(context)) {
                    BulkUpload.getInstance(context).cancelNotification();
                    return;
                }
            }
            BulkUpload.getInstance(context).updateNotification();
            PhotoDataManager.getInstance(context).requestServiceUpload();
        } else {
            PhotoDataManager.getInstance(context).requestServiceUpload();
        }

    }

    /**
     * The first flag that is set wins, in the order new connection, new feature, invite, journal.
     * The invite and journal flags are cleared before navigating, so each opens once. The
     * new-connection and new-feature flags are not changed here.
     */
    private static void handleInvitationFlow(MasterActivity activity) {
        if (WBInvitationManager.getInstance(activity).shouldShowNewConnection()) {
            activity.startActivityForResult(new Intent(activity, WBInvitationNewConnectionActivity.class), 1028);
            // The screen slides in from the bottom and the previous screen slides out toward the
            // bottom.
            activity.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
        } else if (WBInvitationManager.getInstance(activity).shouldShowNewFeature()) {
            activity.startActivityForResult(new Intent(activity, WBInvitationNewFeatureActivity.class), 200);
            activity.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
        } else if (WBInvitationManager.getInstance(activity).shouldGotoInvite()) {
            // The settings tab is selected first, so the send-invite screen is pushed on top of
            // that tab.
            activity.onTabClicked(activity.findViewById(R.id.menu_settings));
            WBInvitationManager.getInstance(activity).setShouldGotoInvite(false);
            Intent intent = new Intent(activity, WBInvitationSendInviteActivity.class);
            activity.pushNewIntent(intent, -1);
        } else if (WBInvitationManager.getInstance(activity).shouldGotoJournal()) {
            WBInvitationManager.getInstance(activity).setShouldGotoJournal(false);
            // The journal is opened through the app's own URL handler, not with an explicit
            // Intent.
            BabyUtils.handleLocalAppUrl("webmdbby://journal", activity, "");
        }
    }

    /**
     * Runs the full sync chain with no listener; the opt-in and media steps that hang off the
     * chain still run.
     */
    public static void startServerSync(final Activity activity) {
        startServerSync(activity, null);
    }

    /**
     * Runs the full sync chain through a wrapper that forwards each event only when events is
     * non-null. After dependent sync, the wrapper starts opt-in for every non-deleted baby, counts
     * the per-baby callbacks and then raises onDependentOptInComplete itself. That is why the
     * wrapper's own onDependentOptInComplete is empty.
     */
    public static void startServerSync(final Activity activity, final SyncEvents events) {
        StartupManager.startAll(activity, new StartupManager.SyncEvents() {
            @Override
            public void onNewBabies() {
                if (events != null) {
                    events.onNewBabies();
                }
            }

            @Override
            public void onDependentSyncComplete() {
                if (events != null) {
                    events.onDependentSyncComplete();
                }

                final List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(activity);
                Pair<List<Babies>, List<Babies>> breakUp = splitIntoOwnerAndOthers(babies);
                // One callback is expected per baby, including owned babies when no server id is
                // saved yet.
                final int expectedCalls = breakUp.first.size() + breakUp.second.size();
                if (expectedCalls != 0) {
                    // Passing a null baby makes syncOptIn cover all non-deleted babies, the same
                    // set used to compute expectedCalls.
                    StartupManager.syncOptIn(activity, null, new StartupManager.OnSyncOperationCompleteForBaby() {
                        int currentCalls = 0;

                        @Override
                        public void onSyncOperationCompleteForBaby(Babies baby, Object data) {
                            this.currentCalls++;
                            // The event fires on the callback that brings the count to
                            // expectedCalls and on any later one. For example, with two owned
                            // babies and one collaborator baby, the third callback raises
                            // onDependentOptInComplete.
                            if (this.currentCalls >= expectedCalls) {
                                if (events != null) {
                                    events.onDependentOptInComplete();
                                }
                            }
                        }
                    });
                } else if (events != null){
                    events.onDependentOptInComplete();
                }
            }

            @Override
            public void onDependentOptInComplete() {
            }

            @Override
            public void onBabyBookSyncCompleted(Babies baby) {
                if (events != null) {
                    events.onBabyBookSyncCompleted(baby);
                }

            }
        });
    }

    /**
     * Runs the same chain as startServerSync, but completion is handled by StartupAppAfterSyncing,
     * which decides which screen to open and can finish the calling activity.
     */
    public static void startInitialServerSync(Activity activity, boolean appUpgrade, String userName, boolean finish) {
        StartupManager.startAll(activity, new StartupAppAfterSyncing(activity, userName, appUpgrade, finish));
    }

    /**
     * Reloads each baby by id so the caller sees rows the sync has updated. A baby whose row no
     * longer exists is dropped, and the order is kept.
     */
    private static List<Babies> refreshBabyData(List<Babies> babies) {
        List<Babies> refreshedBabies = new ArrayList<Babies>();
        for (Babies baby: babies) {
            Babies refreshed = Babies.getBabyWithId("" + baby.getId());
            if (refreshed != null) {
                refreshedBabies.add(refreshed);
            }
        }

        return refreshedBabies;
    }

    /**
     * The default is true, so the migration runs until migrateExistingBabyBookData clears the
     * flag. While the flag is true, syncBabyBook defers the media sync.
     */
    public static boolean shouldMigrateMediaGuid(Context context) {
        return Settings.singleton(context).getBoolean(SHOULD_MIGRATE_MEDIA_GUID_KEY, true);
    }

    /**
     * Persists the migration flag. migrateExistingBabyBookData sets it to false only as its last
     * step.
     */
    public static void setShouldMigrateMediaGuid(Context context, boolean shouldMigrate) {
        Settings.singleton(context).saveBoolean(SHOULD_MIGRATE_MEDIA_GUID_KEY, shouldMigrate);
    }

    /**
     * Returns false when the flag has never been set.
     */
    public static boolean isForceFireStartup(Context context) {
        return Settings.singleton(context).getBoolean(IS_FORCE_STARTUP_KEY, false);
    }

    public static void setForceFireStartup(Context context, boolean value) {
        Settings.singleton(context).saveBoolean(IS_FORCE_STARTUP_KEY, value);
    }

    /**
     * Entry point of the sync chain; the first link fetches the server user id, and every later
     * step follows from response callbacks.
     */
    public static void startAll(final Activity activity, final SyncEvents events) {
        getServerUserId(activity, events);
    }

    //region
    //There are multiple tasks that need to be executed right after the user logs in and are authorized
    //This is the chain of execution
    public static void startBabiesUpdateBlock(final Context context) {
        // A shorter variant of the chain's opening that links and creates dependents but does not
        // go on to invitations or PapiX sync. The subscribe call is made at once, without waiting
        // for the dependents response.
        StartupManager.addAllBabiesToReg(context);
        WBProfileService.getInstance(context).subscribe(BabyDataManager.getCurrentBaby(context));
    }

    /**
     * Once the dependents response arrives, it is handed to the linking step and then to the
     * creation of dependents for babies still without a dependent id.
     */
    private static void addAllBabiesToReg(final Context context) {
        WBProfileService.getInstance(context).getDependents(new NetworkResponseHandler() {
            @Override
            public void onResult(boolean success, Object parsedResponse, String errorResponse, int httpRC) {
                handleGetDependentsResult(success, parsedResponse, context);
                StartupManager.addBabiesWithoutDependentId(context);
            }
        });
    }

    /**
     * The chained variant always passes syncTrackers as true, so a full chain ends with tracker
     * sync and baby book sync.
     */
    private static void addAllBabiesToRegChain(final Context context, final SyncEvents syncEvents) {
        WBProfileService.getInstance(context).getDependents(new NetworkResponseHandler() {
            @Override
            public void onResult(boolean success, Object parsedResponse, String errorResponse, int httpRC) {
                handleGetDependentsResult(success, parsedResponse, context);
                StartupManager.addBabiesWithoutDependentIdChain(context, syncEvents, true);
            }
        });
    }

    /**
     * Links local owned babies to server dependents by first name and a month/day/year string;
     * fields 1, 2 and 3 give "1/2/3". The id is written only when DependentIdCheck.hasDifferentDependentId
     * returns false. The baby is marked dirty so the link syncs back. A failed response changes
     * nothing.
     */
    private static void handleGetDependentsResult(final boolean success, final Object parsedResponse, final Context context) {
        if (success) {
            RunBackgroundTask backgroundTask = new RunBackgroundTask();
            RunBackgroundTask.RunBackground background = new RunBackgroundTask.RunBackground() {
                @Override
                public void runInBackground() {
                    List<Dependent> dependents = getDependents(parsedResponse);
                    if (dependents != null) {
                        List<Babies> babies = BabyDataManager.getCurrentUserBabiesThatAreOwned(context);
                        for (Dependent dependent : dependents) {
                            for (Babies baby : babies) {
                                // A match needs the same first name and the same month/day/year
                                // string. Every remote dependent is compared with every owned
                                // baby, so one dependent can link to several local babies.
                                if (baby.isSameAsRemoteBaby(dependent.firstNameField, "" + dependent.mOBField + "/" + dependent.dOBField + "/" + dependent.yOBField)) {
                                    if (!DependentIdCheck.hasDifferentDependentId(dependent.personIdField, baby.getDependentId())) {
                                        baby.setDependentId(dependent.personIdField);
                                        baby.setDirty(1);
                                        baby.save();
                                    }
                                }
                            }
                        }
                    }
                }
            };
            // From Honeycomb on, the task goes to the parallel thread pool instead of AsyncTask's
            // serial default executor; older versions use plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, background);
            } else {
                backgroundTask.execute(background);
            }
        }
    }

    /**
     * Accepts only a non-empty List whose first element is a Dependent; only that first element is
     * checked. An empty list or any other type gives null, and both callers then skip matching.
     */
    private static List<Dependent> getDependents(Object parsedResponse) {
        if (parsedResponse instanceof List) {
            List obj = (List)parsedResponse;
            if (obj.size() > 0) {
                if (obj.get(0) instanceof Dependent) {
                    return (List<Dependent>) parsedResponse;
                }
            }
        }

        return null;
    }

    /**
     * The chain continues whether or not the request succeeded. A response that is not a String
     * leaves the previously saved server id, and the Appboy manager is told only when a new id was
     * saved.
     */
    private static void getServerUserId(Activity activity, final SyncEvents syncEvents) {
        final Context context = activity;
        WBProfileService.getInstance(context).getUserId(new NetworkResponseHandler() {
            @Override
            public void onResult(boolean success, Object parsedResponse, String errorResponse, int httpRC) {
                if (parsedResponse instanceof String) {
                    BabyUtils.saveServerId(context, (String)parsedResponse);
                    BabyAppboyManager.getInstance(activity).onAppboyUserIdKnown();
                }

                StartupManager.addAllBabiesToRegChain(context, syncEvents);
            }
        });
    }

    /**
     * The list is captured before the request, so the response is matched against exactly the
     * babies that were sent. Nothing is sent when every baby already has a dependent id.
     */
    private static void addBabiesWithoutDependentId(final Context context) {
        final List<Babies> babies = BabyDataManager.getCurrentUserBabiesNoDependentId(context);

        if (babies.size() > 0) {
            WBProfileService.getInstance(context).addDependentsWithBabies(babies, new NetworkResponseHandler() {
                @Override
                public void onResult(boolean success, Object parsedResponse, String errorResponse, int httpRC) {
                    handleAddDependentsWithBabies(context, success, parsedResponse, babies);
                }
            });
        }
    }

    /**
     * Public entry to the chain from the dependent-creation step onward. syncTrackers is carried
     * down to the delete step, where it decides whether tracker and baby book sync follow.
     */
    public static void addBabiesWithoutDependentIdChain(final Context context, final StartupManager.SyncEvents syncEvents, final boolean syncTrackers) {
        AddBabiesWithoutDependentIdChainTask task = new AddBabiesWithoutDependentIdChainTask(context, syncEvents, syncTrackers);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * The database query runs in doInBackground, and the network request is started from
     * onPostExecute on the main thread. Both branches of onPostExecute go on to the invitation
     * step, so the chain continues whether or not any babies needed adding and whether the request
     * succeeded.
     */
    private static class AddBabiesWithoutDependentIdChainTask extends AsyncTask<Void, Void, List<Babies>> {
        private Context context;
        private StartupManager.SyncEvents syncEvents;
        private boolean syncTrackers;

        public AddBabiesWithoutDependentIdChainTask(Context context, StartupManager.SyncEvents syncEvents, boolean syncTrackers) {
            this.context = context;
            this.syncEvents = syncEvents;
            this.syncTrackers = syncTrackers;
        }

        @Override
        protected List<Babies> doInBackground(Void... params) {
            return BabyDataManager.getCurrentUserBabiesNoDependentId(this.context);
        }

        @Override
        protected void onPostExecute(final List<Babies> result) {
            super.onPostExecute(result);
            if (result.size() > 0) {
                WBProfileService.getInstance(this.context).addDependentsWithBabies(result, new NetworkResponseHandler() {
                    @Override
                    public void onResult(boolean success, Object parsedResponse, String errorResponse, int httpRC) {
                        // Linking is done before the chain moves on. If this callback runs off the
                        // main thread, handleAddDependentsWithBabies saves inline, so the ids are
                        // stored before the invitation step starts.
                        handleAddDependentsWithBabies(AddBabiesWithoutDependentIdChainTask.this.context, success, parsedResponse, result);
                        getDependentsFromInvitesChain(AddBabiesWithoutDependentIdChainTask.this.context, AddBabiesWithoutDependentIdChainTask.this.syncEvents, AddBabiesWithoutDependentIdChainTask.this.syncTrackers);
                    }
                });
            } else {
                getDependentsFromInvitesChain(this.context, this.syncEvents, this.syncTrackers);
            }
        }
    }

    /**
     * Uses the same matching rule as handleGetDependentsResult, but only against the babies that
     * were just sent, not every owned baby. A failed or non-list response changes nothing.
     */
    private static void handleAddDependentsWithBabies(final Context context, final boolean success, final Object parsedResponse, final List<Babies> babies) {
        if (success) {
            RunBackgroundTask.RunBackground background = new RunBackgroundTask.RunBackground() {
                @Override
                public void runInBackground() {
                    List<Dependent> dependents = getDependents(parsedResponse);
                    if (dependents == null) {
                        return;
                    }
                    for (Dependent dependent : dependents) {
                        for (Babies baby : babies) {
                            if (baby.isSameAsRemoteBaby(dependent.firstNameField, "" + dependent.mOBField + "/" + dependent.dOBField + "/" + dependent.yOBField)) {
                                if (!DependentIdCheck.hasDifferentDependentId(dependent.personIdField, baby.getDependentId())) {
                                    baby.setDependentId(dependent.personIdField);
                                    baby.setDirty(1);
                                    baby.save();
                                }
                            }
                        }
                    }
                }
            };

            // On the main thread, the database work is moved to a background task. On any other
            // thread it runs inline and finishes before this method returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                RunBackgroundTask backgroundTask = new RunBackgroundTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, background);
                } else {
                    backgroundTask.execute(background);
                }
            } else {
                background.runInBackground();
            }
        }
    }

    /**
     * Makes two requests in sequence. If any sent invitation is not deleted, the new-feature
     * prompt is switched off. Then the invitations are checked for new babies whether or not the
     * first request succeeded. The collaboration tag and the next chain step always run after the
     * second result.
     */
    private static void getDependentsFromInvitesChain(final Context context, final StartupManager.SyncEvents syncEvents, final boolean syncTrackers) {
        WBInvitationService.getInstance(context).getSentInvitations(new WBInvitationServiceHandler() {
            @Override
            public void onResult(boolean success, List<WBInvitation> result, String errorResponse, int responseCode) {
                if (success) {
                    if (WBInvitationManager.isAtLeastOneNonDeleted(result)) {
                        WBInvitationManager.getInstance(context).setShouldShowNewFeature(false);
                    }
                }
                // The invitation manager is given the application context so the callback does not
                // depend on the calling activity.
                WBInvitationManager.getInstance(context.getApplicationContext()).checkNewBabyFromInvites(new WBInvitationManager.WBInvitationManagerNewConnections() {
                    @Override
                    public void onResult(boolean newDependents, List<WBInvitation> newDependentsInvites, List<WBInvitation> updateDependentsInvites, List<WBInvitation> readInvites) {
                        // newDependents gates all three lists: updated babies are refreshed, new
                        // babies are added and their dependent ids saved, and read-only
                        // invitations are applied.
                        if (newDependents) {
                            if (updateDependentsInvites != null && updateDependentsInvites.size() > 0) {
                                WBInvitationManager.getInstance(context.getApplicationContext()).handleUpdateInviteBabies(context.getApplicationContext(), updateDependentsInvites);
                            }
                            if (newDependentsInvites != null && newDependentsInvites.size() > 0) {
                                WBInvitationManager.getInstance(context.getApplicationContext()).handleNewInviteBabies(context.getApplicationContext(), newDependentsInvites);
                                WBInvitationManager.getInstance(context.getApplicationContext()).saveNewlyAddedDependentIds(newDependentsInvites);
                                // Adding a baby from an invitation also switches off the
                                // new-feature prompt, and listeners learn of it through
                                // onNewBabies before dependent sync completes.
                                WBInvitationManager.getInstance(context.getApplicationContext()).setShouldShowNewFeature(false);
                                if (syncEvents != null) {
                                    syncEvents.onNewBabies();
                                }
                            }
                            if (readInvites != null && readInvites.size() > 0) {
                                for (WBInvitation invitation : readInvites) {
                                    // Each read invitation's role is forced to read before the
                                    // update, so those babies are stored with read access.
                                    invitation.setRole(WBInvitation.WBInvitationRole.WBInvitationRoleRead);
                                }
                                WBInvitationManager.getInstance(context.getApplicationContext()).handleUpdateInviteBabies(context.getApplicationContext(), readInvites);
                            }
                        }
                        StartupManager.handleCollaborationTag(context, result, newDependentsInvites, updateDependentsInvites);
                        StartupManager.syncDependentsFromPapiXChain(context, syncEvents, syncTrackers);
                    }
                });
            }
        });
    }

    /**
     * Merges the sent invitations with the new and updated invitation lists, skipping null lists,
     * and tags the user under the saved server id. A null context makes it do nothing.
     */
    private static void handleCollaborationTag(Context context, List<WBInvitation> invitations, List<WBInvitation> newInvites, List<WBInvitation> updateInvites) {
        if (context != null) {
            List<WBInvitation> allInvitations = new ArrayList<>();
            BabyUtils.combineNonNull(invitations, allInvitations);
            BabyUtils.combineNonNull(newInvites, allInvitations);
            BabyUtils.combineNonNull(updateInvites, allInvitations);
            CollaborationMessenger.getInstance(context).tagUserWithInvites(BabyUtils.getServerId(context), allInvitations, null);
        }
    }

    /**
     * Public, non-chained form of the PapiX baby sync. Local baby info is uploaded, the server
     * list is downloaded whether or not the upload succeeded, and each server baby is saved off
     * the UI thread. onDependentSyncComplete then fires even when the download failed.
     */
    public static void syncDependentsFromPapiX(final Context context, final SyncEvents syncEvents) {
        WBPapiXManager.getInstance(context).uploadBabyInfo(new BabyPapiXCallback() {
            @Override
            public void onResult(boolean success, Object result, int responseCode) {
                WBPapiXManager.getInstance(context).getBabiesInfo(new BabyPapiXCallback(){
                    @Override
                    public void onResult(boolean success, Object obj, int responseCode) {
                        // This cast checks nothing about the list's elements. Because of generic
                        // erasure, a wrong element type only fails inside the loop, which is why
                        // the loop catches ClassCastException.
                        runOffUIThread(success, (List<Babies>) obj);
                    }

                    private void runOffUIThread(final boolean success, final List<Babies> obj) {
                        RunBackgroundTask.RunBackground backgroundWork = new RunBackgroundTask.RunBackground() {
                            @Override
                            public void runInBackground() {
                                if (success) {
                                    try {
                                        List<Babies> babies = obj;
                                        for (Babies b: babies) {
                                            // Each server baby is merged with a matching local
                                            // baby, and the current baby is fetched again for
                                            // every item.
                                            BabyDataManager.saveOrUpdateLocalBabyBasedOnServerBaby(context, b, BabyDataManager.getCurrentBaby(context));
                                        }
                                    } catch(ClassCastException ex) {
                                    }
                                }
                            }
                        };

                        Runnable onComplete = new Runnable() {
                            @Override
                            public void run() {
                                if (syncEvents != null) {
                                    syncEvents.onDependentSyncComplete();
                                }
                            }
                        };

                        RunBackgroundTask backgroundTask = new RunBackgroundTask(onComplete);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, backgroundWork);
                        } else {
                            backgroundTask.execute(backgroundWork);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same upload, download and save sequence as syncDependentsFromPapiX, but on completion it
     * moves on to the delete step instead of raising an event.
     */
    private static void syncDependentsFromPapiXChain(final Context context, final SyncEvents syncEvents, final boolean syncTrackers) {
        WBPapiXManager.getInstance(context).uploadBabyInfo(new BabyPapiXCallback() {
            @Override
            public void onResult(boolean success, Object result, int responseCode) {
                WBPapiXManager.getInstance(context).getBabiesInfo(new BabyPapiXCallback(){
                    @Override
                    public void onResult(boolean success, Object obj, int responseCode) {
                        runOffUIThread(success, (List<Babies>) obj);
                    }

                    private void runOffUIThread(final boolean success, final List<Babies> obj) {
                        RunBackgroundTask.RunBackground backgroundWork = new RunBackgroundTask.RunBackground() {
                            @Override
                            public void runInBackground() {
                                if (success) {
                                    try {
                                        List<Babies> babies = obj;
                                        for (Babies b: babies) {
                                            BabyDataManager.saveOrUpdateLocalBabyBasedOnServerBaby(context, b, BabyDataManager.getCurrentBaby(context));
                                        }
                                    } catch(ClassCastException ex) {
                                    }
                                }
                            }
                        };

                        Runnable onComplete = new Runnable() {
                            @Override
                            public void run() {
                                deleteDependentsFromProfileServerChain(context, syncEvents, syncTrackers);
                            }
                        };

                        RunBackgroundTask backgroundTask = new RunBackgroundTask(onComplete);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, backgroundWork);
                        } else {
                            backgroundTask.execute(backgroundWork);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the dependent ids of babies deleted locally for the current owner. Local rows are
     * cleaned only after the server confirms, so a failed request leaves them for the next sync.
     * Both branches raise onDependentSyncComplete, and when syncTrackers is set they start tracker
     * sync for every baby, with syncBabyBook as the per-baby callback.
     */
    private static void deleteDependentsFromProfileServerChain(final Context context, final SyncEvents syncEvents, final boolean syncTrackers) {
        final List<String> dependentIds = BabyDataManager.getDeletedBabiesDependentIdsForCurrentOwner(context);
        if (dependentIds.size() > 0) {
            WBProfileService.getInstance(context).deleteDependents(dependentIds, new NetworkResponseHandler() {
                @Override
                public void onResult(boolean success, Object parsedResponse, String errorResponse, int httpRC) {
                    if (success) {
                        BabyDataManager.cleanDeletedBabies(dependentIds);
                    }

                    if (syncEvents != null) {
                        syncEvents.onDependentSyncComplete();
                    }

                    if (syncTrackers) {
                        // A null baby selects the windowed tracker sync for every non-deleted
                        // baby. A baby whose tracker upload fails never gets a callback, so its
                        // baby book sync does not start in this run.
                        StartupManager.syncDependentsTrackerDataFromPapiXChain(context, null, syncBabyBook(context, syncEvents));
                    }
                }
            });
        } else {
            if (syncEvents != null) {
                syncEvents.onDependentSyncComplete();
            }

            if (syncTrackers) {
                StartupManager.syncDependentsTrackerDataFromPapiXChain(context, null, syncBabyBook(context, syncEvents));
            }
        }
    }

    /**
     * Per-baby callback used after tracker sync. Once migration is done, the baby is removed from
     * "babies_that_need_initial_baby_book_sync" and its media and notes are synced, ending with
     * onBabyBookSyncCompleted. While migration is still pending, the baby id is added to that set
     * instead.
     */
    private static OnSyncOperationCompleteForBaby syncBabyBook(final Context context, final SyncEvents syncEvents) {
        OnSyncOperationCompleteForBaby syncTrackerCompletion = new OnSyncOperationCompleteForBaby() {

            @Override
            public void onSyncOperationCompleteForBaby(final Babies baby, Object data) {
                if (!StartupManager.shouldMigrateMediaGuid(context)) {
                    Settings.singleton(context).removeFromSet("babies_that_need_initial_baby_book_sync", "" + baby.getId());
                    syncDependentsMediaDataFromPapiXChain(context, baby, new OnSyncOperationCompleteForBaby() {
                        @Override
                        public void onSyncOperationCompleteForBaby(Babies baby, Object optInData) {
                            StartupManager.handleOptInResult(baby, optInData, context);
                            if (syncEvents != null) {
                                syncEvents.onBabyBookSyncCompleted(baby);
                            }
                        }
                    });
                } else {
                    Settings.singleton(context).addToSet("babies_that_need_initial_baby_book_sync", "" + baby.getId());
                }
            }
        };
        return syncTrackerCompletion;
    }
    //endregion

    public static void syncOptIn(final Context context, final Babies baby, final OnSyncOperationCompleteForBaby syncIfOptedIn) {
        // A null baby covers all non-deleted babies, split into owners and collaborators. A single
        // baby is routed by its isOwner flag. A null context reports false at once for the given
        // baby, which may itself be null.
        if (context != null) {
            if (baby == null) {
                final List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(context);
                Pair<List<Babies>, List<Babies>> breakUp = splitIntoOwnerAndOthers(babies);

                syncOptInForOwnedBabies(context, breakUp.first, syncIfOptedIn);
                syncOptInForCollaboratorBabies(context, breakUp.second, syncIfOptedIn);
            } else {
                if (baby.isOwner()) {
                    List<Babies> babies = new ArrayList<Babies>();
                    babies.add(baby);
                    syncOptInForOwnedBabies(context, babies, syncIfOptedIn);
                } else {
                    List<Babies> babies = new ArrayList<Babies>();
                    babies.add(baby);
                    syncOptInForCollaboratorBabies(context, babies, syncIfOptedIn);
                }
            }
        } else if (syncIfOptedIn != null) {
            syncIfOptedIn.onSyncOperationCompleteForBaby(baby, false);
        }
    }

    /**
     * Routes babies exactly as syncOptIn does, but through getSyncMedia, so media upload and
     * download follow each baby's opt-in result and onCompletion receives the media result.
     */
    public static void syncDependentsMediaDataFromPapiXChain(final Context context, final Babies baby, final OnSyncOperationCompleteForBaby onCompletion) {
        OnSyncOperationCompleteForBaby syncMedia = null;

        if (context != null) {
            syncMedia = getSyncMedia(context, onCompletion);

            if (baby == null) {
                final List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(context);
                Pair<List<Babies>, List<Babies>> breakUp = splitIntoOwnerAndOthers(babies);

                syncOptInForOwnedBabies(context, breakUp.first, syncMedia);
                syncOptInForCollaboratorBabies(context, breakUp.second, syncMedia);
            } else {
                if (baby.isOwner()) {
                    List<Babies> babies = new ArrayList<Babies>();
                    babies.add(baby);
                    syncOptInForOwnedBabies(context, babies, syncMedia);
                } else {
                    List<Babies> babies = new ArrayList<Babies>();
                    babies.add(baby);
                    syncOptInForCollaboratorBabies(context, babies, syncMedia);
                }
            }
        } else if (onCompletion != null) {
            onCompletion.onSyncOperationCompleteForBaby(baby, false);
        }
    }

    /**
     * An Integer opt-in comes only from the collaborator path: a negative value skips the upload,
     * and onCompletion is then not called for that baby. Any other value goes on to upload,
     * including a Boolean false from the owned path. For example, Integer 0 uploads, Integer -1
     * stops, and Boolean false uploads.
     */
    private static OnSyncOperationCompleteForBaby getSyncMedia(final Context context, final OnSyncOperationCompleteForBaby onCompletion) {
        OnSyncOperationCompleteForBaby syncMedia = new OnSyncOperationCompleteForBaby() {

            @Override
            public void onSyncOperationCompleteForBaby(final Babies baby, Object data) {
                if (data instanceof Integer) {
                    Integer value = (Integer)data;
                    if (value >= 0) {
                        StartupManager.uploadMedia(context, baby, onCompletion);
                    }
                } else {
                    StartupManager.uploadMedia(context, baby, onCompletion);
                }
            }
        };
        return syncMedia;
    }

    /**
     * The download of media entries after a date starts whether or not the upload succeeded.
     * onCompletion receives the download's success as a Boolean.
     */
    private static void uploadMedia(final Context context, final Babies baby, final OnSyncOperationCompleteForBaby onCompletion) {
        WBPapiXManager.getInstance(context).uploadMediaEntries(baby, new BabyPapiXCallback() {

            @Override
            public void onResult(boolean success, Object result, int responseCode) {
                WBPapiXManager.getInstance(context).downloadMediaEntriesAfterDate(baby, new BabyPapiXCallback() {
                    @Override
                    public void onResult(boolean success, Object result, int responseCode) {
                        if (onCompletion != null) {
                            onCompletion.onSyncOperationCompleteForBaby(baby, success);
                        }
                    }
                });
            }
        });
    }

    /**
     * A null context or list sends no requests and no callbacks; otherwise each collaborator baby
     * is synced on its own.
     */
    private static void syncOptInForCollaboratorBabies(Context context, List<Babies> collaboratorBabies, OnSyncOperationCompleteForBaby onCompletion) {
        if (context != null) {
            if (collaboratorBabies != null) {
                for (Babies baby : collaboratorBabies) {
                    StartupManager.syncOptInForCollaborator(context, baby,  onCompletion);
                }
            }
        }
    }

    /**
     * Always returns two non-null lists, even for null input. Null elements are dropped, and the
     * input order is kept within each list.
     */
    public static Pair<List<Babies>, List<Babies>> splitIntoOwnerAndOthers(List<Babies> babies) {
        List<Babies> owned = new ArrayList<Babies>();
        List<Babies> collaborator = new ArrayList<Babies>();

        if (babies != null) {
            for (Babies b : babies) {
                if (b != null) {
                    if (b.isOwner()) {
                        owned.add(b);
                    } else {
                        collaborator.add(b);
                    }
                }
            }
        }

        return new Pair<List<Babies>, List<Babies>>(owned, collaborator);
    }

    /**
     * Opt-in for owned babies is account-wide. Account data is uploaded, downloaded again, and the
     * local Account row then decides for all babies at once. With no saved server id, nothing is
     * sent and every owned baby is reported false.
     */
    private static void syncOptInForOwnedBabies(final Context context, final List<Babies> ownedBabies, final OnSyncOperationCompleteForBaby syncIfOptedIn) {
        if (context != null) {
            if (ownedBabies != null) {
                final String serverId = BabyUtils.getServerId(context);
                if (!serverId.isEmpty()) {
                    // Account data is uploaded before it is downloaded. The download runs whether
                    // or not the upload succeeded.
                    WBPapiXManager.getInstance(context).uploadAccountData(serverId, new BabyPapiXCallback() {
                        @Override
                        public void onResult(boolean success, Object result, int responseCode) {
                            WBPapiXManager.getInstance(context).downloadAccountData(serverId, new BabyPapiXCallback() {
                                @Override
                                public void onResult(boolean success, Object data, int responseCode) {
                                    if (success) {
                                        Account localAccount = Account.findOneWithUserId(Application.get().getDatabaseManager(), serverId);
                                        // A missing local Account is treated as a first-time user
                                        // and opted in by defaultToYes, which then reports each
                                        // baby itself.
                                        if (localAccount == null) {
                                            defaultToYes(context, serverId, ownedBabies, syncIfOptedIn);
                                            return;
                                        } else {
                                            // The same broadcast is sent when an account already
                                            // exists, so receivers hear it on either path.
                                            context.sendBroadcast(new Intent("action_defaulted_to_yes"));
                                            if (localAccount.getPhotoOptIn() == 1) {
                                                for (final Babies baby : ownedBabies) {
                                                    WBPapiXManager.getInstance(context).uploadCollaboratorAccessibleBabyInfo(baby, true, localAccount.getOptInDate());
                                                    PhotoDataManager.getInstance(context).setupPath(context, baby, new PhotoDataManager.PhotoResult() {
                                                        @Override
                                                        public void onResult(boolean success) {
                                                            if (syncIfOptedIn != null) {
                                                                // The reported value is a Boolean that is true only
                                                                // when setting up the photo path succeeded.
                                                                syncIfOptedIn.onSyncOperationCompleteForBaby(baby, localAccount.getPhotoOptIn() >= 0 && success);
                                                            }
                                                        }
                                                    });
                                                }
                                                // Returning here keeps opted-in babies from also
                                                // receiving the false reports below; their callbacks
                                                // come from setupPath.
                                                return;
                                            } else {
                                                // Opted-out babies have their local photo path
                                                // deleted and are published as not accessible to
                                                // collaborators, then fall through to the false
                                                // reports.
                                                for (Babies baby : ownedBabies) {
                                                    PhotoDataManager.getInstance(context).deletePath(context, baby, null);
                                                    WBPapiXManager.getInstance(context).uploadCollaboratorAccessibleBabyInfo(baby, false, localAccount.getOptInDate());
                                                }
                                            }
                                        }
                                    }

                                    // Reached on download failure or after opting out, and reports
                                    // false for every owned baby. For example, a failed download
                                    // with three owned babies gives three false callbacks.
                                    if (syncIfOptedIn != null) {
                                        for (Babies baby : ownedBabies) {
                                            syncIfOptedIn.onSyncOperationCompleteForBaby(baby, false);
                                        }
                                    }
                                }
                            });
                        }
                    });
                } else if (syncIfOptedIn != null) {
                    for (Babies baby : ownedBabies) {
                        syncIfOptedIn.onSyncOperationCompleteForBaby(baby, false);
                    }
                }
            }
        }
    }

    /**
     * The local row is reread after the download, whether or not it succeeded. The callback gets
     * that row's media opt-in, or -1 with the original object when the row is gone. A null
     * babyToSync gets no callback.
     */
    public static void syncOptInForCollaborator(final Context context, final Babies babyToSync, final OnSyncOperationCompleteForBaby onCompletion) {
        WBPapiXManager.getInstance(context).downloadCollaboratorAccessibleBabyData(babyToSync, new BabyPapiXCallback() {
            @Override
            public void onResult(boolean success, Object result, int responseCode) {
                if (babyToSync != null) {
                    Babies baby = Babies.getBabyWithId("" + babyToSync.getId());
                    if (baby != null) {
                        if (onCompletion != null) {
                            onCompletion.onSyncOperationCompleteForBaby(baby, baby.getMediaOptIn());
                        }
                    } else {
                        if (onCompletion != null) {
                            onCompletion.onSyncOperationCompleteForBaby(babyToSync, -1);
                        }
                    }
                }
            }
        });
    }

    /**
     * The opted-in Account is saved with the current time before the upload is requested, and the
     * broadcast goes out before the server replies. If the upload fails, every owned baby is
     * reported false while the local account stays opted in. A null callback skips the per-baby
     * path setup.
     */
    private static void defaultToYes(final Context context, final String serverId, final List<Babies> ownedBabies, final OnSyncOperationCompleteForBaby syncIfOptedIn) {
        final Account newAccount = new Account(Application.get().getDatabaseManager());
        newAccount.setPhotoOptIn(1);
        newAccount.setUserId(serverId);
        newAccount.setOptInDate(System.currentTimeMillis());
        newAccount.save();

        context.sendBroadcast(new Intent("action_defaulted_to_yes"));
        WBPapiXManager.getInstance(context).uploadAccountData(serverId, new BabyPapiXCallback() {
            @Override
            public void onResult(boolean success, Object result, int responseCode) {
                if (success) {
                    if (syncIfOptedIn != null) {
                        for (final Babies baby : ownedBabies) {
                            WBPapiXManager.getInstance(context).uploadCollaboratorAccessibleBabyInfo(baby, true, newAccount.getOptInDate());
                            PhotoDataManager.getInstance(context).setupPath(context, baby, new PhotoDataManager.PhotoResult() {
                                @Override
                                public void onResult(boolean success) {
                                    syncIfOptedIn.onSyncOperationCompleteForBaby(baby, success);
                                }
                            });
                        }
                    }
                    return;
                }

                if (syncIfOptedIn != null) {
                    for (Babies baby : ownedBabies) {
                        syncIfOptedIn.onSyncOperationCompleteForBaby(baby, false);
                    }
                }
            }
        });
    }

    /**
     * Works in two modes. With a null baby, each non-deleted baby gets the windowed upload and
     * download in uploadTrackerEntries. With a given baby, it uploads and then downloads without a
     * window, calling back with null data even when either step failed.
     */
    private static void syncDependentsTrackerDataFromPapiXChain(final Context context, final Babies baby, final OnSyncOperationCompleteForBaby onSyncOperationCompleteForBaby) {
        if (baby == null) {
            final List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(context);
            for (Babies baby1 : babies) {
                uploadTrackerEntries(context, baby1, onSyncOperationCompleteForBaby);
            }
        } else {
            WBPapiXManager.getInstance(context).uploadTrackerEntries(baby, new BabyPapiXCallback() {
                @Override
                public void onResult(boolean success, Object result, int responseCode) {
                    WBPapiXManager.getInstance(context).downloadTrackerEntries(baby, new BabyPapiXCallback() {
                        @Override
                        public void onResult(boolean success, Object result, int responseCode) {
                            if (onSyncOperationCompleteForBaby != null) {
                                onSyncOperationCompleteForBaby.onSyncOperationCompleteForBaby(baby, null);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * A null context makes the setter do nothing and the getter return false.
     */
    public static void setShouldGotoHome(Context context, boolean value) {
        if (context != null) {
            Settings.singleton(context).saveBoolean(SHOULD_GOTO_HOME_KEY, value);
        }
    }

    public static void setShouldWaitNextStart(Context context, boolean value) {
        if (context != null) {
            Settings.singleton(context).saveBoolean(SHOULD_WAIT_NEXT_START, value);
        }
    }

    /**
     * Returns false when the flag has never been set or the context is null.
     */
    public static boolean shouldWaitNextStart(Context context) {
        if (context != null) {
            return Settings.singleton(context).getBoolean(SHOULD_WAIT_NEXT_START, false);
        }

        return false;
    }

    public static boolean shouldGotoHome(Context context) {
        if (context != null) {
            return Settings.singleton(context).getBoolean(SHOULD_GOTO_HOME_KEY, false);
        }

        return false;
    }

    /**
     * Downloads only after a successful upload, over a window from seven days before now to one
     * day after. For example, a run at time T fetches T minus 7 days to T plus 1 day, eight days
     * in all. A failed upload gives no callback for that baby.
     */
    private static void uploadTrackerEntries(final Context context, final Babies baby, final OnSyncOperationCompleteForBaby onSyncCompleteForBaby) {
        WBPapiXManager.getInstance(context).uploadTrackerEntries(baby, new BabyPapiXCallback() {
            @Override
            public void onResult(boolean success, Object result, int responseCode) {
                if (success) {
                    Calendar start = Calendar.getInstance();
                    start.add(Calendar.DATE, -7);
                    final long startDate = start.getTimeInMillis();
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.DATE, 1);
                    final long endDate = end.getTimeInMillis();
                    WBPapiXManager.getInstance(context).downloadTrackerEntries(baby, startDate, endDate, new BabyPapiXCallback() {
                        @Override
                        public void onResult(boolean success, Object result, int responseCode) {
                            if (onSyncCompleteForBaby != null) {
                                onSyncCompleteForBaby.onSyncOperationCompleteForBaby(baby, success);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs opt-in first for every non-deleted baby, then a single-baby tracker sync, then notes
     * sync. The notes step is decided by the opt-in value captured from the outer callback, not by
     * the tracker result.
     */
    public static void syncTrackersAndNewData(final Context context) {
        OnSyncOperationCompleteForBaby trackers = new OnSyncOperationCompleteForBaby() {
            @Override
            public void onSyncOperationCompleteForBaby(Babies baby, final Object optInData) {
                StartupManager.syncDependentsTrackerDataFromPapiXChain(context, baby, new OnSyncOperationCompleteForBaby() {
                    @Override
                    public void onSyncOperationCompleteForBaby(Babies baby, Object data) {
                        StartupManager.handleOptInResult(baby, optInData, context);
                    }
                });
            }
        };
        final List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(context);
        Pair<List<Babies>, List<Babies>> breakUp = splitIntoOwnerAndOthers(babies);

        syncOptInForOwnedBabies(context, breakUp.first, trackers);
        syncOptInForCollaboratorBabies(context, breakUp.second, trackers);
    }

    /**
     * Only a negative Integer skips notes sync; a Boolean, null or non-negative Integer all sync.
     * For example, Integer 0 syncs, Integer -1 skips, and Boolean false syncs.
     */
    public static void handleOptInResult(Babies baby, Object optInData, Context context) {
        if (optInData instanceof Integer) {
            Integer value = (Integer)optInData;
            if (value >= 0) {
                syncNoteAreaData(context, baby);
            }
        } else {
            syncNoteAreaData(context, baby);
        }
    }

    /**
     * Runs on a background thread. The latch blocks until the upload callback fires, so the
     * download starts only after the upload has finished. An interrupt is printed and the download
     * still runs.
     */
    private static void syncNoteAreaData(final Context ctx, final Babies baby) {
        Operation.runInBackground(new Runnable() {
            @Override
            public void run() {
                Context ctxt = getContext();
                final CountDownLatch wait = new CountDownLatch(1);
                WBPapiXManager.getInstance(ctxt).uploadNotesAttachmentsAndMedia(baby, new BabyPapiXCallback() {
                    @Override
                    public void onResult(boolean success, Object result, int responseCode) {
                        wait.countDown();
                    }
                });

                try {
                    wait.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                WBPapiXManager.getInstance(ctxt).downloadNotesAttachmentsAndMedia(baby);
            }

            // Uses the application context when one is available, falls back to the given context,
            // and returns null for a null context.
            private Context getContext() {
                Context ctxt = ctx;
                if (ctxt != null) {
                    Context tmp = ctxt.getApplicationContext();
                    if (tmp != null) {
                        ctxt = tmp;
                    }
                }

                return ctxt;
            }
        });
    }

    //region

    private static class StartupAppAfterSyncing implements SyncEvents {
        /**
         * Completion handler for the first sync after sign-in, which decides where the app opens.
         * wereNewBabies is set by onNewBabies during the invitation step, so it is known by the
         * time dependent sync completes.
         */
        private boolean wereNewBabies = false;
        private Activity activity;
        private String userName;
        private boolean isAppUpgrade;
        private boolean autoFinishActivity;

        public StartupAppAfterSyncing(Activity activity, String userName, boolean isAppUpgrade, boolean autoFinishActivity) {
            this.activity = activity;
            this.userName = userName;
            this.isAppUpgrade = isAppUpgrade;
            this.autoFinishActivity = autoFinishActivity;
        }

        @Override
        public void onNewBabies() {
            this.wereNewBabies = true;
        }

        /**
         * Runs opt-in for every non-deleted baby and acts once the count equals the total. For
         * example, with one owned baby and two collaborator babies, the third callback acts. It
         * downloads collaborator profile photos if new babies arrived; otherwise it opens the next
         * screen at once.
         */
        @Override
        public void onDependentSyncComplete() {
            final List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(activity);
            final Pair<List<Babies>, List<Babies>> breakUp = splitIntoOwnerAndOthers(babies);
            final int expectedCalls = breakUp.first.size() + breakUp.second.size();
            if (expectedCalls != 0) {
                StartupManager.syncOptIn(activity, null, new StartupManager.OnSyncOperationCompleteForBaby() {
                    int currentCalls = 0;

                    @Override
                    public void onSyncOperationCompleteForBaby(Babies baby, Object data) {
                        this.currentCalls++;
                        // Equality, not at-least, so the navigation decision is made once even if
                        // extra callbacks arrive.
                        if (this.currentCalls == expectedCalls) {
                            if (breakUp.second.size() > 0 && StartupAppAfterSyncing.this.wereNewBabies) {
                                downloadPhotoForNewConnectionModal(breakUp.second);
                            } else {
                                startFirstTime();
                            }
                        }
                    }
                });
            } else {
                startFirstTime();
            }
        }

        @Override
        public void onDependentOptInComplete() {
        }

        @Override
        public void onBabyBookSyncCompleted(Babies baby) {
        }

        /**
         * Reloads the collaborator babies first, so the photo download uses rows that the sync has
         * updated.
         */
        private void downloadPhotoForNewConnectionModal(List<Babies> collaborationBabies) {
            List<Babies> refreshedBabies = refreshBabyData(collaborationBabies);
            new ProfilePhotoDownloader(Application.get()).downloadProfilePhoto(refreshedBabies, getCompletionHandler(activity));
        }

        /**
         * After sign-in, PIN confirmation or registration screens, navigation waits until the app
         * is active. From any other activity, the next screen opens as soon as the photos are
         * downloaded.
         */
        private Runnable getCompletionHandler(Activity activity) {
            if (activity instanceof ConfirmPinActivity || activity instanceof LoginActivity || activity instanceof RegistrationActivity) {
                return new Runnable() {
                    @Override
                    public void run() {
                        startupNormalWhenAppReady();
                    }
                };
            }

            return new Runnable() {
                @Override
                public void run() {
                    startFirstTime();
                }
            };
        }

        /**
         * Polls Application.isAppActive once a second on a background task, then runs
         * startFirstTime through the task's completion runnable.
         */
        private void startupNormalWhenAppReady() {
            RunBackgroundTask.RunBackground background = new RunBackgroundTask.RunBackground() {
                @Override
                public void runInBackground() {
                    while (!Application.get().isAppActive()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            RunBackgroundTask backgroundTask = new RunBackgroundTask(new Runnable() {
                @Override
                public void run() {
                    startFirstTime();
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, background);
            } else {
                backgroundTask.execute(background);
            }
        }

        private void startFirstTime() {
            // The task is cleared only when the caller asked for auto-finish and is the
            // registration screen.
            boolean clearAllActivities =  (this.autoFinishActivity && this.activity instanceof RegistrationActivity);

            Application.get().hideProgress();
            // New babies from invitations always open the master screen. Otherwise the user's
            // saved-baby count decides: zero opens the add-profile screen with the NO_SAVED_BABIES
            // extra, and more opens the master screen.
            if (this.wereNewBabies) {
                Intent intent = new Intent(activity, MasterActivity.class);
                if (clearAllActivities) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // Each of the three branches starts the same intent. The upgrade flag is reset to
                // "false" only when the intent is not a PIN reset and the sync is an upgrade.
                if (activity.getIntent().getBooleanExtra("Pin Reset", false)) {
                    activity.startActivity(intent);
                } else if (this.isAppUpgrade) {
                    Settings.singleton(activity).saveSetting("preference_app_upgrade", "false");
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(intent);
                }
            } else {
                // Counts babies by the userName given to startInitialServerSync, so the result
                // depends on that name matching the stored rows.
                int count = Babies.getBabyCountForUser(Application.get().getDatabaseManager(), this.userName, null);
                boolean noSavedBabies = (count == 0);
                if (noSavedBabies) {
                    Intent intent = new Intent(activity, AddOrEditBabyProfileActivity.class);
                    intent.putExtra("com.beltenex.baby.NO_SAVED_BABIES", true);

                    if (clearAllActivities) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    if (activity.getIntent().getBooleanExtra("Pin Reset", false)) {
                        activity.startActivity(intent);
                    } else if (this.isAppUpgrade) {
                        Settings.singleton(activity).saveSetting("preference_app_upgrade", "false");
                        activity.startActivity(intent);
                    } else {
                        activity.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(activity, MasterActivity.class);
                    if (clearAllActivities) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    if (activity.getIntent().getBooleanExtra("Pin Reset", false)) {
                        activity.startActivity(intent);
                    } else if (this.isAppUpgrade) {
                        Settings.singleton(activity).saveSetting("preference_app_upgrade", "false");
                        activity.startActivity(intent);
                    } else {
                        activity.startActivity(intent);
                    }

                }
            }

            // The caller is finished only after the next activity has been started.
            if (this.autoFinishActivity) {
                activity.finish();
            }
        }
    }

    /**
     * Runs once while the migration flag is true. GUIDs are assigned first, because every mapping
     * step reads them. Profile photos are fixed before mapping, so each baby's photo GUID refers
     * to its own copy. Custom memories are split last, because that step reads the memory GUIDs
     * the media mapping wrote.
     */
    public static void migrateExistingBabyBookData(final Context context) {
        if (StartupManager.shouldMigrateMediaGuid(context)) {
            //Create GUIDs
            assignGuids(context);
            
            //Fixes for previous bugs
            PhotoDataRepair.eliminateOrphanedProfilePhotos();
            // Copies or reassigns shared profile photos, so that every baby has a profile photo
            // row carrying its own baby id.
            StartupManager.giveEachBabyItsProfilePhoto();

            //Map media ids to guids
            mapMediaToGuids(context);
            
            //Give each baby its own copy of the custom memories it uses
            mapCustomTitlesToBabySpecificCustomTitles(context);
            
            // Runs after every GUID and mapping step, so the bulk-upload list is built from the
            // migrated rows.
            BulkUpload.getInstance(context).refreshBulkUpload(false, true);
            
            sendProgress(context, 100);
            // The migration flag is cleared only as the final step, so a run that stops early
            // repeats on the next call. The startup-delay flag makes handleAppNormalResume skip
            // its work.
            Settings.singleton(context).saveBoolean("on_first_startup_delay", true);
            setShouldMigrateMediaGuid(context, false);
        }
    }

    /**
     * Broadcasts one progress tick; across the migration the values rise from 1 to 100.
     */
    private static void sendProgress(Context context, int value) {
        Intent intent = new Intent("action_migrate_progress_tick");
        intent.putExtra("migrate_progress_tick_key", value);
        context.sendBroadcast(intent);
    }

    /**
     * Handles each baby whose profile photo row belongs to another baby. If the photo's
     * association mask is 2 and only this baby uses it, the photo is moved to this baby; otherwise
     * the baby gets its own copy. For example, babies with ids 1 and 2 both point at a photo with
     * baby id 1: baby 2 has two users, so it gets a copy. Any exception stops the remaining babies
     * and is only printed.
     */
    private static void giveEachBabyItsProfilePhoto() {
        try {
            List<Babies> babies = Babies.findAllBabiesAsList(Application.get().getDatabaseManager(), null, null);
            for (Babies baby: babies) {
                if (StartupManager.isBabyAssignedPhotoNotOwned(baby)) {
                    Photos baby_profile_photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), baby.getPhotoId());
                    if (baby_profile_photo != null) {
                        int usages = StartupManager.getUsages(babies, baby_profile_photo);
                        boolean profilePhotoIsSingleUseForBaby = baby_profile_photo.getAssociationMask() == 2 && usages == 1;

                        if (profilePhotoIsSingleUseForBaby) {
                            baby_profile_photo.setBabyId((int)baby.getId());
                            baby_profile_photo.save();
                        } else {
                            Photos new_photo = StartupManager.createNewProfilePhoto(baby, baby_profile_photo);
                            baby.setPhotoId((int)new_photo.getId());
                            baby.save();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A photo id of zero or less means no profile photo. A missing photo row also gives false.
     */
    private static boolean isBabyAssignedPhotoNotOwned(Babies baby) {
        boolean ret = false;

        if (baby.getPhotoId() > 0) {
            Photos baby_profile_photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), baby.getPhotoId());
            if (baby_profile_photo != null && baby_profile_photo.getBabyId() != (int)baby.getId()) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Counts babies in the preloaded list whose photo id equals this photo's id, after casting the
     * id to int.
     */
    private static int getUsages(List<Babies> babies, Photos baby_profile_photo) {
        List<Babies> matches = new ArrayList<Babies>();
        for (Babies bab: babies) {
            if (bab.getPhotoId() == (int)baby_profile_photo.getId()) {
                matches.add(bab);
            }
        }

        return matches.size();
    }

    /**
     * Clones the photo from its JSON with a new random GUID, this baby's id and association mask
     * 2. Each of the five URLs goes through copyFiles, so files under the baby book folder get
     * per-baby copies.
     */
    private static Photos createNewProfilePhoto(Babies baby, Photos baby_profile_photo) {
        Photos new_photo = new Photos(Application.get().getDatabaseManager(), baby_profile_photo.getJSONObject(), true);
        new_photo.setBabyId((int)baby.getId());
        new_photo.setGuid(UUID.randomUUID().toString());
        new_photo.setAssociationMask(2);
        Set<String> copiedFiles = new HashSet<String>();
        new_photo.setLocalUrl(copyFiles(baby, baby_profile_photo.getLocalUrl(), copiedFiles));
        new_photo.setThumbnailLocalUrl(copyFiles(baby, baby_profile_photo.getThumbnailLocalUrl(), copiedFiles));
        new_photo.setSmallUrl(copyFiles(baby, baby_profile_photo.getSmallUrl(), copiedFiles));
        new_photo.setMediumUrl(copyFiles(baby, baby_profile_photo.getMediumUrl(), copiedFiles));
        new_photo.setLargeUrl(copyFiles(baby, baby_profile_photo.getLargeUrl(), copiedFiles));
        new_photo.save();

        return new_photo;
    }


    /**
     * Only URLs containing "BelteNexBaby/BabyBook" are copied and renamed into the baby book
     * directory. A null, empty or other URL is returned unchanged.
     */
    private static String copyFiles(Babies baby, String oldFileUrl, Set<String> copiedFiles) {
        String newFilePath = oldFileUrl;
        if (oldFileUrl != null && !oldFileUrl.isEmpty() && oldFileUrl.contains("BelteNexBaby/BabyBook")) {
            Uri oldFileUri = Uri.parse(oldFileUrl);
            String newFileName = getNewFileName(baby, oldFileUri);
            newFilePath = Application.get().get_babybook_directory() + newFileName;

            if (!copiedFiles.contains(oldFileUrl)) {
                FileHelper.copyfile(oldFileUri.getPath(), newFilePath);
            }
        }

        return newFilePath;
    }

    /**
     * Inserts the baby id into the file name. For baby 5: "photo.jpg" becomes "photo_copy_5.jpg";
     * "medium_a.b.jpg" becomes "medium_copy_5a.b.jpg"; "x.y.z" becomes "copy_5_x.y.z"; and
     * "thumbnail_abc" becomes "thumbnail_copy_5abc".
     */
    private static String getNewFileName(Babies baby, Uri oldFileUri) {
        String newFileName = "";

        String oldFileName = oldFileUri.getLastPathSegment();
        if (oldFileName.contains(".")) {
            // The dot is quoted because split takes a regex, where a bare dot matches any
            // character.
            String[] parts = oldFileName.split(Pattern.quote("."));
            if (parts.length == 2) {
                newFileName = parts[0] + "_copy_" + baby.getId() + "." + parts[1];
            } else if (oldFileName.startsWith("medium_")) {
                newFileName = oldFileName.replaceFirst("medium_", "medium_copy_" + baby.getId());
            } else if (oldFileName.startsWith("thumbnail_")) {
                newFileName = oldFileName.replaceFirst("thumbnail_", "thumbnail_copy_" + baby.getId());
            } else {
                newFileName = "copy_" + baby.getId() + "_" + oldFileName;
            }
        } else if (oldFileName.startsWith("medium_")) {
            newFileName = oldFileName.replaceFirst("medium_", "medium_copy_" + baby.getId());
        } else if (oldFileName.startsWith("thumbnail_")) {
            newFileName = oldFileName.replaceFirst("thumbnail_", "thumbnail_copy_" + baby.getId());
        } else {
            newFileName = "copy_" + baby.getId() + "_" + oldFileName;
        }

        return newFileName;
    }

    /**
     * Makes each custom memory baby-specific in three steps. It finds the babies whose media use
     * the memory, creates one copy per baby, and points that media at the copies. Custom memories
     * with no baby are then deleted, and progress runs from 60 to 90.
     */
    private static void mapCustomTitlesToBabySpecificCustomTitles(Context context) {
        Map<String, Set<String>> guidToIds = getCustomMemoryGuidToBabiesThatUseThem();

        sendProgress(context, 60);

        Map<String, Map<String, Memories>> oldCustomMemoryGuidToNewCustomMemoryToBabyId = createNewBabySpecificCustomMemories(guidToIds);

        sendProgress(context, 75);

        remapExistingMedia(oldCustomMemoryGuidToNewCustomMemoryToBabyId);

        sendProgress(context, 85);

        deleteUnusedCustomMemories();

        sendProgress(context, 90);
    }

    /**
     * Deletes a memory only when it is custom (userCreated above zero) and has no baby GUID.
     * Copies made for each baby carry a baby GUID, so only the unassigned originals are removed.
     */
    private static void deleteUnusedCustomMemories() {
        List<Memories> memories = Memories.findAllObjects(Application.get().getDatabaseManager(), null);
        for (Memories memory: memories) {
            boolean isCustomMemory = memory.getUserCreated() > 0;
            boolean hasBabyAssigned = !(memory.getBabyGuid() == null || memory.getBabyGuid().isEmpty());
            if (isCustomMemory && !hasBabyAssigned) {
                memory.delete();
            }
        }
    }

    /**
     * Updates only media with a positive baby id and a memory GUID that is not empty or "0". The
     * new memory is looked up by the old GUID and then by the baby id string. The row is reloaded
     * by id and saved with the copy's GUID and id.
     */
    private static void remapExistingMedia(Map<String, Map<String, Memories>> oldCustomMemoryGuidToNewCustomMemoryToBabyId) {
        List<Photos> allPhotos = Photos.findAllObjects(Application.get().getDatabaseManager(), null);
        List<Videos> allVideos = Videos.findAllObjects(Application.get().getDatabaseManager(), null);
        List<MediaObject> allMedia = new ArrayList<MediaObject>();
        allMedia.addAll(allPhotos);
        allMedia.addAll(allVideos);

        for (MediaObject media: allMedia) {
            int babyId = media.getBabyId();
            String oldMemoryGuid = media.getMemoryGuid();
            boolean mediaNeedsRemapping = babyId > 0 && oldMemoryGuid != null && !oldMemoryGuid.isEmpty() && !oldMemoryGuid.equals("0");
            if (mediaNeedsRemapping) {
                Map<String, Memories> remappedMemory = oldCustomMemoryGuidToNewCustomMemoryToBabyId.get(oldMemoryGuid);
                if (remappedMemory != null) {
                    // The key must be the string form of the id, matching the keys built in
                    // getCustomMemoryGuidToBabiesThatUseThem.
                    Memories newMemory = remappedMemory.get("" + babyId);
                    if (newMemory != null) {
                        if (media instanceof Photos) {
                            Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int)media.getId());
                            if (photo != null) {
                                photo.setMemoryGuid(newMemory.getGuid());
                                photo.setMemoryId((int)newMemory.getId());
                                photo.save();
                            }
                        } else if (media instanceof Videos) {
                            Videos video = Videos.getVideoWithId(Application.get().getDatabaseManager(), (int)media.getId());
                            if (video != null) {
                                video.setMemoryGuid(newMemory.getGuid());
                                video.setMemoryId((int)newMemory.getId());
                                video.save();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a map from each old memory GUID to a map of baby id string and that baby's new copy.
     * An empty baby set, a missing memory row, or a baby id with no baby row, such as "0", gets no
     * copy. For example, one memory used by babies 3 and 4 gives two copies under one key.
     */
    private static Map<String, Map<String, Memories>> createNewBabySpecificCustomMemories(Map<String, Set<String>> guidToIds) {
        Map<String, Map<String, Memories>> oldCustomMemoryGuidToNewCustomMemoryToBabyId = new HashMap<String,Map<String,Memories>>();
        for (Map.Entry<String, Set<String>> pair: guidToIds.entrySet()) {
            String oldMemoryGuid = pair.getKey();
            Set<String> babyIds = pair.getValue();
            if (oldMemoryGuid != null && babyIds != null && !babyIds.isEmpty()) {
                Memories oldMemory = Memories.getMemoryByGuid(Application.get().getDatabaseManager(), oldMemoryGuid);
                if (oldMemory != null) {
                    for (String babyId: babyIds) {
                        Babies baby = Babies.getBabyWithId(babyId);
                        if (baby != null) {
                            Memories newMemory = createCustomMemoryAssociatedWithBaby(oldMemory, baby);
                            Map<String, Memories> customMemoryToBaby = oldCustomMemoryGuidToNewCustomMemoryToBabyId.get(oldMemoryGuid);
                            // The inner map is created on the first baby for a GUID and reused
                            // after that, so each GUID keeps one map with all its babies.
                            if (customMemoryToBaby == null) {
                                customMemoryToBaby = new HashMap<String,Memories>();
                            }
                            customMemoryToBaby.put(babyId, newMemory);
                            oldCustomMemoryGuidToNewCustomMemoryToBabyId.put(oldMemoryGuid, customMemoryToBaby);
                        }
                    }
                }
            }
        }

        return oldCustomMemoryGuidToNewCustomMemoryToBabyId;
    }

    /**
     * Removes the id, GUID, baby GUID and universal id keys from the JSON before building the new
     * row, so none of them carry over. The copy gets this baby's GUID and a new "u"-prefixed
     * random universal id.
     */
    private static Memories createCustomMemoryAssociatedWithBaby(Memories oldMemory, Babies baby) {
        JSONObject ideaInfo = oldMemory.getJSONObject();
        ideaInfo.remove("idNum");
        ideaInfo.remove("guid");
        ideaInfo.remove("baby_guid");
        ideaInfo.remove("universalmemoryid");

        Memories newMemory = new Memories(Application.get().getDatabaseManager(), ideaInfo, true);
        newMemory.setBabyGuid(baby.getGuid());
        newMemory.setUniversalMemoryId("u" + UUID.randomUUID().toString());
        newMemory.save();

        return newMemory;
    }

    /**
     * Checks every media item against every custom memory whose GUID is not empty or "0", and
     * collects baby ids as strings. A custom memory that no media uses still gets an entry with an
     * empty set, which the next step skips.
     */
    private static Map<String, Set<String>> getCustomMemoryGuidToBabiesThatUseThem() {
        List<Photos> allPhotos = Photos.findAllObjects(Application.get().getDatabaseManager(), null);
        List<Videos> allVideos = Videos.findAllObjects(Application.get().getDatabaseManager(), null);
        List<MediaObject> allMedia = new ArrayList<MediaObject>();
        allMedia.addAll(allPhotos);
        allMedia.addAll(allVideos);
        List<Memories> allMemories = Memories.findAllObjects(Application.get().getDatabaseManager(), null);
        Map<String, Set<String>> guidToIds = new HashMap<String, Set<String>>();
        for (Memories memory: allMemories) {
            boolean createdByUser = memory.getUserCreated() > 0;
            boolean validMemoryGuid = (memory.getGuid() != null && !memory.getGuid().isEmpty() && !memory.getGuid().equals("0"));
            if (createdByUser && validMemoryGuid) {
                Set<String> babyIdSet = new HashSet<String>();
                for (MediaObject media: allMedia) {
                    String memoryGuid = media.getMemoryGuid();
                    if (memoryGuid != null && !memoryGuid.isEmpty() && !memoryGuid.equals("0")) {
                        if (memoryGuid.equals(memory.getGuid())) {
                            babyIdSet.add("" + media.getBabyId());
                        }
                    }
                }

                guidToIds.put(memory.getGuid(), babyIdSet);
            }
        }

        return guidToIds;
    }

    /**
     * Builds the three lookup maps once, then rewrites each table that refers to photos, videos or
     * memories by id. The progress values go from 26 to 50, and 31 is sent twice.
     */
    private static void mapMediaToGuids(Context context) {
        Map<Integer, String> photoIdToGuid = getPhotoIdToGuid();
        Map<Integer, Memories> ideaIdToIdeaGuid = getMemoriesIdToMemory();
        Map<Integer, String> videoIdToGuid = getVideoIdToGuid();

        sendProgress(context, 26);
        mapGrowthTrackerPhotoIdToGuid(photoIdToGuid);

        sendProgress(context, 30);
        mapBabiesPhotoIdToGuid(photoIdToGuid);

        sendProgress(context, 31);
        mapFavoritesPhotoAndVideoIdToGuid(photoIdToGuid, videoIdToGuid);

        sendProgress(context, 31);
        mapNotesAttachments(photoIdToGuid, videoIdToGuid);

        sendProgress(context, 32);
        mapPhotoMediaKeyToGuid(ideaIdToIdeaGuid);

        sendProgress(context, 33);
        mapVideoMediaKeyToGuid(ideaIdToIdeaGuid);

        sendProgress(context, 34);
        mapWatchMeGrowPhotoIdToGuid(photoIdToGuid);

        sendProgress(context, 43);
        mapWordsPhotoAndVideoIdToGuid(photoIdToGuid, videoIdToGuid);

        sendProgress(context, 50);
    }

    /**
     * Each update uses the row's own content values keyed by _id. Because endTransaction sits in
     * finally, an exception before setTransactionSuccessful rolls the whole table back. Rows that
     * change are also marked dirty.
     */
    private static void mapGrowthTrackerPhotoIdToGuid(Map<Integer, String> photoIdToGuid) {
        SQLiteDatabase database = Application.get().getDatabaseManager().getWritableDatabase();
        database.beginTransaction();
        try {
            List<GrowthTracker> growths = GrowthTracker.findAllObjects(Application.get().getDatabaseManager(), null);
            for (GrowthTracker growth: growths) {
                String guid = photoIdToGuid.get(growth.getPhotoId());
                if (guid != null && !guid.isEmpty()) {
                    growth.setPhotoGuid(guid);
                    growth.setDirty(1);
                    database.update("growth_tracker", growth.getContentValues(), "_id" + " = " + growth.getId(), null);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets each video's memory GUID from the memory its memory id points to. Unlike growth
     * trackers, these rows are not marked dirty.
     */
    private static void mapVideoMediaKeyToGuid(Map<Integer, Memories> ideaIdToIdeaGuid) {
        SQLiteDatabase database = Application.get().getDatabaseManager().getWritableDatabase();
        database.beginTransaction();
        try {
            List<Videos> videos = Videos.findAllObjects(Application.get().getDatabaseManager(), null);
            for (Videos video: videos) {
                Memories memory = ideaIdToIdeaGuid.get(video.getMemoryId());
                if (memory != null && memory.getGuid() != null && !memory.getGuid().isEmpty()) {
                    video.setMemoryGuid(memory.getGuid());
                    database.update("videos", video.getContentValues(), "_id" + " = " + video.getId(), null);                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * A word row is written only when its photo id or its video id, or both, map to a GUID.
     */
    private static void mapWordsPhotoAndVideoIdToGuid(Map<Integer, String> photoIdToGuid, Map<Integer, String> videoIdToGuid) {
        SQLiteDatabase database = Application.get().getDatabaseManager().getWritableDatabase();
        database.beginTransaction();
        try {
            List<Words> words = Words.findAllObjects(Application.get().getDatabaseManager(), null);
            for (Words word: words) {
                boolean dirty = false;
                String guid = photoIdToGuid.get(word.getPhotoId());
                if (guid != null && !guid.isEmpty()) {
                    word.setPhotoGuid(guid);
                    dirty = true;
                }

                guid = videoIdToGuid.get(word.getVideoId());
                if (guid != null && !guid.isEmpty()) {
                    word.setVideoGuid(guid);
                    dirty = true;
                }

                if (dirty) {
                    database.update("words", word.getContentValues(), "_id" + " = " + word.getId(), null);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Watch-me-grow rows are written only when their photo id maps to a GUID, and they are not
     * marked dirty.
     */
    private static void mapWatchMeGrowPhotoIdToGuid(Map<Integer, String> photoIdToGuid) {
        SQLiteDatabase database = Application.get().getDatabaseManager().getWritableDatabase();
        database.beginTransaction();
        try {
            List<WatchMeGrow> watchmegrows = WatchMeGrow.findAllObjects(Application.get().getDatabaseManager(), null);
            for (WatchMeGrow watchmegrow: watchmegrows) {
                String guid = photoIdToGuid.get(watchmegrow.getPhotoId());
                if (guid != null && !guid.isEmpty()) {
                    watchmegrow.setPhotoGuid(guid);
                    database.update("watch_me_grow", watchmegrow.getContentValues(), "_id" + " = " + watchmegrow.getId(), null);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Every attachment row is written back, even when neither the note GUID nor the attachment
     * GUID was found.
     */
    private static void mapNotesAttachments(Map<Integer, String> photoIdToGuid, Map<Integer, String> videoIdToGuid) {
        SQLiteDatabase database = Application.get().getDatabaseManager().getWritableDatabase();
        database.beginTransaction();
        try {
            List<NotesAttachments> attachments = NotesAttachments.findAllObjects(Application.get().getDatabaseManager(), null);
            for (NotesAttachments notesAttachments: attachments) {
                Notes note = Notes.findOneById(Application.get().getDatabaseManager(), notesAttachments.getNoteId());
                if (note != null) {
                    notesAttachments.setNoteGuid(note.getGuid());
                }

                // attachment type 1 is a photo, 2 is a video
                if (notesAttachments.getAttachmentType() == 1) {
                    String guid = photoIdToGuid.get(notesAttachments.getAttachmentId());
                    if (guid != null && !guid.isEmpty()) {
                        notesAttachments.setAttachmentGuid(guid);
                    }
                } else if (notesAttachments.getAttachmentType() == 2) {
                    String guid = videoIdToGuid.get(notesAttachments.getAttachmentId());
                    if (guid != null && !guid.isEmpty()) {
                        notesAttachments.setAttachmentGuid(guid);
                    }
                }

                database.update("notes_attachments", notesAttachments.getContentValues(), "_id" + " = " + notesAttachments.getId(), null);
            }
            
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * As with words, a favorite row is written only when its photo id or video id maps to a GUID.
     */
    private static void mapFavoritesPhotoAndVideoIdToGuid(Map<Integer, String> photoIdToGuid, Map<Integer, String> videoIdToGuid) {
        SQLiteDatabase database = Application.get().getDatabaseManager().getWritableDatabase();
        database.beginTransaction();
        try {
            List<Favorites> favorites = Favorites.findAllObjects(Application.get().getDatabaseManager(), null);
            for (Favorites favorite: favorites) {
                boolean dirty = false;
                String guid = photoIdToGuid.get(favorite.getPhotoId());
                if (guid != null && !guid.isEmpty()) {
                    favorite.setPhotoGuid(guid);
                    dirty = true;
                }

                guid = videoIdToGuid.get(favorite.getVideoId());
                if (guid != null && !guid.isEmpty()) {
                    favorite.setVideoGuid(guid);
                    dirty = true;
                }

                if (dirty) {
                    database.update("favorites", favorite.getContentValues(), "_id" + " = " + favorite.getId(), null);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Babies are saved through save() instead of the raw transaction, and marked dirty so the
     * photo GUID syncs.
     */
    private static void mapBabiesPhotoIdToGuid(Map<Integer, String> photoIdToGuid) {
        List<Babies> babies = Babies.findAllObjects(Application.get().getDatabaseManager(), null);
        for (Babies baby: babies) {
            String guid = photoIdToGuid.get(baby.getPhotoId());
            if (guid != null && !guid.isEmpty()) {
                baby.setPhotoGuid(guid);
                baby.setDirty(1);
                baby.save();
            }
        }
    }

    /**
     * Sets each photo's memory GUID from the memory its memory id points to; photos whose memory
     * has no GUID are left untouched.
     */
    private static void mapPhotoMediaKeyToGuid(Map<Integer, Memories> ideaIdToIdeaGuid) {
        SQLiteDatabase database = Application.get().getDatabaseManager().getWritableDatabase();
        database.beginTransaction();
        try {
            List<Photos> photos = Photos.findAllObjects(Application.get().getDatabaseManager(), null);
            for (Photos photo: photos) {
                Memories memory = ideaIdToIdeaGuid.get(photo.getMemoryId());
                if (memory != null && memory.getGuid() != null && !memory.getGuid().isEmpty()) {
                    photo.setMemoryGuid(memory.getGuid());
                    database.update("photos", photo.getContentValues(), "_id" + " = " + photo.getId(), null);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Includes every memory, even those without a GUID; the callers check the GUID before using
     * it.
     */
    private static Map<Integer, Memories> getMemoriesIdToMemory() {
        List<Memories> ideas = Memories.findAllObjects(Application.get().getDatabaseManager(), null);
        Map<Integer, Memories> ideaIdToIdeaGuid = new HashMap<Integer, Memories>();
        for (Memories i: ideas) {
            ideaIdToIdeaGuid.put((int)i.getId(), i);
        }

        return ideaIdToIdeaGuid;
    }

    /**
     * Photos without a GUID are left out, so lookups for them return null and every caller skips
     * the row.
     */
    private static Map<Integer, String> getPhotoIdToGuid() {
        List<Photos> photos = Photos.findAllObjects(Application.get().getDatabaseManager(), null);
        Map<Integer, String> photoIdToGuid = new HashMap<Integer, String>();
        for (Photos p: photos) {
            if (p.getGuid() != null && !p.getGuid().isEmpty()) {
                photoIdToGuid.put((int)p.getId(), p.getGuid());
            }
        }

        return photoIdToGuid;
    }

    /**
     * Rewrites each table's rows from the objects' own content values, one transaction per table.
     * Memories go through assignMemories instead, and progress runs from 1 to 25.
     */
    private static void assignGuids(Context context) {
        List<Notes> notes = Notes.findAllObjects(Application.get().getDatabaseManager(), null);
        assignGuids(notes, "notes", "_id");
        sendProgress(context, 1);

        List<NotesAttachments> noteAttachments = NotesAttachments.findAllObjects(Application.get().getDatabaseManager(), null);
        assignGuids(noteAttachments, "notes_attachments", "_id");
        sendProgress(context, 4);

        List<Favorites> favorites = Favorites.findAllObjects(Application.get().getDatabaseManager(), null);
        assignGuids(favorites, "favorites", "_id");
        sendProgress(context, 5);

        List<Memories> memories = Memories.findAllObjects(Application.get().getDatabaseManager(), null);
        assignMemories(memories);
        sendProgress(context, 10);

        List<Photos> photos = Photos.findAllObjects(Application.get().getDatabaseManager(), null);
        assignGuids(photos, "photos", "_id");
        sendProgress(context, 15);

        List<Videos> videos = Videos.findAllObjects(Application.get().getDatabaseManager(), null);
        assignGuids(videos, "videos", "_id");
        sendProgress(context, 18);

        List<WatchMeGrow> watchMeGrows = WatchMeGrow.findAllObjects(Application.get().getDatabaseManager(), null);
        assignGuids(watchMeGrows, "watch_me_grow", "_id");
        sendProgress(context, 20);

        List<Words> words = Words.findAllObjects(Application.get().getDatabaseManager(), null);
        assignGuids(words, "words", "_id");
        sendProgress(context, 25);
    }

    /**
     * Built-in memories first take their universal id as their GUID. Custom memories whose
     * universal id is null, empty or "0" get a "u"-prefixed random one. Every memory row is then
     * written back by idNum.
     */
    private static void assignMemories(List<Memories> memories) {
        mapBuiltInMemories(memories);

        //Assign both guids to memories
        SQLiteDatabase database = Application.get().getDatabaseManager().getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = null;
            for (Memories memory: memories) {
                boolean isCustomMemory = memory.getUserCreated() > 0;
                boolean needsUniversalMemoryId = !(memory.getUniversalMemoryId() != null && !memory.getUniversalMemoryId().isEmpty() && !memory.getUniversalMemoryId().equals("0"));
                if (isCustomMemory && needsUniversalMemoryId) {
                    String universalMemoryId = "u" + UUID.randomUUID().toString();
                    memory.setUniversalMemoryId(universalMemoryId);
                }

                values = memory.getContentValues();
                database.update("memories", values, "idNum" + " = " + memory.getId(), null);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * List items that are not PersistentPapiObject are skipped. The key column is given by the
     * caller, since memories use idNum while these tables use _id.
     */
    private static void assignGuids(List<?> abstractPPO, String tableName, String IDColumn) {
        SQLiteDatabase database = Application.get().getDatabaseManager().getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = null;
            for (Object obj: abstractPPO) {
                if (obj instanceof PersistentPapiObject) {
                    PersistentPapiObject item = (PersistentPapiObject)obj;
                    values = item.getContentValues();
                    database.update(tableName, values, IDColumn  + " = " + item.getId(), null);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private static void mapBuiltInMemories(List<Memories> memories) {
        for (Memories idea: memories) {
            // A userCreated value of zero marks a built-in memory, whose GUID becomes its
            // universal id.
            if (idea.getUserCreated() == 0) {
                idea.setGuid(idea.getUniversalMemoryId());
            }
        }
    }

    /**
     * Public and built like getPhotoIdToGuid: videos without a GUID are left out, so lookups for
     * them return null.
     */
    public static Map<Integer, String> getVideoIdToGuid() {
        Map<Integer, String> videoIdToGuid = new HashMap<Integer, String>();
        List<Videos> videos = Videos.findAllObjects(Application.get().getDatabaseManager(), null);
        for (Videos v: videos) {
            int key = (int)v.getId();
            String value = v.getGuid();
            if (value != null && !value.isEmpty()) {
                videoIdToGuid.put(key, value);
            }
        }

        return videoIdToGuid;
    }
    //endregion
}
