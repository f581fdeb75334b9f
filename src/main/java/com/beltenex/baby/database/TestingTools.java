/*
 * Fills the local database with generated test data for the current user's babies, and hosts the
 * options dialog that drives it. Tracker history (diaper, sleep, feeding) is written day by day
 * from each baby's date of birth. The baby book path creates growth, note, favorite, word,
 * watch-me-grow and memory-section records, most of them paired with a drawn or copied JPEG. The
 * dialog saves every choice to Settings as it changes, and populateBabyBook reads those same keys
 * back, so the dialog and the generators exchange options only through stored settings. Photo
 * creation shares two static fields across every helper and, in parallel mode, across background
 * threads: the Random and the Uri picked up from SettingsActivity.
 */
package com.beltenex.baby.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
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
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.database.objects.Words;
import com.beltenex.baby.settings.SettingsActivity;
import com.beltenex.baby.tracker.TrackerUtil;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.RunBackgroundTask;
import com.beltenex.baby.utils.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestingTools
{
    /**
     * Kept between dialog clicks so that a repeated Populate press reuses one toast and changes
     * its text instead of stacking new toasts. The completion callback cancels it.
     */
    private static Toast lastPopulateDatabaseToast;

    /**
     * A single Random shared by every generator method. In parallel mode all background tasks draw
     * from this same instance.
     */
    private static Random r = new Random();

    /**
     * Entry point for tracker data. For each baby returned by getCurrentUserBabies with null
     * filters, it writes diaper history, then sleep history, then feeding history. Nothing checks
     * for existing rows, so calling it twice doubles every tracker's entries.
     */
    public static void populateDatabase(Context context)
    {
        List<Babies> babies = BabyDataManager.getCurrentUserBabies(context, null, null);
        for(Babies baby : babies)
        {
            populateDiaperEntriesForBaby(baby);
            populateSleepEntriesForBaby(baby);
            populateFeedingEntriesForBaby(baby);
        }
    }

    /**
     * Returns an int in the closed range from start to end by rounding a scaled Math.random value.
     * For randBetween(5, 8) the scaled value lies in [0, 3). Rounding maps [0, 0.5) to 0 and [2.5,
     * 3) to 3, so each endpoint comes up half as often as 6 or 7. It uses Math.random, not the
     * shared r.
     */
    public static int randBetween(int start, int end) {
        return start + (int)Math.round(Math.random() * (end - start));
    }

    /**
     * Counts whole days between two instants; Math.abs makes the argument order irrelevant.
     * TimeUnit truncates, so 36 hours gives 1 and 23 hours gives 0. The difference is raw
     * milliseconds, so no calendar or daylight-saving adjustment is applied.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {
        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(Math.abs(end - start));
    }

    /**
     * Writes five diaper entries for each full day since the baby's date of birth. A baby born 3
     * days ago gets 15 entries; one born less than 24 hours ago gets none, because daysAlive is 0.
     */
    public static void populateDiaperEntriesForBaby(Babies baby)
    {
        long createdDate = baby.getDob();
        Calendar babyDob = Calendar.getInstance();
        babyDob.setTimeInMillis(createdDate);

        Calendar currentCal = Calendar.getInstance();
        long daysAlive = daysBetween(babyDob, currentCal);

        // daysAlive comes from an absolute difference, so a date of birth in the future still
        // yields a positive count. Entries are then written forward from that future date.
        for(int i=0; i< daysAlive; i++)
        {
            for(int n=1; n<=5; n++)
            {
                int diaperHour = n*2;
                // Each slot starts from a fresh clone, so babyDob itself never moves; adding to it
                // directly would shift every later slot. Hours are added to the birth time of day,
                // so slots fall 2, 4, 6, 8 and 10 hours after it. A late-evening birth time pushes
                // the later slots past midnight.
                Calendar pCal = (Calendar)(babyDob.clone());
                pCal.add(Calendar.HOUR_OF_DAY, diaperHour);
                pCal.add(Calendar.DATE, i);

                DiaperTracker entry = new DiaperTracker(Application.get().getDatabaseManager());
                entry.setBabyId((int) baby.getId());
                // The entry date is derived by getMidnight from the slot's own timestamp, not from
                // the loop index i, while diaperTime keeps the exact instant.
                entry.setEntryDate(TrackerUtil.getMidnight(pCal.getTimeInMillis()));
                // The type id is drawn uniformly from 1 to 3.
                entry.setTypeId(r.nextInt(3) + 1);
                entry.setDiaperTime(pCal.getTimeInMillis());
                entry.save();
            }
        }
    }

    /**
     * Writes three sleep sessions per full day since birth, each lasting one to three hours. They
     * start 2, 4 and 6 hours after the birth time of day. The day count and slot placement follow
     * the same clone-then-add scheme as the diaper generator.
     */
    public static void populateSleepEntriesForBaby(Babies baby)
    {
        long createdDate = baby.getDob();
        Calendar babyDob = Calendar.getInstance();
        babyDob.setTimeInMillis(createdDate);

        Calendar currentCal = Calendar.getInstance();
        long daysAlive = daysBetween(babyDob, currentCal);

        for(int i=0; i< daysAlive; i++)
        {
            for(int n=1; n<=3; n++)
            {
                int sleepHour = n*2;
                Calendar pCal = (Calendar)(babyDob.clone());
                pCal.add(Calendar.HOUR_OF_DAY, sleepHour);
                pCal.add(Calendar.DATE, i);

                SleepTracker entry = new SleepTracker(Application.get().getDatabaseManager());

                entry.setEntryDate(TrackerUtil.getMidnight(pCal.getTimeInMillis()));
                entry.setBabyId((int) baby.getId());
                entry.setSleepStart(pCal.getTimeInMillis());

                // The wake-up hour is sleepHour plus 1 to 3. For n = 2, sleep starts at +4 h and
                // ends at +5, +6 or +7 h. The end is built from a second clone of the date of
                // birth rather than from pCal, with the same day offset i, so start and end stay
                // on one timeline.
                int wakeupHour = sleepHour + 1 + r.nextInt(3);
                Calendar wakeupCal = (Calendar)(babyDob.clone());
                wakeupCal.add(Calendar.HOUR_OF_DAY, wakeupHour);
                wakeupCal.add(Calendar.DATE, i);

                entry.setSleepEnd(wakeupCal.getTimeInMillis());
                // The location id is drawn uniformly from 1 to 5.
                entry.setWhereId(r.nextInt(5) + 1);

                entry.save();
            }
        }
    }

    /**
     * Writes five feedings per full day since birth, at 2, 4, 6, 8 and 10 hours past the birth
     * time of day. Each ends one to three hours after it starts, so adjacent feedings can overlap:
     * the +2 h feeding may end at +5 h, after the +4 h one has begun.
     */
    public static void populateFeedingEntriesForBaby(Babies baby)
    {
        long createdDate = baby.getDob();
        Calendar babyDob = Calendar.getInstance();
        babyDob.setTimeInMillis(createdDate);

        Calendar currentCal = Calendar.getInstance();
        long daysAlive = daysBetween(babyDob, currentCal);

        for(int i=0; i< daysAlive; i++)
        {
            for(int n=1; n<=5; n++)
            {
                int feedHour = n*2;
                Calendar pCal = (Calendar)(babyDob.clone());
                pCal.add(Calendar.HOUR_OF_DAY, feedHour);

                pCal.add(Calendar.DATE, i);

                FeedingTracker entry = new FeedingTracker(Application.get().getDatabaseManager());
                entry.setEntryDate(TrackerUtil.getMidnight(pCal.getTimeInMillis()));
                entry.setBabyId((int) baby.getId());
                entry.setFeedingStart(pCal.getTimeInMillis());

                int endFeedHour = feedHour + 1 + r.nextInt(3);
                Calendar endFeedCal = (Calendar)(babyDob.clone());
                endFeedCal.add(Calendar.HOUR_OF_DAY, endFeedHour);
                endFeedCal.add(Calendar.DATE, i);

                entry.setFeedingEnd(endFeedCal.getTimeInMillis());
                // Unlike the other trackers' random ids, the source id has no +1 offset, so it
                // ranges from 0 to 3.
                entry.setSourceId(r.nextInt(4));

                entry.save();
            }
        }
    }

    /**
     * Image source for createNewPhoto. When it is non-null, every photo is a copy of this file;
     * otherwise a bitmap is drawn. It is static and reassigned only when the current activity is
     * SettingsActivity, so otherwise it keeps the value from an earlier run.
     */
    private static Uri uri;
    /**
     * Baby book entry point; the dialog runs it on a background thread. It reads the screen size
     * for drawn photos, then the per-section count and the photo and parallel flags from Settings.
     * It passes these to either the serial or the parallel generator. A null context does nothing.
     */
    public static void populateBabyBook(MasterActivity context)
    {
        if(context != null)
        {
            int width;
            int height;

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Display.getSize needs API 13, so older releases fall back to getWidth and getHeight.
            // Either way the display's pixel size becomes the drawn bitmap's size, before any
            // orientation swap in createNewPhoto.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;
            } else
            {
                width = display.getWidth();
                height = display.getHeight();
            }
            int number_to_generate = getNumberPerSection(context);
            boolean generate_pictures = Settings.singleton(context).getBoolean(DEBUG_GENERATE_PHOTOS, true);
            boolean parallel_generation = Settings.singleton(context).getBoolean(PARALLEL_GENERATION, false);

            // Takes the image the settings screen holds in imageUri, so generated photos become
            // copies of that file instead of drawn bitmaps.
            if(context.getCurrentActivity() instanceof SettingsActivity) {
                uri = ((SettingsActivity) context.getCurrentActivity()).imageUri;
            }

            if(parallel_generation)
            {
                parallelGeneration(context, width, height, number_to_generate, generate_pictures);
            }
            else
            {
                linearGeneration(context, width, height, number_to_generate, generate_pictures);
            }
        }
    }

    /**
     * Wraps a Runnable in a new RunBackgroundTask. From API 11 it runs on
     * AsyncTask.THREAD_POOL_EXECUTOR, which lets several tasks run at the same time; older
     * releases use plain execute.
     */
    private static void execute(final Runnable runnable) {
        RunBackgroundTask task = new RunBackgroundTask();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RunBackgroundTask.RunBackground()
            {
                @Override
                public void runInBackground()
                {
                    runnable.run();
                }
            });
        } else {
            task.execute(new RunBackgroundTask.RunBackground()
            {
                @Override
                public void runInBackground()
                {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Generates the baby book on the calling thread. Each non-deleted baby gets number_to_generate
     * rounds, and each round visits the eleven sections in a fixed order. Section flags are
     * re-read from Settings every round, so a flag changed mid-run affects the remaining rounds.
     * With 2 babies, 10 per section and all flags on, addGrowth runs 20 times.
     */
    private static void linearGeneration(MasterActivity context, int width, int height, int number_to_generate, boolean generate_pictures)
    {
        List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(context);
        for(final Babies baby : babies)
        {
            for( int i = 0; i < number_to_generate; i++)
            {
                // Growth, notes, favorites and words always run when their flag is set, and
                // receive the photo flag as an argument. The other seven sections only ever add
                // photos, so they are skipped entirely when generate_pictures is false.
                if(Settings.singleton(context).getBoolean(SECTION_GROWTH, true)) {
                    addGrowth(context, baby, width, height, generate_pictures);
                }

                if(Settings.singleton(context).getBoolean(SECTION_NOTES, true)) {
                    addNote(context, baby, width, height, generate_pictures);
                }

                if(Settings.singleton(context).getBoolean(SECTION_MY_ARRIVAL, true) && generate_pictures) {
                    addPhotoToMyArrival(context, baby, width, height);
                }

                if(Settings.singleton(context).getBoolean(SECTION_MY_FIRSTS, true) && generate_pictures) {
                    addPhotoToMyFirsts(context, baby, width, height);
                }

                if(Settings.singleton(context).getBoolean(SECTION_WATCH_ME_GROW, true) && generate_pictures) {
                    addWatchMeGrow(context, baby, width, height);
                }

                if(Settings.singleton(context).getBoolean(SECTION_FAVORITES, true)) {
                    addFavorite(context, baby, width, height, generate_pictures);
                }

                if(Settings.singleton(context).getBoolean(SECTION_WORDS, true)) {
                    addWord(context, baby, width, height, generate_pictures);
                }
                if(Settings.singleton(context).getBoolean(SECTION_UNFORGETTABLE, true) && generate_pictures) {
                    addUnforgettable(context, baby, width, height);
                }

                if(Settings.singleton(context).getBoolean(SECTION_FAMILY, true) && generate_pictures) {
                    addFamilyAndFriends(context, baby, width, height);
                }

                if(Settings.singleton(context).getBoolean(SECTION_HOLIDAY, true) && generate_pictures) {
                    addHoliday(context, baby, width, height);
                }
                if(Settings.singleton(context).getBoolean(SECTION_OTHER, true) && generate_pictures) {
                    addPhotosToOther(context, baby, width, height);
                }
            }
        }
    }

    /**
     * Does the same per-round work as linearGeneration, but each round for each baby is a separate
     * background task. The caller blocks until every task has counted down.
     */
    private static void parallelGeneration(final Context context, final int width, final int height, final int number_to_generate, final boolean shouldAddPhoto)
    {
        List<Babies> babies = BabyDataManager.getCurrentUserBabiesNotDeleted(context);
        // There is one latch count per task: 3 babies with 10 per section give 30 tasks and a
        // count of 30. With no babies or a count of zero, the latch starts at zero and await
        // returns at once.
        int totalRuns = babies.size() * number_to_generate;

        final CountDownLatch latch = new CountDownLatch(totalRuns);

        for(final Babies baby : babies)
        {
            for( int i = 0; i < number_to_generate; i++)
            {
                execute(new Runnable()
                {
                    @Override
                    public void run() {

                        if(Settings.singleton(context).getBoolean(SECTION_GROWTH, true)) {
                            addGrowth(context, baby, width, height, shouldAddPhoto);
                        }

                        if(Settings.singleton(context).getBoolean(SECTION_NOTES, true)) {
                            addNote(context, baby, width, height, shouldAddPhoto);
                        }

                        if(Settings.singleton(context).getBoolean(SECTION_MY_ARRIVAL, true) && shouldAddPhoto) {
                            addPhotoToMyArrival(context, baby, width, height);
                        }

                        if(Settings.singleton(context).getBoolean(SECTION_MY_FIRSTS, true) && shouldAddPhoto) {
                            addPhotoToMyFirsts(context, baby, width, height);
                        }

                        if(Settings.singleton(context).getBoolean(SECTION_WATCH_ME_GROW, true) && shouldAddPhoto) {
                            addWatchMeGrow(context, baby, width, height);
                        }

                        if(Settings.singleton(context).getBoolean(SECTION_FAVORITES, true)) {
                            addFavorite(context, baby, width, height, shouldAddPhoto);
                        }

                        if(Settings.singleton(context).getBoolean(SECTION_WORDS, true)) {
                            addWord(context, baby, width, height, shouldAddPhoto);
                        }

                        if(Settings.singleton(context).getBoolean(SECTION_UNFORGETTABLE, true) && shouldAddPhoto) {
                            addUnforgettable(context, baby, width, height);
                        }

                        if(Settings.singleton(context).getBoolean(SECTION_FAMILY, true) && shouldAddPhoto) {
                            addFamilyAndFriends(context, baby, width, height);
                        }

                        if(Settings.singleton(context).getBoolean(SECTION_HOLIDAY, true) && shouldAddPhoto) {
                            addHoliday(context, baby, width, height);
                        }

                        if(Settings.singleton(context).getBoolean(SECTION_OTHER, true) && shouldAddPhoto) {
                            addPhotosToOther(context, baby, width, height);
                        }

                        // Counting down is each task's last step, so the latch reaches zero only
                        // after every task's section calls have returned.
                        latch.countDown();
                    }
                });
            }
        }

        try
        {
            // Blocks the thread that called populateBabyBook. An interrupt ends the wait early and
            // only prints a stack trace, while any tasks still running carry on.
            latch.await();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes one growth record, but only for a baby the user can write to; other babies are
     * skipped silently. Height, head size and weight are each 12 to 111, in the fixed units in, in
     * and lbs, and the entry is dated now.
     */
    private static void addGrowth(Context context, Babies baby, int width, int height, boolean createPhoto)
    {
        if(baby.hasWriteAccess())
        {
            GrowthTracker entry = new GrowthTracker(Application.get().getDatabaseManager());
            entry.setBabyId((int) baby.getId());
            entry.setHeightUnit("in");
            entry.setWeightUnit("lbs");
            entry.setHeadUnit("in");
            entry.setHeight(r.nextInt(100) + 12);
            entry.setHeadSize(r.nextInt(100) + 12);
            entry.setWeight(r.nextInt(100) + 12);
            Calendar cal = Calendar.getInstance();
            entry.setEntryDate(cal.getTime());
            if(createPhoto)
            {
                String fileName = createNewPhoto(context, baby, width, height);
                // The photo is saved first, so its database id and guid exist before the growth
                // record links to them. The growth record itself is saved last, with or without a
                // photo.
                if(fileName != null)
                {
                    // The photo is saved with the generated caption, the current time, the value
                    // 8, a random location, memory id 0 and the baby id. Its memory guid is then
                    // set to 0 and it is saved again.
                    Photos photo = BabyUtils.savePhoto(null, fileName, generateCaption(context, baby), System.currentTimeMillis(), 8, getRandomLocation(), 0, (int) baby.getId());
                    photo.setMemoryGuid("0");
                    photo.save();
                    entry.setPhotoId((int) photo.getId());
                    entry.setPhotoGuid(photo.getGuid());
                }
            }

            entry.save();
        }
    }

    /**
     * Creates one note and, when photos are on, attaches one to five photos to it. addEntry saves
     * the note before returning, so its id and guid are ready for each attachment row.
     */
    private static void addNote(Context context, Babies baby, int width, int height, boolean createPhoto)
    {
        Notes note = addEntry(context, baby);

        if(createPhoto)
        {
            int ranImages = r.nextInt(5) +1;
            for(int i = 0; i < ranImages; i++)
            {
                String fileName = createNewPhoto(context, baby, width, height);
                Photos photo = BabyUtils.savePhoto(null, fileName, generateCaption(context, baby), System.currentTimeMillis(), 128, getRandomLocation(), 0, (int) baby.getId());
                photo.setMemoryGuid("0");
                photo.save();

                NotesAttachments noteAttachment = new NotesAttachments(Application.get().getDatabaseManager());
                noteAttachment.setAttachmentId((int) photo.getId());
                // Each NotesAttachments row ties the photo (by id and guid) to the note (by id and
                // guid), with attachment type 1.
                noteAttachment.setAttachmentType(1);
                noteAttachment.setAttachmentGuid(photo.getGuid());
                noteAttachment.setNoteId((int) note.getId());
                noteAttachment.setNoteGuid(note.getGuid());
                noteAttachment.save();
            }
        }
    }

    /**
     * Maps the baby's access level to a short tag used in note text, titles and drawn photos.
     * Level 2 gives R, 1 gives RW and 0 gives RWD; any other value, such as 3 or -1, gives OWN.
     */
    private static String getAccess(Babies baby)
    {
        String user_access = "";

        if(baby.getAccessLevel() == 2)
        {
            user_access = "R";
        }
        else if(baby.getAccessLevel() == 1)
        {
            user_access = "RW";
        }
        else if(baby.getAccessLevel() == 0)
        {
            user_access = "RWD";
        }
        else
        {
            user_access = "OWN";
        }

        return user_access;
    }

    /**
     * Saves a note whose text marks who made it. It joins A_, the stored user email, an
     * underscore, the access tag, a space and the first ten characters of a random UUID, for
     * example A_<email>_RW 1a2b3c4d-5. Created and updated times are both set to now.
     */
    private static Notes addEntry(Context context, Babies baby)
    {
        String user_email = Settings.singleton(context).getSetting("preference_user_email", "");
        Notes note = new Notes(Application.get().getDatabaseManager());
        note.setBabyId((int) baby.getId());
        note.setText("A_" + user_email + "_" + getAccess(baby) + " " + UUID.randomUUID().toString().substring(0,10));
        note.setCreatedDate(System.currentTimeMillis());
        note.setUpdatedDate(System.currentTimeMillis());
        note.save();
        return note;
    }

    /**
     * Adds one photo linked to the memory id returned by getOtherOrCreateIt. When that lookup
     * fails the id is 0.
     */
    private static void addPhotosToOther(Context context, Babies baby, int width, int height)
    {
        String fileName = createNewPhoto(context, baby, width, height);
        if(fileName != null)
        {
            int memoryId = getOtherOrCreateIt(0);
            Photos photo = BabyUtils.savePhoto(null, fileName, generateCaption(context, baby), System.currentTimeMillis(), 1, getRandomLocation(), memoryId, (int) baby.getId());
            photo.setMemoryGuid("0");
            photo.save();
        }
    }

    /**
     * Returns the id of the memory titled Untitled, creating one with type other when the count
     * finds none. If rows are counted but findOneByTitle returns null, the passed-in memoryId is
     * returned unchanged; every caller here passes 0.
     */
    private static int getOtherOrCreateIt(int memoryId)
    {
        long id = 0;
        // The count filters on title only, so an Untitled memory of any type satisfies it.
        if(Memories.getCount(Application.get().getDatabaseManager(), "title= 'Untitled'") == 0)
        {
            Memories memory = new Memories(Application.get().getDatabaseManager());
            memory.setType("other");
            memory.setTitle("Untitled");
            memory.save();
            id = memory.getId();
        }
        else
        {
            Memories memory = Memories.findOneByTitle(Application.get().getDatabaseManager(), "Untitled");
            if(memory != null)
            {
                id = memory.getId();
            }
            else
            {
                return memoryId;
            }
        }

        memoryId = (int) id;
        return memoryId;
    }

    /**
     * Builds the caption _ANDROID_<display name>|creator: <email>. Any exception while building it
     * is printed, and an empty caption is returned instead.
     */
    private static String generateCaption(Context context, Babies baby)
    {
        try
        {
            String user_email = Settings.singleton(context).getSetting("preference_user_email", "");
            String caption = "_ANDROID_" + baby.getDisplayScreenName() + "|creator: " + user_email;

            return caption;

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Picks one of three fixed city strings, each with equal chance.
     */
    private static String getRandomLocation()
    {
        int location_picker = r.nextInt(3);

        String location = "";

        if(location_picker == 0)
        {
            location = "Los Angeles, California";
        }
        else if(location_picker == 1)
        {
            location = "Dallas, Texas";
        }
        else
        {
            location = "New York, New York";
        }

        return location;
    }

    /**
     * Adds one photo to a memory of type holidays through addPhotoToTitle.
     */
    private static void addHoliday(Context context, Babies baby, int width, int height)
    {
        addPhotoToTitle(context, baby, width, height, "holidays");
    }

    /**
     * Adds one photo to a memory of type familyandfriends through addPhotoToTitle.
     */
    private static void addFamilyAndFriends(Context context, Babies baby, int width, int height)
    {
        addPhotoToTitle(context, baby, width, height, "familyandfriends");
    }

    /**
     * Saves a new active, user-created memory of the given type, tied to the baby's guid, and
     * returns its database id. An empty title is stored as Untitled. The universal memory id is u
     * followed by a full random UUID string, 37 characters in all.
     */
    private static long saveNewMemoryTitle(Babies baby, String title, String type)
    {
        Memories customTitle = new Memories(Application.get().getDatabaseManager());
        customTitle.setActive(1);
        customTitle.setTitle(title.length() > 0 ? title : "Untitled");
        customTitle.setType(type);
        customTitle.setUserCreated(1);
        customTitle.setBabyGuid(baby.getGuid());
        customTitle.setUniversalMemoryId("u" + UUID.randomUUID().toString());
        customTitle.save();
        return customTitle.getId();
    }

    /**
     * Adds one photo to a memory of type unforgettable through addPhotoToTitle.
     */
    private static void addUnforgettable(Context context, Babies baby, int width, int height)
    {
        addPhotoToTitle(context, baby, width, height, "unforgettable");
    }

    /**
     * Returns a random date in the current year or one of the two before it. The year comes from
     * randBetween, so the oldest and the current year are each picked half as often as the middle
     * one. The day of year is bounded by getActualMaximum for that year (365 or 366), and the time
     * of day stays at the moment of the call. A day later in the current year than today can be
     * chosen, so the date may lie in the future.
     */
    private static Date getRandomDate()
    {
        Calendar calendar = Calendar.getInstance();

        int currentYear = calendar.get(Calendar.YEAR);

        GregorianCalendar gc = new GregorianCalendar();
        int year = randBetween(currentYear - 2, currentYear);

        gc.set(Calendar.YEAR, year);

        int dayOfYear = randBetween(1, gc.getActualMaximum(Calendar.DAY_OF_YEAR));

        gc.set(Calendar.DAY_OF_YEAR, dayOfYear);

        return gc.getTime();
    }

    /**
     * Returns the part of the stored email before @, but only when split gives exactly two pieces.
     * a@b@c gives three pieces, and name@ gives one because split drops trailing empty strings, so
     * both are returned whole. An email with no @ is also returned unchanged.
     */
    private static String getShortEmail(Context context)
    {
        String user_email = Settings.singleton(context).getSetting("preference_user_email", "");
        if(user_email.contains("@"))
        {
            String[] splitEmail = user_email.split("@");
            if(splitEmail != null && splitEmail.length == 2)
            {
                user_email = splitEmail[0];
            }
        }
        return user_email;
    }

    /**
     * Saves a favorite of random type, dated by getRandomDate. Its title looks like A_<short
     * email>_<access> toys 1a2b3: the lower-cased type label plus five UUID characters. With
     * photos on, a photo is linked through the Untitled memory and the note reads <email>|photo;
     * otherwise the note reads <email>|no photo.
     */
    private static void addFavorite(Context context, Babies baby, int width, int height, boolean createPhoto)
    {
        String user_email = Settings.singleton(context).getSetting("preference_user_email", "");
        Favorites entry = new Favorites(Application.get().getDatabaseManager());
        // nextInt(13) yields 0 to 12, exactly the cases getTitleFromType names, so its blank
        // default is never reached from here.
        int type = r.nextInt(13);
        entry.setBabyId((int) baby.getId());
        entry.setType(type);
        entry.setDate(getRandomDate());
        entry.setTitle("A_" + getShortEmail(context) + "_" + getAccess(baby) + " " + getTitleFromType(type).toLowerCase() + " " + UUID.randomUUID().toString().substring(0,5));

        if(createPhoto)
        {
            String fileName = createNewPhoto(context, baby, width, height);
            if(fileName != null)
            {
                int memoryId = getOtherOrCreateIt(0);
                Photos photo = BabyUtils.savePhoto(null, fileName, generateCaption(context, baby), System.currentTimeMillis(), 17, getRandomLocation(), memoryId, (int) baby.getId());
                photo.setMemoryGuid("0");
                photo.save();
                entry.setPhotoId((int) photo.getId());
                entry.setPhotoGuid(photo.getGuid());
            }
            // This note text is set whenever photos are on, even if no file name came back and no
            // photo was linked.
            entry.setNote(user_email + "|photo");
        }
        else
        {
            entry.setNote(user_email + "|no photo");
        }

        entry.save();
    }

    /**
     * Adds 1 to maxDays days to the baby's date of birth. With 800, the date falls between one and
     * 800 days after birth, which can be later than today. maxDays must be positive, because
     * Random.nextInt rejects zero or less.
     */
    private static Date getRandomDateAfterBirthDate(Babies baby, int maxDays)
    {
        Calendar bDate = Calendar.getInstance();
        bDate.setTime(baby.getDobAsDate());
        bDate.add(Calendar.DATE, r.nextInt(maxDays) + 1);
        return bDate.getTime();
    }

    /**
     * Saves a first word dated within 800 days after birth, with an optional photo linked through
     * the Untitled memory. The note follows the same photo or no-photo pattern as addFavorite. The
     * title is A_<short email>_<access> word plus seven UUID characters.
     */
    private static void addWord(Context context, Babies baby, int width, int height, boolean createPhoto)
    {
        String user_email = Settings.singleton(context).getSetting("preference_user_email", "");
        Words entry = new Words(Application.get().getDatabaseManager());
        entry.setBabyId((int) baby.getId());
        entry.setDate(getRandomDateAfterBirthDate(baby, 800));

        if(createPhoto)
        {
            String fileName = createNewPhoto(context, baby, width, height);
            if(fileName != null)
            {
                int memoryId = getOtherOrCreateIt(0);
                Photos photo = BabyUtils.savePhoto(null, fileName, generateCaption(context, baby), System.currentTimeMillis(), 33, getRandomLocation(), memoryId, (int) baby.getId());
                photo.setMemoryGuid("0");
                photo.save();
                entry.setPhotoId((int) photo.getId());
                entry.setPhotoGuid(photo.getGuid());
            }
            entry.setNote(user_email + "|photo");
        }
        else
        {
            entry.setNote(user_email + "|no photo");
        }

        entry.setTitle("A_" + getShortEmail(context) + "_" + getAccess(baby) + " word " + UUID.randomUUID().toString().substring(0,7));
        entry.save();
    }

    /**
     * Adds a watch-me-grow photo for a random week, but only if the baby has no entry for that
     * week yet, so a call may write nothing. It makes a photo without checking the generate-photos
     * setting; both callers reach it only with photos on.
     */
    private static void addWatchMeGrow(Context context, Babies baby, int width, int height)
    {
        // r.nextInt(26) * 4 gives 0 to 100 in steps of four, and the second term adds 1 to 4, so
        // each week from 1 to 104 is equally likely. Draws of 3 and 1 give week 13.
        int weekNumber = r.nextInt(26) * 4 + (r.nextInt(4) + 1);

        WatchMeGrow existingMonth = WatchMeGrow.findOneByWeekIdAndBabyId(Application.get().getDatabaseManager(), weekNumber, Long.valueOf(baby.getId()).intValue());
        if(existingMonth == null)
        {
            WatchMeGrow entry = new WatchMeGrow(Application.get().getDatabaseManager());
            entry.setBabyId((int) baby.getId());
            entry.setWeekId(weekNumber);

            String fileName = createNewPhoto(context, baby, width, height);
            if(fileName != null)
            {
                int memoryId = getOtherOrCreateIt(0);
                Photos photo = BabyUtils.savePhoto(null, fileName, generateCaption(context, baby), System.currentTimeMillis(), 5, getRandomLocation(), memoryId, (int) baby.getId());
                photo.setMemoryGuid("0");
                photo.save();
                entry.setPhotoId((int) photo.getId());
                entry.setPhotoGuid(photo.getGuid());
            }

            entry.save();
        }
    }

    /**
     * Adds one photo to a memory of type firsts through addPhotoToTitle.
     */
    private static void addPhotoToMyFirsts(Context context, Babies baby, int width, int height)
    {
        addPhotoToTitle(context, baby, width, height, "firsts");
    }

    /**
     * Adds one photo to a memory of type myarrival through addPhotoToTitle.
     */
    private static void addPhotoToMyArrival(Context context, Babies baby, int width, int height)
    {
        addPhotoToTitle(context, baby, width, height, "myarrival");
    }

    /**
     * Adds a photo to a memory of the given type. If none exist, one titled cust <type> <three
     * UUID chars> is created. Otherwise about one call in five (when nextInt(5) returns 1) still
     * creates another. The id list is reloaded after any creation, so the new memory can be
     * chosen.
     */
    private static void addPhotoToTitle(Context context, Babies baby, int width, int height, String type)
    {
        List<Long> all_ids = getMemories(Application.get().getDatabaseManager(), type);

        if(all_ids.size() == 0)
        {
            String title = type + " " + UUID.randomUUID().toString().substring(0,3);
            saveNewMemoryTitle(baby, "cust " + title, type);
            all_ids = getMemories(Application.get().getDatabaseManager(), type);
        }
        else
        {
            boolean create_new = r.nextInt(5) == 1;

            if(create_new)
            {
                String title = type + " " + UUID.randomUUID().toString().substring(0,3);
                saveNewMemoryTitle(baby, "cust " + title, type);
                all_ids = getMemories(Application.get().getDatabaseManager(), type);
            }
        }

        // nextInt needs a positive bound, so an empty list skips the photo entirely. A non-empty
        // list has its target picked uniformly.
        if(all_ids != null && all_ids.size() > 0)
        {
            String fileName = createNewPhoto(context, baby, width, height);
            if(fileName != null)
            {
                int ranId = r.nextInt(all_ids.size());
                long memory_id = all_ids.get(ranId);

                Memories memory = Memories.getMemoryById(Application.get().getDatabaseManager(), (int) memory_id);

                // The photo is created against the chosen memory id. Its memory guid is set to 0
                // and it is saved again only when the fetched memory's type is other.
                Photos photo = BabyUtils.savePhoto(null, fileName, generateCaption(context, baby), System.currentTimeMillis(), 1, getRandomLocation(), (int) memory_id, (int) baby.getId());

                if(memory != null && (memory.getType() != null && memory.getType().equals("other")))
                {
                    photo.setMemoryGuid("0");
                    photo.save();
                }
            }
        }
    }

    /**
     * Draws one line of text at the left edge, with its top at y. It returns y plus the text
     * height, so the next call starts directly below.
     */
    private static int drawText(Rect rect, Paint paint, Canvas canvas, int y, String text, float yPercent)
    {
        // Setting the colour changes the paint the caller also used for the background. That is
        // why the caller fills the green rectangle before the first drawText.
        paint.setColor(Color.BLACK);
        Rect textRect = new Rect();

        // grow the text size until it no longer fits the width or its share of the height
        for(int i = 1; true; i++)
        {
            // The size grows one pixel at a time, and the text is drawn at the first size whose
            // bounds pass rect.right or exceed yPercent of the rect height. On a 1920-pixel-high
            // rect with 0.2, the height limit is 384 pixels. Empty text stops at size 1 with
            // zero-sized bounds, so y comes back unchanged.
            paint.setTextSize(i);
            paint.getTextBounds(text, 0, text.length(), textRect);

            boolean xTooBig = textRect.right > rect.right;
            boolean yTooBig = textRect.height() > rect.height() * yPercent;

            if(xTooBig || yTooBig || text.isEmpty())
            {
                canvas.drawText(text, 0, y + (textRect.bottom - textRect.top), paint);
                break;
            }
        }

        return y + (textRect.bottom - textRect.top);
    }

    /**
     * Writes one JPEG plus its medium and thumbnail copies to the baby book directory and returns
     * the file name. The name is five UUID characters, an underscore, the current millis and .jpg.
     * With uri set, the image is copied from uri's path; otherwise a bitmap is drawn. The name is
     * returned on every path, including after an IOException.
     */
    private static String createNewPhoto(Context context, Babies baby, int width, int height)
    {
        Bitmap newBitmap = null;
        File imageFile = null;

        // generate unique photo filename
        String fileName = UUID.randomUUID().toString().substring(0,5) + "_" + System.currentTimeMillis() + ".jpg";

        if(uri != null)
        {
            try
            {
                // read this file into InputStream
                File test = new File(uri.getPath());
                InputStream inputStream = new FileInputStream(test);

                String photopath = Application.get().get_babybook_directory();
                File baseImageFile;
                baseImageFile = new File(photopath);
                imageFile = new File(baseImageFile, fileName);

                // write the inputStream to a FileOutputStream
                imageFile.getParentFile().mkdirs();
                // mkdirs creates the baby book directory on first use, and createNewFile then
                // makes the empty target that the copy fills.
                imageFile.createNewFile();

                OutputStream out = new FileOutputStream(imageFile);

                int read = 0;
                byte[] bytes = new byte[1024];

                // Copies in 1024-byte chunks until read reports end of stream.
                while ((read = inputStream.read(bytes)) > 0) {
                    out.write(bytes, 0, read);
                }

                inputStream.close();
                out.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            createThumbnails(imageFile, fileName);
        }
        else
        {
            try
            {
                String photopath = Application.get().get_babybook_directory();
                File baseImageFile;
                baseImageFile = new File(photopath);
                imageFile = new File(baseImageFile, fileName);

                // write the generated bitmap to a FileOutputStream
                imageFile.getParentFile().mkdirs();
                imageFile.createNewFile();

                OutputStream out = new FileOutputStream(imageFile);

                // A coin flip swaps width and height, so about half the drawn photos come out in
                // the other orientation. The swap changes only these local parameters.
                boolean createHorizontalBitmap = r.nextBoolean();

                if(!createHorizontalBitmap)
                {
                    int tempHeight = height;
                    height = width;
                    width = tempHeight;
                }

                Rect bgRect = new Rect(0,0, width, height);
                newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Paint backgroundPaint = new Paint();

                backgroundPaint.setColor(Color.GREEN);
                Canvas bgCanvas = new Canvas(newBitmap);
                bgCanvas.drawRect(bgRect, backgroundPaint);

                // Five lines are stacked from the top: display name, email, six UUID characters,
                // access tag and ANDROID. Their height shares are 0.2, 0.2, 0.23, 0.15 and 0.15,
                // 0.93 in all.
                int yCoordinate = 0;

                yCoordinate = drawText(bgRect, backgroundPaint, bgCanvas, yCoordinate, baby.getDisplayScreenName(), 0.2f);
                String user_email = Settings.singleton(context).getSetting("preference_user_email", "");
                yCoordinate = drawText(bgRect, backgroundPaint, bgCanvas, yCoordinate, user_email, 0.2f);
                yCoordinate = drawText(bgRect, backgroundPaint, bgCanvas, yCoordinate, UUID.randomUUID().toString().substring(0,6), 0.23f);
                String user_access = getAccess(baby);
                yCoordinate = drawText(bgRect, backgroundPaint, bgCanvas, yCoordinate, user_access, 0.15f);
                yCoordinate = drawText(bgRect, backgroundPaint, bgCanvas, yCoordinate, "ANDROID", 0.15f);

                // 100 is the highest quality value Bitmap.compress accepts for JPEG.
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                try
                {
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            } catch(IOException e)
            {
                // failures are ignored; thumbnails are still attempted below
            }
            finally
            {
                // Recycling in finally frees the ARGB_8888 pixel buffer, 4 bytes per pixel,
                // whether or not the write succeeded. For a 1080 by 1920 screen that is 8,294,400
                // bytes.
                if(newBitmap != null)
                {
                    newBitmap.recycle();
                    newBitmap = null;
                }
            }

            createThumbnails(imageFile, fileName);
        }

        return fileName;
    }

    /**
     * Reads the per-section count, stored as a string with default 10. A null context, or a value
     * that parseInt rejects such as 1x, also gives 10.
     */
    public static int getNumberPerSection(Context context)
    {
        if(context != null)
        {
            String value = Settings.singleton(context).getSetting(DEBUG_BABY_BOOK_NUMBER_PER_SECTION, "10");
            try
            {
                return Integer.parseInt(value);
            } catch (Exception e)
            {

            }
        }

        return 10;
    }

    /**
     * Settings keys that the dialog writes and the generators read.
     */
    private static final String DEBUG_BABY_BOOK_NUMBER_PER_SECTION = "debug_baby_book_number_per_section";
    private static final String DEBUG_GENERATE_PHOTOS = "debug_generate_photos";
    private static final String PARALLEL_GENERATION = "debug_parallel_generate_photos";

    /**
     * One enable flag per baby book section; each defaults to true when read.
     */
    private static final String SECTION_GROWTH = "debug_section_growth";
    private static final String SECTION_NOTES = "debug_section_notes";
    private static final String SECTION_MY_ARRIVAL = "debug_section_my_arriv";
    private static final String SECTION_MY_FIRSTS = "debug_section_my_firsts";
    private static final String SECTION_WATCH_ME_GROW = "debug_section_watch_me_grow";
    private static final String SECTION_FAVORITES = "debug_section_favorites";
    private static final String SECTION_WORDS = "debug_section_words";
    private static final String SECTION_UNFORGETTABLE = "debug_section_unforgettable";
    private static final String SECTION_FAMILY = "debug_section_family";
    private static final String SECTION_HOLIDAY = "debug_section_holidays";
    private static final String SECTION_OTHER = "debug_section_OTHER";

    /**
     * Builds and shows the Populate Baby Book dialog and returns its content view, or null for a
     * null context. Stored values are loaded into the widgets before any change listener is
     * attached, so loading triggers no saves. From then on every edit, toggle or button press
     * writes all choices back to Settings.
     */
    public static View showBabyBookOptionsDialog(final MasterActivity context)
    {
        if(context != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Populate Baby Book");
            // Get the layout inflater
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            final View view = inflater.inflate(R.layout.layout_populate_babybook, null);
            EditText number_per_section = (EditText) view.findViewById(R.id.number_per_section);

            number_per_section.setText(Settings.singleton(context).getSetting(DEBUG_BABY_BOOK_NUMBER_PER_SECTION, "10"));

            // Every text change saves all choices. Empty or non-numeric text is stored as 10 by
            // persistChoices, while the field keeps what was typed.
            number_per_section.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    persistChoices(context, view);
                }
            });

            CheckBox generate_photos = (CheckBox) view.findViewById(R.id.populate_babybook_generate_photos);
            generate_photos.setChecked(Settings.singleton(context).getBoolean(DEBUG_GENERATE_PHOTOS, true));

            CheckBox parallel_populate = (CheckBox) view.findViewById(R.id.parallel_babybook_generate_photos);
            parallel_populate.setChecked(Settings.singleton(context).getBoolean(PARALLEL_GENERATION, false));

            view.findViewById(R.id.take_photo_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Launches the camera with request code 4231; nothing in this dialog reads the
                    // result.
                    Application.get().launchCameraWithRequestCode(context, 4231);
                }
            });

            // loadSections must run before setCheckChanged. With listeners already attached,
            // setting the stored states would call persistChoices once for each box that changes.
            loadSections(context, view);
            setCheckChanged(context, view);

            view.findViewById(R.id.populate_babybook_check_all_sections).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // setChecked fires the listener only for boxes whose state actually changes,
                    // so checking all of them saves the choices up to eleven times.
                    toggleSections(view, true);
                }
            });

            view.findViewById(R.id.populate_babybook_clear_all_sections).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleSections(view, false);
                }
            });

            // The positive button gets a null listener here and a real one in onShow. A click
            // listener set on the button view after the dialog is shown keeps the dialog open on
            // click, whereas a builder listener would dismiss it.
            builder .setView(view)
                    // Add action buttons
                    .setPositiveButton("Populate", null)//so we can override listener later
                    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Dismiss saves the current choices before the dialog closes.
                            persistChoices(context, view);
                        }
                    });

            final AlertDialog dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface paramDialogInterface)
                {
                    // getButton returns the button only after the dialog is shown, which is why
                    // this wiring waits for onShow.
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Choices are saved before the work starts, because populateBabyBook
                            // reads them back from Settings, not from the dialog.
                            persistChoices(context, view);

                            // The static toast is reused when present, so repeated presses update
                            // one toast instead of adding more.
                            if(lastPopulateDatabaseToast != null)
                            {
                                lastPopulateDatabaseToast.setText("Populating Baby Book. A pop up will show on completion...");
                            }
                            else
                            {
                                lastPopulateDatabaseToast = Toast.makeText(context, "Populating Baby Book. A pop up will show on completion...", Toast.LENGTH_LONG);
                            }
                            lastPopulateDatabaseToast.show();

                            //Kick off background task
                            RunBackgroundTask backgroundTask = new RunBackgroundTask(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(lastPopulateDatabaseToast != null)
                                    {
                                        lastPopulateDatabaseToast.cancel();
                                    }

                                    new AlertDialog.Builder(context).setTitle("Finished")
                                            .setMessage("Baby book populate completed")
                                            .setPositiveButton("OK", null)
                                            .create()
                                            .show();
                                }
                            });
                            // populateBabyBook runs as the task's background work. The Runnable
                            // given to the constructor cancels the toast and shows a Finished
                            // dialog. In parallel mode this background thread waits on the latch
                            // while the pool tasks run.
                            backgroundTask.execute(new RunBackgroundTask.RunBackground()
                            {
                                @Override
                                public void runInBackground()
                                {
                                   populateBabyBook(context);
                                }
                            });
                        }
                    });
                }
            });

            dialog.show();
            return view;
        }

        return null;
    }

    /**
     * Attaches one shared listener to the two option boxes and the eleven section boxes. Any
     * change saves every choice, not just the one that changed.
     */
    private static void setCheckChanged(final MasterActivity context, final View dialogView)
    {
        CompoundButton.OnCheckedChangeListener checkChangedListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                persistChoices(context, dialogView);
            }
        };

        CheckBox generate_photos = (CheckBox) dialogView.findViewById(R.id.populate_babybook_generate_photos);
        generate_photos.setOnCheckedChangeListener(checkChangedListener);
        ((CheckBox) dialogView.findViewById(R.id.parallel_babybook_generate_photos)).setOnCheckedChangeListener(checkChangedListener);

        CheckBox growth = (CheckBox) dialogView.findViewById(R.id.populate_babybook_growth);
        CheckBox note = (CheckBox) dialogView.findViewById(R.id.populate_babybook_notes);
        CheckBox my_arriv = (CheckBox) dialogView.findViewById(R.id.populate_babybook_my_arrival);
        CheckBox my_first = (CheckBox) dialogView.findViewById(R.id.populate_babybook_my_firsts);
        CheckBox watch_me_grow = (CheckBox) dialogView.findViewById(R.id.populate_babybook_watch_me_grow);
        CheckBox favorites = (CheckBox) dialogView.findViewById(R.id.populate_babybook_favorites);
        CheckBox words = (CheckBox) dialogView.findViewById(R.id.populate_babybook_words);
        CheckBox unforgettable = (CheckBox) dialogView.findViewById(R.id.populate_babybook_unforgettable);
        CheckBox family = (CheckBox) dialogView.findViewById(R.id.populate_babybook_family_friends);
        CheckBox holidays = (CheckBox) dialogView.findViewById(R.id.populate_babybook_holidays);
        CheckBox other = (CheckBox) dialogView.findViewById(R.id.populate_babybook_other);

        growth.setOnCheckedChangeListener(checkChangedListener);
        note.setOnCheckedChangeListener(checkChangedListener);
        my_arriv.setOnCheckedChangeListener(checkChangedListener);
        my_first.setOnCheckedChangeListener(checkChangedListener);
        watch_me_grow.setOnCheckedChangeListener(checkChangedListener);
        favorites.setOnCheckedChangeListener(checkChangedListener);
        words.setOnCheckedChangeListener(checkChangedListener);
        unforgettable.setOnCheckedChangeListener(checkChangedListener);
        family.setOnCheckedChangeListener(checkChangedListener);
        holidays.setOnCheckedChangeListener(checkChangedListener);
        other.setOnCheckedChangeListener(checkChangedListener);
    }

    /**
     * Sets each section box from its stored flag, defaulting to checked when no value is stored.
     */
    private static void loadSections(MasterActivity context, View dialogView)
    {
        CheckBox growth = (CheckBox) dialogView.findViewById(R.id.populate_babybook_growth);
        CheckBox note = (CheckBox) dialogView.findViewById(R.id.populate_babybook_notes);
        CheckBox my_arriv = (CheckBox) dialogView.findViewById(R.id.populate_babybook_my_arrival);
        CheckBox my_first = (CheckBox) dialogView.findViewById(R.id.populate_babybook_my_firsts);
        CheckBox watch_me_grow = (CheckBox) dialogView.findViewById(R.id.populate_babybook_watch_me_grow);
        CheckBox favorites = (CheckBox) dialogView.findViewById(R.id.populate_babybook_favorites);
        CheckBox words = (CheckBox) dialogView.findViewById(R.id.populate_babybook_words);
        CheckBox unforgettable = (CheckBox) dialogView.findViewById(R.id.populate_babybook_unforgettable);
        CheckBox family = (CheckBox) dialogView.findViewById(R.id.populate_babybook_family_friends);
        CheckBox holidays = (CheckBox) dialogView.findViewById(R.id.populate_babybook_holidays);
        CheckBox other = (CheckBox) dialogView.findViewById(R.id.populate_babybook_other);

        growth.setChecked(Settings.singleton(context).getBoolean(SECTION_GROWTH, true));
        note.setChecked(Settings.singleton(context).getBoolean(SECTION_NOTES, true));
        my_arriv.setChecked(Settings.singleton(context).getBoolean(SECTION_MY_ARRIVAL, true));
        my_first.setChecked(Settings.singleton(context).getBoolean(SECTION_MY_FIRSTS, true));
        watch_me_grow.setChecked(Settings.singleton(context).getBoolean(SECTION_WATCH_ME_GROW, true));
        favorites.setChecked(Settings.singleton(context).getBoolean(SECTION_FAVORITES, true));
        words.setChecked(Settings.singleton(context).getBoolean(SECTION_WORDS, true));
        unforgettable.setChecked(Settings.singleton(context).getBoolean(SECTION_UNFORGETTABLE, true));
        family.setChecked(Settings.singleton(context).getBoolean(SECTION_FAMILY, true));
        holidays.setChecked(Settings.singleton(context).getBoolean(SECTION_HOLIDAY, true));
        other.setChecked(Settings.singleton(context).getBoolean(SECTION_OTHER, true));
    }

    /**
     * Checks or clears all eleven section boxes, leaving the photo and parallel boxes as they are.
     */
    private static void toggleSections(View dialogView, boolean checkThem)
    {
        CheckBox growth = (CheckBox) dialogView.findViewById(R.id.populate_babybook_growth);
        CheckBox note = (CheckBox) dialogView.findViewById(R.id.populate_babybook_notes);
        CheckBox my_arriv = (CheckBox) dialogView.findViewById(R.id.populate_babybook_my_arrival);
        CheckBox my_first = (CheckBox) dialogView.findViewById(R.id.populate_babybook_my_firsts);
        CheckBox watch_me_grow = (CheckBox) dialogView.findViewById(R.id.populate_babybook_watch_me_grow);
        CheckBox favorites = (CheckBox) dialogView.findViewById(R.id.populate_babybook_favorites);
        CheckBox words = (CheckBox) dialogView.findViewById(R.id.populate_babybook_words);
        CheckBox unforgettable = (CheckBox) dialogView.findViewById(R.id.populate_babybook_unforgettable);
        CheckBox family = (CheckBox) dialogView.findViewById(R.id.populate_babybook_family_friends);
        CheckBox holidays = (CheckBox) dialogView.findViewById(R.id.populate_babybook_holidays);
        CheckBox other = (CheckBox) dialogView.findViewById(R.id.populate_babybook_other);

        growth.setChecked(checkThem);
        note.setChecked(checkThem);
        my_arriv.setChecked(checkThem);
        my_first.setChecked(checkThem);
        watch_me_grow.setChecked(checkThem);
        favorites.setChecked(checkThem);
        words.setChecked(checkThem);
        unforgettable.setChecked(checkThem);
        family.setChecked(checkThem);
        holidays.setChecked(checkThem);
        other.setChecked(checkThem);
    }

    /**
     * Writes every dialog choice to Settings. The count is saved exactly as typed whenever
     * parseInt accepts it, so 007 is stored as 007 and later read as 7. Empty or non-numeric text
     * is stored as 10. A null context or view does nothing.
     */
    private static void persistChoices(Context context, View dialogView)
    {
        if(context == null || dialogView == null)
        {
            return;
        }

        EditText number_per_section = (EditText) dialogView.findViewById(R.id.number_per_section);

        String value = number_per_section.getText().toString();

        if(!value.isEmpty())
        {
            try
            {
                Integer.parseInt(value);
            } catch (Exception e)
            {
                value = "10";
            }
        }
        else
        {
            value = "10";
        }
        Settings.singleton(context).saveSetting(DEBUG_BABY_BOOK_NUMBER_PER_SECTION, value);

        CheckBox generate_photos = (CheckBox) dialogView.findViewById(R.id.populate_babybook_generate_photos);
        Settings.singleton(context).saveBoolean(DEBUG_GENERATE_PHOTOS, generate_photos.isChecked());
        Settings.singleton(context).saveBoolean(PARALLEL_GENERATION, ((CheckBox) dialogView.findViewById(R.id.parallel_babybook_generate_photos)).isChecked());

        CheckBox growth = (CheckBox) dialogView.findViewById(R.id.populate_babybook_growth);
        CheckBox note = (CheckBox) dialogView.findViewById(R.id.populate_babybook_notes);
        CheckBox my_arriv = (CheckBox) dialogView.findViewById(R.id.populate_babybook_my_arrival);
        CheckBox my_first = (CheckBox) dialogView.findViewById(R.id.populate_babybook_my_firsts);
        CheckBox watch_me_grow = (CheckBox) dialogView.findViewById(R.id.populate_babybook_watch_me_grow);
        CheckBox favorites = (CheckBox) dialogView.findViewById(R.id.populate_babybook_favorites);
        CheckBox words = (CheckBox) dialogView.findViewById(R.id.populate_babybook_words);
        CheckBox unforgettable = (CheckBox) dialogView.findViewById(R.id.populate_babybook_unforgettable);
        CheckBox family = (CheckBox) dialogView.findViewById(R.id.populate_babybook_family_friends);
        CheckBox holidays = (CheckBox) dialogView.findViewById(R.id.populate_babybook_holidays);
        CheckBox other = (CheckBox) dialogView.findViewById(R.id.populate_babybook_other);

        Settings.singleton(context).saveBoolean(SECTION_GROWTH, growth.isChecked());
        Settings.singleton(context).saveBoolean(SECTION_NOTES, note.isChecked());
        Settings.singleton(context).saveBoolean(SECTION_MY_ARRIVAL, my_arriv.isChecked());
        Settings.singleton(context).saveBoolean(SECTION_MY_FIRSTS, my_first.isChecked());
        Settings.singleton(context).saveBoolean(SECTION_WATCH_ME_GROW, watch_me_grow.isChecked());
        Settings.singleton(context).saveBoolean(SECTION_FAVORITES, favorites.isChecked());
        Settings.singleton(context).saveBoolean(SECTION_WORDS, words.isChecked());
        Settings.singleton(context).saveBoolean(SECTION_UNFORGETTABLE, unforgettable.isChecked());
        Settings.singleton(context).saveBoolean(SECTION_FAMILY, family.isChecked());
        Settings.singleton(context).saveBoolean(SECTION_HOLIDAY, holidays.isChecked());
        Settings.singleton(context).saveBoolean(SECTION_OTHER, other.isChecked());
    }

    /**
     * Returns the ids of memories whose type equals typeId, in ascending displayorder, or an empty
     * list when none match. DISTINCT applies to the id and title pair. The type is bound as a
     * query argument, not spliced into the SQL text.
     */
    public static List<Long> getMemories(SQLiteOpenHelper db, String typeId)
    {
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT DISTINCT idNum as _id, title FROM memories where type=? order by displayorder ASC", new String[]{typeId});

        List<Long> memoryIds = new ArrayList<Long>();

        Long icon_int = null;

        // moveToFirst is false for an empty result, which leaves the list empty. Otherwise each
        // row's _id is added until the cursor moves past the last row.
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                icon_int = cursor.getLong(cursor.getColumnIndex("_id"));

                if (icon_int != null) {
                    memoryIds.add(icon_int);
                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        return memoryIds;
    }

    /**
     * Writes two resized copies, medium_<name> with 450 and thumbnail_<name> with 150 as target
     * sizes, both through ImageUtil.getResizedBitmap. The output paths join the directory string
     * and prefix with no separator added, so they depend on how that string ends.
     */
    public static void createThumbnails(File inputFile, String fileName)
    {
        String photospath = Application.get().get_babybook_directory();
        ImageUtil.getResizedBitmap(inputFile, 450.0F, 450.0F, photospath + "medium_" + fileName);

        ImageUtil.getResizedBitmap(inputFile, 150.0F, 150.0F, Application.get().get_babybook_directory() + "thumbnail_" + fileName);
    }

    /**
     * Labels for favorite types 0 to 12, the same range addFavorite draws from. Any other value
     * returns a single space.
     */
    private static String getTitleFromType(int type) {
        switch(type){
            case 0  : return "Soothers";
            case 1  : return "Foods";
            case 2  : return "Books";
            case 3  : return "Videos";
            case 4  : return "Friends";
            case 5  : return "Animals";
            case 6  : return "Games";
            case 7  : return "Toys";
            case 8  : return "Colors";
            case 9  : return "Songs";
            case 10 : return "BabySitter";
            case 11 : return "Clothes";
            case 12 : return "Places";
            default : return " ";
        }
    }
}
