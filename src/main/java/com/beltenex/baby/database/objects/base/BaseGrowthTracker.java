/*
 * Maps rows of the growth_tracker table to GrowthTracker objects and back. Static members create
 * and upgrade the table and run count, find, delete and bulk-update queries. Instance members load
 * fields from a Cursor or a JSONObject and write them out as ContentValues or JSON. Each find
 * helper queries with ALL_COLUMN_NAMES as the projection and wraps each result row in the
 * GrowthTracker cursor constructor with allowIncomplete set to false. Each setter stores its value
 * and calls setIsDirty(true). hydrate(Cursor) clears that flag as its last step, while
 * hydrate(JSONObject) leaves the object marked as changed and new.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.GrowthTracker;
import com.beltenex.baby.database.objects.PersistentPapiObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Base PersistentObject for DB Table: growth_tracker
 */
public abstract class BaseGrowthTracker extends PersistentPapiObject
{
    // Error Messages
    private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate GrowthTracker from closed cursor.";

    /**
     * Each message names one column and is thrown by both hydrate methods when that column can't
     * be read and allowIncomplete is false; the underlying exception is attached as the cause.
     */
    private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_BABY_ID = "Error fetching column 'baby_id' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_HEIGHT = "Error fetching column 'height' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_WEIGHT = "Error fetching column 'weight' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_HEAD_SIZE = "Error fetching column 'head_size' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_PHOTO_ID = "Error fetching column 'photo_id' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_ENTRY_DATE = "Error fetching column 'entry_date' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_HEIGHT_UNIT = "Error fetching column 'height_unit' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_WEIGHT_UNIT = "Error fetching column 'weight_unit' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_HEAD_UNIT = "Error fetching column 'head_unit' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_DIRTY = "Error fetching column 'dirty' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_GUID = "Error fetching column 'guid' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_IS_DELETED = "Error fetching column 'is_deleted' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_USER_ID = "Error fetching column 'user_id' from table 'growth_tracker'";
    private static final String ERROR_MSG_HYDRATE_NO_PHOTO_GUID = "Error fetching column 'photo_guid' from table 'growth_tracker'";

    /**
     * Starting value for the three unit fields of a new object, so they begin non-null, unlike the
     * guid and user id fields, which start as null.
     */
    private static final String EMPTY_STRING = "";

    // Database Table Name
    public static final String TABLE_NAME = "growth_tracker";

    // Database Column Names
    public static final String F__ID = "_id";
    /**
     * Column names double as JSON keys in getJSONObject and hydrate(JSONObject), so renaming one
     * changes the stored schema and the JSON format together.
     */
    public static final String F_BABY_ID = "baby_id";
    public static final String F_HEIGHT = "height";
    public static final String F_WEIGHT = "weight";
    public static final String F_HEAD_SIZE = "head_size";
    public static final String F_PHOTO_ID = "photo_id";
    public static final String F_ENTRY_DATE = "entry_date";
    public static final String F_HEIGHT_UNIT = "height_unit";
    public static final String F_WEIGHT_UNIT = "weight_unit";
    public static final String F_HEAD_UNIT = "head_unit";
    public static final String F_DIRTY = "dirty";
    public static final String F_GUID = "guid";
    public static final String F_IS_DELETED = "is_deleted";
    public static final String F_USER_ID = "user_id";
    public static final String F_PHOTO_GUID = "photo_guid";

    // Database Column Names Array
    public static final String[] ALL_COLUMN_NAMES = {
            F__ID,
            F_BABY_ID,
            F_HEIGHT,
            F_WEIGHT,
            F_HEAD_SIZE,
            F_PHOTO_ID,
            F_ENTRY_DATE,
            F_HEIGHT_UNIT,
            F_WEIGHT_UNIT,
            F_HEAD_UNIT,
            F_DIRTY,
            F_GUID,
            F_IS_DELETED,
            F_USER_ID,
            F_PHOTO_GUID};

    // Create and Drop Statements
    private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";
    /**
     * The dirty and is_deleted defaults match the values initNewObject gives a new object. In
     * SQLite an INTEGER PRIMARY KEY column is the rowid, so inserts that omit _id get one
     * assigned. entry_date is declared DATETIME, but getContentValues writes epoch milliseconds
     * into it as a long.
     */
    private static final String CREATE_TABLE_STATEMENT =
            "CREATE TABLE " + TABLE_NAME + " (" +
            F__ID + " INTEGER PRIMARY KEY, " +
            F_BABY_ID + " INTEGER, " +
            F_HEIGHT + " REAL, " +
            F_WEIGHT + " REAL, " +
            F_HEAD_SIZE + " REAL, " +
            F_PHOTO_ID + " INTEGER, " +
            F_ENTRY_DATE + " DATETIME, " +
            F_HEIGHT_UNIT + " TEXT, " +
            F_WEIGHT_UNIT + " TEXT, " +
            F_HEAD_UNIT + " TEXT, " +
            F_DIRTY + " INTEGER DEFAULT 1, " +
            F_GUID + " TEXT, " +
            F_IS_DELETED + " INTEGER DEFAULT 0, " +
            F_USER_ID + " TEXT, " +
            F_PHOTO_GUID + " TEXT)";

    // Count Statements
    private static final String COUNT_STATEMENT = "SELECT COUNT(" +  F__ID + ") FROM " + TABLE_NAME;

    /**
     * Create the table in the database.
     *
     * @param db    - SQLiteDatabase instance
     */
    public static void createTable(SQLiteDatabase db)
    {
        // Drop the existing table if it exists
        db.execSQL(DROP_TABLE_STATEMENT);

        // Now, create the new table
        db.execSQL(CREATE_TABLE_STATEMENT);
    }

    /**
     * Upgrade table from version 2 to version 3
     *
     * @param db    - SQLiteDatabase instance
     */
    static private int upgradeFromTwoToThree(SQLiteDatabase db)
    {
        // Add columns
        db.execSQL("ALTER TABLE growth_tracker ADD dirty INTEGER DEFAULT 1");
        // These four columns are part of CREATE_TABLE_STATEMENT, so a freshly created table never
        // needs this step.
        db.execSQL("ALTER TABLE growth_tracker ADD guid TEXT");
        db.execSQL("ALTER TABLE growth_tracker ADD is_deleted INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE growth_tracker ADD user_id TEXT");

        // Reports the schema version the table matches once the four columns exist.
        return 3;
    }

    /**
     * Upgrades the table schema from the given version.
     *
     * @param db         - SQLiteDatabase instance
     * @param oldVersion - int, previous version number to run upgrades upon
     */
    static public void upgradeTable(SQLiteDatabase db, int oldVersion)
    {
        // Each step checks curVersion in turn, so a table at one version can run several steps in
        // one call; only the version 1 step changes curVersion.
        int curVersion = oldVersion;

        // Check old version and reflect the transitions as necessary
        if (curVersion == 1)
        {
            // Version 1 needs no schema change of its own; it only moves on to the version 2
            // check.
            curVersion = 2;
        }
        if (curVersion == 2)
        {
            // Adds the dirty, guid, is_deleted and user_id columns.
            upgradeFromTwoToThree(db);
        }
        // A table at version 3 gains photo_guid, the last column in CREATE_TABLE_STATEMENT.
        if (curVersion == 3)
        {
            // Add columns
            db.execSQL("ALTER TABLE growth_tracker ADD photo_guid TEXT");
        }
    }

    /**
     * Base PersistentObject constructor
     *
     * @param dbHelper        - SQLiteOpenHelper
     * @param cursor          - Database Cursor instance
     * @param allowIncomplete - tolerate missing columns instead of throwing
     */
    public BaseGrowthTracker(SQLiteOpenHelper dbHelper, Cursor cursor, boolean allowIncomplete) {
        // Every constructor hands its arguments to PersistentPapiObject unchanged; this class adds
        // no construction logic of its own.
        super(dbHelper, cursor, allowIncomplete);
    }

    /**
     * Base PersistentObject constructor
     *
     * @param dbHelper        - SQLiteOpenHelper
     * @param mGuid           - Guid of the object to be loaded
     * @param allowIncomplete - tolerate missing columns instead of throwing
     */
    public BaseGrowthTracker(
            SQLiteOpenHelper dbHelper,
            String mGuid,
            boolean allowIncomplete)
    {
        super(dbHelper, mGuid, allowIncomplete);
    }

    /**
     * Base PersistentObject constructor
     *
     * @param dbHelper        - SQLiteOpenHelper
     * @param jsonObject      - JSONObject with raw data
     * @param allowIncomplete - tolerate missing columns instead of throwing
     */
    public BaseGrowthTracker(
            SQLiteOpenHelper dbHelper,
            JSONObject jsonObject,
            boolean allowIncomplete)
    {
        super(dbHelper, jsonObject, allowIncomplete);
    }

    /**
     * Base PersistentObject constructor
     *
     * @param dbHelper        - SQLiteOpenHelper
     * @param mId             - ID column value
     * @param allowIncomplete - tolerate missing columns instead of throwing
     */
    public BaseGrowthTracker(
            SQLiteOpenHelper dbHelper,
            long mId,
            boolean allowIncomplete)
    {
        super(dbHelper, mId, allowIncomplete);
    }

    /**
     * Base PersistentObject constructor
     *
     * @param dbHelper - SQLiteOpenHelper
     */
    public BaseGrowthTracker(SQLiteOpenHelper dbHelper)
    {
        // Only the helper is passed here, so no row, guid, id or JSON is supplied to load from.
        super(dbHelper);
    }

    // Object fields
    private int mBabyId;
    /**
     * Measurements stay as doubles with no unit; the matching unit text is kept separately in the
     * three unit fields.
     */
    private double mHeight;
    private double mWeight;
    private double mHeadSize;
    private int mPhotoId;
    /**
     * Milliseconds since the epoch, as getEntryDateAsDate passes it straight to new Date(long).
     */
    private long mEntryDate;
    private String mHeightUnit;
    private String mWeightUnit;
    private String mHeadUnit;
    /**
     * Stored value of the dirty column, separate from the in-memory flag set by setIsDirty.
     */
    private int mDirty;
    private String mGuid;
    /**
     * Stored value of the is_deleted column as an int rather than a boolean, matching the INTEGER
     * column.
     */
    private int mIsDeleted;
    private String mUserId;
    private String mPhotoGuid;

    @Override
    protected void initNewObject() {
        // Superclass state is reset first, then every column field gets the value a fresh row
        // should have.
        super.initNewObject();
        mBabyId = 0;
        mHeight = 0;
        mWeight = 0;
        mHeadSize = 0;
        mPhotoId = 0;
        mEntryDate = 0;
        mHeightUnit = EMPTY_STRING;
        mWeightUnit = EMPTY_STRING;
        mHeadUnit = EMPTY_STRING;
        // A new object starts with dirty 1 and is_deleted 0, matching the DEFAULT clauses in
        // CREATE_TABLE_STATEMENT.
        mDirty = 1;
        mGuid = null;
        mIsDeleted = 0;
        mUserId = null;
        mPhotoGuid = null;
    }

    /**
     * These four getters give PersistentPapiObject the table metadata it needs without knowing
     * this table.
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getIdColumnName() {
        return F__ID;
    }

    @Override
    public String getCreateTableStatement() {
        return CREATE_TABLE_STATEMENT;
    }

    @Override
    public String[] getAllColumnNames() {
        // Returns the shared static array itself, so a caller that writes into it changes the
        // projection every find helper uses.
        return ALL_COLUMN_NAMES;
    }

    /**
     * Reads the column values of the cursor's current row. Each column is tried in its own block,
     * so with allowIncomplete true a missing column only marks the object incomplete, leaves that
     * field unchanged and lets the others still load. With allowIncomplete false, the first
     * failure throws and later columns are not read.
     */
    @Override
    public void hydrate(Cursor cursor, boolean allowIncomplete)
    {
        // Check for closed cursor
        if (cursor.isClosed())
        {
            // A closed cursor throws even when allowIncomplete is true, because no column could be
            // read from it.
            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }

        // ID
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException when the column isn't in the
            // cursor's projection; the catch below turns that into a hydrate exception or an
            // incomplete mark.
            setId(cursor.getLong(cursor.getColumnIndexOrThrow(F__ID)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, cause);
            } else {
                // The field keeps whatever value it had before, which for an object built from a
                // cursor is whatever state the superclass set up.
                setIsComplete(false);
            }
        }

        // Baby_id
        try {
            // Values go through the setters, which each mark the object dirty; that flag is
            // cleared again at the end of this method.
            setBabyId(cursor.getInt(cursor.getColumnIndexOrThrow(F_BABY_ID)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, cause);
            } else {
                setIsComplete(false);
            }
        }

        // Height
        try {
            setHeight(cursor.getDouble(cursor.getColumnIndexOrThrow(F_HEIGHT)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_HEIGHT, cause);
            } else {
                setIsComplete(false);
            }
        }

        // Weight
        try {
            setWeight(cursor.getDouble(cursor.getColumnIndexOrThrow(F_WEIGHT)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_WEIGHT, cause);
            } else {
                setIsComplete(false);
            }
        }

        // Head size
        try {
            setHeadSize(cursor.getDouble(cursor.getColumnIndexOrThrow(F_HEAD_SIZE)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_HEAD_SIZE, cause);
            } else {
                setIsComplete(false);
            }
        }

        // Photo ID
        try {
            setPhotoId(cursor.getInt(cursor.getColumnIndexOrThrow(F_PHOTO_ID)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_ID, cause);
            } else {
                setIsComplete(false);
            }
        }

        // Entry date (stored either as epoch millis or as an SQLite date string)
        try
        {
            // Read as text so that both stored forms can be handled: a numeric millisecond value
            // or a formatted date string.
            String entry_date = cursor.getString(cursor.getColumnIndexOrThrow(F_ENTRY_DATE));

            // A NULL entry_date leaves mEntryDate unchanged and does not mark the object
            // incomplete.
            if (entry_date != null)
            {
                try
                {
                    // For example, the text "86400000" parses to 86400000 milliseconds; rows
                    // written through getContentValues store the long this way.
                    setEntryDate(Long.parseLong(entry_date));
                }
                catch (Exception ex)
                {
                    try
                    {
                        // Text that isn't a whole number, such as a formatted date, is parsed with
                        // the inherited SQLITE_DATE_FORMAT and stored through setEntryDate(Date).
                        setEntryDate(SQLITE_DATE_FORMAT.parse(entry_date));
                    }
                    catch (Exception ex2)
                    {
                        // If neither form parses, the error is only printed: mEntryDate keeps its
                        // old value and the object still counts as complete.
                        ex2.printStackTrace();
                    }
                }
            }
        }
        catch (Exception cause)
        {
            // Only failures to find or read the entry_date column reach here; parse failures were
            // already handled inside.
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ENTRY_DATE, cause);
            } else {
                setIsComplete(false);
            }
        }

        // Height unit
        try {
            setHeightUnit(cursor.getString(cursor.getColumnIndexOrThrow(F_HEIGHT_UNIT)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_HEIGHT_UNIT, cause);
            } else {
                setIsComplete(false);
            }
        }

        // Weight unit
        try {
            setWeightUnit(cursor.getString(cursor.getColumnIndexOrThrow(F_WEIGHT_UNIT)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_WEIGHT_UNIT, cause);
            } else {
                setIsComplete(false);
            }
        }

        // Head unit
        try {
            setHeadUnit(cursor.getString(cursor.getColumnIndexOrThrow(F_HEAD_UNIT)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_HEAD_UNIT, cause);
            } else {
                setIsComplete(false);
            }
        }

        // dirty
        try {
            setDirty(cursor.getInt(cursor.getColumnIndexOrThrow(F_DIRTY)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, cause);
            } else {
                setIsComplete(false);
            }
        }

        // GUID
        try {
            setGuid(cursor.getString(cursor.getColumnIndexOrThrow(F_GUID)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, cause);
            } else {
                setIsComplete(false);
            }
        }

        // Is Deleted
        try {
            setIsDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(F_IS_DELETED)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, cause);
            } else {
                setIsComplete(false);
            }
        }

        // User ID
        try {
            setUserId(cursor.getString(cursor.getColumnIndexOrThrow(F_USER_ID)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, cause);
            } else {
                setIsComplete(false);
            }
        }

        // Photo Guid
        try {
            setPhotoGuid(cursor.getString(cursor.getColumnIndexOrThrow(F_PHOTO_GUID)));
        }
        catch (Exception cause)
        {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_GUID, cause);
            } else {
                setIsComplete(false);
            }
        }

        // Must stay last: every setter above called setIsDirty(true), and a freshly loaded row
        // matches the database, so the flag is reset after all of them.
        setIsDirty(false);
    }

    /**
     * Loads the fields from a JSONObject whose keys are the column names, as produced by
     * getJSONObject. Apart from the id, fields are assigned directly rather than through setters.
     * The object is then marked dirty and new once at the end, whatever was loaded.
     */
    @Override
    public void hydrate(JSONObject jsonObject, boolean allowIncomplete)
    {
        // ID
        try{
            // A missing key or a value that can't be converted makes the org.json getter throw
            // JSONException, which is handled the same way as a missing cursor column.
            setId(jsonObject.getLong(F__ID));
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
            } else {
                setIsComplete(false);
            }
        }


        // Baby_id
        try{
            mBabyId = jsonObject.getInt(F_BABY_ID);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
            } else {
                setIsComplete(false);
            }
        }

        // Height
        try{
            mHeight = jsonObject.getDouble(F_HEIGHT);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_HEIGHT, e);
            } else {
                setIsComplete(false);
            }
        }

        // Weight
        try{
            mWeight = jsonObject.getDouble(F_WEIGHT);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_WEIGHT, e);
            } else {
                setIsComplete(false);
            }
        }

        // Head size
        try{
            mHeadSize = jsonObject.getDouble(F_HEAD_SIZE);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_HEAD_SIZE, e);
            } else {
                setIsComplete(false);
            }
        }

        // Photo ID
        try{
            mPhotoId = jsonObject.getInt(F_PHOTO_ID);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_ID, e);
            } else {
                setIsComplete(false);
            }
        }

        // Entry date
        try{
            // Only a numeric millisecond value is accepted here; unlike the cursor path, there is
            // no fallback to parsing a date string.
            mEntryDate = jsonObject.getLong(F_ENTRY_DATE);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ENTRY_DATE, e);
            } else {
                setIsComplete(false);
            }
        }

        // Height unit
        try{
            mHeightUnit = jsonObject.getString(F_HEIGHT_UNIT);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_HEIGHT_UNIT, e);
            } else {
                setIsComplete(false);
            }
        }

        // Weight unit
        try{
            mWeightUnit = jsonObject.getString(F_WEIGHT_UNIT);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_WEIGHT_UNIT, e);
            } else {
                setIsComplete(false);
            }
        }

        // Head unit
        try{
            mHeadUnit = jsonObject.getString(F_HEAD_UNIT);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_HEAD_UNIT, e);
            } else {
                setIsComplete(false);
            }
        }

        // dirty
        try{
            mDirty = jsonObject.getInt(F_DIRTY);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
            } else {
                setIsComplete(false);
            }
        }

        // GUID
        try{
            // With org.json, a key explicitly set to JSON null comes back from getString as the
            // text "null", not as a Java null.
            mGuid = jsonObject.getString(F_GUID);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
            } else {
                setIsComplete(false);
            }
        }

        // Is Deleted
        try{
            mIsDeleted = jsonObject.getInt(F_IS_DELETED);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
            } else {
                setIsComplete(false);
            }
        }

        // User ID
        try{
            mUserId = jsonObject.getString(F_USER_ID);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
            } else {
                setIsComplete(false);
            }
        }

        // Photo GUID
        try{
            mPhotoGuid = jsonObject.getString(F_PHOTO_GUID);
        } catch (Exception e) {
            if (!allowIncomplete) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_GUID, e);
            } else {
                setIsComplete(false);
            }
        }

        // The loaded data has not been written to this database, so the object is flagged as
        // changed and as new for the superclass's save logic.
        setIsDirty(true);
        setIsNew(true);
    }

    /**
     * Generates JSON object for this object
     *
     * @return JSONObject - JSONObject instance of this object
     */
    @Override
    public JSONObject getJSONObject()
    {
        // Builds a JSONObject keyed by column name, including the id from getId. Any failure is
        // printed and rethrown as a RuntimeException, so callers never receive null.
        JSONObject json = null;
        try
        {
            // Object fields
            json = new JSONObject();
            // The id is included here but left out of getContentValues, so JSON output carries the
            // row identity while database writes do not.
            json.put(F__ID, getId());
            json.put(F_BABY_ID, mBabyId);
            json.put(F_HEIGHT, mHeight);
            json.put(F_WEIGHT, mWeight);
            json.put(F_HEAD_SIZE, mHeadSize);
            json.put(F_PHOTO_ID, mPhotoId);
            json.put(F_ENTRY_DATE, mEntryDate);
            json.put(F_HEIGHT_UNIT, mHeightUnit);
            json.put(F_WEIGHT_UNIT, mWeightUnit);
            json.put(F_HEAD_UNIT, mHeadUnit);
            json.put(F_DIRTY, mDirty);
            // With org.json, putting a null value removes the key, so a null guid, user id or
            // photo guid is absent from the output, and hydrate(JSONObject) later treats that key
            // as missing.
            json.put(F_GUID, mGuid);
            json.put(F_IS_DELETED, mIsDeleted);
            json.put(F_USER_ID, mUserId);
            json.put(F_PHOTO_GUID, mPhotoGuid);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Wrapping keeps the unchecked signature; the original exception is kept as the cause.
            throw new RuntimeException(ex);
        }

        return json;
    }

    /**
     * Generate ContentValues for this object
     *
     * @return ContentValues instance
     */
    @Override
    public ContentValues getContentValues()
    {
        // ContentValues is a wrapper for key-value pairs associated with a row
        ContentValues values = new ContentValues(9);

        // Add object data to ContentValues
        values.put(F_BABY_ID, mBabyId);
        // _id is never put, so an insert lets SQLite assign the rowid and an update does not
        // rewrite the key. The constructor's 9 is only an initial capacity hint for the fourteen
        // values added here.
        values.put(F_HEIGHT, mHeight);
        values.put(F_WEIGHT, mWeight);
        values.put(F_HEAD_SIZE, mHeadSize);
        values.put(F_PHOTO_ID, mPhotoId);
        // entry_date is written as a long of epoch milliseconds, the form the cursor hydrate tries
        // first with Long.parseLong.
        values.put(F_ENTRY_DATE, mEntryDate);
        values.put(F_HEIGHT_UNIT, mHeightUnit);
        values.put(F_WEIGHT_UNIT, mWeightUnit);
        values.put(F_HEAD_UNIT, mHeadUnit);
        values.put(F_DIRTY, mDirty);
        values.put(F_GUID, mGuid);
        values.put(F_IS_DELETED, mIsDeleted);
        values.put(F_USER_ID, mUserId);
        values.put(F_PHOTO_GUID, mPhotoGuid);
        
        return values;
    }

    /**
     * Generic methods for aggregate functions
     * ------------------------------------------------------------------------
     * Count methods
     */
    public static long getCount(SQLiteOpenHelper dbHelper)
    {
        // A null where clause counts every row in the table.
        return getCount(dbHelper, null);
    }

    /**
     * Counts rows of _id, optionally filtered. The where clause is appended as raw SQL with no
     * bound arguments; for example, "baby_id = 3" gives SELECT COUNT(_id) FROM growth_tracker
     * WHERE baby_id = 3.
     */
    public static long getCount(SQLiteOpenHelper dbHelper, String whereClause)
    {
        SQLiteStatement statement = null;

        if (whereClause == null) {
            statement = dbHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
        } else {
            statement = dbHelper.getReadableDatabase()
                    .compileStatement(COUNT_STATEMENT + " WHERE " + whereClause);
        }

        // simpleQueryForLong returns the single value of the first row, which COUNT always
        // produces, so an empty table yields 0 rather than an error.
        long count = statement.simpleQueryForLong();
        // The compiled statement is closed once the count has been read.
        statement.close();

        return count;
    }

    public static boolean isTableEmpty(SQLiteOpenHelper dbHelper)
    {
        // True only when the unfiltered count is zero.
        return getCount(dbHelper,null) == 0;
    }

    /**
     * Generic methods for find operations
     * ------------------------------------------------------------------------
     */
    public static GrowthTracker findOneBy(
            SQLiteOpenHelper dbHelper,
            String orderBy,
            String... args)
    {
        // If odd number of args is received (column name/value pairs),
        // throw an error
        if ((args.length % 2) != 0)
        {
            // Arguments come in column/value pairs, so an odd count can't be split and is rejected
            // before any query runs.
            throw new RuntimeException(
                "Invalid findOneBy method call on GrowthTracker");
        }

        // Column Names and Query Arguments (i.e., column values)
        String[] whereArgs = new String[args.length / 2];
        // Zero args leave this builder empty, and the Android query builder leaves out an empty
        // selection, so every row qualifies and the first by orderBy is returned.
        StringBuilder whereClause = new StringBuilder();
        GrowthTracker growthTracker = null;
        Cursor cursor = null;

        // Setup query
        for (int i = 0; i < whereArgs.length; ++i)
        {
            // Even-indexed args are column names placed into the SQL text, and odd-indexed args
            // are values bound to the ? markers. For example, ("baby_id", "3", "height_unit",
            // "cm") gives the clause baby_id = ? followed by AND height_unit = ?, with whereArgs
            // {"3", "cm"}.
            whereClause.append(String.format((i == 0) ? "%s = ?" : "AND %s = ?", args[2 * i]));
            whereArgs[i] = args[2 * i + 1];
        }

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                whereClause.toString(),
                whereArgs,
                null,
                null,
                orderBy,
                "1");

        // Hydrate instance
        try
        {
            // The query's limit of "1" yields at most one row; with none, moveToFirst is false and
            // null is returned.
            if (cursor.moveToFirst())
            {
                // allowIncomplete is false, so a row missing any projected column throws instead
                // of giving a partial object.
                growthTracker = new GrowthTracker(dbHelper, cursor, false);
            }

        }
        finally
        {
            // Close the cursor instance before returning the object
            cursor.close();
        }

        // Return object instance
        return growthTracker;
    }

    /**
     * Same pair-based filtering as findOneBy but without a row limit; returns an empty list, never
     * null, when nothing matches.
     */
    public static List<GrowthTracker> findManyBy(
            SQLiteOpenHelper dbHelper,
            String orderBy,
            String... args)
    {
        // If odd number of args is received (column name/value pairs),
        // throw an error
        if ((args.length % 2) != 0)
        {
            throw new RuntimeException(
                    "Invalid findManyBy method call on GrowthTracker");
        }

        // Object List
        List<GrowthTracker> objectList = new ArrayList<GrowthTracker>();
        // Column Names and Query Arguments (i.e., column values)
        String[] whereArgs = new String[args.length / 2];
        StringBuilder whereClause = new StringBuilder();
        Cursor cursor = null;

        // Setup query
        for (int i = 0; i < whereArgs.length; ++i)
        {
            // Column names in even positions go into the SQL text and values in odd positions are
            // bound, exactly as in findOneBy.
            whereClause.append(String.format((i == 0) ? "%s = ?" : "AND %s = ?", args[2 * i]));
            whereArgs[i] = args[2 * i + 1];
        }

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                whereClause.toString(),
                whereArgs,
                null,
                null,
                orderBy);

        // Hydrate instance
        try
        {
            // moveToFirst is false for an empty result, which skips the loop and returns the empty
            // list.
            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    // Each row is wrapped before the cursor moves, since hydration reads the
                    // cursor's current position.
                    objectList.add(new GrowthTracker(dbHelper, cursor, false));

                    // Move cursor forward
                    cursor.moveToNext();
                }
            }

        }
        finally
        {
            // Close the cursor instance before returning the object
            cursor.close();
        }

        // Return list instance
        return objectList;
    }

    /**
     * Generic methods for delete operations
     * ------------------------------------------------------------------------
     * By ID
     */
    public static int deleteById(
            SQLiteOpenHelper dbHelper,
            long mId,
            boolean distinctId) {
        // distinctId inverts the match. For example, mId 5 gives "_id = 5", deleting that row,
        // while distinctId true gives "_id <> 5", deleting every other row. Returns the number of
        // rows removed.
        String whereClause = F__ID + (distinctId ? " <> " : " = ") + mId;
        return dbHelper.getWritableDatabase().delete(TABLE_NAME, whereClause, null);
    }

    /**
     * By List of IDs
     */
    public static int deleteByIds(
            SQLiteOpenHelper dbHelper,
            List<Long> idList,
            boolean distinctIds) {
        // Build up the list of IDs
        String whereClause = "";

        // Builds a comma-separated id list. For example, [4, 7] gives "4, 7", and the delete
        // condition becomes "_id IN (4, 7)", or "_id NOT IN (4, 7)" when distinctIds is true.
        for (int i = 0; i < idList.size(); i++)
        {
            // The separator is added only once the string already holds an id, so there is no
            // leading comma.
            if (!whereClause.equals(""))
            {
                whereClause += ", ";
            }

            // SQLite accepts an empty list, so an empty idList deletes nothing with IN and every
            // row with NOT IN.
            whereClause += String.valueOf(idList.get(i));
        }

        // The IDs for deletion are finalized,
        // let's perform the delete
        return dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                F__ID + (distinctIds ? " NOT" : "") + " IN (" + whereClause + ")",
                null);
    }

    /**
     * By Where Clause
     */
    public static int deleteWhere(SQLiteOpenHelper dbHelper, String whereClause)
    {
        // Convenience form for a where clause with no ? arguments.
        return deleteWhere(dbHelper, whereClause, null);
    }

    public static int deleteWhere(
            SQLiteOpenHelper dbHelper,
            String whereClause,
            String[] whereClauseValues)
    {
        // A null where clause makes SQLiteDatabase.delete remove every row; the return value is
        // the number of rows deleted.
        return dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                whereClause,
                whereClauseValues);
    }

    /**
     * Generic methods for find operations for column-specific data
     * ------------------------------------------------------------------------
     */
    public static List<GrowthTracker> findAllObjects(
        SQLiteOpenHelper dbHelper,
        String orderBy)
    {
        // Object List
        List<GrowthTracker> objectList = new ArrayList<GrowthTracker>();
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                null,
                null,
                null,
                null,
                orderBy);

        // Hydrate instance
        try
        {
            // Loads every row in the table, in orderBy order when one is given.
            cursor.moveToFirst();
            // An empty result leaves the cursor after the last row, so the empty list is returned
            // at once; the finally block still closes the cursor.
            if (cursor.isAfterLast())
            {
                return objectList;
            }

            while (!cursor.isAfterLast())
            {
                // allowIncomplete is false, as in the other find helpers, so a row that can't be
                // fully read aborts the whole list.
                objectList.add(new GrowthTracker(dbHelper, cursor, false));

                // Move cursor forward
                cursor.moveToNext();
            }
        }
        finally
        {
            // Close the cursor instance before returning the object
            cursor.close();
        }

        // Return list instance
        return objectList;
    }


    // Methods for column baby_id
    public static GrowthTracker findOneByBabyId(SQLiteOpenHelper dbHelper, int babyId)
    {
        // Finds one row by baby_id. There is no orderBy and no limit, so which matching row comes
        // first is up to SQLite; null is returned when none match.
        GrowthTracker growthTracker = null;
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_BABY_ID + " = " + babyId,
                null,
                null,
                null,
                null);

        // Hydrate instance
        try{
            if (cursor.moveToFirst()) {
                growthTracker = new GrowthTracker(dbHelper, cursor, false);
            }
        } finally {
            // Closed in finally so the cursor is released even when hydration throws.
            cursor.close();
        }

        return growthTracker;
    }

    public static List<GrowthTracker> findManyByBabyId(SQLiteOpenHelper dbHelper, int babyId)
    {
        // A null orderBy leaves the result order up to SQLite.
        return findManyByBabyId(dbHelper, babyId, null);
    }

    public static List<GrowthTracker> findManyByBabyId(
            SQLiteOpenHelper dbHelper,
            int babyId,
            String orderBy)
    {
        // Object List
        List<GrowthTracker> objectList = new ArrayList<GrowthTracker>();
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_BABY_ID + " = " + babyId,
                null,
                null,
                null,
                orderBy);

        // Hydrate instance
        try
        {
            // Every matching row is wrapped in turn, and an empty result yields an empty list.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast())
                {
                    objectList.add(new GrowthTracker(dbHelper, cursor, false));

                    // Move cursor forward
                    cursor.moveToNext();
                }
            }

        } finally {
            // Close the cursor instance before returning the object
            cursor.close();
        }

        // Return list instance
        return objectList;
    }


    /**
     * Removes all growth entries for one baby id and returns how many rows went.
     */
    public static int deleteByBabyId(
        SQLiteOpenHelper dbHelper,
        int babyId)
    {
        // Run query
        return dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                F_BABY_ID + " = " + babyId,
                null);
    }

    // Methods for column height
    public static GrowthTracker findOneByHeight(SQLiteOpenHelper dbHelper, double height)
    {
        // Finds one row by height. There is no orderBy, so with several matches the first is
        // whichever SQLite yields first.
        GrowthTracker growthTracker = null;
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_HEIGHT + " = '" + height + "'",
                null,
                null,
                null,
                null);

        // Hydrate instance
        try{
            if (cursor.moveToFirst()) {
                growthTracker = new GrowthTracker(dbHelper, cursor, false);
            }
        } finally {
            cursor.close();
        }

        return growthTracker;
    }

    public static List<GrowthTracker> findManyByHeight(SQLiteOpenHelper dbHelper, double height)
    {
        // Delegates with no ordering.
        return findManyByHeight(dbHelper, height, null);
    }

    public static List<GrowthTracker> findManyByHeight(
            SQLiteOpenHelper dbHelper,
            double height,
            String orderBy)
    {
        // Object List
        List<GrowthTracker> objectList = new ArrayList<GrowthTracker>();
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_HEIGHT + " = '" + height + "'",
                null,
                null,
                null,
                orderBy);

        // Hydrate instance
        try
        {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast())
                {
                    objectList.add(new GrowthTracker(dbHelper, cursor, false));

                    // Move cursor forward
                    cursor.moveToNext();
                }
            }

        } finally {
            // Close the cursor instance before returning the object
            cursor.close();
        }

        // Return list instance
        return objectList;
    }


    /**
     * Uses the same quoted, exact-equality height match as the finders; returns the number of rows
     * deleted.
     */
    public static int deleteByHeight(
        SQLiteOpenHelper dbHelper,
        double height)
    {
        // Run query
        return dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                F_HEIGHT + " = '" + height + "'",
                null);
    }

    // Methods for column weight
    public static GrowthTracker findOneByWeight(SQLiteOpenHelper dbHelper, double weight)
    {
        // Same quoted exact-match pattern as the height helpers, applied to the weight column.
        GrowthTracker growthTracker = null;
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_WEIGHT + " = '" + weight + "'",
                null,
                null,
                null,
                null);

        // Hydrate instance
        try{
            if (cursor.moveToFirst()) {
                growthTracker = new GrowthTracker(dbHelper, cursor, false);
            }
        } finally {
            cursor.close();
        }

        return growthTracker;
    }

    public static List<GrowthTracker> findManyByWeight(SQLiteOpenHelper dbHelper, double weight)
    {
        // Delegates with no ordering.
        return findManyByWeight(dbHelper, weight, null);
    }

    public static List<GrowthTracker> findManyByWeight(
            SQLiteOpenHelper dbHelper,
            double weight,
            String orderBy)
    {
        // Object List
        List<GrowthTracker> objectList = new ArrayList<GrowthTracker>();
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_WEIGHT + " = '" + weight + "'",
                null,
                null,
                null,
                orderBy);

        // Hydrate instance
        try
        {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast())
                {
                    objectList.add(new GrowthTracker(dbHelper, cursor, false));

                    // Move cursor forward
                    cursor.moveToNext();
                }
            }

        } finally {
            // Close the cursor instance before returning the object
            cursor.close();
        }

        // Return list instance
        return objectList;
    }


    /**
     * Deletes rows whose weight exactly equals the given value and returns the count.
     */
    public static int deleteByWeight(
        SQLiteOpenHelper dbHelper,
        double weight)
    {
        // Run query
        return dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                F_WEIGHT + " = '" + weight + "'",
                null);
    }

    // Methods for column head_size
    public static GrowthTracker findOneByHeadSize(SQLiteOpenHelper dbHelper, double headSize)
    {
        // Same quoted exact-match pattern as the height helpers, applied to head_size.
        GrowthTracker growthTracker = null;
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_HEAD_SIZE + " = '" + headSize + "'",
                null,
                null,
                null,
                null);

        // Hydrate instance
        try{
            if (cursor.moveToFirst()) {
                growthTracker = new GrowthTracker(dbHelper, cursor, false);
            }
        } finally {
            cursor.close();
        }

        return growthTracker;
    }

    public static List<GrowthTracker> findManyByHeadSize(SQLiteOpenHelper dbHelper, double headSize)
    {
        // Delegates with no ordering.
        return findManyByHeadSize(dbHelper, headSize, null);
    }

    public static List<GrowthTracker> findManyByHeadSize(
            SQLiteOpenHelper dbHelper,
            double headSize,
            String orderBy)
    {
        // Object List
        List<GrowthTracker> objectList = new ArrayList<GrowthTracker>();
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_HEAD_SIZE + " = '" + headSize + "'",
                null,
                null,
                null,
                orderBy);

        // Hydrate instance
        try
        {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast())
                {
                    objectList.add(new GrowthTracker(dbHelper, cursor, false));

                    // Move cursor forward
                    cursor.moveToNext();
                }
            }

        } finally {
            // Close the cursor instance before returning the object
            cursor.close();
        }

        // Return list instance
        return objectList;
    }


    /**
     * Deletes rows whose head_size exactly equals the given value and returns the count.
     */
    public static int deleteByHeadSize(
        SQLiteOpenHelper dbHelper,
        double headSize)
    {
        // Run query
        return dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                F_HEAD_SIZE + " = '" + headSize + "'",
                null);
    }

    // Methods for column photo_id
    public static GrowthTracker findOneByPhotoId(SQLiteOpenHelper dbHelper, int photoId)
    {
        // Matches photo_id as an unquoted int literal, like the baby id helpers; with no orderBy,
        // the first of several matches is up to SQLite.
        GrowthTracker growthTracker = null;
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_PHOTO_ID + " = " + photoId,
                null,
                null,
                null,
                null);

        // Hydrate instance
        try{
            if (cursor.moveToFirst()) {
                growthTracker = new GrowthTracker(dbHelper, cursor, false);
            }
        } finally {
            cursor.close();
        }

        return growthTracker;
    }

    public static List<GrowthTracker> findManyByPhotoId(SQLiteOpenHelper dbHelper, int photoId)
    {
        // Delegates with no ordering.
        return findManyByPhotoId(dbHelper, photoId, null);
    }

    public static List<GrowthTracker> findManyByPhotoId(
            SQLiteOpenHelper dbHelper,
            int photoId,
            String orderBy)
    {
        // Object List
        List<GrowthTracker> objectList = new ArrayList<GrowthTracker>();
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_PHOTO_ID + " = " + photoId,
                null,
                null,
                null,
                orderBy);

        // Hydrate instance
        try
        {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast())
                {
                    objectList.add(new GrowthTracker(dbHelper, cursor, false));

                    // Move cursor forward
                    cursor.moveToNext();
                }
            }

        } finally {
            // Close the cursor instance before returning the object
            cursor.close();
        }

        // Return list instance
        return objectList;
    }


    /**
     * Deletes every row that refers to the given photo id and returns the count.
     */
    public static int deleteByPhotoId(
        SQLiteOpenHelper dbHelper,
        int photoId)
    {
        // Run query
        return dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                F_PHOTO_ID + " = " + photoId,
                null);
    }

    // Methods for column height_unit
    public static GrowthTracker findOneByHeightUnit(SQLiteOpenHelper dbHelper, String heightUnit)
    {
        // The unit text is bound to the ? marker rather than concatenated. Because the test is
        // "=", rows whose height_unit is NULL are never returned.
        GrowthTracker growthTracker = null;
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_HEIGHT_UNIT + " = ?",
                new String[] { heightUnit },
                null,
                null,
                null);

        // Hydrate instance
        try{
            if (cursor.moveToFirst()) {
                growthTracker = new GrowthTracker(dbHelper, cursor, false);
            }
        } finally {
            cursor.close();
        }

        return growthTracker;
    }

    public static List<GrowthTracker> findManyByHeightUnit(SQLiteOpenHelper dbHelper, String heightUnit)
    {
        // Delegates with no ordering.
        return findManyByHeightUnit(dbHelper, heightUnit, null);
    }

    public static List<GrowthTracker> findManyByHeightUnit(
            SQLiteOpenHelper dbHelper,
            String heightUnit,
            String orderBy)
    {
        // Object List
        List<GrowthTracker> objectList = new ArrayList<GrowthTracker>();
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_HEIGHT_UNIT + " = ?",
                new String[] { heightUnit },
                null,
                null,
                orderBy);

        // Hydrate instance
        try
        {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast())
                {
                    objectList.add(new GrowthTracker(dbHelper, cursor, false));

                    // Move cursor forward
                    cursor.moveToNext();
                }
            }

        } finally {
            // Close the cursor instance before returning the object
            cursor.close();
        }

        // Return list instance
        return objectList;
    }


    /**
     * Deletes rows whose height_unit equals the bound text and returns the count.
     */
    public static int deleteByHeightUnit(
        SQLiteOpenHelper dbHelper,
        String heightUnit)
    {
        // Run query
        return dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                F_HEIGHT_UNIT + " = ?",
                new String[] { heightUnit });
    }

    //WEIGHT UNIT
    public String getWeightUnit() {
        return mWeightUnit;
    }

    /**
     * Like every setter in this class, this marks the object dirty even when the new value equals
     * the old one.
     */
    public void setWeightUnit(String mWeightUnit) {
        this.mWeightUnit = mWeightUnit;
        setIsDirty(true);
    }

    // Methods for column weight_unit
    public static GrowthTracker findOneByWeightUnit(SQLiteOpenHelper dbHelper, String weightUnit)
    {
        // Binds the unit text like the height unit helpers; NULL weight units never match "=".
        GrowthTracker growthTracker = null;
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_WEIGHT_UNIT + " = ?",
                new String[] { weightUnit },
                null,
                null,
                null);

        // Hydrate instance
        try{
            if (cursor.moveToFirst()) {
                growthTracker = new GrowthTracker(dbHelper, cursor, false);
            }
        } finally {
            cursor.close();
        }

        return growthTracker;
    }

    public static List<GrowthTracker> findManyByWeightUnit(SQLiteOpenHelper dbHelper, String weightUnit)
    {
        // Delegates with no ordering.
        return findManyByWeightUnit(dbHelper, weightUnit, null);
    }

    public static List<GrowthTracker> findManyByWeightUnit(
            SQLiteOpenHelper dbHelper,
            String weightUnit,
            String orderBy)
    {
        // Object List
        List<GrowthTracker> objectList = new ArrayList<GrowthTracker>();
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_WEIGHT_UNIT + " = ?",
                new String[] { weightUnit },
                null,
                null,
                orderBy);

        // Hydrate instance
        try
        {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast())
                {
                    objectList.add(new GrowthTracker(dbHelper, cursor, false));

                    // Move cursor forward
                    cursor.moveToNext();
                }
            }

        } finally {
            // Close the cursor instance before returning the object
            cursor.close();
        }

        // Return list instance
        return objectList;
    }


    /**
     * Deletes rows whose weight_unit equals the bound text and returns the count.
     */
    public static int deleteByWeightUnit(
        SQLiteOpenHelper dbHelper,
        String weightUnit)
    {
        // Run query
        return dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                F_WEIGHT_UNIT + " = ?",
                new String[] { weightUnit });
    }


    // Methods for column head_unit
    public static GrowthTracker findOneByHeadUnit(SQLiteOpenHelper dbHelper, String headUnit)
    {
        // Binds the unit text like the other unit helpers; NULL head units never match "=".
        GrowthTracker growthTracker = null;
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_HEAD_UNIT + " = ?",
                new String[] { headUnit },
                null,
                null,
                null);

        // Hydrate instance
        try{
            if (cursor.moveToFirst()) {
                growthTracker = new GrowthTracker(dbHelper, cursor, false);
            }
        } finally {
            cursor.close();
        }

        return growthTracker;
    }

    public static List<GrowthTracker> findManyByHeadUnit(SQLiteOpenHelper dbHelper, String headUnit)
    {
        // Delegates with no ordering.
        return findManyByHeadUnit(dbHelper, headUnit, null);
    }

    public static List<GrowthTracker> findManyByHeadUnit(
            SQLiteOpenHelper dbHelper,
            String headUnit,
            String orderBy)
    {
        // Object List
        List<GrowthTracker> objectList = new ArrayList<GrowthTracker>();
        Cursor cursor = null;

        // Run query
        cursor = dbHelper.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_HEAD_UNIT + " = ?",
                new String[] { headUnit },
                null,
                null,
                orderBy);

        // Hydrate instance
        try
        {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast())
                {
                    objectList.add(new GrowthTracker(dbHelper, cursor, false));

                    // Move cursor forward
                    cursor.moveToNext();
                }
            }

        } finally {
            // Close the cursor instance before returning the object
            cursor.close();
        }

        // Return list instance
        return objectList;
    }


    /**
     * Deletes rows whose head_unit equals the bound text and returns the count.
     */
    public static int deleteByHeadUnit(
        SQLiteOpenHelper dbHelper,
        String headUnit)
    {
        // Run query
        return dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                F_HEAD_UNIT + " = ?",
                new String[] { headUnit });
    }



    /**
     * Helper methods for column-specific updates
     * ------------------------------------------------------------------------
     */
    public static void updateBabyId(
        SQLiteOpenHelper dbHelper,
        int newBabyId,
        int originalBabyId)
    {
        // Rewrites baby_id on every row matching originalBabyId in one statement. Objects already
        // loaded in memory keep their old value.
        ContentValues values = new ContentValues();

        // Only baby_id is set, so the stored dirty column of the affected rows stays as it was.
        values.put(F_BABY_ID, newBabyId);
        // The count of updated rows returned by update is discarded, so callers can't tell whether
        // any row matched.
        dbHelper.getWritableDatabase().update(
                TABLE_NAME,
                values,
                F_BABY_ID + " = " + originalBabyId,
                null);

    }

    // Methods for column baby_id
    public int getBabyId() {
        return mBabyId;
    }
    /**
     * Marking the object dirty here is why hydrate(Cursor) must reset the flag after loading.
     */
    public void setBabyId(int babyId) {
        this.mBabyId = babyId;
        setIsDirty(true);
    }

    // Methods for column height
    public double getHeight() {
        return mHeight;
    }
    public void setHeight(double height) {
        this.mHeight = height;
        setIsDirty(true);
    }

    // Methods for column weight
    public double getWeight() {
        return mWeight;
    }
    public void setWeight(double weight) {
        this.mWeight = weight;
        setIsDirty(true);
    }

    // Methods for column head_size
    public double getHeadSize() {
        return mHeadSize;
    }
    public void setHeadSize(double headSize) {
        this.mHeadSize = headSize;
        setIsDirty(true);
    }

    // Methods for column photo_id
    public int getPhotoId() {
        return mPhotoId;
    }
    public void setPhotoId(int photoId) {
        this.mPhotoId = photoId;
        setIsDirty(true);
    }

    // Methods for column entry_date
    public long getEntryDate() {
        return mEntryDate;
    }
    /**
     * Builds a new Date each call from the stored milliseconds, so changing the returned Date does
     * not change this object.
     */
    public Date getEntryDateAsDate() {
        return new Date(mEntryDate);
    }
    public String getEntryDateAsString() {
        // Formats the stored milliseconds with the inherited formatSQLDate helper.
        return formatSQLDate(mEntryDate);
    }
    public void setEntryDate(long entryDate) {
        this.mEntryDate = entryDate;
        setIsDirty(true);
    }
    /**
     * A null Date throws NullPointerException through getTime before any field changes.
     */
    public void setEntryDate(Date entryDate) {
        // Converts to epoch milliseconds and goes through the long setter, so the dirty flag is
        // set there.
        setEntryDate(entryDate.getTime());
    }

    // Methods for column height_unit
    public String getHeightUnit() {
        return mHeightUnit;
    }
    public void setHeightUnit(String heightUnit) {
        this.mHeightUnit = heightUnit;
        setIsDirty(true);
    }


    // Methods for column head_unit
    public String getHeadUnit() {
        return mHeadUnit;
    }
    public void setHeadUnit(String headUnit) {
        this.mHeadUnit = headUnit;
        setIsDirty(true);
    }

    // Methods for column dirty
    public void setDirty(int dirty)
    {
        // Two separate notions change together here: the stored dirty column takes the given
        // value, and the in-memory changed flag is set to true whatever that value is.
        this.mDirty = dirty;
        setIsDirty(true);
    }
    public int getDirty()
    {
        return mDirty;
    }

    // Methods for column photo_guid
    public void setPhotoGuid(String photoGuid)
    {
        // Marks the object changed like the other setters; a null photo guid is stored as is.
        this.mPhotoGuid = photoGuid;
        setIsDirty(true);
    }
    public String getPhotoGuid()
    {
        return mPhotoGuid;
    }

    // Methods for column guid
    @Override
    public void setGuid(String guid)
    {
        // The override stores the guid in this class's own field, which getGuid, getContentValues
        // and getJSONObject read.
        this.mGuid = guid;
        setIsDirty(true);
    }
    @Override
    public String getGuid()
    {
        return mGuid;
    }

    // Methods for column user_id
    @Override
    public void setUserId(String userId)
    {
        // Stored in this class's field, which getContentValues writes to the user_id column.
        this.mUserId = userId;
        setIsDirty(true);
    }

    @Override
    public String getUserId()
    {
        return mUserId;
    }

    // Methods for column is_deleted
    @Override
    public void setIsDeleted(int isDeleted)
    {
        // Any int is accepted; the column itself defaults to 0 for rows inserted without it.
        this.mIsDeleted = isDeleted;
        setIsDirty(true);
    }
    @Override
    public int getIsDeleted()
    {
        return mIsDeleted;
    }
}
