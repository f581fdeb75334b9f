/*
 * Saves a user's photo-backup opt-in choice and starts the follow-up work. changeOptIn writes the
 * flag to the current user's Account row, saves whether the Wi-Fi prompt should be shown,
 * refreshes the bulk-upload task and then syncs the choice through StartupManager. When the sync
 * callback count reaches the number of non-deleted babies, and the user is moving from no choice
 * or opt-out to opt-in, it enables bulk upload and marks owned babies' photos for backup.
 * showDisableConfirmation asks before opting out; Yes logs a tracking event and then calls
 * changeOptIn with false.
 */
package com.beltenex.baby.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import com.beltenex.baby.Application;
import com.beltenex.baby.StartupManager;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.RunOnMainAfterDelayTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.util.Hashtable;
import java.util.List;

public class OptIn {


    public static void changeOptIn(final Activity activity, final boolean doOptIn) {
        if (activity == null) {
            return;
        }

        String userid = BabyUtils.getServerId(activity);
        Account account = Account.findOneWithUserId(Application.get().getDatabaseManager(), userid);
        // Final so the anonymous sync callback can read it; -1 means no account was found for the
        // server id, 0 and 1 are the stored flag values.
        final int prevOptIn;

        if (account != null) {
            prevOptIn = account.getPhotoOptIn();
            account.setPhotoOptIn(doOptIn ? 1 : 0);
            // The row is marked dirty before saving so the changed flag is picked up later.
            account.setDirty(1);

            // Set the optin date
            if (doOptIn) {
                // Only opting in stamps the date, so opting out keeps the earlier opt-in date.
                account.setOptInDate(System.currentTimeMillis());
            }

            account.save();
        } else {
            prevOptIn = -1;
        }

        // When switching from previous values (-1 or 1) to opt out, don't show the Wifi prompt.
        boolean dontShowWifiPrompt = false;
        // For example, prevOptIn 1 and doOptIn false gives dontShowWifiPrompt true, so
        // "extra_show_wifi_alert" is saved as false. From 0, or when opting in, the alert flag is
        // saved as true.
        if ((prevOptIn == -1 || prevOptIn == 1) && !doOptIn) {
            dontShowWifiPrompt = true;
        }
        Settings.singleton(activity).saveBoolean("extra_show_wifi_alert", !dontShowWifiPrompt);

        // Update the Bulk Upload container background task
        BulkUpload.getInstance(activity).refreshBulkUpload(dontShowWifiPrompt, false);

        // Sync the changes
        Pair<List<Babies>, List<Babies>> pairs = StartupManager.splitIntoOwnerAndOthers(BabyDataManager.getCurrentUserBabiesNotDeleted(activity));
        // Owners and others are counted together, so every non-deleted baby adds one expected
        // callback.
        final int expectedCallbacks =  pairs.first.size() + pairs.second.size();

        StartupManager.syncOptIn(activity, null, new StartupManager.OnSyncOperationCompleteForBaby() {
            // This count belongs to this one listener instance and is compared with
            // expectedCallbacks after each increment, so the final block runs only on the call
            // that brings it to that number.
            private int babyCount = 0;
            @Override
            public void onSyncOperationCompleteForBaby(Babies baby, Object data) {
                babyCount++;
                if (babyCount == expectedCallbacks) {
                    // All babies are synced.

                    final boolean wasOptInBefore = (prevOptIn == -1)|| (prevOptIn == 0); // none or opt-out

                    // Expect -1, 0 to become 1
                    if (wasOptInBefore && doOptIn) {
                        // Set bulk upload conditions
                        String serverId = BabyUtils.getServerId(activity);
                        // This reads the server id again at callback time rather than reusing the
                        // userid taken at the start of the method.
                        BulkUpload.getInstance(activity).setShouldBulkUpload(serverId, true);

                        // Set all photos in the DB to need backup
                        List<Babies> babies = BabyDataManager.getCurrentUserBabiesThatAreOwnedAndNotDeleted(activity);
                        // Only owned babies are passed here, so photos of babies shared by others
                        // are not marked for backup.
                        PhotoDataManager.getInstance(activity).setAllPhotosForBabiesToNeedBackup(babies);
                    }
                }
            }
        });
    }


    public static void showDisableConfirmation(final Activity activity, final DialogInterface.OnClickListener onPositionClickListener, final DialogInterface.OnClickListener onNegativeClickListener) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Opt-Out?")
                .setMessage("Do you still want to opt-out? If you opt-out of photo backup, you will not be able to recover your photos if you lose your phone or change devices. You also will not be able to share any photos with collaborators. You can only opt-out for babies where you are the original account owner.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onPositionClickListener != null) {
                            onPositionClickListener.onClick(dialog, which);
                        }
                        // The caller's listener runs first, and the opt-out itself is then
                        // deferred out of the click handler.
                        runNextLoop();
                    }
                    private void runNextLoop() {
                        RunOnMainAfterDelayTask.RunOnMain onMain = new RunOnMainAfterDelayTask.RunOnMain() {
                            @Override
                            public void runOnMain() {
                                Hashtable<String, String> tableVals = new Hashtable<>();
                                String pageNameKey = "prop20";
                                // The tracked value is the last page viewed with a fixed suffix
                                // added; the No button sends the same key with a different suffix.
                                tableVals.put(pageNameKey, Application.get().getLastPageViewed() + "_bby-accnt_poptyes");
                                Tracking.getInstance(activity).OmnitureTrackingAdHoc(tableVals);
                                changeOptIn(activity, false);
                            }
                        };
                        // This task is built with 10L and run on AsyncTask's thread pool with
                        // onMain, which tracks the click and then calls changeOptIn(activity,
                        // false).
                        RunOnMainAfterDelayTask task = new RunOnMainAfterDelayTask(10L);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, onMain);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onNegativeClickListener != null) {
                            onNegativeClickListener.onClick(dialog, which);
                        }
                        Hashtable<String, String> tableVals = new Hashtable<>();
                        String pageNameKey = "prop20";
                        tableVals.put(pageNameKey, Application.get().getLastPageViewed() + "_bby-accnt_poptno");
                        Tracking.getInstance(activity).OmnitureTrackingAdHoc(tableVals);
                    }
                });
        Dialog diag = builder.create();
        // Touching outside the dialog does not close it, but a back press can still cancel it, and
        // then neither button listener runs.
        diag.setCanceledOnTouchOutside(false);
        diag.show();
    }
}
