/*
 * Maps rows of the SQLite notes table to note objects and back. Static helpers create and upgrade
 * the table, count rows, query rows, bulk-update rows and delete rows. Instance methods load one
 * note from a cursor row or a JSON object and turn it into ContentValues or JSON for saving. Every
 * setter marks the object as modified in memory. The cursor loader clears that mark when it
 * finishes, while the JSON loader leaves it set and marks the object new. The stored dirty column
 * is a separate integer from that in-memory mark.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.Notes;
import com.beltenex.baby.database.objects.PersistentPapiObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The finders build and return Notes instances from cursor rows, so Notes must offer a constructor
 * taking a helper, a cursor and a boolean.
 */
public abstract class BaseNotes extends PersistentPapiObject {
    /* *********************************
     * PUBLIC STATIC FIELDS
     ********************************* */
    // Field Names
    public static final String F__ID = "_id";
    public static final String F_BABY_ID = "baby_id";
    public static final String F_TEXT = "text";
    public static final String F_CREATED_DATE = "created_date";
    public static final String F_UPDATED_DATE = "updated_date";
    public static final String F_DIRTY = "dirty";
    public static final String F_GUID = "guid";
    public static final String F_IS_DELETED = "is_deleted";
    public static final String F_USER_ID = "user_id";

    /**
     * Every finder uses this as its projection. hydrate looks columns up by name, so the order
     * here does not matter to it.
     */
    public static final String[] ALL_COLUMN_NAMES = new String[]{
            F__ID, F_BABY_ID, F_TEXT, F_CREATED_DATE,
            F_UPDATED_DATE, F_DIRTY, F_GUID, F_IS_DELETED, F_USER_ID};

    public static final String TABLE_NAME = "notes";

    /* *********************************
     * PRIVATE STATIC FIELDS
     ********************************* */
    private static final String CREATE_TABLE_STATEMENT =
            "CREATE TABLE " + TABLE_NAME + " (" +
            F__ID + " INTEGER PRIMARY KEY, " +
            F_BABY_ID + " INTEGER, " +
            F_TEXT + " TEXT, " +
            F_CREATED_DATE + " DATETIME, " +
            F_UPDATED_DATE + " DATETIME, " +
            F_DIRTY + " INTEGER DEFAULT 1, " +
            F_GUID + " TEXT, " +
            F_IS_DELETED + " INTEGER DEFAULT 0, " +
            F_USER_ID + " TEXT)";

    /**
     * getCount appends a WHERE clause to this text unchanged and binds nothing, so the clause must
     * carry its values as literals.
     */
    private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM " + TABLE_NAME;

    private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";

    /* *********************************
     * PRIVATE STATIC CONSTANTS
     ********************************* */
    private static final String ERROR_MSG_CLOSED_CURSOR =
            "Tried to hydrate Notes from closed cursor.";
    /**
     * Each message names the column whose lookup failed; hydrate throws these only when partial is
     * false.
     */
    private static final String ERROR_MSG_HYDRATE_NO__ID =
            "Error fetching column '_id' from table 'notes'";
    private static final String ERROR_MSG_HYDRATE_NO_BABY_ID =
            "Error fetching column 'baby_id' from table 'notes'";
    private static final String ERROR_MSG_HYDRATE_NO_TEXT =
            "Error fetching column 'text' from table 'notes'";
    private static final String ERROR_MSG_HYDRATE_NO_CREATED_DATE =
            "Error fetching column 'created_date' from table 'notes'";
    private static final String ERROR_MSG_HYDRATE_NO_UPDATED_DATE =
            "Error fetching column 'updated_date' from table 'notes'";
    private static final String ERROR_MSG_HYDRATE_NO_DIRTY =
            "Error fetching column 'dirty' from table 'notes'";
    private static final String ERROR_MSG_HYDRATE_NO_GUID =
            "Error fetching column 'guid' from table 'notes'";
    private static final String ERROR_MSG_HYDRATE_NO_IS_DELETED =
            "Error fetching column 'is_deleted' from table 'notes'";
    private static final String ERROR_MSG_HYDRATE_NO_USER_ID =
            "Error fetching column 'user_id' from table 'notes'";

    /* *********************************
     * STATIC METHODS
     ********************************* */

    public static void createTable(SQLiteDatabase database) {
        // Dropping first makes this a reset: any existing notes rows are lost, and the create
        // cannot fail on an existing table.
        database.execSQL(DROP_TABLE_STATEMENT);
        database.execSQL(CREATE_TABLE_STATEMENT);
    }

    // version 1 is handled like version 2
    public static void upgradeTable(SQLiteDatabase database, int oldVersion) {
        // Version 1 is folded into 2 because both need the same step. An oldVersion of 3 or higher
        // runs nothing, and each ALTER fails in SQLite if its column already exists.
        int version = oldVersion;
        if (version == 1) version = 2;
        if (version == 2) {
            upgradeFromTwoToThree(database);
        }
    }

    /**
     * Adds the four sync columns and returns 3, the version the table then has. SQLite fills
     * existing rows with the defaults, giving dirty 1 and is_deleted 0, while guid and user_id
     * stay null.
     */
    private static int upgradeFromTwoToThree(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_DIRTY + " INTEGER DEFAULT 1");
        database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_GUID + " TEXT");
        database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_IS_DELETED + " INTEGER DEFAULT 0");
        database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_USER_ID + " TEXT");
        return 3;
    }

    /* *********************************
     * PRIVATE FIELDS
     ********************************* */
    private int mBabyId;
    /**
     * Dates are held as long values; the Date accessors treat them as milliseconds since the
     * epoch, so 0 reads back as the epoch itself.
     */
    private long mCreatedDate;
    private long mUpdatedDate;
    private String mText;
    /**
     * Stored dirty column, kept apart from the in-memory modified mark that setIsDirty controls.
     */
    private int mDirty;
    private String mGuid;
    private int mIsDeleted;
    private String mUserId;

    /* *********************************
     * CONSTRUCTORS
     ********************************* */
    @SuppressWarnings("UnusedDeclaration")
    public BaseNotes(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * The constructors pass their source (id, cursor, guid or JSON) and the complete flag straight
     * to the base class.
     */
    @SuppressWarnings("UnusedDeclaration")
    public BaseNotes(SQLiteOpenHelper helper, long id, boolean complete) {
        super(helper, id, complete);
    }

    @SuppressWarnings("UnusedDeclaration")
    public BaseNotes(SQLiteOpenHelper helper, Cursor cursor, boolean complete) {
        super(helper, cursor, complete);
    }

    @SuppressWarnings("UnusedDeclaration")
    public BaseNotes(SQLiteOpenHelper helper, String guid, boolean complete) {
        super(helper, guid, complete);
    }

    @SuppressWarnings("UnusedDeclaration")
    public BaseNotes(SQLiteOpenHelper helper, JSONObject json, boolean complete) {
        super(helper, json, complete);
    }

    /* *********************************
     * LIFECYCLE METHODS
     ********************************* */
    /**
     * Set the default values for the fields we can
     * and clear out any existing data
     */
    @Override
    protected void initNewObject() {
        // Runs the base reset first, then gives every field here its default. Text starts as an
        // empty string rather than null, while guid and user id start null.
        super.initNewObject();

        mBabyId = 0;
        mText = "";
        mCreatedDate = 0L;
        mUpdatedDate = 0L;
        mDirty = 1;
        mGuid = null;
        mIsDeleted = 0;
        mUserId = null;
    }

    /* *********************************
     * DATABASE METHODS
     ********************************* */
    @Override
    public String getCreateTableStatement() {
        return CREATE_TABLE_STATEMENT;
    }

    @Override
    public String[] getAllColumnNames() {
        return ALL_COLUMN_NAMES;
    }

    @Override
    public String getIdColumnName() {
        return F__ID;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /* *********************************
     * HYDRATE METHODS
     ********************************* */
    @Override
    public void hydrate(Cursor cursor, boolean partial) {
        // A closed cursor is refused even in partial mode, since no column could be read from it.
        if (cursor.isClosed()) {
            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }

        // Each column is read in its own try block. With partial false, the first missing or
        // unreadable column aborts with a message naming it; getColumnIndexOrThrow throws when the
        // column is absent from the projection. With partial true, a failure only marks the object
        // incomplete and the loop goes on, so fields not read keep their current values.
        try {
            setId(cursor.getLong(cursor.getColumnIndexOrThrow(F__ID)));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            setBabyId(cursor.getInt(cursor.getColumnIndexOrThrow(F_BABY_ID)));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            // A NULL text column gives a null mText, unlike the empty string initNewObject sets.
            setText(cursor.getString(cursor.getColumnIndexOrThrow(F_TEXT)));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TEXT, ex);
            } else {
                setIsComplete(false);
            }
        }

        // The date is read as text so both stored forms load. It is tried first as a long such as
        // "1234", which is the form getContentValues writes, then as SQLITE_DATE_FORMAT text. If
        // both parses fail, the error is only printed and the field keeps its old value without
        // marking the object incomplete. A NULL column is skipped the same way.
        try {
            String createdDateString = cursor.getString(cursor.getColumnIndexOrThrow(F_CREATED_DATE));
            if (createdDateString != null) {
                try {
                    setCreatedDate(Long.parseLong(createdDateString));
                } catch (Exception ex) {
                    try {
                        setCreatedDate(SQLITE_DATE_FORMAT.parse(createdDateString));
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_CREATED_DATE, ex);
            } else {
                setIsComplete(false);
            }
        }

        // Same two-step parse as created_date: a numeric long first, then formatted text.
        try {
            String updatedDateString = cursor.getString(cursor.getColumnIndexOrThrow(F_UPDATED_DATE));
            if (updatedDateString != null) {
                try {
                    setUpdatedDate(Long.parseLong(updatedDateString));
                } catch (Exception ex) {
                    try {
                        setUpdatedDate(SQLITE_DATE_FORMAT.parse(updatedDateString));
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_UPDATED_DATE, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            // setDirty stores the column value. Like every setter, it also raises the in-memory
            // mark, which the final step here clears.
            setDirty(cursor.getInt(cursor.getColumnIndexOrThrow(F_DIRTY)));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            setGuid(cursor.getString(cursor.getColumnIndexOrThrow(F_GUID)));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            setIsDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(F_IS_DELETED)));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            setUserId(cursor.getString(cursor.getColumnIndexOrThrow(F_USER_ID)));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, ex);
            } else {
                setIsComplete(false);
            }
        }

        // Every setter above marked the object as modified, so this must come last for a freshly
        // loaded row to look unchanged. Moving it earlier would leave loaded objects marked
        // modified.
        setIsDirty(false);
    }

    @Override
    public void hydrate(JSONObject json, boolean partial) {
        // Same per-field partial rules as the cursor version. Fields after the id are assigned
        // directly rather than through setters, and dates are read only with getLong, so formatted
        // date text is not accepted.
        try {
            setId(json.getLong(F__ID));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            mBabyId = json.getInt(F_BABY_ID);
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            mText = json.getString(F_TEXT);
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TEXT, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            mCreatedDate = json.getLong(F_CREATED_DATE);
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_CREATED_DATE, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            mUpdatedDate = json.getLong(F_UPDATED_DATE);
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_UPDATED_DATE, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            mDirty = json.getInt(F_DIRTY);
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            // A missing guid key fails here. getJSONObject leaves that key out when mGuid is null,
            // because JSONObject.put with a null value removes the key, so such output needs
            // partial mode to load back. The same holds for text and user_id.
            mGuid = json.getString(F_GUID);
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            mIsDeleted = json.getInt(F_IS_DELETED);
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            mUserId = json.getString(F_USER_ID);
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, ex);
            } else {
                setIsComplete(false);
            }
        }

        // Unlike the cursor path, the object stays marked modified and is marked new, even though
        // it carries an id taken from the JSON.
        setIsDirty(true);
        setIsNew(true);
    }

    /* *********************************
     * JSON METHODS
     ********************************* */
    @Override
    public JSONObject getJSONObject() {
        // Writes all nine columns including the id, with dates as raw longs. Any exception from
        // building the JSON is printed and rethrown unchecked, so callers need no checked
        // handling.
        try {
            JSONObject json = new JSONObject();
            json.put(F__ID, getId());
            json.put(F_BABY_ID, mBabyId);
            json.put(F_TEXT, mText);
            json.put(F_CREATED_DATE, mCreatedDate);
            json.put(F_UPDATED_DATE, mUpdatedDate);
            json.put(F_DIRTY, mDirty);
            json.put(F_GUID, mGuid);
            json.put(F_IS_DELETED, mIsDeleted);
            json.put(F_USER_ID, mUserId);
            return json;
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /* *********************************
     * CONTENT VALUES METHODS
     ********************************* */
    @Override
    public ContentValues getContentValues() {
        // The id is left out, so these values never write _id. The capacity of 4 is only an
        // initial size; all eight columns are stored. Dates go in as longs, which hydrate's
        // numeric parse reads back first.
        ContentValues values = new ContentValues(4);
        values.put(F_BABY_ID, mBabyId);
        values.put(F_TEXT, mText);
        values.put(F_CREATED_DATE, mCreatedDate);
        values.put(F_UPDATED_DATE, mUpdatedDate);
        values.put(F_DIRTY, mDirty);
        values.put(F_GUID, mGuid);
        values.put(F_IS_DELETED, mIsDeleted);
        values.put(F_USER_ID, mUserId);
        return values;
    }

    /* *********************************
     * PUBLIC STATIC QUERY/UPDATE/DELETE METHODS
     ********************************* */
    public static long getCount(SQLiteOpenHelper helper) {
        return getCount(helper, null);
    }

    /**
     * A null clause counts the whole table. For example, getCount(helper, "baby_id = 3") runs
     * SELECT COUNT(_id) FROM notes WHERE baby_id = 3. _id is an INTEGER PRIMARY KEY and never
     * null, so every matching row is counted.
     */
    public static long getCount(SQLiteOpenHelper helper, String whereClause) {
        SQLiteStatement statement;
        if (whereClause == null) {
            statement = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
        } else {
            statement = helper.getReadableDatabase().compileStatement(
                    COUNT_STATEMENT + " WHERE " + whereClause);
        }
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    public static boolean isTableEmpty(SQLiteOpenHelper helper) {
        // Rows with is_deleted set are counted too, since no filter on that column is applied.
        return getCount(helper, null) == 0L;
    }

    /**
     * Finds the first object in the database that matches the given parameters
     */
    public static Notes findOneBy(SQLiteOpenHelper helper, String orderBy, String... params) {
        // params holds alternating column and value entries, so an odd count cannot form pairs and
        // is refused.
        if (params.length % 2 != 0) {
            throw new RuntimeException("Invalid findOneBy method call on Notes");
        }

        // Column names go into the SQL text and values go into binds as strings. For example,
        // ("baby_id", "3", "is_deleted", "0") gives limit 2, binds {"3", "0"}, and two equality
        // tests joined by AND. Column names are not escaped, so they should be the F_ constants.
        // With no pairs the where string is empty and the query has no filter.
        StringBuilder builder = new StringBuilder();
        int limit = params.length / 2;
        String[] binds = new String[limit];
        for (int i=0; i<limit; i++) {
            String format = i == 0 ? "%s = ?" : "AND %s = ?";
            builder.append(String.format(format, params[i*2]));
            binds[i] = params[i*2 + 1];
        }
        String where = builder.toString();

        SQLiteDatabase database = helper.getReadableDatabase();
        // The last argument "1" is the row limit, so at most one row comes back, the first in
        // orderBy order; a null orderBy leaves the order to SQLite.
        Cursor cursor = database.query(TABLE_NAME, ALL_COLUMN_NAMES, where,
                binds, null, null, orderBy, "1");

        try {
            // The Notes is built from the current row before finally closes the cursor. No match
            // returns null rather than throwing.
            if (cursor.moveToFirst()) {
                return new Notes(helper, cursor, false);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Finds all objects in the database that match the given parameters
     */
    public static List<Notes> findManyBy(SQLiteOpenHelper helper, String orderBy, String... params) {
        // Same pair parsing as findOneBy, but with no row limit. No match gives an empty list,
        // never null.
        if (params.length % 2 != 0) {
            throw new RuntimeException("Invalid findManyBy method call on Notes");
        }

        StringBuilder builder = new StringBuilder();
        int limit = params.length / 2;
        String[] binds = new String[limit];
        for (int i=0; i<limit; i++) {
            String format = i == 0 ? "%s = ?" : "AND %s = ?";
            builder.append(String.format(format, params[i*2]));
            binds[i] = params[i*2 + 1];
        }
        String where = builder.toString();

        List<Notes> objects = new ArrayList<Notes>();
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query(TABLE_NAME, ALL_COLUMN_NAMES, where, binds,
                null, null, orderBy);

        try {
            if (cursor.moveToFirst()) {
                // moveToNext after each row advances the cursor until isAfterLast, and a new Notes
                // is made from the cursor once per row.
                while (!cursor.isAfterLast()) {
                    objects.add(new Notes(helper, cursor, false));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return objects;
    }

    /**
     * Deletes objects from the database
     */
    public static int deleteWhere(SQLiteOpenHelper helper, String where) {
        // A null where deletes every row, which is how SQLiteDatabase.delete treats it.
        return deleteWhere(helper, where, null);

    }

    /**
     * Deletes objects from the database
     */
    public static int deleteWhere(SQLiteOpenHelper helper, String where, String[] binds) {
        // binds fill the ? placeholders in where, and the return value is the number of rows
        // removed. Rows are deleted outright, not flagged through is_deleted.
        SQLiteDatabase database = helper.getWritableDatabase();
        return database.delete(TABLE_NAME, where, binds);
    }

    /**
     * Finds all objects in the database
     */
    public static List<Notes> findAllObjects(SQLiteOpenHelper helper, String orderBy) {
        // Rows with is_deleted set are included. The isAfterLast check returns the empty list for
        // an empty table before any row is read.
        List<Notes> objects = new ArrayList<Notes>();

        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query(TABLE_NAME, ALL_COLUMN_NAMES, null, null,
                null, null, orderBy);

        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return objects;
            }

            while (!cursor.isAfterLast()) {
                objects.add(new Notes(helper, cursor, false));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return objects;
    }

    /**
     * Finds all objects in the database whose BABY_ID field matches the given parameters
     */
    public static List<Notes> findManyByBabyId(SQLiteOpenHelper helper, int babyId) {
        return findManyByBabyId(helper, babyId, null);
    }

    /**
     * Finds all objects in the database whose BABY_ID field matches the given parameters
     */
    public static List<Notes> findManyByBabyId(SQLiteOpenHelper helper, int babyId, String orderBy) {
        // babyId is an int, so building the clause by concatenation needs no binds; for babyId 7
        // it reads baby_id = 7.
        String where = F_BABY_ID + " = " + babyId;

        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query(TABLE_NAME, ALL_COLUMN_NAMES, where, null, null, null, orderBy);
        ArrayList<Notes> objects;

        try {
            objects = new ArrayList<Notes>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    objects.add(new Notes(helper, cursor, false));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return objects;
    }

    /**
     * Deletes all objects whose BABY_ID field matches the given parameter
     */
    public static int deleteByBabyId(SQLiteOpenHelper helper, int babyId) {
        SQLiteDatabase database = helper.getWritableDatabase();
        // Removes every note for that baby id outright and returns how many rows went.
        return database.delete(TABLE_NAME, F_BABY_ID + " = " + babyId, null);
    }

    /* *********************************
     * PUBLIC ACCESSORS
     ********************************* */
    /**
     * @return long db field
     */
    public long getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * @return Date db field
     */
    public Date getCreatedDateAsDate() {
        // Builds a new Date on each call, so changing the result does not change this note; a
        // value of 0 gives the epoch.
        return new Date(mCreatedDate);
    }

    /**
     * @return String db field
     */
    public String getCreatedDateAsString() {
        return formatSQLDate(mCreatedDate);
    }

    /**
     * @param createdDate db field
     */
    public void setCreatedDate(long createdDate) {
        this.mCreatedDate = createdDate;
        // Any change marks the object modified in memory; the stored dirty column is left as it
        // is.
        setIsDirty(true);
    }

    /**
     * @param createdDate db field
     */
    public void setCreatedDate(Date createdDate) {
        // A null Date throws NullPointerException from getTime.
        setCreatedDate(createdDate.getTime());
    }

    /**
     * @return long db field
     */
    public long getUpdatedDate() {
        return mUpdatedDate;
    }

    /**
     * @return Date db field
     */
    public Date getUpdatedDateAsDate() {
        return new Date(mUpdatedDate);
    }

    /**
     * @return String db field
     */
    public String getUpdatedDateAsString() {
        return formatSQLDate(mUpdatedDate);
    }

    /**
     * @param updatedDate db field
     */
    public void setUpdatedDate(long updatedDate) {
        this.mUpdatedDate = updatedDate;
        setIsDirty(true);
    }

    /**
     * @param updatedDate db field
     */
    public void setUpdatedDate(Date updatedDate) {
        setUpdatedDate(updatedDate.getTime());
    }

    /**
     * Updates all records in the database with the given old BABY_ID
     *
     * @param helper SQLiteOpenHelper that represents the database we want to perform an update
     * @param babyId new BABY_ID value
     * @param oldBabyId old BABY_ID value
     */
    public static void updateBabyId(SQLiteOpenHelper helper, int babyId, int oldBabyId) {
        // Rewrites rows in the database only. Matching rows get the new baby id, while their dirty
        // column and any Notes objects already loaded stay as they were. Both ids are int literals
        // in SQL, so oldBabyId 4 gives the filter baby_id = 4.
        ContentValues values = new ContentValues();
        values.put(F_BABY_ID, babyId);
        SQLiteDatabase database = helper.getWritableDatabase();
        database.update(TABLE_NAME, values, F_BABY_ID + " = " + oldBabyId, null);
    }

    /**
     * @return String db field
     */
    public String getText() {
        return mText;
    }

    /**
     * @param text db field
     */
    public void setText(String text) {
        this.mText = text;
        setIsDirty(true);
    }

    /**
     * @return int db field
     */
    public int getBabyId() {
        return mBabyId;
    }

    /**
     * @param babyId db field
     */
    public void setBabyId(int babyId) {
        this.mBabyId = babyId;
        setIsDirty(true);
    }

    /**
     * @param dirty field
     */
    public void setDirty(int dirty) {
        // Sets the stored dirty column and, like the other setters, also raises the in-memory
        // mark; the two are separate values.
        this.mDirty = dirty;
        setIsDirty(true);
    }

    /**
     * @return int dirty field
     */
    public int getDirty() {
        return mDirty;
    }

    @Override
    public void setGuid(String guid) {
        // The guid is kept in mGuid, which getContentValues writes to the guid column.
        this.mGuid = guid;
        setIsDirty(true);
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public void setIsDeleted(int isDeleted) {
        // New rows hold 0. The finders here return rows whatever this value is, so callers must
        // filter on it themselves.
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
}
