package com.beltenex.baby.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.utils.Settings;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Manages copying the general sqlite database to the application database folder if necessary
 */
public class ContentDbManager extends SQLiteOpenHelper {

    private final static String TAG = "ContentDbManager";

    /**
     * Passed to SQLiteOpenHelper, and also stored under "contentVersion" in the preferences file
     * after each successful copy.
     */
    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "general.sqlite";

    /**
     * DbManager uses the same preferences file name but stores under last_db_version, so the two
     * keys stay apart. This "contentVersion" is also separate from the Settings entry of the same
     * name.
     */
    private static final String PREF_FILE_NAME = "com.beltenex.baby.db_prefs";

    private static final boolean PRE_BUILT_DB_INCLUDED = true;
    /**
     * Because this is true, the constructor copies the file over the database on every
     * construction.
     */
    private static final boolean DB_FROM_SD = true;

    private static final int PRE_BUILT_DB_RES_ID = R.raw.general;

    private Context mContext;

    /**
     * This runs on every construction. needsLocalContentUpdate is set only when the stored
     * contentVersion parses to a number below 8. "8" is saved only when nothing or a lower version
     * is stored, so a newer downloaded version stays; an unparseable one is only logged.
     */
    public ContentDbManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
        String serverContentVersion = Settings.singleton(context).getSetting("contentVersion", null);
        boolean noneOrLower = serverContentVersion == null;
        if (serverContentVersion != null) {
            try{
                int oldContentVersion = Integer.parseInt(serverContentVersion);
                if (Integer.parseInt("8") > oldContentVersion) {
                    Settings.singleton(context).saveBoolean("needsLocalContentUpdate", true);
                    noneOrLower = true;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "Called replaceDbFile from ContentDbManager constructor");
        if (DB_FROM_SD) {
             // The copy runs before anything asks the helper for a database, and SQLiteOpenHelper
             // opens the file lazily, so the copied file is the one it opens. If the source file
             // is missing, the File overload prints the error and the current database is left as
             // it was.
             replaceDbFile(mContext, new File(Application.get().get_database_directory()));
        }
        if (noneOrLower) {
            Settings.singleton(context).saveSetting("contentVersion", "8");
        }
    }

    /**
     * SQLiteOpenHelper calls this only when the file's user version is 0, so the version check
     * below passes whenever it runs here. The five content, feed and library tables must already
     * exist in the copied file, or execSQL throws.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate called");
        if(db.getVersion()<2){
            Log.d(TAG, "Database upgrade code called");
            String u1 = "UPDATE content SET contentUrl = replace(contentUrl,'http://', 'https://')";
            String u2 = "UPDATE content SET remoteUrl = replace(remoteUrl,'http://', 'https://')";
            String u3 = "UPDATE feed SET url = replace(url,'http://', 'https://')";
            String u4 = "UPDATE feed SET img = replace(img,'http://', 'https://')";
            String u5 = "UPDATE library SET url = replace(url,'http://', 'https://')";
            db.execSQL(u1);
            db.execSQL(u2);
            db.execSQL(u3);
            db.execSQL(u4);
            db.execSQL(u5);

            db.setVersion(2);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade called");
    }

    /**
     * here we update the database if we don't have it already and possibly a new version
     */
    private void replaceDbIfNecessary() {
        File dbFile = mContext.getDatabasePath(DB_NAME);
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        int oldVersion = prefs.getInt("contentVersion", -1);

        boolean needNewDbFile = !(oldVersion == DB_VERSION && dbFile.exists());

        if (needNewDbFile && PRE_BUILT_DB_INCLUDED)
        {
            replaceDbFile(mContext, PRE_BUILT_DB_RES_ID);
        }
    }

    /**
     * Insert the general database into the application from a raw resource
     */
    public static void replaceDbFile(Context context, int DbRawResId) {
        Log.d(TAG, "Calling replaceDbFile xml version");
        InputStream is = context.getResources().openRawResource(DbRawResId);
        replaceDbFile(context, is);
    }

    /**
     * A missing source file is only printed. Nothing is deleted or written, and the stored version
     * stays as it was.
     */
    public static void replaceDbFile(Context context, File fileToRead) {
        Log.d(TAG, "Calling replaceDbFile File object version");
        InputStream stream;
        try {
            stream = new FileInputStream(fileToRead);
            replaceDbFile(context, stream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads from the same path that the constructor copies from.
     */
    public static void replaceDbFileFromSDCard(Context context) {
        Log.d(TAG, "Calling replaceDbFile from sd card version");
        File fileToRead = new File(Application.get().get_database_directory());
        replaceDbFile(context, fileToRead);
    }

    /**
     * The existing database file is deleted before writing, then the stream is copied in 2048-byte
     * chunks until read returns -1. The version is recorded only after a complete copy. On any
     * exception the stack trace is printed, no version is written, and whatever was written so far
     * stays on disk.
     */
    public static void replaceDbFile(Context context, InputStream is) {
		Log.d(TAG, "Calling replaceDbFile input stream version");
		OutputStream os = null;
		try {
			File dbFile = context.getDatabasePath(DB_NAME);
			// Creates the databases folder on a first run, where it may not exist yet.
			dbFile.getParentFile().mkdirs();

			if (dbFile.exists())
				dbFile.delete();

			os = new BufferedOutputStream(new FileOutputStream(
					dbFile));

			byte buffer[] = new byte[2048];
			int read;
			while ((read = is.read(buffer, 0, buffer.length)) >= 0) {
				os.write(buffer, 0, read);
			}
			os.flush();
			os.close();
			is.close();

			// commit writes synchronously, so the version is on disk before the method returns.
			SharedPreferences.Editor editor = context.getSharedPreferences(
					PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
			editor.putInt("contentVersion", DB_VERSION);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(os);
			closeQuietly(is);
		}
	}

    /**
     * copy the existing database somwhere else possibly for export of the existing db
     */
    public void copyExistingDbToOtherLocation(File toDbFile)
    {
        copyExistingDbToOtherLocation(mContext, toDbFile);
    }

    /**
     * Throws if the source database does not exist. Otherwise the target is deleted, recreated and
     * filled byte for byte. Any failure is rethrown as a RuntimeException after the streams are
     * closed in the finally block.
     */
    public static void copyExistingDbToOtherLocation(Context context, File toDbFile)
    {
        File fromFile = context.getDatabasePath(DB_NAME);

        if (!fromFile.exists())
        {
            throw new RuntimeException("Database does not exist, cannot copy to another location");
        }

        OutputStream os = null;
        FileInputStream is = null;
        try {

            if (toDbFile.exists())
            {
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
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException("Error copying existing database to a new location.", e);
        }
        finally
        {
            closeQuietly(os);
            closeQuietly(is);
        }
    }

    /**
     * Returns the default database file path
     *
     * @return database path of DB
     */
    public static File getDbFile(Context context) {
        return context.getDatabasePath(DB_NAME);
    }

    public File getDbFile() {
        return mContext.getDatabasePath(DB_NAME);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * A null is ignored. An IOException on close is only printed, so cleanup in a finally block
     * never throws.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
