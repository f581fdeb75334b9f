/*
 * Keeps a per-user, stored list of photo guids queued for bulk backup, decides which babies'
 * photos belong in it, and records upload results as they come in. refreshBulkUpload sorts owned
 * and collaboration babies into add and remove groups by opt-in and write access. It grows the
 * pending list from the add group and strips the remove group's photos, resetting their backed_up
 * column, then asks PhotoDataManager to start the upload service. Each finished upload comes back
 * through onPhotoUploadResult, which adds the guid to an attempted list and clears both lists once
 * every pending guid has been tried. All lists and flags live in Settings under a fixed prefix
 * joined to the current user's server id, stored as sorted comma-separated strings, while two
 * in-memory maps cache each baby's opt-in for the notification check.
 */
package com.beltenex.baby.photo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Operation;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Single shared instance whose public instance methods are all synchronized, so one caller's read,
 * change and save of a stored list cannot interleave with another's.
 */
public class BulkUpload {
    /**
     * Global Settings key, not per user, for the just-opted-out flag; refreshBulkUpload overwrites
     * it on every call.
     */
    public static final String DID_JUST_OPT_OUT = "DID_JUST_OPT_OUT_KEY";
    private static BulkUpload instance;
    /**
     * This and the next four constants are key prefixes with the current user's server id
     * appended, e.g. SHOULD_BULKUPLOAD plus id "42" gives "should_do_bulk_upload42", so each
     * signed-in user keeps separate state.
     */
    private static final String SHOULD_BULKUPLOAD = "should_do_bulk_upload";
    private static final String SHOW_INITIAL_BULKUPLOAD_UI = "show_initial_bulkupload_ui";
    private static final String FORCE_SHOW_INITIAL_BULKUPLOAD_UI = "force_show_initial_bulkupload_ui";
    private static final String GUIDS_BULK_UPLOAD_ATTEMPTED = "bulk_upload_guids_processed";
    private static final String GUIDS_BULK_UPLOAD_ATTEMPT_FAILED = "bulk_upload_guids_failed";
    /**
     * Pending list; the attempted list is kept a subset of it, which lets onPhotoUploadResult
     * detect completion just by comparing sizes.
     */
    private static final String ALL_GUIDS_TO_BULK_UPLOAD = "bulk_upload_guids_to_process";
    /**
     * Application context when one is available; while it is null most methods do nothing.
     */
    private Context context;
    /**
     * Cache filled by areAllGuidsOptedIn mapping a photo guid to its baby id as a decimal string;
     * held only in memory for the singleton's lifetime.
     */
    private Map<String, String> photoGuidToBabyId = new HashMap<>();
    /**
     * Cache from baby id string to opt-in result; refreshOptInCache re-reads every entry before
     * each check, so values are not carried stale across calls.
     */
    private Map<String, Boolean> babyIdToOptIn = new HashMap<>();

    private BulkUpload() {
    }

    /**
     * Creates the singleton lazily and on every call replaces its stored context with
     * getAppContext of the argument; passing null leaves the instance without a context until a
     * later call supplies one.
     */
    public static BulkUpload getInstance(Context contextTmp) {
        Context context = getAppContext(contextTmp);
        if (instance == null) {
            instance = new BulkUpload();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Prefers the application context, which outlives any single activity; falls back to the given
     * context, or null if none was given.
     */
    private static Context getAppContext(Context origContext) {
        if (origContext != null && origContext.getApplicationContext() != null) {
            return origContext.getApplicationContext();
        }
        return origContext;
    }

    /**
     * Rebuilds the pending list for the current user and starts the upload service if anything is
     * queued. A non-forced refresh stops early and cancels the notification when Wi-Fi-only
     * uploading is on and only cellular is connected. Sizes before and after the rebuild detect a
     * move from empty to non-empty, e.g. 0 then 12, which sends the backup-start tracking event.
     */
    public synchronized void refreshBulkUpload(boolean justOptedOut, final boolean isForced) {
        if (context != null) {
            setDidJustOptOut(justOptedOut);
            if (shouldCancelDueToWifi() && !isForced) {
                cancelNotification();
                return;
            }
            // An empty server id means no signed-in user; the rebuild is skipped, and the steps
            // below then see empty lists because getSetFromCsv ignores an empty id.
            final String currentUserServerId = BabyUtils.getServerId(context);
            if (!currentUserServerId.isEmpty()) {
                int startingPhotoSetSize = getAllPhotoGuidsToBulkUpload(currentUserServerId).size();

                refreshPhotosToBulkUpload(currentUserServerId, isForced);

                int endingPhotoSetSize = getAllPhotoGuidsToBulkUpload(currentUserServerId).size();
                boolean justStartedBulkUpload = startingPhotoSetSize == 0 && endingPhotoSetSize > 0;

                if (justStartedBulkUpload) {
                    Hashtable<String, String> data = new Hashtable<>();
                    data.put("prop20",  Application.get().getLastPageViewed() + "_bby-pback_bkpstrt");
                    Tracking.getInstance(context).OmnitureTrackingAdHoc(data);
                }
            }
            // A forced refresh never starts the service here; it and an empty list both take the
            // else branch, which turns the user's should-bulk-upload flag off, so later refreshes
            // stop adding photos until setShouldBulkUpload or handleSignOut turns it back on.
            if (getAllPhotoGuidsToBulkUpload(currentUserServerId).size() > 0 && !isForced) {
                // The service request is posted to the main thread, while the list work above runs
                // on the caller's thread.
                Operation.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        final PhotoDataManager dataManager = PhotoDataManager.getInstance(context);
                        dataManager.requestServiceUpload();
                    }
                });
            } else {
                setShouldBulkUpload(currentUserServerId, false);
            }
        }
    }

    /**
     * Non-forced refresh that reuses the stored just-opted-out flag, so the flag is rewritten with
     * its own value.
     */
    public synchronized void refreshBulkUpload() {
        refreshBulkUpload(getDidJustOptOut(), false);
    }

    /**
     * Records the result of one finished upload and returns whether the caller should report it:
     * true with no photo, no context, or a photo outside the bulk list, otherwise the photo's
     * current opt-in from isPhotoGuidOptedIn.
     */
    public synchronized boolean onPhotoUploadResult(boolean uploadSucceeded, Photos uploadedPhoto) {
        boolean reportPhotoResult = true;
        if (uploadedPhoto == null || context == null) {
            return reportPhotoResult;
        }
        final String currentUserServerId = BabyUtils.getServerId(context);
        Set<String> allGuidsToUpload = getAllPhotoGuidsToBulkUpload(currentUserServerId);
        boolean isBulkUploadPhoto = allGuidsToUpload.contains(uploadedPhoto.getGuid());
        if (isBulkUploadPhoto) {
            // Failures count as attempted too; their guids also go to a separate failed list,
            // which this method never clears.
            Set<String> attemptedSet = getPhotoGuidsAttempted(currentUserServerId);
            attemptedSet.add(uploadedPhoto.getGuid());
            saveGuidsAttempted(currentUserServerId, attemptedSet);
            if (!uploadSucceeded) {
                Set<String> failedSet = getPhotoGuidsFailed(currentUserServerId);
                failedSet.add(uploadedPhoto.getGuid());
                saveGuidsFailed(currentUserServerId, failedSet);
            }

            if (shouldUpdateNotification(currentUserServerId, uploadedPhoto)) {
                updateNotification();
            }
            // Attempted only gains guids that are pending, and removePhotos drops guids from both
            // lists, so equal sizes mean every pending guid was tried. Example: 3 pending and this
            // is the third result, so both sizes are 3 and both lists are reset.
            if (allGuidsToUpload.size() == attemptedSet.size()){
                int guidsReadyToUploadSize = allGuidsToUpload.size();
                int guidsUploadAttemptedSize = attemptedSet.size();
                if ((guidsReadyToUploadSize > 0) && (guidsUploadAttemptedSize > 0)) {
                    Hashtable<String, String> data = new Hashtable<>();
                    data.put("prop20",  Application.get().getLastPageViewed() + "_bby-pback_bkpend");
                    Tracking.getInstance(context).OmnitureTrackingAdHoc(data);
                }
                // Resetting to empty makes the next refresh see a starting size of 0, so a new
                // batch fires the start event again.
                saveGuidsToBulkUpload(currentUserServerId, null);
                saveGuidsAttempted(currentUserServerId, null);
            }
            reportPhotoResult = isPhotoGuidOptedIn(currentUserServerId, uploadedPhoto.getGuid());
        }
        return reportPhotoResult;
    }

    /**
     * True while fewer guids have been attempted than are pending, e.g. 10 pending and 4 attempted
     * gives true; no context gives false.
     */
    public synchronized boolean isWorkToDo() {
        if (context != null) {
            final String currentUserServerId = BabyUtils.getServerId(context);

            int lengthOfAllPhotoRecords = getAllPhotoGuidsToBulkUpload(currentUserServerId).size();
            int numberUploaded = getPhotoGuidsAttempted(currentUserServerId).size();
            return numberUploaded < lengthOfAllPhotoRecords;
        }
        return false;
    }

    /**
     * Loads Photos rows for guids still pending and not yet attempted, passing at most 500 guids
     * to each findManyByGuid call; a null or empty server id yields an empty list.
     */
    public synchronized List<Photos> getPhotosRemaining(final String currentUserServerId) {
        List<Photos> returnList = new ArrayList<>();

        if (currentUserServerId != null && !currentUserServerId.isEmpty()) {
            Set<String> allGuids = getPhotoGuidsRemaining(currentUserServerId);

            List<String> allGuidsAsList = new ArrayList<>(allGuids);
            final List<List<String>> batches = BabyUtils.getBatches(allGuidsAsList, 500);

            for (List<String> batch : batches) {
                final List<Photos> photoSet =
                        Photos.findManyByGuid(Application.get().getDatabaseManager(),
                                null, batch.toArray(new String[batch.size()]));
                returnList.addAll(photoSet);
            }
        }
        return returnList;
    }

    /**
     * Resets the outgoing user's state so a later sign-in starts fresh: bulk upload re-enabled,
     * initial UI marked not shown, all three lists emptied and the notification cancelled. It must
     * run while the server id still belongs to that user, since every key is built from it.
     */
    public synchronized void handleSignOut() {
        if (context != null) {
            final String currentUserServerId = BabyUtils.getServerId(context);
            if (!currentUserServerId.isEmpty()) {
                setShouldBulkUpload(currentUserServerId, true);
                setDidShowInitialBulkUploadUI(currentUserServerId, false);
                saveGuidsAttempted(currentUserServerId, null);
                // An empty set rather than null, since only an actual set gets written for the
                // failed list.
                saveGuidsFailed(currentUserServerId, new HashSet<String>());
                saveGuidsToBulkUpload(currentUserServerId, null);
                cancelNotification();
            }
        }
    }

    public synchronized void cancelNotification() {
        if (context != null) {
            // Cancel the notification
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int mId = 4;
            mNotificationManager.cancel(mId);
        }
    }

    public synchronized void updateNotification(boolean isPaused) {
        if (context != null) {
            // Stored so the no-argument overload can read the same pause state back later.
            setNotificationInNoConnectionPauseState(isPaused);

            final String currentUserServerId = BabyUtils.getServerId(context);
            getAllPhotoGuidsToBulkUpload(currentUserServerId).size();
            getPhotoGuidsAttempted(currentUserServerId).size();
        }
    }

    /**
     * Reapplies the last stored pause state.
     */
    public synchronized void updateNotification() {
        updateNotification(isNotificationInNoConnectionPauseState());
    }

    /**
     * Read from a global key, not a per-user one; defaults to false.
     */
    private boolean isNotificationInNoConnectionPauseState() {
        boolean returnNetOffUiState = false;
        if (context != null) {
            Settings settings = Settings.singleton(context);
            returnNetOffUiState = settings.getBoolean("extra_is_notif_in_pause", false);
        }
        return returnNetOffUiState;
    }

    /**
     * True in one case only: the Wi-Fi-only preference is on, cellular is connected and Wi-Fi is
     * not. With the preference off or Wi-Fi up, refreshing continues.
     */
    private boolean shouldCancelDueToWifi() {
        Settings settings = Settings.singleton(context);
        boolean wifiOnly = settings.getBoolean("preference_upload_wifi_only", false);
        return wifiOnly && BabyUtils.isConnectedCellular(context) &&
                !BabyUtils.isConnectedWifi(context);
    }

    /**
     * Writes one CSV string under prefix plus server id; a null context or an empty prefix or id
     * makes the call do nothing.
     */
    private void saveGuidCsv(String prepend, String currentUserServerId, String csv) {
        if (context != null && prepend != null &&
                !prepend.isEmpty() && currentUserServerId != null &&
                !currentUserServerId.isEmpty()) {
            Settings settings = Settings.singleton(context);
            settings.saveSetting(prepend +
                    currentUserServerId, csv);
        }
    }

    /**
     * Sorting first makes the same set always give the same string, e.g. {"c","a","b"} becomes
     * "a,b,c". A null set writes nothing and keeps the old value; an empty set writes an empty
     * string.
     */
    private void saveGuids(String prepend, String currentUserServerId, Set<String> guidsToUpload) {
        if (prepend != null && !prepend.isEmpty() && currentUserServerId != null &&
                !currentUserServerId.isEmpty() && guidsToUpload != null) {
            List<String> listGuidsToUpload = new ArrayList<>(guidsToUpload);
            Collections.sort(listGuidsToUpload);
            String guidsCsv = TextUtils.join(",", listGuidsToUpload);
            saveGuidCsv(prepend, currentUserServerId, guidsCsv);
        }
    }

    /**
     * Null means reset: it becomes an empty set, so the stored list is overwritten with an empty
     * string.
     */
    private void saveGuidsAttempted(String currentUserServerId, Set<String> guidsAttempted) {
        if (guidsAttempted == null) {
            guidsAttempted = new HashSet<>();
        }
        saveGuids(GUIDS_BULK_UPLOAD_ATTEMPTED, currentUserServerId, guidsAttempted);
    }

    private void saveGuidsToBulkUpload(String currentUserServerId,
                                       Set<String> guidsPendingBulkUpload) {
        if (guidsPendingBulkUpload == null) {
            guidsPendingBulkUpload = new HashSet<>();
        }
        saveGuids(ALL_GUIDS_TO_BULK_UPLOAD, currentUserServerId, guidsPendingBulkUpload);
    }

    /**
     * No null substitution here, so passing null leaves the stored failed list as it was.
     */
    private void saveGuidsFailed(String currentUserServerId, Set<String> guidsPendingBulkUpload) {
        saveGuids(GUIDS_BULK_UPLOAD_ATTEMPT_FAILED, currentUserServerId, guidsPendingBulkUpload);
    }

    private Set<String> getPhotoGuidsAttempted(String guidUserId) {
        return getSetFromCsv(GUIDS_BULK_UPLOAD_ATTEMPTED, guidUserId);
    }

    private Set<String> getPhotoGuidsFailed(String guidUserId) {
        return getSetFromCsv(GUIDS_BULK_UPLOAD_ATTEMPT_FAILED, guidUserId);
    }

    /**
     * Parses a stored CSV into a new mutable set that callers may change and then save. A missing
     * key gives an empty set, and TextUtils.split returns an empty array for an empty string, so a
     * reset list also reads as empty; repeated guids collapse into one entry.
     */
    private Set<String> getSetFromCsv(String prepend, String currentUserServerId) {
        Set<String> returnSet = new HashSet<>();
        if (context != null && prepend != null &&
                !prepend.isEmpty() && currentUserServerId != null &&
                !currentUserServerId.isEmpty()) {
            String guids;
            Settings settings = Settings.singleton(context);
            guids =
                    settings.getSetting(prepend + currentUserServerId,
                            null);
            if (guids != null) {
                String[] splitGuids = TextUtils.split(guids, ",");
                for (String guid : splitGuids) {
                    returnSet.add(guid);
                }
            }
        }
        return returnSet;
    }

    /**
     * A baby the user does not own uses the baby's media opt-in, an owned baby uses the account's
     * photo opt-in. Any missing piece (empty id or guid, no photo row, no baby, no account) gives
     * false.
     */
    private boolean isPhotoGuidOptedIn(String currentUserServerId, String photoGuid) {
        if (currentUserServerId != null &&
                !currentUserServerId.isEmpty() && photoGuid != null &&
                !photoGuid.isEmpty()) {
            Photos photo = Photos.getPhotoWithGuid(Application.get()
                    .getDatabaseManager(), photoGuid);

            if (photo != null) {
                String id = "" + photo.getBabyId();
                Babies baby = Babies.getBabyWithId(id);
                if (baby != null) {
                    if (!baby.isOwner()) {
                        return baby.getMediaOptInBool();
                    } else {
                        Account account = Account.findOneWithUserId(Application.get()
                                .getDatabaseManager(), currentUserServerId);
                        if (account != null) {
                            return account.getPhotoOptInBool();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same decision as the two-argument overload, but also writes the result into the given cache
     * keyed by baby id, so later guids of the same baby can be answered from the map.
     */
    private boolean isPhotoGuidOptedIn(String currentUserServerId, String photoGuid,
                                       Map<String, Boolean> babyIdToOptIn) {
        if (currentUserServerId != null &&
                !currentUserServerId.isEmpty() && photoGuid != null &&
                !photoGuid.isEmpty()) {
            Photos photo = Photos.getPhotoWithGuid(Application.get()
                    .getDatabaseManager(), photoGuid);

            if (photo != null) {
                int babyId = photo.getBabyId();
                Babies baby = Babies.getBabyWithId("" + babyId);
                if (baby != null) {
                    if (!baby.isOwner()) {
                        babyIdToOptIn.put("" + babyId, baby.getMediaOptInBool());
                        return baby.getMediaOptInBool();
                    } else {
                        Account account = Account.findOneWithUserId(Application.get()
                                .getDatabaseManager(), currentUserServerId);
                        if (account != null) {
                            babyIdToOptIn.put("" + babyId, account.getPhotoOptInBool());
                            return account.getPhotoOptInBool();
                        }
                    }
                }
                // Reached when the baby is missing or is owned with no account; caching false lets
                // the next check answer this baby from the map after refreshOptInCache has re-read
                // it.
                babyIdToOptIn.put("" + babyId, false);
            }
        }
        return false;
    }

    private void configureProgressText(int currentProgress, int maxProgress) {
    }

    private String getMessage(int currentProgress, int maxProgress) {
        String returnStr;
        if (context != null && getDidJustOptOut()) {
            Settings settings = Settings.singleton(context);
            settings.saveBoolean(DID_JUST_OPT_OUT, false);
            returnStr = "Photo backup cancelled";
        } else {
            returnStr = "Photo backup completed";
        }

        return returnStr;
    }

    private PendingIntent resumeApp() {
        Intent intent = new Intent(context, MasterActivity.class);
        PendingIntent thisPendingIntent = PendingIntent.getActivity(context,
                0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        return thisPendingIntent;
    }

    private PendingIntent showExplainer() {
        Intent intent = new Intent(context, MasterActivity.class);
        intent.putExtra("com.beltenex.baby.NOTIF_TYPE", 5);
        PendingIntent thisPendingIntent = PendingIntent.getActivity(context,
                0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        return thisPendingIntent;
    }

    /**
     * Adds the add group's photos, then strips the remove group's photos, both working on the same
     * stored pending list.
     */
    private void refreshPhotosToBulkUpload(String currentUserServerId,  boolean isForced) {
        Pair<List<Babies>, List<Babies>> pair =
                sortBabiesIntoAddOrRemove(currentUserServerId);
        addPhotosFromBabiesToBulkUpload(pair.first, isForced);

        removePhotosFromBabiesToBulkUpload(currentUserServerId, pair.second, isForced);
    }

    /**
     * first holds babies whose photos should be backed up, second those whose photos should leave
     * the pending list.
     */
    private Pair<List<Babies>, List<Babies>> sortBabiesIntoAddOrRemove(String
                                                                               currentUserServerId) {

        List<Babies> addBabies = new ArrayList<>();
        List<Babies> removeBabies = new ArrayList<>();
        handleOwnedBabiesBasedOnAccount(currentUserServerId, addBabies, removeBabies);

        handleCollaborationBabiesBasedOnWriteAccessAndOptIn(addBabies, removeBabies);

        Pair<List<Babies>, List<Babies>> result = new Pair<>(addBabies, removeBabies);
        return result;
    }

    /**
     * A collaboration baby is added only with both write access and media opt-in; lacking either
     * puts it in the remove group.
     */
    private void handleCollaborationBabiesBasedOnWriteAccessAndOptIn(List<Babies> addBabies,
                                                                     List<Babies> removeBabies) {
        if (context != null) {
            List<Babies> allCollaborationBabies = BabyDataManager
                    .getCurrentUserCollaborationBabiesNotDeleted(context);
            for (Babies collabBaby : allCollaborationBabies) {
                if (collabBaby.hasWriteAccess() && collabBaby.getMediaOptInBool()) {
                    addBabies.add(collabBaby);
                } else {
                    removeBabies.add(collabBaby);
                }
            }
        }
    }

    /**
     * Owned babies move as one group driven by the account's photo opt-in: on adds them all, off
     * removes them all.
     */
    private void handleOwnedBabiesBasedOnAccount(String currentUserServerId,
                                                 List<Babies> addBabies,
                                                 List<Babies> removeBabies) {
        if (context != null) {
            Account account = Account.findOneWithUserId(Application.get()
                    .getDatabaseManager(), currentUserServerId);
            if (account != null) {
                if (account.getPhotoOptInBool()) {
                    addBabies.addAll(BabyDataManager
                            .getCurrentUserOwnedBabiesNotDeleted(context));
                } else {
                    removeBabies.addAll(BabyDataManager
                            .getCurrentUserOwnedBabiesNotDeleted(context));
                }
            } else {
                // Account info not known, so owned babies are added
                addBabies.addAll(BabyDataManager.getCurrentUserOwnedBabiesNotDeleted(context));
            }
        }
    }

    /**
     * Only guids already pending can be removed, because the lookup searches the pending list.
     */
    private void removePhotosFromBabiesToBulkUpload(String currentUserServerId,
                                                    List<Babies> removeBabies,
                                                    final boolean isForced) {
        removePhotos(currentUserServerId,
                getPhotosFromBabiesInToBulkUploadList(removeBabies, currentUserServerId),
                isForced);
    }

    /**
     * Merges into the existing pending set every non-deleted photo of each add-group baby that
     * PhotoDataManager.needsUpload accepts, so earlier guids stay. Skipped entirely when the
     * user's should-bulk-upload flag is off; the notification is refreshed only for a non-forced
     * call with a non-empty list.
     */
    private void addPhotosFromBabiesToBulkUpload(List<Babies> addBabies, final boolean isForced) {
        if (context != null && addBabies != null) {
            final String currentUserServerId = BabyUtils.getServerId(context);
            if (shouldBulkUpload(currentUserServerId)) {
                Set<String> allGuidsToUpload = getAllPhotoGuidsToBulkUpload(currentUserServerId);
                for (Babies baby : addBabies) {
                    final List<Photos> completeSet =
                            Photos.findNonDeletedManyByBabyId(Application.get()
                                    .getDatabaseManager(), (int) baby
                                    .getId(), null);
                    for (Photos photo : completeSet) {
                        if (PhotoDataManager.needsUpload(photo, currentUserServerId)) {
                            allGuidsToUpload.add(photo.getGuid());
                        }
                    }
                }

                saveGuidsToBulkUpload(currentUserServerId, allGuidsToUpload);
                if (allGuidsToUpload.size() > 0 && !isForced) {
                    updateNotification();
                }
            }
        }
    }

    /**
     * Defaults to true, so a user with no stored flag gets bulk upload; the key is written only by
     * setShouldBulkUpload.
     */
    private boolean shouldBulkUpload(String currentUserServerId) {
        boolean returnedBool = false;
        if (context != null && currentUserServerId != null &&
                !currentUserServerId.isEmpty()) {
            Settings settings = Settings.singleton(context);
            returnedBool = settings.getBoolean(SHOULD_BULKUPLOAD + currentUserServerId, true);
        }
        return returnedBool;
    }

    /**
     * Sets backed_up to 0 for each non-empty guid inside one transaction; if any update throws,
     * endTransaction runs without setTransactionSuccessful and all the updates are rolled back.
     */
    private void markPhotosAsNotBackedUp(Set<String> guids) {
        final SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues updateValues = new ContentValues(1);
            updateValues.put("backed_up", Integer.valueOf(0));
            for (String guid : guids) {
                if (guid != null && !guid.isEmpty()) {
                    db.update("photos", updateValues, "guid = ?", new String[]{guid});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Finds which pending guids belong to the given babies: turns the babies into local int ids,
     * loads pending photos in batches of 500 and keeps those whose baby id is in the set. Null or
     * empty input returns an empty set without querying.
     */
    private Set<String> getPhotosFromBabiesInToBulkUploadList(List<Babies> babyListIn, String
            currentUserServerId) {
        Set<String> thisSet = new HashSet<>();
        if (babyListIn != null && babyListIn.size() > 0) {
            Set<Integer> asIntSet = getBabyLocalIds(babyListIn);

            if (asIntSet.size() > 0) {
                Set<String> allPhotoGuids = getAllPhotoGuidsToBulkUpload(currentUserServerId);
                final List<List<String>> asListBatches =
                        BabyUtils.getBatches(new ArrayList<>(allPhotoGuids), 500);
                for (List<String> batch : asListBatches) {
                    final List<Photos> allRecords = Photos.findManyByGuid(Application.get()
                            .getDatabaseManager(), null, batch.toArray
                            (new String[batch.size()]));
                    for (Photos thisRecord : allRecords) {
                        if (thisRecord != null && asIntSet.contains(thisRecord.getBabyId())) {
                            thisSet.add(thisRecord.getGuid());
                        }
                    }
                }
            }
        }
        return thisSet;
    }

    /**
     * Ids are narrowed to int so that the Integer set matches the int from Photos.getBabyId in the
     * contains check.
     */
    private Set<Integer> getBabyLocalIds(List<Babies> babyListIn) {
        Set<Integer> asIntSet = new HashSet<>();
        if (babyListIn != null) {
            for (Babies baby : babyListIn) {
                asIntSet.add((int) baby.getId());
            }
        }
        return asIntSet;
    }

    /**
     * Drops the guids from both pending and attempted so attempted stays a subset of pending, then
     * marks them not backed up in the database.
     */
    private void removePhotos(String currentUserServerId, Set<String> removePhotoSet, final boolean isForced) {
        Set<String> allPhotoGuids = getAllPhotoGuidsToBulkUpload(currentUserServerId);
        int currentPhotoSetSize = allPhotoGuids.size();

        allPhotoGuids.removeAll(removePhotoSet);

        Set<String> attemptedSet = getPhotoGuidsAttempted(currentUserServerId);
        attemptedSet.removeAll(removePhotoSet);

        saveGuidsToBulkUpload(currentUserServerId, allPhotoGuids);
        saveGuidsAttempted(currentUserServerId, attemptedSet);
        markPhotosAsNotBackedUp(removePhotoSet);

        // When not forced: a list that became empty refreshes the notification only if it held
        // photos before (5 to 0 refreshes, 0 to 0 does not); a non-empty list always refreshes.
        if (allPhotoGuids.size() == 0) {
            if (currentPhotoSetSize > 0 && !isForced) {
                updateNotification();
            }
        } else if (!isForced) {
            updateNotification();
        }
    }

    /**
     * True when every guid that is pending but not yet attempted belongs to an opted-in baby;
     * nothing remaining counts as true, no context as false.
     */
    private boolean areAllRemainingPhotosOptedIn() {
        boolean areAllOptedIn = true;
        if (context != null) {
            String currentUserServerId = BabyUtils.getServerId(context);
            Set<String> attemptedSet = getPhotoGuidsAttempted(currentUserServerId);

            Set<String> allPhotoGuidsToUpload = getAllPhotoGuidsToBulkUpload
                    (currentUserServerId);

            allPhotoGuidsToUpload.removeAll(attemptedSet);

            if (allPhotoGuidsToUpload.size() > 0) {
                areAllOptedIn = areAllGuidsOptedIn(currentUserServerId, allPhotoGuidsToUpload);
            }
        } else {
            areAllOptedIn = false;
        }
        return areAllOptedIn;
    }

    /**
     * Checks in two passes: guids whose baby is already cached are answered from babyIdToOptIn,
     * the rest are loaded in batches of 500, mapped to their baby and checked through the caching
     * overload. Returns false at the first opted-out guid, so later guids may stay unmapped; null
     * or empty input returns false.
     */
    private boolean areAllGuidsOptedIn(String currentUserServerId,  Set<String>
            allPhotoGuidsToUpload) {
        if (currentUserServerId == null ||
                currentUserServerId.isEmpty() || allPhotoGuidsToUpload == null ||
                allPhotoGuidsToUpload.isEmpty()) {
            return false;
        }

        // Re-reads opt-in for every cached baby first, so a change since the last call is not
        // hidden by an old value.
        refreshOptInCache(currentUserServerId);

        List<String> guidsNotInCache = new ArrayList<>();
        for (String guid : allPhotoGuidsToUpload) {
            String babyId = photoGuidToBabyId.get(guid);
            if (babyId != null && !babyId.isEmpty()) {
                Boolean babyOptedIn = babyIdToOptIn.get(babyId);
                if (babyOptedIn != null) {
                    if (!babyOptedIn) {
                        return false;
                    }
                } else {
                    // Baby linked to guid is not in the opt-in cache yet
                    guidsNotInCache.add(guid);
                }
            } else {
                guidsNotInCache.add(guid);
            }
        }

        // Handle guids that are not in cache
        if (guidsNotInCache.size() > 0) {
            final List<List<String>> asListBatches =
                    BabyUtils.getBatches(guidsNotInCache, 500);
            for (List<String> batch : asListBatches) {
                final List<Photos> allNewRecords = Photos.findManyByGuid(Application.get()
                        .getDatabaseManager(), null, batch.toArray
                        (new String[batch.size()]));
                for (Photos thisRecord : allNewRecords) {
                    if (thisRecord.getGuid() != null && !thisRecord.getGuid().isEmpty()) {
                        photoGuidToBabyId.put(thisRecord.getGuid(), "" + thisRecord.getBabyId());
                        if (!isPhotoGuidOptedIn(currentUserServerId, thisRecord.getGuid(),
                                babyIdToOptIn)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Recomputes each cached baby's opt-in with the same owner or collaborator rule as
     * isPhotoGuidOptedIn; a missing baby or missing account caches false.
     */
    private void refreshOptInCache(String currentUserServerId) {
        // Refresh optin cache
        List<String> keysCopy = getKeySetCopy();
        for (String key : keysCopy) {
            Babies baby = Babies.getBabyWithId(key);
            if (baby != null) {
                if (!baby.isOwner()) {
                    babyIdToOptIn.put(key, baby.getMediaOptInBool());
                } else {
                    Account account = Account.findOneWithUserId(Application.get().getDatabaseManager(), currentUserServerId);
                    if (account != null) {
                        babyIdToOptIn.put(key, account.getPhotoOptInBool());
                    } else {
                        babyIdToOptIn.put(key, false);
                    }
                }
            } else {
                babyIdToOptIn.put(key, false);
            }
        }
    }

    /**
     * Null and empty keys are left out of the copy, so they are never refreshed.
     */
    private List<String> getKeySetCopy() {
        List<String> keys = new ArrayList<>();
        for (String key : babyIdToOptIn.keySet()) {
            if (key != null && !key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Refresh only for a pending photo, and only while no remaining photo belongs to an opted-out
     * baby.
     */
    private boolean shouldUpdateNotification(String currentUserServerId, Photos uploadedPhoto) {
        return getAllPhotoGuidsToBulkUpload(currentUserServerId)
                .contains(uploadedPhoto.getGuid()) && areAllRemainingPhotosOptedIn();
    }

    synchronized public void setShouldBulkUpload(String currentUserServerId, boolean shouldUpload) {
        if (context != null && currentUserServerId != null && !currentUserServerId.isEmpty()) {
            Settings settings = Settings.singleton(context);
            settings.saveBoolean(SHOULD_BULKUPLOAD + currentUserServerId, shouldUpload);
        }
    }

    synchronized public void setDidShowInitialBulkUploadUI(String currentUserServerId, boolean show) {
        if (context != null && currentUserServerId != null && !currentUserServerId.isEmpty()) {
            Settings settings = Settings.singleton(context);
            settings.saveBoolean(SHOW_INITIAL_BULKUPLOAD_UI + currentUserServerId, show);
        }
    }

    synchronized public void setForceShowInitialBulkUploadUI(String currentUserServerId, boolean show) {
        if (context != null && currentUserServerId != null && !currentUserServerId.isEmpty()) {
            Settings settings = Settings.singleton(context);
            settings.saveBoolean(FORCE_SHOW_INITIAL_BULKUPLOAD_UI + currentUserServerId, show);
        }
    }

    /**
     * Defaults to false when unset or when there is no context or user id;
     * didShowInitialBulkUploadUI follows the same rule.
     */
    synchronized public boolean forceShowInitialBulkUploadUI(String currentUserServerId) {
        boolean returnedBool = false;
        if (context != null && currentUserServerId != null &&
                !currentUserServerId.isEmpty()) {
            Settings settings = Settings.singleton(context);
            returnedBool = settings.getBoolean(FORCE_SHOW_INITIAL_BULKUPLOAD_UI + currentUserServerId, false);
        }
        return returnedBool;
    }

    synchronized public boolean didShowInitialBulkUploadUI(String currentUserServerId) {
        boolean returnedBool = false;
        if (context != null && currentUserServerId != null &&
                !currentUserServerId.isEmpty()) {
            Settings settings = Settings.singleton(context);
            returnedBool = settings.getBoolean(SHOW_INITIAL_BULKUPLOAD_UI + currentUserServerId, false);
        }
        return returnedBool;
    }

    /**
     * Pending minus attempted, e.g. pending {a,b,c} and attempted {a} gives {b,c}; the result is a
     * new set, so changing it leaves stored state alone.
     */
    synchronized public Set<String> getPhotoGuidsRemaining(String currentUserServerId) {
        Set<String> attempted = getSetFromCsv(GUIDS_BULK_UPLOAD_ATTEMPTED, currentUserServerId);
        Set<String> allUpload = getSetFromCsv(ALL_GUIDS_TO_BULK_UPLOAD, currentUserServerId);
        allUpload.removeAll(attempted);
        return allUpload;
    }

    /**
     * Returns a set freshly parsed from Settings; callers must save it back for changes to last.
     */
    synchronized public Set<String> getAllPhotoGuidsToBulkUpload(String currentUserServerId) {
        return getSetFromCsv(ALL_GUIDS_TO_BULK_UPLOAD, currentUserServerId);
    }

    /**
     * Written to a global key shared by all users on the device.
     */
    synchronized public void setDidJustOptOut(boolean didJustOptOut) {
        if (context != null) {
            Settings settings = Settings.singleton(context);
            settings.saveBoolean(DID_JUST_OPT_OUT, didJustOptOut);
        }
    }

    private boolean getDidJustOptOut() {
        boolean returnedBool = false;
        if (context != null) {
            Settings settings = Settings.singleton(context);
            returnedBool = settings.getBoolean(DID_JUST_OPT_OUT, false);
        }
        return returnedBool;
    }

    synchronized public void setNotificationInNoConnectionPauseState(boolean inNoConnectionPause) {
        if (context != null) {
            Settings settings = Settings.singleton(context);
            settings.saveBoolean("extra_is_notif_in_pause", inNoConnectionPause);
        }
    }

    /**
     * Always clears the pause flag; the notification is refreshed only when guids are still
     * pending and not yet attempted.
     */
    synchronized public void clearNotificationPauseState() {
        if (!clearNotificationAndCheckPhotosRemaining()) {
            setNotificationInNoConnectionPauseState(false);
        } else {
            setNotificationInNoConnectionPauseState(false);
            updateNotification();
        }
    }

    private boolean clearNotificationAndCheckPhotosRemaining() {
        boolean photosRemaining = false;
        if (context != null) {
            String currentUserServerId =
                    BabyUtils.getServerId(context);
            int lengthOfRemainingPhotoRecords =
                    getPhotoGuidsRemaining(currentUserServerId).size();
            if (lengthOfRemainingPhotoRecords > 0) {
                photosRemaining = true;
            }
        }
        return photosRemaining;
    }
}
