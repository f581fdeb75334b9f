/*
 * Handles remote backup of photos grouped by baby. It wraps a PhotoDataAPI to post photos, fetch
 * them, and create or refresh access-controlled remote paths. Fetched photos are downloaded into
 * the local photo directory, and their rows in the photos table are updated. Pending downloads are
 * kept as a comma-separated list of ids in Settings. One shared instance comes from getInstance
 * and holds a context and an api. When the network api runs on the caller thread and the call
 * comes from the main looper, path operations go through that api's forced background-thread
 * variants instead. Static helpers decide for each photo whether it still needs uploading.
 */
package com.beltenex.baby.photo;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.DbManager;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.photo.service.DownloadPhotoService;
import com.beltenex.baby.photo.service.UploadPhotoService;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DownloadUrlToFile;
import com.beltenex.baby.utils.SaveMediaTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.photo_data.NetworkPhotoDataAPI;
import com.beltenex.photo_data.PhotoData;
import com.beltenex.photo_data.PhotoDataAPI;
import com.beltenex.photo_data.PhotoDataCallback;
import com.beltenex.photo_data.PhotoDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDataManager {

    /**
     * Used for Settings, starting services and null guards; getInstance stores the application
     * context when one exists.
     */
    private Context context;
    /**
     * Never null: the two-argument constructor and getInstance replace null with a
     * NullPhotoDataAPI, and the one-argument constructor builds a network api.
     */
    private PhotoDataAPI api;

    /**
     * Receives only a success flag; with a NullPhotoDataAPI it is never called at all.
     */
    public interface PhotoResult {
        void onResult(boolean success);
    }

    /**
     * Created by the first getInstance call; later calls change only its api, never its context.
     */
    private static PhotoDataManager instance;
    /**
     * Keeps the current api when an instance exists, so a custom api set earlier survives this
     * call. Otherwise it builds a network api configured from Settings.
     */
    public static PhotoDataManager getInstance(Context context) {
        Context appContext = getAppContext(context);

        PhotoDataManager manager = instance;
        if (manager != null) {
            return getInstance(appContext, manager.api);
        } else {
            return getInstance(appContext, getBabyNetworkPhotoDataAPI(appContext));
        }
    }

    /**
     * Falls back to the given context when it has no application context; a null context stays
     * null.
     */
    private static Context getAppContext(Context context) {
        return context != null && context.getApplicationContext() != null ?
                context.getApplicationContext() :
                context;
    }

    /**
     * Builds its own network api; this instance is not registered as the shared one.
     */
    public PhotoDataManager(Context context) {
        this.context = context;
        this.api = getBabyNetworkPhotoDataAPI(context);
    }

    /**
     * With an existing instance the context argument is ignored and only the api is swapped, null
     * becoming a no-op NullPhotoDataAPI.
     */
    public static PhotoDataManager getInstance(Context context, PhotoDataAPI api) {
        Context appContext = getAppContext(context);
        if (instance == null) {
            instance = new PhotoDataManager(appContext, api);
        } else {
            if (api == null) {
                api = new NullPhotoDataAPI();
            }
            instance.api = api;
        }
        return instance;
    }

    public PhotoDataManager(Context context, PhotoDataAPI api) {
        if (api == null) {
            api = new NullPhotoDataAPI();
        }
        this.context = context;
        this.api = api;
    }

    /**
     * A null photo sends nothing and never invokes the callback.
     */
    public void postPhoto(final Photos p, final PhotoResult callback) {
        if (p != null) {
            this.api.postPhoto(this.convertLocalPhotoDataToRemote(p), new PhotoDataCallback() {
                @Override
                public void onResult(boolean success, int errorCode, String errorMsg, Object response) {
                    // A 409 counts as success only when the response JSON status says "already
                    // exists"; other codes keep the api's own flag.
                    if (errorCode == 409) {
                        success = objectAlreadyExists(response);
                    }

                    if (callback != null) {
                        callback.onResult(success);
                    }
                }
            });
        }
    }

    /**
     * On success with a PhotoData response, the callback waits for the whole download-and-store
     * chain; a null photo triggers nothing.
     */
    public void getPhoto(final Photos p, final PhotoResult callback) {
        if (p != null) {
            this.api.getPhoto(this.convertLocalPhotoDataToRemote(p), new PhotoDataCallback() {
                @Override
                public void onResult(boolean success, int errorCode, String errorMsg, Object response) {
                    if (success && response instanceof PhotoData) {
                        downloadWithExternalUrl((PhotoData) response, p, callback);
                    } else {
                        if (callback != null)
                            callback.onResult(false);
                    }
                }
            });
        }
    }

    /**
     * A null context or baby does nothing and calls no callback; a missing dependent id yields a
     * null path and reports failure.
     */
    public void deletePath(Context context, Babies baby, final PhotoResult callback) {
        if (context != null && baby != null) {
            String path = this.getPhotoPathForACLs(context, baby);
            if (path != null) {
                PhotoDataCallback deleteCallback = new PhotoDataCallback() {
                    @Override
                    public void onResult(boolean success, int errorCode, String errorMsg, Object response) {
                        if (callback != null) {
                            callback.onResult(success);
                        }
                    }
                };

                // Main-thread calls on a caller-thread network api are pushed to a background
                // thread.
                if (this.isNetworkOnMainExceptionExpected()) {
                    this.avoidNetworkOnMainForDelete(path, deleteCallback);
                } else {
                    this.api.deletePath(path, deleteCallback);
                }
            } else if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Only used after setupPath gets an "already exists" 409, to resend the ACLs for the existing
     * path with a PUT. Unlike setupPath, it does not check for a null path.
     */
    private void putPath(final Context context, final Babies baby, final PhotoResult callback) {
        if (context != null && baby != null) {

            String path = getPhotoPathForACLs(context, baby);
            JSONArray acls = getACLs(baby.getDependentId());
            // The map is passed as the headers argument, so acls and meta travel as string header
            // values.
            JSONObject meta = putError500WorkAround();
            Map<String, String> map = new HashMap<>();
            map.put("acls", acls.toString());
            map.put("meta", meta.toString());
            if (this.isNetworkOnMainExceptionExpected()) {
                avoidNetworkOnMainForPutPath(path, callback, map);
            } else {
                this.api.putPath(path, map, new PhotoDataCallback() {
                    @Override
                    public void onResult(boolean success, int errorCode, String errorMsg, Object response) {
                        if (callback != null) {
                            callback.onResult(success);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds {"update":"acls"}; a JSONException from put is only logged and leaves the object
     * empty.
     */
    private JSONObject putError500WorkAround() {
        JSONObject meta = new JSONObject();
        try {
            meta.put("update", "acls");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return meta;
    }

    /**
     * The cast holds because isNetworkOnMainExceptionExpected already confirmed a
     * NetworkPhotoDataAPI.
     */
    private void avoidNetworkOnMainForPutPath(String path, final PhotoResult callback, Map<String, String> map) {
        ((NetworkPhotoDataAPI) api).forceExecutePutOnBackgroundThread(path, map, new PhotoDataCallback() {
            @Override
            public void onResult(boolean success, int errorCode, String errorMsg, Object response) {
                if (callback != null)
                    callback.onResult(success);
            }
        });
    }


    /**
     * POSTs the path with three ACL entries for the baby's dependent id. On a 409 whose status
     * says "already exists", success is reported and putPath resends the ACLs. The callback does
     * not wait for putPath, whose result is discarded through a null callback.
     */
    public void setupPath(final Context context, final Babies baby, final PhotoResult callback) {
        if (context != null && baby != null) {
            String path = this.getPhotoPathForACLs(context, baby);
            if (path != null) {
                PhotoDataCallback postCallback = new PhotoDataCallback() {
                    @Override
                    public void onResult(boolean success, int errorCode, String errorMsg, Object response) {
                        if (errorCode == 409) {
                            success = objectAlreadyExists(response);

                            if (success) {
                                putPath(context, baby, null);
                            }
                        }

                        if (callback != null) {
                            callback.onResult(success);
                        }
                    }
                };


                JSONArray acls = getACLs(baby.getDependentId());
                Map<String, String> map = new HashMap<>();
                map.put("acls", acls.toString());

                if (this.isNetworkOnMainExceptionExpected()) {
                    this.avoidNetworkOnMainForPostPath(path, postCallback, map);
                } else {
                    this.api.postPath(path, map, postCallback);
                }

            } else if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * True only for a NetworkPhotoDataAPI set to run on the caller thread while on the main
     * looper's thread. getBabyNetworkPhotoDataAPI sets that flag, so main-thread calls with the
     * default api take the background route.
     */
    private boolean isNetworkOnMainExceptionExpected() {
        boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
        return (this.api instanceof NetworkPhotoDataAPI && ((NetworkPhotoDataAPI) this.api).isRunOnCallerThread()) && onMainThread;
    }

    /**
     * Needs a JSONObject whose "status" contains "already exists" in any case; a missing status
     * throws, is logged and yields false.
     */
    private boolean objectAlreadyExists(Object response) {
        boolean success = false;
        if (response instanceof JSONObject) {
            JSONObject json = (JSONObject) response;
            try {
                String status = json.getString("status");
                if (status != null && status.toLowerCase().contains("already exists")) {
                    success = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Skipped while Application.isInBackground is set; any exception from startService is caught
     * and logged.
     */
    public void requestServiceUpload() {
        try {
            if (this.context != null && !Application.isInBackground) {
                Intent serviceIntent = new Intent(this.context, UploadPhotoService.class);
                this.context.startService(serviceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is queued only if it is not already present, but the service is started either way.
     * Example: with "7" stored, photo 42 makes it "7,42".
     */
    public void requestServiceDownload(Photos p) {
        if (this.context != null && p != null) {
            String id = p.getId() + "";
            if (shouldAdd(id)) {
                this.addLocalIdToDownload(id);
            }

            Intent serviceIntent = new Intent(this.context, DownloadPhotoService.class);
            this.context.startService(serviceIntent);
        }
    }

    /**
     * Drops every entry equal to localId, duplicates included, and rewrites the list. An empty
     * result is saved as an empty string.
     */
    public void removeLocalIdToDownload(String localId) {
        if (localId != null && !localId.isEmpty()) {
            List<String> keepRequests = new ArrayList<>();
            List<String> currentRequests = this.getCurrentDownloadRequests();

            for (String request : currentRequests) {
                if (!request.equals(localId)) {
                    keepRequests.add(request);
                }
            }

            String newIds = TextUtils.join(",", keepRequests);
            Settings.singleton(this.context).saveSetting("pref_user_photos_download", newIds);
        }
    }

    /**
     * Example: "" plus "5" gives "5", "3," gives "3,5" and "3" gives "3,5". No duplicate check
     * happens here; requestServiceDownload calls shouldAdd first.
     */
    public void addLocalIdToDownload(String localId) {
        if (this.context != null && localId != null && !localId.isEmpty()) {
            String current = Settings.singleton(this.context).getSetting("pref_user_photos_download", "");
            if (current == null || current.isEmpty()) {
                current = localId;
            } else if (current.endsWith(",")) {
                current = current + localId;
            } else {
                current = current + "," + localId;
            }

            Settings.singleton(this.context).saveSetting("pref_user_photos_download", current);
        }
    }

    /**
     * Exact string match against the stored entries.
     */
    private boolean shouldAdd(String localId) {
        List<String> currentRequests = this.getCurrentDownloadRequests();

        for (String request : currentRequests) {
            if (request.equals(localId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Re-reads host settings; does nothing for a NullPhotoDataAPI or any other api type.
     */
    public void refreshEnvironment() {
        if (this.context != null && this.api instanceof NetworkPhotoDataAPI) {
            this.setApiEnvironment(this.context, (NetworkPhotoDataAPI) this.api);
        }
    }

    /**
     * Maps the "regtype" setting to a host mode: Development 1, Perf 5, QA01 and QA00 both 4, and
     * anything else, including the default Production, 0. A server URL from Settings that differs
     * from the production photo domain then becomes a custom host.
     */
    private static void setApiEnvironment(Context context, NetworkPhotoDataAPI api) {
        if (context != null && api != null) {
            String regtype = Settings.singleton(context).getSetting("regtype", "Production");

            if (regtype.equals("Development")) {
                api.setHostMode(1);
            } else if (regtype.equals("Perf")) {
                api.setHostMode(5);
            } else if (regtype.equals("QA01")) {
                api.setHostMode(4);
            } else if (regtype.equals("QA00")) {
                api.setHostMode(4);
            } else {
                api.setHostMode(0);
            }
            String local = Settings.serverUrl(context, NetworkPhotoDataAPI.PHOTO_PROD_DOMAIN);
            if (!local.equals(NetworkPhotoDataAPI.PHOTO_PROD_DOMAIN)) api.setCustomHost(local);
        }
    }

    /**
     * Example: server id "u1" and dependent id "d9" give "/u1/babyapp/d9"; a missing context, baby
     * or dependent id gives null.
     */
    public String getPhotoPathForACLs(Context context, Babies baby) {
        if (context != null && baby != null && baby.getDependentId() != null) {
            return String.format("/%s/babyapp/%s", BabyUtils.getServerId(context), baby.getDependentId());
        } else {
            return null;
        }
    }

    /**
     * Sends no headers with the delete.
     */
    private void avoidNetworkOnMainForDelete(String path, PhotoDataCallback callback) {
        ((NetworkPhotoDataAPI) this.api).forceExecuteDeleteOnBackgroundThread(path, null, callback);
    }

    private void avoidNetworkOnMainForPostPath(String path, PhotoDataCallback callback, Map<String, String> map) {
        ((NetworkPhotoDataAPI) this.api).forceExecutePostOnBackgroundThread(path, map, callback);
    }

    /**
     * Builds three entries for the same persona, in the order ReadWrite, Read, ReadWriteDelete.
     * JSONExceptions are swallowed, so a failed put leaves that entry partly filled.
     */
    private JSONArray getACLs(String dependentId) {
        JSONArray list = new JSONArray();
        JSONObject readAcl = new JSONObject();

        try {
            readAcl.put("AppId", "BabyMobileApp");
            readAcl.put("GroupName", "Read");
            readAcl.put("PersonaId", dependentId);
        } catch (JSONException e) {
        }

        JSONObject read_writeAcl = new JSONObject();
        try {
            read_writeAcl.put("AppId", "BabyMobileApp");
            read_writeAcl.put("GroupName", "ReadWrite");
            read_writeAcl.put("PersonaId", dependentId);
        } catch (JSONException e) {
        }

        JSONObject deleteAcl = new JSONObject();
        try {
            deleteAcl.put("AppId", "BabyMobileApp");
            deleteAcl.put("GroupName", "ReadWriteDelete");
            deleteAcl.put("PersonaId", dependentId);
        } catch (JSONException e) {
        }

        list.put(read_writeAcl);
        list.put(readAcl);
        list.put(deleteAcl);

        return list;
    }

    /**
     * Wraps one baby in a list; a null baby does nothing.
     */
    public void setAllPhotosForBabiesToNeedBackup(Babies baby) {
        if (baby != null) {
            List<Babies> babies = new ArrayList<>();
            babies.add(baby);
            setAllPhotosForBabiesToNeedBackup(babies);
        }
    }

    /**
     * Resets backed_up to 0 for every non-deleted photo of each baby, so they qualify for upload
     * again. The work runs in one transaction, so an exception rolls back all rows. this.context
     * serves only as a guard; the database comes from Application.
     */
    public void setAllPhotosForBabiesToNeedBackup(List<Babies> babies) {
        if (this.context != null && babies != null) {
            Application app = Application.get();
            com.beltenex.baby.database.DbManager dbmanager = app.getDatabaseManager();
            SQLiteDatabase database = dbmanager.getWritableDatabase();
            database.beginTransaction();
            ContentValues values = new ContentValues(1);
            values.put("backed_up", 0);
            try {
                for (Babies baby : babies) {
                    // The baby id is narrowed to int for the lookup.
                    List<Photos> photos = Photos.findNonDeletedManyByBabyId(Application.get().getDatabaseManager(), (int) baby.getId(), null);

                    for (Photos photo : photos) {
                        String where = "_id = " + photo.getId();
                        database.update("photos", values, where, null);
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * A null remote path does nothing and never calls the callback. Otherwise it downloads to the
     * directory plus guid.jpg, creates medium and thumbnail files, and records them.
     */
    private void downloadWithExternalUrl(PhotoData data, final Photos p, final PhotoResult callback) {
        String externalUrl = data.getRemotePath();
        if (externalUrl != null) {
            String[] params = {externalUrl, getLocalPhotoName(p)};

            File f = new File(Application.get().get_babybook_directory());
            // mkdir creates only the last directory level.
            if (!f.exists()) {
                f.mkdir();
            }

            DownloadUrlToFile downloadTask = new DownloadUrlToFile(new DownloadUrlToFile.DownloadUrlToFileResult() {
                @Override
                public void onResult(boolean success) {
                    // Success requires the download and the medium and thumbnail creation to
                    // succeed; any failure reports false below.
                    if (success && p != null
                            && SaveMediaTask.createMediumAndThumbnail(p.getGuid() + ".jpg", new File(getLocalPhotoName(p)))) {
                        DbManager manager = Application.get().getDatabaseManager();
                        if (manager != null) {
                            SQLiteDatabase database = manager.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            // Large, small and medium URLs all point to the medium-size file.
                            values.put("large_url", SaveMediaTask.getMediumUrl(p.getGuid()+".jpg"));
                            values.put("local_url", getLocalPhotoName(p));
                            values.put("small_url", SaveMediaTask.getMediumUrl(p.getGuid()+".jpg"));
                            values.put("medium_url", SaveMediaTask.getMediumUrl(p.getGuid()+".jpg"));
                            values.put("thumbnail_local_url", SaveMediaTask.getThumbnailUrl(p.getGuid()+".jpg"));
                            values.put("backed_up", 1);
                            // Rows are matched by guid, not by local id.
                            database.update("photos", values, "guid = ?", new String[]{p.getGuid()});

                        } else {
                            // No database manager available: update and save the photo object directly
                            p.setLargeUrl(SaveMediaTask.getMediumUrl(p.getGuid()+".jpg"));
                            p.setLocalUrl(getLocalPhotoName(p));
                            p.setSmallUrl(SaveMediaTask.getMediumUrl(p.getGuid()+".jpg"));
                            p.setMediumUrl(SaveMediaTask.getMediumUrl(p.getGuid()+".jpg"));
                            p.setThumbnailLocalUrl(SaveMediaTask.getThumbnailUrl(p.getGuid()+".jpg"));
                            p.setBackedUp(1);

                            p.save();
                        }

                        //once after downloading remove photo's id from download preference string
                        removeLocalIdToDownload(p.getId() + "");

                        // The return keeps the false callback below from also firing.
                        if (callback != null) {
                            callback.onResult(true);
                            return;
                        }
                    }
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            });


            // Runs synchronously when the api is set to run on the caller thread; otherwise it
            // uses the thread pool executor on Honeycomb and later.
            if (this.api instanceof NetworkPhotoDataAPI && ((NetworkPhotoDataAPI) this.api).isRunOnCallerThread()) {
                downloadTask.runOnCallerThread(params);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                downloadTask.execute(params);
            }
        }
    }

    /**
     * The directory string is joined directly to guid.jpg, so it gives a valid path only if the
     * directory ends with a separator.
     */
    private String getLocalPhotoName(Photos p) {
        return Application.get().get_babybook_directory() + p.getGuid() + ".jpg";
    }

    /**
     * Only file name, guid and local path are carried to the remote side.
     */
    private PhotoData convertLocalPhotoDataToRemote(Photos p) {
        PhotoDataObject data = new PhotoDataObject();
        data.setFileName(p.getGuid() + ".jpg");
        data.setGuid(p.getGuid());
        data.setLocalPath(p.getLocalUrl());
        return data;
    }

    /**
     * Starts with photos still in the user's BulkUpload batch. It then adds non-backed-up photos
     * of babies the user owns or can write. Photos whose guid is already in the batch, or that
     * fail needsUpload, are skipped. An empty server id skips the batch, and needsUpload then
     * ignores photo ownership.
     */
    public Pair<String, List<Photos>> getCurrentUserPhotosToUpload() {
        String userEmail = "";
        List<Photos> alreadyUploading = new ArrayList<>();
        if (this.context != null) {
            Set<String> alreadyUploadingGuids = new HashSet<>();

            String userId = BabyUtils.getServerId(this.context);
            if (!userId.isEmpty()) {
                alreadyUploadingGuids = BulkUpload.getInstance(this.context).getPhotoGuidsRemaining(userId);
                alreadyUploading.addAll(BulkUpload.getInstance(this.context).getPhotosRemaining(userId));
            }

            userEmail = this.getCurrentUserEmail();

            List<Babies> babies = BabyDataManager.getUserBabiesNotDeleted(userEmail);


            for (Babies baby : babies) {
                if (baby.isOwner() || baby.hasWriteAccess()) {
                    List<Photos> photos = Photos.findNonDeletedNonBackedupManyByBabyId(Application.get().getDatabaseManager(), (int) baby.getId(), null);

                    for (Photos photo : photos) {
                        // Skips photos already in the bulk batch so they are not added twice.
                        boolean editedBeforeIntervalEnded = alreadyUploadingGuids.contains(photo.getGuid());
                        if (needsUpload(photo, userId) && !editedBeforeIntervalEnded) {
                            alreadyUploading.add(photo);
                        }
                    }
                }
            }
        }

        return new Pair<>(userEmail, alreadyUploading);
    }

    /**
     * Resolves each queued id to a photo; non-numeric entries are logged and skipped.
     */
    public Pair<String, List<Photos>> getCurrentUserPhotosToDownload() {
        String userEmail = "";
        List<Photos> alreadyDownloading = new ArrayList<>();
        if (this.context != null) {
            userEmail = this.getCurrentUserEmail();

            List<String> currentRequests = this.getCurrentDownloadRequests();

            for (String id : currentRequests) {
                try {
                    alreadyDownloading.add(Photos.getPhotoWithId(Application.get().getDatabaseManager(), Integer.parseInt(id)));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return new Pair<>(userEmail, alreadyDownloading);
    }

    /**
     * An empty setting gives an empty list. split drops trailing empty strings, so "3," gives
     * ["3"], but ",3" gives ["", "3"].
     */
    private List<String> getCurrentDownloadRequests() {
        List<String> currentRequests = new ArrayList<>();
        String currentIdCsv = Settings.singleton(this.context).getSetting("pref_user_photos_download", "");
        if (currentIdCsv == null || currentIdCsv.isEmpty()) ;
        else {
            String[] currentIds = currentIdCsv.split(",");
            for (String id : currentIds) {
                currentRequests.add(id);
            }
        }
        return currentRequests;
    }

    private String getCurrentUserEmail() {
        return Settings.singleton(this.context).getSetting("preference_user_email", "");
    }

    /**
     * With shouldCheckSyncSetting, an owned baby needs the account's photo opt-in, though a
     * missing account passes. A shared baby needs write access and media opt-in, and a missing
     * baby skips the check. Then backed_up must be 0 and the local file must exist. When both user
     * ids are non-empty they must match; for example, photo user "a" and current user "b" give
     * false.
     */
    public static boolean needsUpload(Context context, Photos photo, String currentUser, boolean shouldCheckSyncSetting) {
        boolean needsUpload = false;

        if (photo != null) {
            if (shouldCheckSyncSetting) {
                Babies baby = Babies.getBabyWithId(photo.getBabyId() + "");
                if (baby != null) {

                    if (baby.isOwner()) {
                        if (context != null) {
                            String userId = BabyUtils.getServerId(context);
                            Account account = Account.findOneWithUserId(Application.get().getDatabaseManager(), userId);
                            if (account != null && !account.getPhotoOptInBool()) {

                                return false;
                            }
                        }
                    } else {

                        boolean shouldIncludeDueToIsOwner = baby.hasWriteAccess() && baby.getMediaOptInBool();
                        if (!shouldIncludeDueToIsOwner) {

                            return false;
                        }
                    }
                }
            }

            String userId = photo.getUserId();

            if (userId != null && !userId.isEmpty() && currentUser != null && !currentUser.isEmpty()) {
                boolean itsOurs = userId.equals(currentUser);

                if (photo.getBackedUp() == 0 && urlHasFile(photo.getLocalUrl()) && itsOurs) {
                    needsUpload = true;
                }
            } else {
                if (photo.getBackedUp() == 0 && urlHasFile(photo.getLocalUrl())) {
                    needsUpload = true;
                }
            }
        }

        return needsUpload;
    }

    /**
     * Skips the sync-setting checks entirely.
     */
    public static boolean needsUpload(Photos photo, String currentUser) {

        return needsUpload(null, photo, currentUser, false);
    }

    /**
     * True only for a non-empty path that exists on disk.
     */
    public static boolean urlHasFile(String localUrl) {
        if (localUrl != null && !localUrl.isEmpty()) {
            return new File(localUrl).exists();
        }
        return false;
    }

    /**
     * Passes one BabyNetworkPhotoDataAPI as both constructor arguments. It turns on caller-thread
     * execution, which is why main-thread calls are rerouted, then applies host settings.
     */
    private static PhotoDataAPI getBabyNetworkPhotoDataAPI(Context context) {
        BabyNetworkPhotoDataAPI babyApi = new BabyNetworkPhotoDataAPI(context);
        NetworkPhotoDataAPI largeImageApi = new NetworkPhotoDataAPI(babyApi, babyApi);
        largeImageApi.setRunOnCallerThread(true);
        setApiEnvironment(context, largeImageApi);
        return largeImageApi;
    }

    /**
     * Every method is a no-op that never invokes its callback, so PhotoResult callbacks routed
     * through it never fire.
     */
    private static class NullPhotoDataAPI implements PhotoDataAPI {

        @Override
        public void postPhoto(PhotoData data, PhotoDataCallback callback) {

        }

        @Override
        public void getPhoto(PhotoData data, PhotoDataCallback callback) {

        }

        @Override
        public void deletePath(String path, PhotoDataCallback callback) {

        }

        @Override
        public void postPath(String path, Map<String, String> headers, PhotoDataCallback callback) {

        }

        @Override
        public void putPath(String path, Map<String, String> headers, PhotoDataCallback callback) {

        }
    }
}
