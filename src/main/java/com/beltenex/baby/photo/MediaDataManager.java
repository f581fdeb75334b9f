/*
 * Merges the server's copy of one baby's media records into the local SQLite database and turns
 * their guid references into local row ids. handleRemoteMedia first applies the baby's media
 * opt-in values. It then upserts memories, then photos and videos, linking them to memory ids, and
 * adds every local photo and video row of the baby to the guid maps. Last it upserts notes with
 * their attachments, favorites, watch-me-grow entries and words through those maps. Each table is
 * written by an update on guid with an insert when no row matched, inside one transaction per
 * table, and synced rows are stored with dirty 0. mapExistingLocalMapping later reuses the
 * returned maps to fill in ids for rows that still lack them.
 */
package com.beltenex.baby.photo;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Favorites;
import com.beltenex.baby.database.objects.GrowthTracker;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Notes;
import com.beltenex.baby.database.objects.NotesAttachments;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.database.objects.Words;
import com.beltenex.baby.papix.PapiObject;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods, and every database call goes through the database manager returned by
 * Application.get(); the private constructor keeps it from being instantiated.
 */
public final class MediaDataManager {

    private MediaDataManager() {
    }

    /**
     * The order of steps carries the data dependencies: memory ids must exist before photos and
     * videos are linked to them, and the photo and video maps must be complete before notes,
     * favorites, watch-me-grow and words resolve their media guids. baby must be non-null because
     * its id is read directly. The returned Pair holds the photo map first and the video map
     * second, both already extended with the baby's local rows, so a caller can hand them to
     * mapExistingLocalMapping.
     */
    public static Pair<Map<String, Integer>, Map<String, Integer>> handleRemoteMedia(
            Context context,
            Babies baby,
            BabyData babyData,
            List<Notes> notes,
            List<NotesAttachments> notesAttachments,
            List<Favorites> favorites,
            List<Memories> memories,
            List<Photos> photos,
            List<WatchMeGrow> watchMegrows,
            List<Words> wordsList,
            List<Videos> videos
    ) {
        // The opt-in update runs before any media row is written, so any photo marking it triggers
        // happens before this sync's photos are upserted.
        updateBabyData(context, baby, babyData);

        // The long id is narrowed to int once and that int is passed to every later step.
        int babyId = (int) baby.getId();
        // The memory map covers the remote memories plus every local system and custom memory, not
        // only the ones in this batch.
        Map<String, Integer> memoryGuidToId = onRemoteMemories(baby, memories);
        // Photos and videos are written before anything that references them, so the guid-to-id
        // maps built from them point at rows that already exist.
        Map<String, Integer> guidToLocalPhotoId = onRemotePhotos(photos, memoryGuidToId, babyId);
        Map<String, Integer> guidToLocalVideoId = onRemoteVideos(videos, memoryGuidToId, babyId);

        // add local photos to guidToLocalPhotoId so associations can also resolve to local photos
        addLocalPhotos(guidToLocalPhotoId, babyId);

        // add local videos the same way.
        addLocalVideos(guidToLocalVideoId, babyId);

        // From here on, media references in notes, favorites, watch-me-grow and words resolve
        // against both freshly synced and older local photos and videos.
        onRemoteNoteAndAttachments(notes, notesAttachments, guidToLocalPhotoId, guidToLocalVideoId, babyId);
        onRemoteFavorites(favorites, guidToLocalPhotoId, guidToLocalVideoId, babyId);
        onRemoteWatchMeGrow(watchMegrows, guidToLocalPhotoId, babyId);
        onRemoteWords(wordsList, guidToLocalPhotoId, guidToLocalVideoId, babyId);

        return new Pair<>(guidToLocalPhotoId, guidToLocalVideoId);
    }

    // fill in local media ids for records still missing them
    public static void mapExistingLocalMapping(Map<String, Integer> guidToLocalPhotoId, Map<String, Integer> guidToLocalVideoId) {
        // Each mapper runs its own query for rows lacking a local id and its own transaction, so
        // if a later mapper throws, the updates of the earlier ones stay committed.
        mapFavorite(guidToLocalPhotoId, guidToLocalVideoId);
        mapWords(guidToLocalPhotoId, guidToLocalVideoId);
        mapWatchMeGrow(guidToLocalPhotoId);
        mapNoteAttachments(guidToLocalPhotoId, guidToLocalVideoId);
        mapGrowthTracker(guidToLocalPhotoId);
    }

    /**
     * Loads growth tracker rows that have no local photo id, lets each resolve its photo guid
     * through the map, and writes it back by guid. Only an update is issued because the rows
     * already exist locally; rows with a null or empty guid are skipped because the update could
     * not target them.
     */
    private static void mapGrowthTracker(Map<String, Integer> guidToLocalPhotoId) {
        List<GrowthTracker> growthTrackerList = GrowthTracker.findMissingLocalPhotoMapping(Application.get().getDatabaseManager());

        // The write transaction is opened only when at least one row needs mapping.
        if (!growthTrackerList.isEmpty()) {
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();

            try {
                for (GrowthTracker tracker : growthTrackerList) {
                    if (tracker.getGuid() != null && !tracker.getGuid().isEmpty()) {
                        tracker.mapLocal(guidToLocalPhotoId);
                        db.update("growth_tracker", tracker.getContentValues(), "guid = ?", new String[]{tracker.getGuid()});
                    }
                }

                // Reached only if no update threw; otherwise endTransaction in the finally block
                // rolls back the whole batch.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Repairs note attachments whose local ids are missing by resolving their parent notes in one
     * batched lookup. The set removes duplicate note guids, so three attachments of the same note
     * cost one lookup entry, and attachments with a null note guid add nothing.
     */
    private static void mapNoteAttachments(Map<String, Integer> guidToLocalPhotoId, Map<String, Integer> guidToLocalVideoId) {
        List<NotesAttachments> notesAttachmentsList = NotesAttachments.findMissingLocalMapping(Application.get().getDatabaseManager());
        Set<String> notesGuidSet = new HashSet<>();

        for (NotesAttachments attachment : notesAttachmentsList) {
            if (attachment.getNoteGuid() != null) {
                notesGuidSet.add(attachment.getNoteGuid());
            }
        }

        // The set is built before this check, but with an empty list it stays empty and nothing
        // else happens.
        if (!notesAttachmentsList.isEmpty()) {
            // step 1: Get the local ids of the notes the attachments belong to
            List<String> noteGuids = new ArrayList<>(notesGuidSet);
            // Note guids that have no local note row are simply absent from the returned map.
            Map<String, Integer> notesGuidAndLocalId = getNoteGuidToLocalId(noteGuids);

            // step 2: Handle the attachments
            handleNotesAttachments(notesAttachmentsList, notesGuidAndLocalId, guidToLocalPhotoId, guidToLocalVideoId);
        }
    }

    /**
     * Same pattern as the growth tracker repair: rows lacking a local photo id are mapped through
     * the photo map and updated by guid in one transaction.
     */
    private static void mapWatchMeGrow(Map<String, Integer> guidToLocalPhotoId) {
        List<WatchMeGrow> watchMeGrowList = WatchMeGrow.findMissingLocalPhotoMapping(Application.get().getDatabaseManager());

        if (!watchMeGrowList.isEmpty()) {
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();

            try {
                for (WatchMeGrow watchMeGrow : watchMeGrowList) {
                    if (watchMeGrow.getGuid() != null && !watchMeGrow.getGuid().isEmpty()) {
                        watchMeGrow.mapLocal(guidToLocalPhotoId);
                        db.update("watch_me_grow", watchMeGrow.getContentValues(), "guid = ?", new String[]{watchMeGrow.getGuid()});
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Words can lack a local photo id, a video id or both. Both lists are pooled, so a word
     * missing both ids appears twice and is mapped and updated once for each list, with both maps
     * passed each time.
     */
    private static void mapWords(Map<String, Integer> guidToLocalPhotoId, Map<String, Integer> guidToLocalVideoId) {
        List<Words> wordsListForMissingPhotoMapping = Words.findMissingLocalPhotoMapping(Application.get().getDatabaseManager());
        List<Words> wordsListForMissingVideoMapping = Words.findMissingLocalVideoMapping(Application.get().getDatabaseManager());
        List<Words> wordsList = new ArrayList<>();

        // pool words
        wordsList.addAll(wordsListForMissingPhotoMapping);
        wordsList.addAll(wordsListForMissingVideoMapping);

        if (!wordsList.isEmpty()) {
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();
            try {
                for (Words words : wordsList) {
                    if (words.getGuid() != null && !words.getGuid().isEmpty()) {
                        words.mapLocal(guidToLocalPhotoId, guidToLocalVideoId);
                        db.update("words", words.getContentValues(), "guid = ?", new String[]{words.getGuid()});
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Mirrors mapWords for favorites: the two missing-mapping queries are pooled, and each
     * favorite with a guid is mapped through both maps and written back by guid inside one
     * transaction.
     */
    private static void mapFavorite(Map<String, Integer> guidToLocalPhotoId, Map<String, Integer> guidToLocalVideoId) {
        // get favorites without a local photo or video mapping
        List<Favorites> favoritesListForMissingPhotoMapping = Favorites.findMissingLocalPhotoMapping(Application.get().getDatabaseManager());
        List<Favorites> favoritesListForMissingVideoMapping = Favorites.findMissingLocalVideoMapping(Application.get().getDatabaseManager());
        List<Favorites> favoritesList = new ArrayList<>();

        // pool favorites
        favoritesList.addAll(favoritesListForMissingPhotoMapping);
        favoritesList.addAll(favoritesListForMissingVideoMapping);

        if (!favoritesList.isEmpty()) {
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();
            try {
                for (Favorites fav : favoritesList) {
                    if (fav.getGuid() != null && !fav.getGuid().isEmpty()) {
                        fav.mapLocal(guidToLocalPhotoId, guidToLocalVideoId);
                        db.update("favorites", fav.getContentValues(), "guid = ?", new String[]{fav.getGuid()});
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Does nothing when babyData is null or no local baby has this id. Otherwise it saves the
     * server's opt-in flag and date onto the local baby and then compares them with the values
     * captured beforehand. Worked cases: a local flag of 0 with a server flag of 1 counts as
     * opting in, 1 with 0 counts as opting out, and -1 with 0 counts as neither, because opting
     * out requires a local value of exactly 1.
     */
    private static void updateBabyData(Context context, Babies baby, BabyData babyData) {
        if (babyData != null) {
            Babies localBaby = Babies.getBabyWithId("" + baby.getId());

            if (localBaby != null) {
                // Captured before the setters below overwrite them, since the comparisons need the
                // pre-sync values.
                int mediaOwnerOptInLocal = localBaby.getMediaOptIn();
                long optInDateLocal = localBaby.getOptInDate();

                // update local values with the user response from API.
                localBaby.setMediaOptIn(babyData.isMediaOwnerOptIn());
                localBaby.setOptInDate(babyData.getOptInDate());
                // The save happens before the owner check, so the owner's baby row also receives
                // the server values; the isOwner test only gates the follow-up actions.
                localBaby.save();

                // the owner's own settings are not taken from the server.
                if (!localBaby.isOwner()) {

                    // check whether the owner's opt-in date changed while opted in
                    boolean ownerForgotAndRemembered = didOwnerOptOutThenBackIn(localBaby, optInDateLocal);

                    // see if the user opted in
                    boolean ownerOptedIn =
                            mediaOwnerOptInLocal <= 0 && babyData.isMediaOwnerOptIn() > 0;

                    // see if the user opted out.
                    boolean ownerOptedOut =
                            mediaOwnerOptInLocal == 1 && babyData.isMediaOwnerOptIn() == 0;

                    // Opting out also leads to the bulk-upload refresh, but only opting in or a
                    // changed opt-in date marks photos for backup.
                    if (ownerOptedIn || ownerOptedOut || ownerForgotAndRemembered) {
                        // the owner (re)opted in: mark everything for backup again
                        if ((ownerForgotAndRemembered || ownerOptedIn) && context != null) {
                            // The upload flag is set for the server id obtained from BabyUtils,
                            // and every photo of this baby is then flagged as needing backup.
                            BulkUpload instance = BulkUpload.getInstance(context);
                            instance.setShouldBulkUpload(BabyUtils.getServerId(context), true);
                            PhotoDataManager.getInstance(context).setAllPhotosForBabiesToNeedBackup(localBaby);
                        }

                        // The refresh is handed to Operation.runSerialInBackground as a Runnable
                        // that captures context; it is skipped when no Context was supplied.
                        if (context != null) {
                            // rebuild the bulk upload as we've pulled opt-in changes
                            // from the server.
                            Operation.runSerialInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    BulkUpload.getInstance(context).refreshBulkUpload();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * The two comparisons together are true whenever the new date differs from the old one in
     * either direction, so the result means the baby is opted in now and its opt-in date changed.
     * For example, an old date of 100 and a new date of 200 while opted in gives true, while equal
     * dates give false. baby must already hold the saved server values.
     */
    private static boolean didOwnerOptOutThenBackIn(Babies baby, long mediaOwnerOptInDateLocal) {
        boolean outsideWindow = baby.getOptInDate() > mediaOwnerOptInDateLocal;
        boolean insideWindow = baby.getOptInDate() < mediaOwnerOptInDateLocal;
        return baby.getMediaOptInBool() && (outsideWindow || insideWindow);
    }

    /**
     * Notes are upserted before the guid lookup so that newly inserted notes already have local
     * ids when their attachments resolve their parent note.
     */
    private static void onRemoteNoteAndAttachments(List<Notes> notes, List<NotesAttachments> notesAttachments, Map<String, Integer> guidToLocalPhotoId, Map<String, Integer> guidToLocalVideoId, long babyId) {
        insertOrUpdateNotes(notes, (int) babyId);
        Map<String, Integer> notesGuidAndLocalId = getNoteGuidToLocalId(getNoteGuids(notes));
        handleNotesAttachments(notesAttachments, notesGuidAndLocalId, guidToLocalPhotoId, guidToLocalVideoId);
    }

    /**
     * Upserts attachments by guid after mapLocal has resolved their note, photo and video
     * references. Unlike photos, the same ContentValues are used for both the update and the
     * insert, so a matched row gets every column overwritten. A null or empty list opens no
     * transaction.
     */
    private static void handleNotesAttachments(List<NotesAttachments> notesAttachments, Map<String, Integer> notesGuidAndLocalId, Map<String, Integer> guidToLocalPhotoId, Map<String, Integer> guidToLocalVideoId) {
        if (notesAttachments != null && !notesAttachments.isEmpty()) {
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();

            try {
                for (NotesAttachments notesAttachment : notesAttachments) {
                    if (notesAttachment.getGuid() != null && !notesAttachment.getGuid().isEmpty()) {
                        notesAttachment.mapLocal(notesGuidAndLocalId, guidToLocalPhotoId, guidToLocalVideoId);
                        notesAttachment.setDirty(0);
                        ContentValues cv = notesAttachment.getContentValues();
                        int update = db.update("notes_attachments", cv, "guid = ?", new String[]{notesAttachment.getGuid()});

                        // Zero updated rows means no attachment with this guid exists yet, so a
                        // new row is inserted.
                        if (update == 0) {
                            db.insert("notes_attachments", null, cv);
                        }
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Resolves note guids to local row ids in batches produced by BabyUtils.getBatches, so each
     * query carries one batch of guids as its arguments. Guids with no matching local note are
     * absent from the map.
     */
    private static Map<String, Integer> getNoteGuidToLocalId(List<String> noteGuids) {
        Map<String, Integer> notesGuidAndLocalId = new HashMap<>();

        for (List<String> batch : BabyUtils.getBatches(noteGuids)) {
            List<Notes> notesList = Notes.findManyByGuid(
                    Application.get().getDatabaseManager(),
                    null,
                    batch.toArray(new String[batch.size()])
            );

            for (Notes note : notesList) {
                // Local ids are stored as int, so the long row id is narrowed here, the same as
                // for every other map in this class.
                notesGuidAndLocalId.put(note.getGuid(), (int) note.getId());
            }
        }
        return notesGuidAndLocalId;
    }

    /**
     * baby id and dirty 0 are set on each note before its ContentValues are built, so both the
     * update and the fallback insert store them.
     */
    private static void insertOrUpdateNotes(List<Notes> notes, int babyId) {
        if (notes != null && !notes.isEmpty()) {
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();

            try {
                for (Notes note : notes) {
                    if (note.getGuid() != null && !note.getGuid().isEmpty()) {
                        note.setDirty(0);
                        note.setBabyId(babyId);
                        ContentValues cv = note.getContentValues();
                        int update = db.update("notes", cv, "guid = ?", new String[]{note.getGuid()});

                        if (update == 0) {
                            db.insert("notes", null, cv);
                        }
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Null or empty guids are copied as they are; insertOrUpdateNotes skipped those notes, so they
     * find no row in the lookup.
     */
    private static List<String> getNoteGuids(List<Notes> notes) {
        List<String> noteGuids = new ArrayList<>();
        for (Notes note : notes) {
            noteGuids.add(note.getGuid());
        }

        return noteGuids;
    }

    /**
     * Each remote memory is stored with user-created set to 1, so the later custom-memory pass
     * that reads user-created 1 rows includes them again.
     */
    private static void allRemoteMemoriesAreUserCreated(Memories memory) {
        memory.setUserCreated(1);
    }

    /**
     * Photos are updated with the local-only columns stripped, so path, URL, backup and
     * date-source values already stored on the device survive a sync. A new row is inserted with
     * the full set. After the transaction, the guid map is read back from the photos table, and
     * the baby's profile photo fields are updated from the association masks of this batch.
     */
    private static Map<String, Integer> onRemotePhotos(List<Photos> photos, Map<String, Integer> memoryGuidToId, int babyId) {
        if (photos != null && !photos.isEmpty()) {
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();

            try {
                for (Photos photo : photos) {
                    // guard against nulls from the server in case of logical error.
                    if (photo.getGuid() != null && !photo.getGuid().isEmpty()) {
                        // This runs before the ContentValues are built, so any memory id it sets
                        // on the photo is stored with the row.
                        Memories.mapMediaMemoryGuidToLocalId(photo, memoryGuidToId, babyId);

                        // clear the dirty flag and set it in the object
                        photo.setDirty(0);

                        // update/insert as need be with the remote values overwriting local.
                        ContentValues values = photo.getContentValues();

                        // drop the local-only values so an update does not overwrite them.
                        values.remove("local_url");
                        values.remove("remote_url");
                        values.remove("thumbnail_local_url");
                        values.remove("thumbnail_remote_url");
                        values.remove("small_url");
                        values.remove("medium_url");
                        values.remove("large_url");
                        values.remove("backed_up");
                        values.remove("use_server_create_date");

                        // update/insert logic to avoid constraint violations
                        int updateCount = db.update(
                                "photos",
                                values,
                                "guid = ?",
                                new String[]{photo.getGuid()}
                        );

                        // if no update took place, do the insert with a full set of values
                        if (updateCount == 0) {
                            // A fresh getContentValues call is needed here because the earlier
                            // values had the local-only columns removed, and a new row should
                            // carry them.
                            db.insert("photos", null, photo.getContentValues());
                        }
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // get the guid / id mapping
        Map<String, Integer> guidToLocalId = getGuidToLocalId(photos);

        // update the baby's profile photo from the remote photos
        updateBabyPhotoGuid(photos, guidToLocalId, babyId);
        // The map holds only guids found in the photos table after the writes, so a photo skipped
        // for having no guid is absent.
        return guidToLocalId;
    }

    /**
     * Adds every photo of this baby that has a guid, including photos created on the device. An
     * entry already put by the remote step is overwritten with the id read from the same table.
     */
    private static void addLocalPhotos(Map<String, Integer> guidToLocalPhotoId, int babyId) {
        List<Photos> photos = Photos.getPhotoListWithBabyId(Application.get().getDatabaseManager(), babyId);

        for (Photos object : photos) {
            if (object.getGuid() != null && !object.getGuid().isEmpty()) {
                guidToLocalPhotoId.put(object.getGuid(), (int) object.getId());
            }
        }
    }

    /**
     * Same as addLocalPhotos for the videos table, so note, favorite and word references to
     * device-only videos can resolve.
     */
    private static void addLocalVideos(Map<String, Integer> guidToLocalVideoId, int babyId) {
        List<Videos> videos = Videos.getVideoListWithBabyId(Application.get().getDatabaseManager(), babyId);

        for (Videos object : videos) {
            if (object.getGuid() != null && !object.getGuid().isEmpty()) {
                guidToLocalVideoId.put(object.getGuid(), (int) object.getId());
            }
        }
    }

    /**
     * Uses the same strip-then-update scheme as photos but removes fewer columns: the sized URLs
     * and backed_up are not dropped, so an update on an existing video overwrites them with the
     * server's values.
     */
    private static Map<String, Integer> onRemoteVideos(List<Videos> videos, Map<String, Integer> memoryGuidToId, int babyId) {
        if (videos != null && !videos.isEmpty()) {
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();
            try {
                for (Videos video : videos) {
                    if (video.getGuid() != null && !video.getGuid().isEmpty()) {
                        Memories.mapMediaMemoryGuidToLocalId(video, memoryGuidToId, babyId);

                        // clear the dirty flag and set it in the object
                        video.setDirty(0);

                        // update/insert as need be with the remote values overwriting local
                        ContentValues values = video.getContentValues();

                        // drop the local-only values so an update does not overwrite them.
                        values.remove("local_url");
                        values.remove("remote_url");
                        values.remove("thumbnail_local_url");
                        values.remove("thumbnail_remote_url");
                        values.remove("use_server_create_date");

                        // update/insert logic to avoid constraint violations
                        int updateCount = db.update(
                                "videos",
                                values,
                                "guid = ?",
                                new String[]{video.getGuid()}
                        );

                        // if no update took place, do the insert with a full set of values
                        if (updateCount == 0) {
                            // Full values, including the stripped local URL columns, are used for
                            // a first insert.
                            db.insert("videos", null, video.getContentValues());
                        }
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // get the guid / id mapping
        return getGuidToLocalId(videos);
    }

    /**
     * Builds a guid-to-local-id map for a list of Photos or Videos by querying the matching table
     * in batches. Elements that are not PapiObject contribute no guid. An empty list, or one whose
     * first element is neither type, yields an empty map.
     */
    private static Map<String, Integer> getGuidToLocalId(List<?> objects) {
        Map<String, Integer> mappingMap = new HashMap<>();

        if (objects.size() > 0) {
            List<String> guids = new ArrayList<>();

            for (Object object : objects) {
                if (object instanceof PapiObject) {
                    guids.add(((PapiObject) object).getGuid());
                }
            }

            // The type of the first element picks the table for the whole list; for example, a
            // list starting with a Photos object is looked up only in Photos.
            if (objects.get(0) instanceof Photos) {
                for (List<String> batch : BabyUtils.getBatches(guids)) {
                    List<Photos> results = Photos.findManyByGuid(Application.get().getDatabaseManager(), null, batch.toArray(new String[batch.size()]));

                    for (Photos result : results) {
                        mappingMap.put(result.getGuid(), (int) result.getId());
                    }
                }
            } else if (objects.get(0) instanceof Videos) {
                for (List<String> batch : BabyUtils.getBatches(guids)) {
                    List<Videos> results = Videos.findManyByGuid(Application.get().getDatabaseManager(), null, batch.toArray(new String[batch.size()]));

                    for (Videos video : results) {
                        mappingMap.put(video.getGuid(), (int) video.getId());
                    }
                }
            }
        }

        return mappingMap;
    }

    /**
     * Stores the guid as given and the id, or 0 when the id is null. For example, a profile photo
     * whose guid was not found in the mapping keeps its guid but gets id 0.
     */
    private static void setPhotoGuid(long babyId, String photoGuid, Integer photoId) {
        Babies baby = BabyDataManager.getBabyWithId(babyId + "");

        if (baby != null) {
            baby.setPhotoGuid(photoGuid);

            if (photoId != null) {
                baby.setPhotoId(photoId);
            } else {
                baby.setPhotoId(0);
            }

            baby.save();
        }
    }

    /**
     * Returns null both when the baby has no photo guid and when no baby row exists.
     */
    private static String getPhotoGuid(long babyId) {
        Babies baby = BabyDataManager.getBabyWithId(babyId + "");

        if (baby != null) {
            return baby.getPhotoGuid();
        }

        return null;
    }

    /**
     * Bit 2 of the mask marks the profile photo: a mask of 6 gives 6 & 2 = 2 and is chosen, while
     * a mask of 5 gives 0. The current guid is read once before the loop, so clearing only happens
     * for the photo that was the profile photo when the loop started. Each match saves
     * immediately, so if several photos carry the bit the last one wins.
     */
    private static void updateBabyPhotoGuid(List<Photos> photos, Map<String, Integer> mapping, long babyId) {
        if (photos != null && !photos.isEmpty() && mapping != null) {
            String currentBabyPhotoGuid = getPhotoGuid(babyId);

            for (Photos photo : photos) {
                // bit 2 of the association mask marks the baby's profile photo
                if ((photo.getAssociationMask() & 2) == 2) {
                    setPhotoGuid(babyId, photo.getGuid(), mapping.get(photo.getGuid()));
                } else {
                    // unset the photo guid / id
                    if (photo.getGuid() != null && currentBabyPhotoGuid != null && photo.getGuid().equals(currentBabyPhotoGuid)) {
                        // Clears both fields; the 0 is boxed and stored as the id.
                        setPhotoGuid(babyId, null, 0);
                    }
                }
            }
        }
    }

    /**
     * Every remote memory with a guid is stamped with the remote baby's guid and marked
     * user-created before it is upserted by guid. The same ContentValues serve both the update and
     * the insert.
     */
    private static Map<String, Integer> onRemoteMemories(Babies babyRemote, List<Memories> memories) {
        if (memories != null && !memories.isEmpty()) {
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();
            try {
                for (Memories memory : memories) {
                    // guard against nulls from the server in case of logical error.
                    if (memory.getGuid() != null && !memory.getGuid().isEmpty()) {
                        allRemoteMemoriesAreUserCreated(memory);
                        memory.setBabyGuid(babyRemote.getGuid());

                        // clear the dirty flag and set it in the object before put
                        memory.setDirty(0);

                        // update/insert as need be with the remote values overwriting local
                        ContentValues values = memory.getContentValues();

                        // update/insert logic to avoid constraint violations
                        int updateCount = db.update(
                                "memories",
                                values,
                                "guid = ?",
                                new String[]{memory.getGuid()}
                        );

                        // if no update took place, do the insert with a full set of values
                        if (updateCount == 0) {
                            db.insert("memories", null, values);
                        }
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // lookup ids
        return getMemoriesGuidToId(memories);
    }

    /**
     * Adds every local memory with user-created 0, for any baby, to the map; a guid already
     * present is overwritten with this row's id.
     */
    private static void addSystemMemoryMapping(Map<String, Integer> idForIdLookup) {
        // get local system memories and compile an id mapping
        List<Memories> systemMemories = Memories.findManyByUserCreated(Application.get().getDatabaseManager(), 0);

        for (Memories mem : systemMemories) {
            long id = mem.getId();
            String guid = mem.getGuid();
            idForIdLookup.put(guid, (int) id);
        }
    }

    /**
     * Remote memory guids are resolved in batches first, then system memories and custom memories
     * are added. Because remote memories were saved as user-created, the custom pass re-adds them
     * with the same ids. This method iterates the list directly and does not check it for null.
     */
    private static Map<String, Integer> getMemoriesGuidToId(List<Memories> memories) {
        Map<String, Integer> idForIdLookup = new HashMap<>();
        List<String> memGuids = new ArrayList<>();

        for (Memories mem : memories) {
            memGuids.add(mem.getGuid());
        }

        for (List<String> batch : BabyUtils.getBatches(memGuids)) {
            List<Memories> mems = Memories.findManyByGuid(
                    Application.get().getDatabaseManager(),
                    null,
                    batch.toArray(new String[batch.size()])
            );

            for (Memories mem : mems) {
                long id = mem.getId();
                String guid = mem.getGuid();
                idForIdLookup.put(guid, (int) id);
            }
        }

        // add local system and custom memories to the id mapping
        addSystemMemoryMapping(idForIdLookup);
        addLocalCustomMemoryMapping(idForIdLookup);
        return idForIdLookup;
    }

    /**
     * Adds every local memory with user-created 1 to the map, which includes the remote ones just
     * saved.
     */
    private static void addLocalCustomMemoryMapping(Map<String, Integer> idForIdLookup) {
        // get local custom memories and compile an id mapping
        List<Memories> customMemories = Memories.findManyByUserCreated(Application.get().getDatabaseManager(), 1);

        for (Memories mem : customMemories) {
            long id = mem.getId();
            String guid = mem.getGuid();
            idForIdLookup.put(guid, (int) id);
        }
    }

    /**
     * Each entry is mapped to its local photo id, assigned to this baby, marked clean and upserted
     * by guid with the same values. clearMatching runs only after a non-empty batch has committed.
     */
    private static void onRemoteWatchMeGrow(List<WatchMeGrow> watchMegrows, Map<String, Integer> guidToLocalPhotoId, long babyId) {
        if (watchMegrows != null && !watchMegrows.isEmpty()) {
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();

            try {
                for (WatchMeGrow watchMeGrow : watchMegrows) {
                    // guard against nulls from the server in case of logical error.
                    if (watchMeGrow.getGuid() != null && !watchMeGrow.getGuid().isEmpty()) {
                        // map the local photo id and set the baby
                        watchMeGrow.mapLocal(guidToLocalPhotoId);
                        watchMeGrow.setBabyId((int) babyId);

                        // clear the dirty flag and set it in the object before put
                        watchMeGrow.setDirty(0);

                        // update/insert as need be with the remote values overwriting local
                        ContentValues values = watchMeGrow.getContentValues();

                        // update/insert logic to avoid constraint violations
                        int updateCount = db.update(
                                "watch_me_grow",
                                values,
                                "guid = ?",
                                new String[]{watchMeGrow.getGuid()}
                        );

                        // if no update took place, do the insert with a full set of values
                        if (updateCount == 0) {
                            db.insert("watch_me_grow", null, values);
                        }
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            clearMatching(babyId);
        }
    }

    /**
     * For each dirty watch-me-grow entry of this baby, builds the entry's week-id guid and looks
     * for a row with that guid. If that row is clean, has a different id, and the dirty entry's
     * own guid is exactly 36 characters long, the dirty entry is marked clean and saved. Any
     * exception is caught and printed, so a failure here does not abort the sync.
     */
    private static void clearMatching(long babyId) {
        try {
            Babies babyTmp = BabyDataManager.getBabyWithId(babyId + "");
            if (babyTmp != null) {
                // find dirty entries whose week-id entry already exists clean under another id.
                List<WatchMeGrow> growList = WatchMeGrow.findManyDirty(Application.get().getDatabaseManager(), babyId);

                if (growList.size() > 0) {
                    for (WatchMeGrow grow : growList) {
                        // The week-id guid is derived from the baby record, which is why the baby
                        // is loaded first and a missing baby skips the whole pass.
                        String guid = grow.generateWeekIdGuid(babyTmp);
                        WatchMeGrow sibling = WatchMeGrow.findOneByGuid(Application.get().getDatabaseManager(), guid);

                        if (sibling != null) {
                            boolean foundMatchingSibling = grow.getGuid() != null && grow.getGuid().length() == 36;
                            boolean idsDontMatch = sibling.getId() != grow.getId();
                            boolean siblingIsClean = sibling.getDirty() == 0;
                            // All three conditions must hold: for example, a sibling that is
                            // itself dirty leaves the entry unchanged.
                            boolean clearPossibility = siblingIsClean && idsDontMatch && foundMatchingSibling;

                            if (clearPossibility) {
                                grow.setDirty(0);
                                grow.save();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same upsert pattern as watch-me-grow, except that media references resolve through both the
     * photo and video maps and there is no clean-up pass afterwards.
     */
    private static void onRemoteFavorites(List<Favorites> favorites, Map<String, Integer> guidToLocalPhotoId, Map<String, Integer> guidToLocalVideoId, long babyId) {
        if (favorites != null && !favorites.isEmpty()) {
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();

            try {
                for (Favorites favorite : favorites) {
                    // guard against nulls from the server in case of logical error.
                    if (favorite.getGuid() != null && !favorite.getGuid().isEmpty()) {
                        // map the local photo / video ids and set the baby
                        favorite.mapLocal(guidToLocalPhotoId, guidToLocalVideoId);
                        favorite.setBabyId((int) babyId);

                        // clear the dirty flag and set it in the object before put
                        favorite.setDirty(0);

                        // update/insert as need be with the remote values overwriting local
                        ContentValues values = favorite.getContentValues();

                        // update/insert logic to avoid constraint violations
                        int updateCount = db.update(
                                "favorites",
                                values,
                                "guid = ?",
                                new String[]{favorite.getGuid()}
                        );

                        // if no update took place, do the insert with a full set of values
                        if (updateCount == 0) {
                            db.insert("favorites", null, values);
                        }
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Before each upsert the existing row is read; if it has a video guid and a video id above 0,
     * that pre-sync copy is kept. After the commit each kept word is read again, and if it now
     * lacks a photo guid or has photo id 0, the saved video guid and id are written back. For
     * example, a stored row with video id 12 that comes back with photo id 0 gets video id 12
     * restored.
     */
    private static void onRemoteWords(List<Words> wordsList, Map<String, Integer> guidToLocalPhotoId, Map<String, Integer> guidToLocalVideoId, long babyId) {
        if (wordsList != null && !wordsList.isEmpty()) {
            List<Words> conflictedWordsList = new ArrayList<>();
            SQLiteDatabase db = Application.get().getDatabaseManager().getWritableDatabase();
            db.beginTransaction();

            try {
                for (Words words : wordsList) {
                    // guard against nulls from the server in case of logical error.
                    if (words.getGuid() != null && !words.getGuid().isEmpty()) {
                        // map the local photo / video ids and set the baby
                        words.mapLocal(guidToLocalPhotoId, guidToLocalVideoId);
                        words.setBabyId((int) babyId);

                        // clear the dirty flag and set it in the object before put
                        words.setDirty(0);

                        // check for existing entries with the same GUID and merge if need be.
                        Words wordsTmp = Words.findEntryByGuid(Application.get().getDatabaseManager(), words.getGuid());

                        // get the potential video conflicts
                        boolean videoConflicts = wordsTmp != null && wordsTmp.getVideoGuid() != null && wordsTmp.getVideoId() > 0;

                        if (videoConflicts) {
                            conflictedWordsList.add(wordsTmp);
                        }

                        // update/insert as need be with the remote values overwriting local
                        ContentValues values = words.getContentValues();

                        // update/insert logic to avoid constraint violations
                        int updateCount = db.update(
                                "words",
                                values,
                                "guid = ?",
                                new String[]{words.getGuid()}
                        );

                        // if no update took place, do the insert with a full set of values
                        if (updateCount == 0) {
                            db.insert("words", null, values);
                        }
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // process the conflicted media
            if (conflictedWordsList.size() > 0) {
                // These reads and saves run after the transaction has ended, each as its own
                // write.
                for (Words words : conflictedWordsList) {
                    boolean shouldUpdate = false;
                    Words wordsTmp = Words.findEntryByGuid(Application.get().getDatabaseManager(), words.getGuid());

                    // The restore only applies to rows that now have no photo mapping, so a word
                    // that resolved a photo keeps the server's video values.
                    if (wordsTmp != null && (wordsTmp.getPhotoGuid() == null || wordsTmp.getPhotoId() == 0)) {
                        shouldUpdate = true;
                    }

                    if (shouldUpdate) {
                        wordsTmp.setVideoGuid(words.getVideoGuid());
                        wordsTmp.setVideoId(words.getVideoId());
                        wordsTmp.save();
                    }
                }
            }
        }
    }
}
