/*
 * Static helpers over the app's local SQLite tables, all reached through
 * Application.get().getDatabaseManager(). Per-day readers load the selected baby id from the
 * "preference_selected_baby" setting (default "1"), fetch one day's diaper, feeding or sleep rows
 * and drop those whose deleted flag is set; the two total methods sum net durations over today's
 * rows from those readers. The getDirty* methods collect a baby's rows whose dirty flag is
 * positive, sorting feeding, sleep and diaper lists newest first. The replace* methods write a
 * given list back row by row inside one transaction, clearing each dirty flag and replacing any
 * stored row with the same guid.
 */
package com.beltenex.baby.database.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.Favorites;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.GrowthTracker;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Notes;
import com.beltenex.baby.database.objects.NotesAttachments;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.database.objects.Words;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds no state; every method is static, so the private constructor below only stops instances
 * being made.
 */
public final class TrackingDataManager {

    private TrackingDataManager() { }
    /**
     * Sums net sleep for the current baby over today's entries: each entry adds end minus start
     * minus its total pause time. For example, start 1000, end 5000 and pause 500 add 3500.
     * Returns 0 when context is null or no entries exist.
     */
    public static long getTotalSleepTimeForCurrentBaby(final Context context) {
        long totalSleepTime = 0;
        if (context != null) {
            List<SleepTracker> sleepTrackers = getCurrentBabySleepingEntries(context, DateUtil.getNowInMillis());
            // getCurrentBabySleepingEntries returns null only when context is null, which the
            // outer check already rules out, so this guard never skips a non-null list.
            if (sleepTrackers != null) {
                for (SleepTracker sleep : sleepTrackers) {
                    long sleepTime = sleep.getSleepEnd()
                        - sleep.getSleepStart()
                        - (long) sleep.getTotalPauseTime();
                    // A negative net time, such as end 4000, start 3000 and pause 1500 giving
                    // -500, adds nothing instead of lowering the total.
                    totalSleepTime += (sleepTime > 0 ) ? sleepTime : 0;
                }
            }
        }
        return totalSleepTime;
    }

    /**
     * Same calculation as the sleep total, but over today's nursing rows (source ids 1 and 2). No
     * null check is needed because getCurrentBabyNursingFeedEntries always returns a list,
     * possibly empty.
     */
    public static long getTotalNursingTimeForCurrentBaby(final Context context) {
        long totalNursingTime = 0;
        if (context != null) {
            List<FeedingTracker> feedingTrackers = getCurrentBabyNursingFeedEntries(context, DateUtil.getNowInMillis());
            for (FeedingTracker feed : feedingTrackers) {
                long nursingTime = feed.getFeedingEnd()
                    - feed.getFeedingStart()
                    - (long) feed.getTotalPauseTime();
                totalNursingTime += (nursingTime > 0 ) ? nursingTime : 0;
            }
        }
        return totalNursingTime;
    }

    /**
     * Returns null, not an empty list, when context is null, so callers must check for it;
     * otherwise returns that day's non-deleted diaper rows in the order the finder gives them. A
     * non-numeric baby id setting makes Integer.parseInt throw NumberFormatException.
     */
    public static List<DiaperTracker> getCurrentBabyDiaperEntries(final Context context, final long selectedDateInMilliSeconds) {
        List<DiaperTracker> diapers = null;
        if (context != null) {
            // The setting is stored as a string and falls back to "1" when unset, so some baby id
            // is always queried.
            final String currentBabyId = Settings.singleton(context).getSetting("preference_selected_baby", "1");
            diapers = new ArrayList<DiaperTracker>();
            final List<DiaperTracker> diaperEntries = DiaperTracker.findSelectedDayByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(currentBabyId), selectedDateInMilliSeconds);
            for (DiaperTracker diaperTracker : diaperEntries ) {
                // Rows with a non-zero deleted flag are soft-deleted and left out of the result.
                if (diaperTracker.getIsDeleted() == 0) {
                    diapers.add(diaperTracker);
                }
            }
        }
        return diapers;
    }

    /**
     * Returns the day's non-deleted feeding rows except nursing ones; it is the exact complement
     * of getCurrentBabyNursingFeedEntries over the same rows. For example, non-deleted rows with
     * source ids 1, 2 and 3 leave only the source-3 row here. Returns an empty list for a null
     * context.
     */
    public static List<FeedingTracker> getCurrentBabyFeedingEntries(final Context context, final long selectedDateInMilliSeconds) {
        final List<FeedingTracker> feedingEntries = new ArrayList<FeedingTracker>();
        if (context != null) {
            final String currentBabyId = Settings.singleton(context).getSetting("preference_selected_baby", "1");
            final List<FeedingTracker> feedingTrackers = FeedingTracker.findSelectedDayByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(currentBabyId), selectedDateInMilliSeconds);
            for (FeedingTracker feedingTracker : feedingTrackers) {
                // source ids 1 and 2 are the nursing entries
                if (feedingTracker.getSourceId() != 1
                        && feedingTracker.getSourceId() != 2
                        && feedingTracker.getIsDeleted() == 0 ) {
                    feedingEntries.add(feedingTracker);
                }
            }
        }
        return feedingEntries;
    }

    /**
     * Keeps only non-deleted rows whose source id is 1 or 2. The parentheses matter: without them
     * the deleted check would bind only to the source-2 test, letting deleted source-1 rows
     * through.
     */
    public static List<FeedingTracker> getCurrentBabyNursingFeedEntries(final Context context, final long selectedDateInMilliSeconds) {
        final List<FeedingTracker> nursingEntries = new ArrayList<FeedingTracker>();
        if (context != null) {
            final String currentBabyId = Settings.singleton(context).getSetting("preference_selected_baby", "1");
            final List<FeedingTracker> feedingTrackers = FeedingTracker.findSelectedDayByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(currentBabyId), selectedDateInMilliSeconds);
            for (FeedingTracker feedingTracker : feedingTrackers) {
                if ((feedingTracker.getSourceId() == 1
                        || feedingTracker.getSourceId() == 2)
                        && feedingTracker.getIsDeleted() == 0) {
                    nursingEntries.add(feedingTracker);
                }
            }
        }
        return nursingEntries;
    }

    /**
     * Like getCurrentBabyDiaperEntries, returns null for a null context and otherwise a fresh list
     * of the day's non-deleted sleep rows.
     */
    public static List<SleepTracker> getCurrentBabySleepingEntries(final Context context, final long selectedDateInMilliSeconds) {
        List<SleepTracker> sleepingEntries = null;
        if (context != null) {
            final String currentBabyId = Settings.singleton(context).getSetting("preference_selected_baby", "1");
            sleepingEntries = new ArrayList<SleepTracker>();
            final List<SleepTracker> sleepTrackers = SleepTracker.findSelectedDayByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(currentBabyId), selectedDateInMilliSeconds);
            for (SleepTracker sleepTracker : sleepTrackers) {
                if (sleepTracker.getIsDeleted() == 0) {
                    sleepingEntries.add(sleepTracker);
                }
            }
        }
        return sleepingEntries;
    }

    /**
     * Returns every note for the baby with a positive dirty flag, in finder order and unsorted.
     * The long id is cast to int, so ids outside int range wrap to a different value.
     */
    public static List<Notes> getDirtyNotes( final long babyId ) {
        final List<Notes> notesList        = new ArrayList<Notes>();
        final List<Notes> ormLitenotesList = Notes.findManyByBabyId( Application.get().getDatabaseManager(), (int)babyId );
        for ( Notes notes : ormLitenotesList ) {
            if ( notes.getDirty() > 0 ) {
                notesList.add( notes );
            }
        }
        return notesList;
    }

    /**
     * Writes incoming notes into the notes table: each gets the given baby id and a cleared dirty
     * flag, then any stored row with its guid is deleted and the note is inserted. Items are
     * changed in the caller's list even if later skipped. A null or empty list opens no
     * transaction.
     */
    public static void replaceNotesData( final List<Notes> notesList, final long babyId ) {
        if ( notesList != null && !notesList.isEmpty() ) {
            final SQLiteDatabase sqLiteDatabase = Application.get().getDatabaseManager().getWritableDatabase();

            sqLiteDatabase.beginTransaction();
            try {
                for ( Notes notes : notesList ) {
                    notes.setBabyId( (int)babyId );
                    notes.setDirty( 0 );
                    // A note with no guid cannot be matched to a stored row, so it is skipped
                    // rather than inserted as an extra copy.
                    if ( notes.getGuid() != null && !notes.getGuid().isEmpty() ) {
                        // Deleting first makes the insert a replacement; when no stored row has
                        // that guid the delete removes nothing and the insert adds a new row.
                        sqLiteDatabase.delete( "notes", "guid = ?", new String[] { notes.getGuid() } );
                        sqLiteDatabase.insert( "notes", null, notes.getContentValues() );
                    }
                }

                // Reached only if every delete and insert ran without an exception; if this line
                // is skipped, endTransaction in the finally block rolls the whole batch back, so
                // either all rows are replaced or none.
                sqLiteDatabase.setTransactionSuccessful();
            }
            finally {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * Same delete-then-insert replacement by guid as replaceNotesData, applied to the
     * feeding_tracker table.
     */
    public static void replaceFeedingData( final List<FeedingTracker> feedingTrackerList, final long babyId ) {
        if ( feedingTrackerList != null && !feedingTrackerList.isEmpty() ) {
            final SQLiteDatabase sqLiteDatabase = Application.get().getDatabaseManager().getWritableDatabase();

            sqLiteDatabase.beginTransaction();
            try {
                for ( FeedingTracker feedingTracker : feedingTrackerList ) {
                    feedingTracker.setBabyId( (int)babyId );
                    feedingTracker.setDirty( 0 );
                    if ( feedingTracker.getGuid() != null && !feedingTracker.getGuid().isEmpty() ) {
                        sqLiteDatabase.delete( "feeding_tracker", "guid = ?", new String[] { feedingTracker.getGuid() } );
                        sqLiteDatabase.insert( "feeding_tracker", null, feedingTracker.getContentValues() );
                    }
                }

                sqLiteDatabase.setTransactionSuccessful();
            }
            finally {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * Collects the baby's feeding rows with a positive dirty flag, then sorts them in place so the
     * latest start comes first.
     */
    public static List<FeedingTracker> getDirtyFeeding( final long babyId ) {
        final List<FeedingTracker> feedingTrackerList        = new ArrayList<FeedingTracker>();
        final List<FeedingTracker> ormLiteFeedingTrackerList = FeedingTracker.findManyByBabyId( Application.get().getDatabaseManager(), (int)babyId );
        for ( FeedingTracker feedingTracker : ormLiteFeedingTrackerList ) {
            if ( feedingTracker.getDirty() > 0 ) {
                feedingTrackerList.add( feedingTracker );
            }
        }

        newestFeedingFirst( feedingTrackerList );

        return feedingTrackerList;
    }

    /**
     * Orders by entry date plus feeding start, descending. For example, entry 1000 with start 500
     * (key 1500) sorts before entry 1000 with start 200 (key 1200). The explicit comparisons avoid
     * casting a long difference to the int result, which could overflow. Collections.sort is
     * stable, so equal keys keep finder order.
     */
    private static void newestFeedingFirst( final List<FeedingTracker> feedingTrackerList) {
        Collections.sort( feedingTrackerList, new Comparator<FeedingTracker>() {
            @Override
            public int compare(FeedingTracker feeding, FeedingTracker t1) {
                final long date1 = feeding.getEntryDate() + feeding.getFeedingStart();
                final long date2= t1.getEntryDate() + t1.getFeedingStart();
                if ( date1 > date2 ) {
                    return -1;
                } else if ( date1 < date2 ) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } );
    }

    /**
     * Collects the baby's sleep rows with a positive dirty flag and sorts them newest first by
     * entry date plus sleep start.
     */
    public static List<SleepTracker> getDirtySleep( final long babyId ) {
        final List<SleepTracker> sleepTrackerList        = new ArrayList<SleepTracker>();
        final List<SleepTracker> ormLiteSleepTrackerList = SleepTracker.findManyByBabyId( Application.get().getDatabaseManager(), (int)babyId );
        for ( SleepTracker sleepTracker : ormLiteSleepTrackerList ) {
            if ( sleepTracker.getDirty() > 0 ) {
                sleepTrackerList.add( sleepTracker );
            }
        }

        newestSleepFirst( sleepTrackerList );

        return sleepTrackerList;
    }

    /**
     * Same descending comparison as newestFeedingFirst, keyed on entry date plus sleep start;
     * equal keys return 0 and keep their relative order.
     */
    private static void newestSleepFirst( final List<SleepTracker> sleepTrackerList ) {
        Collections.sort( sleepTrackerList, new Comparator<SleepTracker>() {
            public int compare( final SleepTracker sleep, final SleepTracker t1 ) {
                final long date1 = sleep.getEntryDate() + sleep.getSleepStart();
                final long date2= t1.getEntryDate() + t1.getSleepStart();
                if ( date1 > date2 ) {
                    return -1;
                } else if ( date1 < date2 ) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } );
    }

    /**
     * Same transactional delete-then-insert replacement by guid, applied to the sleep_tracker
     * table; rows without a guid are skipped.
     */
    public static void replaceSleepData( final List<SleepTracker> sleepTrackerList, final long babyId ) {
        if ( sleepTrackerList != null && !sleepTrackerList.isEmpty() ) {
            final SQLiteDatabase sqLiteDatabase = Application.get().getDatabaseManager().getWritableDatabase();

            sqLiteDatabase.beginTransaction();
            try {
                for ( SleepTracker sleepTracker : sleepTrackerList ) {
                    sleepTracker.setBabyId( (int)babyId );
                    sleepTracker.setDirty( 0 );
                    if ( sleepTracker.getGuid() != null && !sleepTracker.getGuid().isEmpty() ) {
                        sqLiteDatabase.delete( "sleep_tracker", "guid = ?", new String[] { sleepTracker.getGuid() } );
                        sqLiteDatabase.insert( "sleep_tracker", null, sleepTracker.getContentValues() );
                    }
                }

                sqLiteDatabase.setTransactionSuccessful();
            }
            finally {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * Same transactional delete-then-insert replacement by guid, applied to the diaper_tracker
     * table; rows without a guid are skipped.
     */
    public static void replaceDiaperData( final List<DiaperTracker> diaperTrackerList, final long babyId ) {
        if ( diaperTrackerList != null && !diaperTrackerList.isEmpty() ) {
            final SQLiteDatabase sqLiteDatabase = Application.get().getDatabaseManager().getWritableDatabase();

            sqLiteDatabase.beginTransaction();
            try {
                for ( DiaperTracker diaperTracker : diaperTrackerList ) {
                    diaperTracker.setBabyId( (int)babyId );
                    diaperTracker.setDirty( 0 );
                    if ( diaperTracker.getGuid() != null && !diaperTracker.getGuid().isEmpty() ) {
                        sqLiteDatabase.delete( "diaper_tracker", "guid = ?", new String[] { diaperTracker.getGuid() } );
                        sqLiteDatabase.insert( "diaper_tracker", null, diaperTracker.getContentValues() );
                    }
                }

                sqLiteDatabase.setTransactionSuccessful();
            }
            finally {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * Collects the baby's diaper rows with a positive dirty flag and sorts them newest first.
     */
    public static List<DiaperTracker> getDirtyDiaper( final long babyId ) {
        final List<DiaperTracker> diaperTrackerList        = new ArrayList<DiaperTracker>();
        final List<DiaperTracker> ormLiteDiaperTrackerList = DiaperTracker.findManyByBabyId( Application.get().getDatabaseManager(), (int)babyId );
        for ( DiaperTracker diaperTracker : ormLiteDiaperTrackerList ) {
            if ( diaperTracker.getDirty() > 0 ) {
                diaperTrackerList.add( diaperTracker );
            }
        }

        newestDiaperFirst( diaperTrackerList );

        return diaperTrackerList;
    }

    /**
     * Sort key is entry date plus diaper time, descending. For example, keys 3000 and 2000 come
     * out as 3000 then 2000.
     */
    private static void newestDiaperFirst( final List<DiaperTracker> diaperTrackerList) {
        Collections.sort( diaperTrackerList, new Comparator<DiaperTracker>() {
            @Override
            public int compare(DiaperTracker diaper, DiaperTracker t1) {
                final long date1 = diaper.getEntryDate() + diaper.getDiaperTime();
                final long date2= t1.getEntryDate() + t1.getDiaperTime();
                if ( date1 > date2 ) {
                    return -1;
                } else if ( date1 < date2 ) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } );
    }

    /**
     * Returns the baby's favorites whose dirty flag is positive, unsorted.
     */
    public static List<Favorites> getDirtyFavorites( final long babyId ) {
        final List<Favorites> favoritesList        = new ArrayList<Favorites>();
        final List<Favorites> ormLiteFavoritesList = Favorites.findManyByBabyId( Application.get().getDatabaseManager(), (int)babyId );
        for ( Favorites favorites : ormLiteFavoritesList ) {
            if ( favorites.getDirty() > 0 ) {
                favoritesList.add( favorites );
            }
        }
        return favoritesList;
    }

    /**
     * Returns the baby's words whose dirty flag is positive, unsorted.
     */
    public static List<Words> getDirtyWords( final long babyId ) {
        final List<Words> wordsList        = new ArrayList<Words>();
        final List<Words> ormLiteWordsList = Words.findManyByBabyId( Application.get().getDatabaseManager(), (int)babyId );
        for ( Words words : ormLiteWordsList ) {
            if ( words.getDirty() > 0 ) {
                wordsList.add( words );
            }
        }
        return wordsList;
    }

    /**
     * Returns the baby's growth rows whose dirty flag is positive, unsorted.
     */
    public static List<GrowthTracker> getDirtyGrowth( final long babyId ) {
        final List<GrowthTracker> growthList        = new ArrayList<GrowthTracker>();
        final List<GrowthTracker> ormLiteGrowthList = GrowthTracker.findManyByBabyId( Application.get().getDatabaseManager(), (int)babyId );
        for ( GrowthTracker growth : ormLiteGrowthList ) {
            if ( growth.getDirty() > 0 ) {
                growthList.add( growth );
            }
        }
        return growthList;
    }

    /**
     * Same transactional delete-then-insert replacement by guid, applied to the growth_tracker
     * table; a null or empty list does nothing.
     */
    public static void replaceGrowthData( final List<GrowthTracker> growthTrackerList, final long babyId ) {
        if ( growthTrackerList != null && !growthTrackerList.isEmpty() ) {
            final SQLiteDatabase sqLiteDatabase = Application.get().getDatabaseManager().getWritableDatabase();

            sqLiteDatabase.beginTransaction();
            try {
                for ( GrowthTracker growthTracker : growthTrackerList ) {
                    growthTracker.setBabyId( (int)babyId );
                    growthTracker.setDirty( 0 );
                    if ( growthTracker.getGuid() != null && !growthTracker.getGuid().isEmpty() ) {
                        sqLiteDatabase.delete( "growth_tracker", "guid = ?", new String[] { growthTracker.getGuid() } );
                        sqLiteDatabase.insert( "growth_tracker", null, growthTracker.getContentValues() );
                    }
                }

                sqLiteDatabase.setTransactionSuccessful();
            }
            finally {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * Returns the baby's WatchMeGrow rows whose dirty flag is positive, unsorted.
     */
    public static List<WatchMeGrow> getDirtyWatchMeGrow( final long babyId ) {
        final List<WatchMeGrow> watchList        = new ArrayList<WatchMeGrow>();
        final List<WatchMeGrow> ormLiteWatchList = WatchMeGrow.findManyByBabyId( Application.get().getDatabaseManager(), (int)babyId );
        for ( WatchMeGrow watchMeGrow : ormLiteWatchList ) {
            if ( watchMeGrow.getDirty() > 0 ) {
                watchList.add( watchMeGrow );
            }
        }
        return watchList;
    }

    /**
     * Returns the baby's photos whose dirty flag is positive, unsorted.
     */
    public static List<Photos> getDirtyPhotos( final long babyId ) {
        final List<Photos> photoList        = new ArrayList<Photos>();
        final List<Photos> ormLitePhotoList = Photos.findManyByBabyId( Application.get().getDatabaseManager(), (int)babyId );
        for ( Photos photo : ormLitePhotoList ) {
            if ( photo.getDirty() > 0 ) {
                photoList.add( photo );
            }
        }
        return photoList;
    }

    /**
     * Looks memories up by the baby's guid rather than a numeric id, and keeps only rows that are
     * both user-created and dirty. A null baby yields an empty list.
     */
    public static List<Memories> getDirtyMemories( final Babies baby ) {
        final List<Memories> filteredMemoriesList = new ArrayList<Memories>();
        if( baby != null ) {
            final List<Memories> memoriesList         = Memories.findManyByBabyGuid( Application.get().getDatabaseManager(), baby.getGuid() );
            for ( Memories memories : memoriesList ) {
                if ( memories.getUserCreated() > 0 && memories.getDirty() > 0 ) {
                    filteredMemoriesList.add( memories );
                }
            }
        }
        return filteredMemoriesList;
    }

    /**
     * Finds dirty attachments across all of a baby's notes: gathers every note guid from
     * findEntriesByBabyId, queries attachments for each group of guids, and keeps rows with a
     * positive dirty flag. A null note list gives an empty result.
     */
    public static List<NotesAttachments> getDirtyNoteAttachments( final long babyId ) {
        final List<NotesAttachments> ormLiteAttachmentsList = new ArrayList<NotesAttachments>();
        final List<Notes> notesList = Notes.findEntriesByBabyId( Application.get().getDatabaseManager(), ( int )babyId );
        if ( notesList != null ) {
            final List<String> guids = new ArrayList<String>();
            for ( Notes note : notesList ) {
                guids.add( note.getGuid() );
            }

            // look up attachments in batches of note guids
            final Collection<List<String>> noteGuidBatches = BabyUtils.getBatches( guids );
            // Each group of guids becomes its own query, so the result is the union of all groups,
            // in group order.
            for ( List<String> list : noteGuidBatches ) {
                // The guid group is passed as a String array sized to the group; the second
                // argument is passed as null.
                final List<NotesAttachments> attachmentsList = NotesAttachments.findManyByNoteGuid( Application.get().getDatabaseManager(), null, list.toArray( new String[list.size()] ) );
                for ( NotesAttachments attachments : attachmentsList ) {
                    if ( attachments.getDirty() > 0 ) {
                        ormLiteAttachmentsList.add( attachments );
                    }
                }
            }
        }

        return ormLiteAttachmentsList;
    }

    /**
     * Returns the baby's videos whose dirty flag is positive, unsorted.
     */
    public static List<Videos> getDirtyVideos( final long babyId ) {
        final List<Videos> videoList        = new ArrayList<Videos>();
        final List<Videos> ormLiteVideoList = Videos.findManyByBabyId( Application.get().getDatabaseManager(), (int)babyId );
        for ( Videos video : ormLiteVideoList ) {
            if ( video.getDirty() > 0 ) {
                videoList.add( video );
            }
        }
        return videoList;
    }
}
