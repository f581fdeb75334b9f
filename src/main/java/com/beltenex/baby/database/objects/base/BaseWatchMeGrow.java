/*
 * Maps rows of the watch_me_grow SQLite table to in-memory objects holding a baby id, week id,
 * photo id, sync flags, guid, user id and photo guid, and back again. Objects are filled from a
 * cursor row or a JSONObject through the two hydrate methods and turned back into ContentValues or
 * JSON with matching column names. Static helpers build queries on the readable database and turn
 * each result row into a WatchMeGrow, closing the cursor afterwards. Other static helpers delete
 * or bulk-update rows on the writable database. Table creation and schema upgrades are also done
 * here.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject.PersistentObjectHydrateException;
import com.beltenex.baby.database.objects.PersistentPapiObject;
import com.beltenex.baby.database.objects.WatchMeGrow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract base that holds the column set and SQL for watch_me_grow; every finder builds the
 * concrete WatchMeGrow subclass from the current cursor row.
 */
public abstract class BaseWatchMeGrow extends PersistentPapiObject {
    /**
     * Column-name constants; they match the names used in CREATE_TABLE_STATEMENT and
     * ALL_COLUMN_NAMES.
     */
    public static final String F_USER_ID = "user_id";
    public static final String F_BABY_ID = "baby_id";
    public static final String F_WEEK_ID = "week_id";
    public static final String F_PHOTO_ID = "photo_id";
    public static final String F_DIRTY = "dirty";
    public static final String F_GUID = "guid";
    public static final String F_IS_DELETED = "is_deleted";
    public static final String F_PHOTO_GUID = "photo_guid";
    public static final String F__ID = "_id";

    public static final String TABLE_NAME = "watch_me_grow";

    /**
     * Error text used when the _id column cannot be read while hydrating in non-strict mode.
     */
    private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table 'watch_me_grow'";
    private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate WatchMeGrow from closed cursor.";
    private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS 'watch_me_grow';";
    /**
     * Columns added after the first schema carry defaults (dirty 1, is_deleted 0), so rows
     * inserted without them start flagged dirty and not deleted.
     */
    private static final String CREATE_TABLE_STATEMENT =
        "CREATE TABLE watch_me_grow (_id INTEGER PRIMARY KEY, baby_id INTEGER, week_id INTEGER, photo_id INTEGER, dirty INTEGER DEFAULT 1, guid TEXT, is_deleted INTEGER DEFAULT 0, user_id TEXT, photo_guid TEXT)";

    /**
     * Projection passed to every query here, so each WatchMeGrow is always built from a cursor
     * that holds all nine columns.
     */
    public static final String[] ALL_COLUMN_NAMES = {"_id", "baby_id", "week_id", "photo_id", "dirty", "guid", "is_deleted", "user_id", "photo_guid"};

    /**
     * Drops any existing table before creating it, so calling this on a populated database
     * discards every stored row.
     */
    public static void createTable(SQLiteDatabase db){
        db.execSQL(DROP_TABLE_STATEMENT);
        db.execSQL(CREATE_TABLE_STATEMENT);
    }

    /**
     * Only an oldVersion of 3 changes anything: it adds the five columns from dirty to photo_guid;
     * any other value, e.g. 2 or 4, falls to default and leaves the table as is.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
        switch(oldVersion) {
        case 3:
            db.execSQL("ALTER TABLE watch_me_grow ADD dirty INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE watch_me_grow ADD guid TEXT");
            db.execSQL("ALTER TABLE watch_me_grow ADD is_deleted INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE watch_me_grow ADD user_id TEXT");
            db.execSQL("ALTER TABLE watch_me_grow ADD photo_guid TEXT");
            break;
        default: break;
        }
    }

    /**
     * Values of the current row; the _id value is kept by the superclass through setId/getId.
     * mDirty is the stored dirty column, separate from the superclass dirty state set by
     * setIsDirty.
     */
    private int mBabyId;
    private int mWeekId;
    private int mPhotoId;
    private int mDirty;
    private String mGuid;
    private int mIsDeleted;
    private String mUserId;
    private String mPhotoGuid;

    /**
     * Each constructor hands its source (cursor row, guid, JSON, row id, or nothing) to the
     * superclass, which decides how this object is filled.
     */
    public BaseWatchMeGrow(SQLiteOpenHelper dbHelper, Cursor cursor, boolean hydrateAll) {
        super(dbHelper, cursor, hydrateAll);
    }

    public BaseWatchMeGrow(SQLiteOpenHelper dbHelper, String guid, boolean hydrateAll) {
        super(dbHelper, guid, hydrateAll);
    }

    public BaseWatchMeGrow(SQLiteOpenHelper dbHelper, JSONObject obj, boolean hydrateAll) {
        super(dbHelper, obj, hydrateAll);
    }

    public BaseWatchMeGrow(SQLiteOpenHelper dbHelper, long id, boolean hydrateAll) {
        super(dbHelper, id, hydrateAll);
    }

    public BaseWatchMeGrow(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Defaults for a fresh object; mDirty 1 and mIsDeleted 0 mirror the column DEFAULTs so new and
     * inserted rows agree.
     */
    @Override
    protected void initNewObject() {
        super.initNewObject();
        mBabyId = 0;
        mWeekId = 0;
        mPhotoId = 0;
        mDirty = 1;
        mGuid = null;
        mIsDeleted = 0;
        mUserId = null;
        mPhotoGuid = null;
    }

    @Override
    public String getIdColumnName() {
        return "_id";
    }

    @Override
    public String getTableName() {
        return "watch_me_grow";
    }

    @Override
    public String getCreateTableStatement() {
        return CREATE_TABLE_STATEMENT;
    }

    @Override
    public String[] getAllColumnNames() {
        return ALL_COLUMN_NAMES;
    }

    /**
     * Reads each column of the cursor's current row in turn, each in its own try block so one
     * failure does not skip the others. With strict true, a missing or unreadable column only
     * marks the object incomplete and the loop goes on; with strict false the first such column
     * throws PersistentObjectHydrateException wrapping the cause.
     */
    @Override
    public void hydrate(Cursor cursor, boolean strict) {
        // A closed cursor throws at once whatever strict is, before any column is read.
        if (cursor.isClosed()) {
            throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }

        try {
            setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
                throw f;
            }
        }

        // Values go through the public setters, each of which marks the object dirty; the final
        // setIsDirty(false) below undoes that.
        try {
            setBabyId(cursor.getInt(cursor.getColumnIndexOrThrow("baby_id")));
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'baby_id' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            setWeekId(cursor.getInt(cursor.getColumnIndexOrThrow("week_id")));
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'week_id' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            setPhotoId(cursor.getInt(cursor.getColumnIndexOrThrow("photo_id")));
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'photo_id' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            setDirty(cursor.getInt(cursor.getColumnIndexOrThrow("dirty")));
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'dirty' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            setGuid(cursor.getString(cursor.getColumnIndexOrThrow("guid")));
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'guid' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            setIsDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("is_deleted")));
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'is_deleted' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'user_id' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            setPhotoGuid(cursor.getString(cursor.getColumnIndexOrThrow("photo_guid")));
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'photo_guid' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        // Values just loaded from the database match the stored row, so the object is marked not
        // dirty after all setters ran.
        setIsDirty(false);
    }

    /**
     * Same per-key strict handling as the cursor version, keyed by the column names that
     * getJSONObject writes. Fields are assigned directly rather than via setters, and the object
     * ends up flagged both dirty and new.
     */
    @Override
    public void hydrate(JSONObject json, boolean strict) {
        try {
            // The _id is taken from the JSON too, even though the object is then flagged new.
            setId(json.getLong("_id"));
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column '_id' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            mBabyId = json.getInt("baby_id");
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'baby_id' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            mWeekId = json.getInt("week_id");
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'week_id' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            mPhotoId = json.getInt("photo_id");
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'photo_id' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            mDirty = json.getInt("dirty");
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'dirty' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        // getString throws when the key is absent, so a JSON built from an object whose guid was
        // null will hit this catch.
        try {
            mGuid = json.getString("guid");
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'guid' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            mIsDeleted = json.getInt("is_deleted");
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'is_deleted' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            mUserId = json.getString("user_id");
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'user_id' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        try {
            mPhotoGuid = json.getString("photo_guid");
        } catch (Exception e) {
            if (strict) {
                setIsComplete(false);
            } else {
                PersistentObjectHydrateException f = new PersistentObjectHydrateException("Error fetching column 'photo_guid' from table 'watch_me_grow'", e);
                throw f;
            }
        }

        // Data from JSON is not yet in the local table, so it is marked dirty and new for the
        // superclass's save logic.
        setIsDirty(true);
        setIsNew(true);
    }

    /**
     * Writes all nine fields under their column names, so the result can be fed back to
     * hydrate(JSONObject). JSONObject.put with a null value removes the key, so null guid, user_id
     * or photo_guid leave those keys out. Any JSONException is printed and rethrown unchecked.
     */
    @Override
    public JSONObject getJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("_id", getId());
            json.put("baby_id", mBabyId);
            json.put("week_id", mWeekId);
            json.put("photo_id", mPhotoId);
            json.put("dirty", mDirty);
            json.put("guid", mGuid);
            json.put("is_deleted", mIsDeleted);
            json.put("user_id", mUserId);
            json.put("photo_guid", mPhotoGuid);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the column values for an insert or update; _id is left out, so the row key is never
     * written from these values.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues(3);
        cv.put("baby_id", mBabyId);
        cv.put("week_id", mWeekId);
        cv.put("photo_id", mPhotoId);
        cv.put("dirty", mDirty);
        cv.put("guid", mGuid);
        cv.put("is_deleted", mIsDeleted);
        cv.put("user_id", mUserId);
        cv.put("photo_guid", mPhotoGuid);
        return cv;
    }

    /**
     * Every setter below stores the value and flags the object dirty through the superclass.
     */
    public void setBabyId(int babyId) {
        mBabyId = babyId;
        setIsDirty(true);
    }

    public int getBabyId() {
        return mBabyId;
    }

    public void setWeekId(int weekId) {
        mWeekId = weekId;
        setIsDirty(true);
    }

    public int getWeekId() {
        return mWeekId;
    }

    public void setPhotoId(int photoId) {
        mPhotoId = photoId;
        setIsDirty(true);
    }

    public int getPhotoId() {
        return mPhotoId;
    }

    /**
     * Sets the stored dirty column value, which findManyDirty filters on; the setIsDirty(true)
     * call is the separate in-memory flag.
     */
    public void setDirty(int dirty) {
        mDirty = dirty;
        setIsDirty(true);
    }

    public int getDirty() {
        return mDirty;
    }

    /**
     * guid, is_deleted and user_id accessors override superclass declarations, so shared code can
     * read and set them on any such persistent type.
     */
    @Override
    public void setGuid(String guid) {
        mGuid = guid;
        setIsDirty(true);
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public void setIsDeleted(int isDeleted) {
        mIsDeleted = isDeleted;
        setIsDirty(true);
    }

    @Override
    public int getIsDeleted() {
        return mIsDeleted;
    }

    @Override
    public void setUserId(String userId) {
        mUserId = userId;
        setIsDirty(true);
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    public void setPhotoGuid(String photoGuid) {
        mPhotoGuid = photoGuid;
        setIsDirty(true);
    }

    public String getPhotoGuid() {
        return mPhotoGuid;
    }

    /**
     * Counts every row, passing a null clause to the two-argument form.
     */
    public static long getCount(SQLiteOpenHelper dbhelper) {
        return getCount(dbhelper, null);
    }

    /**
     * The clause is appended verbatim after WHERE, so the caller passes full SQL condition text,
     * e.g. "baby_id = 3" gives SELECT COUNT(_id) FROM watch_me_grow WHERE baby_id = 3. The
     * compiled statement is closed after the single long is read.
     */
    public static long getCount(SQLiteOpenHelper dbhelper, String whereStmt) {
        SQLiteStatement statement;
        if (whereStmt == null) {
            statement = dbhelper.getReadableDatabase().compileStatement("SELECT COUNT(_id) FROM watch_me_grow");
        } else {
            statement = dbhelper.getReadableDatabase().compileStatement("SELECT COUNT(_id) FROM watch_me_grow WHERE " + whereStmt);
        }

        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /**
     * True only when the unfiltered count is exactly 0.
     */
    public static boolean isTableEmpty(SQLiteOpenHelper dbhelper) {
        return getCount(dbhelper, (String)null) == 0L;
    }

    /**
     * Arguments after orderby are column/value pairs, and an odd count throws. For ("guid", "abc")
     * the selection is "guid = ?" with args ["abc"], so values are bound, not spliced. The query
     * is limited to one row, so orderby decides which match wins; null is returned when none
     * matches.
     */
    public static WatchMeGrow findOneBy(SQLiteOpenHelper dbhelper, String orderby, String... whereEqColPairs) {
        if (whereEqColPairs.length % 2 != 0) {
            throw new RuntimeException("Invalid findOneBy method call on WatchMeGrow");
        } else {
            int pairCount = whereEqColPairs.length / 2;
            StringBuilder sb = new StringBuilder();
            String[] whereArgs = new String[pairCount];

            // Even positions give column names placed into the SQL text; odd positions give the
            // bound values in the same order.
            for(int i = 0; i < pairCount; ++i) {
                String format = i == 0 ? "%s = ?" : "AND %s = ?";
                sb.append(String.format(format, whereEqColPairs[i * 2]));
                whereArgs[i] = whereEqColPairs[i * 2 + 1];
            }

            Cursor cursor = dbhelper.getReadableDatabase().query("watch_me_grow", ALL_COLUMN_NAMES, sb.toString(), whereArgs, (String)null, (String)null, orderby, "1");

            WatchMeGrow found;
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }

                // The object is built while the cursor still points at the row; the finally block
                // closes the cursor on both the null and the found path.
                found = new WatchMeGrow(dbhelper, cursor, false);
            } finally {
                cursor.close();
            }

            return found;
        }
    }

    /**
     * Same pair parsing as findOneBy but without a row limit, returning every match in orderby
     * order, or an empty list when none match.
     */
    public static List<WatchMeGrow> findManyBy(SQLiteOpenHelper dbhelper, String orderby, String... whereEqColPairs) {
        if (whereEqColPairs.length % 2 != 0) {
            throw new RuntimeException("Invalid findManyBy method call on WatchMeGrow");
        } else {
            int pairCount = whereEqColPairs.length / 2;
            StringBuilder sb = new StringBuilder();
            String[] whereArgs = new String[pairCount];

            for(int i = 0; i < pairCount; ++i) {
                String format = i == 0 ? "%s = ?" : "AND %s = ?";
                sb.append(String.format(format, whereEqColPairs[i * 2]));
                whereArgs[i] = whereEqColPairs[i * 2 + 1];
            }

            // Walks from the first row until past the last, building one object per row; the
            // cursor is closed even if a constructor throws.
            ArrayList result = new ArrayList();
            Cursor cursor = dbhelper.getReadableDatabase().query("watch_me_grow", ALL_COLUMN_NAMES, sb.toString(), whereArgs, (String)null, (String)null, orderby);

            try {
                if (cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        result.add(new WatchMeGrow(dbhelper, cursor, false));
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }

            return result;
        }
    }

    /**
     * allBut flips the test: id 5 with allBut false gives "_id = 5", with true "_id <> 5", which
     * deletes every other row. Returns the number of rows removed.
     */
    public static int deleteById(SQLiteOpenHelper dbhelper, long id, boolean allBut) {
        String selection = "_id" + (allBut ? " <> " : " = ") + id;
        return dbhelper.getWritableDatabase().delete("watch_me_grow", selection, null);
    }

    /**
     * Joins the ids with commas into an IN list, e.g. [4, 7] gives "_id IN (4, 7)", or "_id NOT IN
     * (4, 7)" when allBut is true.
     */
    public static int deleteByIds(SQLiteOpenHelper dbhelper, List<Long> ids, boolean allBut) {
        String selection = "";

        for(int i = 0; i < ids.size(); ++i) {
            // A comma goes before every id except the first, since selection is still empty when
            // the first id is appended.
            if (!selection.equals("")) {
                selection = selection + ", ";
            }

            selection = selection + String.valueOf(ids.get(i));
        }

        selection = "_id" + (allBut ? " NOT" : "") + " IN (" + selection + ")";
        return dbhelper.getWritableDatabase().delete("watch_me_grow", selection, null);
    }

    /**
     * Passes the clause with no bound arguments.
     */
    public static int deleteWhere(SQLiteOpenHelper dbhelper, String where) {
        return deleteWhere(dbhelper, where, (String[])null);
    }

    /**
     * Returns the count of deleted rows; the where text and args go straight to
     * SQLiteDatabase.delete.
     */
    public static int deleteWhere(SQLiteOpenHelper dbhelper, String where, String[] whereArgs) {
        return dbhelper.getWritableDatabase().delete("watch_me_grow", where, whereArgs);
    }

    /**
     * Loads every row; a null orderby adds no ORDER BY, so row order is whatever SQLite returns.
     */
    public static List<WatchMeGrow> findAllObjects(SQLiteOpenHelper dbhelper, String orderby) {
        List<WatchMeGrow> objects = new ArrayList();
        Cursor cursor = dbhelper.getReadableDatabase().query("watch_me_grow", ALL_COLUMN_NAMES, null, null, null, null, orderby);

        try {
            // On an empty result moveToFirst leaves the cursor after the last row, so the empty
            // list is returned here.
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return objects;
            }

            while(!cursor.isAfterLast()) {
                objects.add(new WatchMeGrow(dbhelper, cursor, false));
                cursor.moveToNext();
            }

            return objects;
        } finally {
            cursor.close();
        }
    }

    /**
     * A null helper or a null or empty guid returns null without touching the database. The query
     * has no limit, but only the first returned row is used.
     */
    public static WatchMeGrow findOneByGuid(SQLiteOpenHelper dbhelper, String guid) {
        if (dbhelper != null && guid != null && !guid.isEmpty()) {
            Cursor cursor = dbhelper.getReadableDatabase().query("watch_me_grow", ALL_COLUMN_NAMES, "guid = ?", new String[]{guid}, null, null, null);

            WatchMeGrow found;
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }

                found = new WatchMeGrow(dbhelper, cursor, false);
            } finally {
                cursor.close();
            }

            return found;
        } else {
            return null;
        }
    }

    /**
     * Rows for one baby whose stored dirty column is 1, with the id written into the SQL text; an
     * empty list comes back when none match.
     */
    public static List<WatchMeGrow> findManyDirty(SQLiteOpenHelper dbhelper, long babyId) {
        Cursor cursor = dbhelper.getReadableDatabase().query("watch_me_grow", ALL_COLUMN_NAMES, "baby_id = " + babyId + " AND dirty = 1", null, null, null, null);

        ArrayList result;
        try {
            result = new ArrayList();
            if (!cursor.moveToFirst()) {
                return result;
            }

            while(!cursor.isAfterLast()) {
                result.add(new WatchMeGrow(dbhelper, cursor, false));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Unordered form of the baby id lookup.
     */
    public static List<WatchMeGrow> findManyByBabyId(SQLiteOpenHelper dbhelper, int babyId) {
        return findManyByBabyId(dbhelper, babyId, (String)null);
    }

    /**
     * All rows with the given baby_id, sorted by orderBy if one is given; an empty list when none
     * match.
     */
    public static List<WatchMeGrow> findManyByBabyId(SQLiteOpenHelper dbhelper, int babyId, String orderBy) {
        Cursor cursor = dbhelper.getReadableDatabase().query("watch_me_grow", ALL_COLUMN_NAMES, "baby_id = " + babyId, null, null, null, orderBy);

        ArrayList result;
        try {
            result = new ArrayList();
            if (!cursor.moveToFirst()) {
                return result;
            }

            while(!cursor.isAfterLast()) {
                result.add(new WatchMeGrow(dbhelper, cursor, false));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Removes every row for the baby and returns how many were removed.
     */
    public static int deleteByBabyId(SQLiteOpenHelper dbhelper, int babyId) {
        return dbhelper.getWritableDatabase().delete("watch_me_grow", "baby_id = " + babyId, null);
    }

    /**
     * No ORDER BY is given, so when several rows share the week id, which one comes back is up to
     * SQLite; null when none match.
     */
    public static WatchMeGrow findOneByWeekId(SQLiteOpenHelper dbhelper, int weekId) {
        Cursor cursor = dbhelper.getReadableDatabase().query("watch_me_grow", ALL_COLUMN_NAMES, "week_id = " + weekId, null, null, null, null);

        WatchMeGrow found;
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            found = new WatchMeGrow(dbhelper, cursor, false);
        } finally {
            cursor.close();
        }

        return found;
    }

    /**
     * Unordered form of the week id lookup.
     */
    public static List<WatchMeGrow> findManyByWeekId(SQLiteOpenHelper dbhelper, int weekId) {
        return findManyByWeekId(dbhelper, weekId, (String)null);
    }

    /**
     * All rows for the week id, sorted by orderBy if given, or an empty list.
     */
    public static List<WatchMeGrow> findManyByWeekId(SQLiteOpenHelper dbhelper, int weekId, String orderBy) {
        Cursor cursor = dbhelper.getReadableDatabase().query("watch_me_grow", ALL_COLUMN_NAMES, "week_id = " + weekId, null, null, null, orderBy);

        ArrayList result;
        try {
            result = new ArrayList();
            if (!cursor.moveToFirst()) {
                return result;
            }

            while(!cursor.isAfterLast()) {
                result.add(new WatchMeGrow(dbhelper, cursor, false));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Removes every row with that week_id and returns the count.
     */
    public static int deleteByWeekId(SQLiteOpenHelper dbhelper, int weekId) {
        return dbhelper.getWritableDatabase().delete("watch_me_grow", "week_id = " + weekId, null);
    }

    /**
     * First row with the given photo_id in whatever order SQLite returns, or null when none
     * matches.
     */
    public static WatchMeGrow findOneByPhotoId(SQLiteOpenHelper dbhelper, int photoId) {
        Cursor cursor = dbhelper.getReadableDatabase().query("watch_me_grow", ALL_COLUMN_NAMES, "photo_id = " + photoId, null, null, null, null);

        WatchMeGrow found;
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            found = new WatchMeGrow(dbhelper, cursor, false);
        } finally {
            cursor.close();
        }

        return found;
    }

    /**
     * Unordered form of the photo id lookup.
     */
    public static List<WatchMeGrow> findManyByPhotoId(SQLiteOpenHelper dbhelper, int photoId) {
        return findManyByPhotoId(dbhelper, photoId, (String)null);
    }

    /**
     * All rows with the photo id, sorted by orderBy if given, or an empty list.
     */
    public static List<WatchMeGrow> findManyByPhotoId(SQLiteOpenHelper dbhelper, int photoId, String orderBy) {
        Cursor cursor = dbhelper.getReadableDatabase().query("watch_me_grow", ALL_COLUMN_NAMES, "photo_id = " + photoId, null, null, null, orderBy);

        ArrayList result;
        try {
            result = new ArrayList();
            if (!cursor.moveToFirst()) {
                return result;
            }

            while(!cursor.isAfterLast()) {
                result.add(new WatchMeGrow(dbhelper, cursor, false));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Removes every row with that photo_id and returns the count.
     */
    public static int deleteByPhotoId(SQLiteOpenHelper dbhelper, int photoId) {
        return dbhelper.getWritableDatabase().delete("watch_me_grow", "photo_id = " + photoId, null);
    }

    /**
     * Moves every row from one baby id to another, e.g. (9, 2) rewrites baby_id 2 to 9 in all
     * matching rows. Only baby_id is changed, so the stored dirty column keeps its value, and the
     * affected-row count is not returned.
     */
    public static void updateBabyId(SQLiteOpenHelper dbhelper, int newId, int toUpdate) {
        ContentValues cv = new ContentValues();
        cv.put("baby_id", newId);
        dbhelper.getWritableDatabase().update("watch_me_grow", cv, "baby_id = " + toUpdate, null);
    }
}
