/*
 * Opens the personal database through SQLiteOpenHelper at version 5. On construction it copies a
 * bundled raw resource into place if the file does not exist yet. After that, SQLiteOpenHelper's
 * onCreate or onUpgrade brings the tables to the current version, depending on the copied file's
 * user version. The file name is a static field shared by every instance and by the static copy
 * and path helpers. Building a DbManager with another name therefore redirects all of them. Copy
 * failures delete the partial file and throw RuntimeException.
 */
package com.beltenex.baby.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.database.objects.AchievedMilestones;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DeletedBabies;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.Favorites;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.GrowthTracker;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Notes;
import com.beltenex.baby.database.objects.NotesAttachments;
import com.beltenex.baby.database.objects.OfflineAds;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.database.objects.Words;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DbManager extends SQLiteOpenHelper {

    public static final int DB_VERSION = 5;

    private static final String PREF_FILE_NAME = "com.beltenex.baby.db_prefs";
    /**
     * Written after a successful copy. It is never read in this class.
     */
    private static final String PREF_LAST_VERSION = "last_db_version";

    private static final boolean PRE_BUILT_DB_INCLUDED = true;
    private static final int PRE_BUILT_DB_RES_ID = R.raw.memories;

    private Context mContext;
    /**
     * Static and overwritten by the two-argument constructor, so the most recently constructed
     * name decides which file the static methods use.
     */
    public static String databaseName = "personal.sqlite";

    public DbManager(Context context) {
        this(context, databaseName);
    }

    public DbManager(Context context, String filename) {
        super(context, filename, null, DB_VERSION);
        // Set before replaceDbIfNecessary, so the copy targets the same file that super() will
        // open.
        databaseName = filename;
        mContext = context;

        // The copy happens before the helper opens anything. A copied file with user version 0
        // triggers onCreate, one below 5 triggers onUpgrade from that version, and one at 5
        // triggers neither.
        replaceDbIfNecessary();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Memories runs its version-3 upgrade instead of createTable. Every other table listed is
        // created outright, including Account and AchievedMilestones.
        Memories.upgradeTable(db, 3);
        Babies.createTable(db);
        Favorites.createTable(db);
        DeletedBabies.createTable(db);
        DiaperTracker.createTable(db);
        FeedingTracker.createTable(db);
        GrowthTracker.createTable(db);
        Notes.createTable(db);
        NotesAttachments.createTable(db);
        OfflineAds.createTable(db);
        Photos.createTable(db);
        SleepTracker.createTable(db);
        Videos.createTable(db);
        WatchMeGrow.createTable(db);
        Words.createTable(db);
        AchievedMilestones.createTable(db);
        Account.createTable(db);
    }

    /**
     * Worked traces: starting at 1, the version steps to 2 and all three blocks run in turn.
     * Starting at 3, the first block is skipped, the second runs and bumps the version to 4, then
     * the last runs. newVersion is not read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step upgrades from one version to the next and falls through to the following step
        if(oldVersion == 1) oldVersion++;
        if (oldVersion == 2) {
            DeletedBabies.createTable(db);
            // Each upgradeTable gets the version of the step being applied. GrowthTracker and
            // Babies therefore run twice when starting at 2, once with 2 and once with 3.
            Babies.upgradeTable(db, oldVersion);
            DiaperTracker.upgradeTable(db, oldVersion);
            FeedingTracker.upgradeTable(db, oldVersion);
            GrowthTracker.upgradeTable(db, oldVersion);
            SleepTracker.upgradeTable(db, oldVersion);
            Notes.upgradeTable(db, oldVersion);

            // Prepares Us for Our Next Update
            oldVersion++;
        }
        if (oldVersion == 3) {
            Favorites.upgradeTable(db, oldVersion);
            Memories.upgradeTable(db, oldVersion);
            NotesAttachments.upgradeTable(db, oldVersion);
            WatchMeGrow.upgradeTable(db, oldVersion);
            GrowthTracker.upgradeTable(db, oldVersion);
            Words.upgradeTable(db, oldVersion);
            Photos.upgradeTable(db, oldVersion);
            Videos.upgradeTable(db, oldVersion);
            Babies.upgradeTable(db, oldVersion);
            Account.createTable(db);
            // Prepares Us for Our Next Update
            oldVersion++;
        }
        // This is the final step to 5, so no increment follows.
        if(oldVersion == 4) {
            Photos.upgradeTable(db, oldVersion);
            Videos.upgradeTable(db, oldVersion);
        }
    }

    /**
     * Copies only when the file is missing. Unlike ContentDbManager, this never reads the stored
     * version and never replaces an existing file.
     */
    private void replaceDbIfNecessary() {
        File dbFile = mContext.getDatabasePath(databaseName);

        if (!dbFile.exists() && PRE_BUILT_DB_INCLUDED) {
            replaceDbFile(mContext, PRE_BUILT_DB_RES_ID);
        }
    }

    public static void replaceDbFile(Context context, int DbRawResId) {
        InputStream is = context.getResources().openRawResource(DbRawResId);
        replaceDbFile(context, is);
    }

    /**
     * A missing source file is rethrown as a RuntimeException, unlike the content database's
     * overload, which only prints it.
     */
    public static void replaceDbFile(Context context, File fileToRead) {
        try {
            InputStream stream = new FileInputStream(fileToRead);
            replaceDbFile(context, stream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * FileOutputStream truncates the target, so no delete is needed first. The stream is copied in
     * 2048-byte chunks until read returns -1, then DB_VERSION is stored. On failure both streams
     * are closed, the partial file is deleted and a RuntimeException is thrown, so no half-written
     * database stays behind and the version is not recorded.
     */
    public static void replaceDbFile(Context context, InputStream is) {
        File dbFile = context.getDatabasePath(databaseName);
        OutputStream os = null;
        try {
            dbFile.getParentFile().mkdirs();

            os = new BufferedOutputStream(new FileOutputStream(dbFile));

            byte buffer[] = new byte[2048];
            int read;
            while ((read = is.read(buffer, 0, buffer.length)) >= 0) {
                os.write(buffer, 0, read);
            }
            os.flush();
            os.close();
            is.close();

            SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(PREF_LAST_VERSION, DB_VERSION);
            editor.commit();
        }catch (Exception e) {
            e.printStackTrace();
            closeQuietly(os);
            closeQuietly(is);
            dbFile.delete();
            throw new RuntimeException("Error copying initial database", e);
        }
    }

    public void copyExistingDbToOtherLocation(File toDbFile) {
        copyExistingDbToOtherLocation(mContext, toDbFile);
    }

    /**
     * The source is the file named by the current static databaseName. On success the streams are
     * closed inside the try block. On failure they are closed quietly and the error is rethrown.
     */
    public static void copyExistingDbToOtherLocation(Context context, File toDbFile) {
        File fromFile = context.getDatabasePath(DbManager.databaseName);

        if (!fromFile.exists()) {
            throw new RuntimeException("Database does not exist, cannot copy to another location");
        }

        OutputStream os = null;
        FileInputStream is = null;
        try {

            if (toDbFile.exists()) {
                toDbFile.delete();
            }

            toDbFile.createNewFile();

            os = new BufferedOutputStream(new FileOutputStream(toDbFile));
            is = new FileInputStream(fromFile);

            byte buffer[] = new byte[2048];
            int read;

            while ((read = is.read(buffer, 0, buffer.length)) >= 0) {
                os.write(buffer, 0, read);
            }
            os.flush();
            os.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(os);
            closeQuietly(is);
            throw new RuntimeException("Error copying existing database to a new location.", e);
        }
    }

    /**
     * Swallows every exception from close, so the error paths above always reach their throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves through the static databaseName, so it follows whichever name was constructed last.
     */
    public static File getDbFile(Context context) {
        return context.getDatabasePath(databaseName);
    }

    public File getDbFile() {
        return mContext.getDatabasePath(databaseName);
    }

    public Context getContext() {
        return mContext;
    }
}
