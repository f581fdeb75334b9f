package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.objects.PersistentPapiObject;
import com.beltenex.baby.database.objects.Words;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Business object Words.
 * 
 * @tableName words
 */
public abstract class BaseWords extends PersistentPapiObject {

    public static final String F__ID = "_id";
    public static final String F_BABY_ID = "baby_id";
    public static final String F_DATE = "date";
    public static final String F_TITLE = "title";
    public static final String F_PHOTO_ID = "photo_id";
    public static final String F_VIDEO_ID = "video_id";
    public static final String F_NOTE = "note";
    public static final String F_DIRTY = "dirty";
    public static final String F_GUID = "guid";
    public static final String F_IS_DELETED = "is_deleted";
    public static final String F_USER_ID = "user_id";
    public static final String F_PHOTO_GUID = "photo_guid";
    public static final String F_VIDEO_GUID = "video_guid";

    public static final String TABLE_NAME = "words";

    /**
     * Every finder projects exactly this array and hydrates with allColumns false. A name dropped
     * from here while hydrate still reads it makes every finder throw.
     */
    public static final String[] ALL_COLUMN_NAMES = { 
        F__ID,
        F_BABY_ID,
        F_DATE,
        F_TITLE,
        F_PHOTO_ID,
        F_VIDEO_ID,
        F_NOTE,
        F_DIRTY,
        F_GUID,
        F_IS_DELETED,
        F_USER_ID,
        F_PHOTO_GUID,
        F_VIDEO_GUID
    };

    // error messages
    private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_BABY_ID = "Error fetching column 'baby_id' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_DATE = "Error fetching column 'date' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_TITLE = "Error fetching column 'title' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_PHOTO_ID = "Error fetching column 'photo_id' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_VIDEO_ID = "Error fetching column 'video_id' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_NOTE = "Error fetching column 'note' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_DIRTY = "Error fetching column 'dirty' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_GUID = "Error fetching column 'guid' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_IS_DELETED = "Error fetching column 'is_deleted' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_USER_ID = "Error fetching column 'user_id' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_PHOTO_GUID = "Error fetching column 'photo_guid' from table 'words'";
    private static final String ERROR_MSG_HYDRATE_NO_VIDEO_GUID = "Error fetching column 'video_guid' from table 'words'";
    private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate Words from closed cursor.";

    // private and protected fields corresponding to database columns
    private int mBabyId; // type: integer
    /**
     * This holds milliseconds since the epoch, as produced by Date.getTime, even though the column
     * is declared DATETIME.
     */
    private long mDate; // type: datetime
    private String mTitle; // type: text
    private int mPhotoId; // type: integer
    private int mVideoId; // type: integer
    private String mNote; // type: text
    private int mDirty; // type: integer
    private String mGuid; // type: text
    private int mIsDeleted; // type: integer
    private String mUserId; // type: text
    private String mPhotoGuid; // type: text
    private String mVideoGuid; // type: text

    /**
     * This is the default for title and note on new objects and the empty seed that deleteByIds
     * tests against.
     */
    private static final String EMPTY_STRING = "";

    // --------------------------------------------------------------------

    private static final String CREATE_TABLE_STATEMENT = 
        "CREATE TABLE " + TABLE_NAME + " (" + 
        F__ID + " INTEGER PRIMARY KEY, " +
        F_BABY_ID + " INTEGER, " +
        F_DATE + " DATETIME, " +
        F_TITLE + " TEXT, " +
        F_PHOTO_ID + " INTEGER, " +
        F_VIDEO_ID + " INTEGER, " +
        F_NOTE + " TEXT, " +
        F_DIRTY + " INTEGER DEFAULT 1, " +
        F_GUID + " TEXT, " +
        F_IS_DELETED + " INTEGER DEFAULT 0, " +
        F_USER_ID + " TEXT, " +
        F_PHOTO_GUID + " TEXT, " +
        F_VIDEO_GUID + " TEXT" +
        ")";
    private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";

    // ----------

    public static void createTable(SQLiteDatabase db) {
        // The table is dropped first, so this is a full reset that discards every existing row,
        // not a create-if-missing.
        db.execSQL(DROP_TABLE_STATEMENT);
        db.execSQL(CREATE_TABLE_STATEMENT);
    }

    // ----------

    public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
        // Only a database coming from version 3 is altered; any other oldVersion leaves the table
        // as is. ALTER TABLE ADD fails on a column that already exists, so this block must run at
        // most once per database.
        if (oldVersion == 3) {
            // The DEFAULT fills existing rows too, so rows carried over from version 3 get dirty =
            // 1 and is_deleted = 0, the same as new rows.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_DIRTY + " INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_GUID + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_IS_DELETED + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_USER_ID + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_PHOTO_GUID + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_VIDEO_GUID + " TEXT");
        }
    }

    // --------------------------------------------------------------------
    // constructors

    /**
     * Construct the object from a Cursor.
     * 
     * @param db         instance of SQLite database
     * @param c          the database cursor
     * @param allColumns passed on to the superclass
     */
    public BaseWords(SQLiteOpenHelper db, Cursor c, boolean allColumns) {
        super(db, c, allColumns);
    }

    /**
     * Construct the object from the database.
     * 
     * @param db         instance of SQLite database
     * @param id         the database id of the record
     * @param allColumns passed on to the superclass
     */
    public BaseWords(SQLiteOpenHelper db, long id, boolean allColumns) {
        super(db, id, allColumns);
    }

    /**
     * Construct the object from a JSONObject.
     * 
     * @param db         instance of SQLite database
     * @param json       the JSON representation of the record
     * @param allColumns passed on to the superclass
     */
    public BaseWords(SQLiteOpenHelper db, JSONObject json, boolean allColumns) {
        super(db, json, allColumns);
    }

    /**
     * Construct the object from the database, by guid.
     *
     * @param db         instance of SQLite database
     * @param guid       the guid of the record
     * @param allColumns passed on to the superclass
     */
    public BaseWords(SQLiteOpenHelper db, String guid, boolean allColumns) {
        super(db, guid, allColumns);
    }

    // ----------

    /**
     * Construct a new, empty object.
     * 
     * @param db instance of SQLite database
     */
    public BaseWords(SQLiteOpenHelper db) {
        super(db);
    }

    // ----------

    @Override
    protected void initNewObject() {
        // Superclass defaults are set first so the field values below are applied on top of them.
        super.initNewObject();
        // initialize all private and protected field values.
        this.mBabyId = 0;
        this.mDate = 0L;
        this.mTitle = EMPTY_STRING;
        this.mPhotoId = 0;
        this.mVideoId = 0;
        this.mNote = EMPTY_STRING;
        // This matches the column's DEFAULT 1, so a fresh object and an upgraded row start with
        // the same dirty value.
        this.mDirty = 1;    // true
        // guid, userId and the media guids stay null until assigned and are written as SQL NULL.
        this.mGuid = null;
        this.mIsDeleted = 0;
        this.mUserId = null;
        this.mPhotoGuid = null;
        this.mVideoGuid = null;
    }

    // ----------------------------------------------------
    // implement abstract methods

    /**
     * Get the id field name.
     * 
     * @return id column name
     */
    @Override
    public String getIdColumnName() {
        return F__ID;
    }

    /**
     * Get the table name.
     * 
     * @return table name
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Get a list of column names.
     * 
     * @return all column names
     */
    @Override
    public String[] getAllColumnNames() {
        return ALL_COLUMN_NAMES;
    }

    /**
     * Get the SQL statement to create the table.
     * 
     * @return create table statement
     */
    @Override
    public String getCreateTableStatement() {
        return CREATE_TABLE_STATEMENT;
    }

    // ----------------------------------------------------

    /**
     * Fill this object from a Cursor.
     * 
     * If {@code allColumns} is false, a column that cannot be read causes an
     * exception; otherwise the object is marked as incomplete and hydration
     * continues. The object is left not dirty afterwards.
     * 
     * @param c          Cursor to retrieve field values
     * @param allColumns true to tolerate missing columns, false otherwise
     */
    @Override
    @SuppressWarnings("incomplete-switch")
    public void hydrate(Cursor c, boolean allColumns) {

        // A closed cursor throws whatever allColumns says.
        if (c.isClosed()) {
            throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }

        // primary field
        try {
            // getColumnIndexOrThrow throws when the column is not in the cursor's projection. That
            // exception is what allColumns turns into either a hard failure or an incomplete
            // object.
            setId(c.getLong(c.getColumnIndexOrThrow(F__ID)));
        } catch (Exception e) {
            // all columns must/should be retrieved
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // babyId
        try {
            setBabyId(c.getInt(c.getColumnIndexOrThrow(F_BABY_ID)));
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // date
        try {
            // The column is read as text because a row may hold either a millisecond count or a
            // formatted SQLite date. "1400000000000" parses on the first try. A formatted date
            // string falls through to SQLITE_DATE_FORMAT. If both parses fail, only a stack trace
            // is printed: mDate keeps its earlier value and the object is not marked incomplete. A
            // NULL date also leaves mDate untouched.
            String tempDateDate = c.getString(c.getColumnIndexOrThrow(F_DATE));
            if ( tempDateDate != null ) {
                try {
                    // getContentValues writes mDate as a long, so rows saved by this class always
                    // take this first branch.
                    setDate(Long.parseLong(tempDateDate));
                } catch (Exception dE) {
                    try { 
                        setDate(SQLITE_DATE_FORMAT.parse(tempDateDate));
                    } catch (Exception sE) { sE.printStackTrace(); }
                }
            }
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DATE, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // title
        try {
            setTitle(c.getString(c.getColumnIndexOrThrow(F_TITLE)));
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TITLE, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // photoId
        try {
            setPhotoId(c.getInt(c.getColumnIndexOrThrow(F_PHOTO_ID)));
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_ID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // videoId
        try {
            setVideoId(c.getInt(c.getColumnIndexOrThrow(F_VIDEO_ID)));
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_VIDEO_ID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // note
        try {
            setNote(c.getString(c.getColumnIndexOrThrow(F_NOTE)));
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // dirty
        try {
            // The stored dirty column and the object's in-memory dirty flag are separate. This
            // sets the column value, and the flag it raises is cleared again at the end of
            // hydrate.
            setDirty(c.getInt(c.getColumnIndexOrThrow(F_DIRTY)));
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // guid
        try {
            setGuid(c.getString(c.getColumnIndexOrThrow(F_GUID)));
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // is_deleted
        try {
            setIsDeleted(c.getInt(c.getColumnIndexOrThrow(F_IS_DELETED)));
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // user_id
        try {
            setUserId(c.getString(c.getColumnIndexOrThrow(F_USER_ID)));
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // photo_guid
        try {
            setPhotoGuid(c.getString(c.getColumnIndexOrThrow(F_PHOTO_GUID)));
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_GUID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // video_guid
        try {
            // This is the last setter call. Every setter raises the in-memory dirty flag, and that
            // flag is cleared only after this point, so any field added to hydrate must go above
            // the final reset.
            setVideoGuid(c.getString(c.getColumnIndexOrThrow(F_VIDEO_GUID)));
        } catch (Exception e) {
            if (!allColumns) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_VIDEO_GUID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // --------------------

        setIsDirty(false);
    }


    @Override
    public void hydrate(JSONObject json, boolean allValues) {

        // primary field
        try {
            setId(json.getLong(F__ID));
        } catch (Exception e) {
            // all columns must/should be retrieved
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // babyId
        try {
            // getInt throws on a missing key or a non-numeric value. That exception is what
            // allValues decides between throwing and marking the object incomplete.
            mBabyId = json.getInt(F_BABY_ID);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // date
        try {
            mDate = json.getLong(F_DATE);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DATE, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // title
        try {
            mTitle = json.getString(F_TITLE);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TITLE, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // photoId
        try {
            mPhotoId = json.getInt(F_PHOTO_ID);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_ID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // videoId
        try {
            mVideoId = json.getInt(F_VIDEO_ID);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_VIDEO_ID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // note
        try {
            mNote = json.getString(F_NOTE);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // dirty
        try {
            mDirty = json.getInt(F_DIRTY);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // guid
        try {
            mGuid = json.getString(F_GUID);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // is_deleted
        try {
            mIsDeleted = json.getInt(F_IS_DELETED);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // user_id
        try {
            mUserId = json.getString(F_USER_ID);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // photo_guid
        try {
            mPhotoGuid = json.getString(F_PHOTO_GUID);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_GUID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // video_guid
        try {
            mVideoGuid = json.getString(F_VIDEO_GUID);
        } catch (Exception e) {
            if (!allValues) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_VIDEO_GUID, e);
            }
            else {
                this.setIsComplete(false);
            }
        }

        // --------------------

        setIsDirty(true);
        // Unlike the cursor path, JSON hydration leaves the object dirty and flagged new, whatever
        // _id the JSON carried. Fields are assigned directly rather than through setters, so only
        // these two calls change the flags.
        setIsNew(true);
    }



    /**
     * Get a JSONObject that represents this object.
     */
    @Override
    public JSONObject getJSONObject() {
        try {
            JSONObject j = new JSONObject();
            j.put(F__ID, this.getId());
            j.put(F_BABY_ID, mBabyId);
            j.put(F_DATE, mDate);
            j.put(F_TITLE, mTitle);
            j.put(F_PHOTO_ID, mPhotoId);
            j.put(F_VIDEO_ID, mVideoId);
            j.put(F_NOTE, mNote);
            j.put(F_DIRTY, mDirty);
            // JSONObject.put with a null value removes the key. A null guid, userId, photoGuid or
            // videoGuid is therefore absent from the output, and feeding this JSON back to hydrate
            // with allValues false throws.
            j.put(F_GUID, mGuid);
            j.put(F_IS_DELETED, mIsDeleted);
            j.put(F_USER_ID, mUserId);
            j.put(F_PHOTO_GUID, mPhotoGuid);
            j.put(F_VIDEO_GUID, mVideoGuid);
            return j;
        } catch (Exception e) {
            e.printStackTrace();
            // put declares the checked JSONException. It is rethrown unchecked so callers need no
            // try block.
            throw new RuntimeException(e);
        }
    }

    /**
     * Get a list of ContentValues that represents this object.
     * 
     * Note: this is for insert and update operations. It will NOT add "id" or
     * the auto-increment value for the "id" primary key.
     * 
     * @see initNewObject
     */
    @Override
    public ContentValues getContentValues() {
        // 6 is only an initial capacity, and the map grows to hold all twelve values. _id is left
        // out so SQLite assigns the INTEGER PRIMARY KEY on insert.
        ContentValues contentValues = new ContentValues(6);
        contentValues.put(F_BABY_ID, mBabyId);
        contentValues.put(F_DATE, mDate);
        contentValues.put(F_TITLE, mTitle);
        contentValues.put(F_PHOTO_ID, mPhotoId);
        contentValues.put(F_VIDEO_ID, mVideoId);
        contentValues.put(F_NOTE, mNote);
        contentValues.put(F_DIRTY, mDirty);
        contentValues.put(F_GUID, mGuid);
        contentValues.put(F_IS_DELETED, mIsDeleted);
        contentValues.put(F_USER_ID, mUserId);
        contentValues.put(F_PHOTO_GUID, mPhotoGuid);
        contentValues.put(F_VIDEO_GUID, mVideoGuid);
        return contentValues;
    }

    // --------------------------------------------------------------------    

    // mDirty
    /**
     * Set the value of dirty.
     * @param dirty the new value
     */
    public void setDirty(int dirty) {
        // This changes the stored dirty column and also raises the in-memory flag. Setting the
        // column to 0 still marks the object itself dirty.
        mDirty = dirty;
        setIsDirty(true);
    }
    /**
     * Get the value of dirty.
     * @return value of mDirty
     */
    public int getDirty() {
        return mDirty;
    }

    // mVideoGuid
    /**
     * Set the value of videoGuid.
     * @param videoGuid the new value
     */
    public void setVideoGuid(String videoGuid) {
        mVideoGuid = videoGuid;
        setIsDirty(true);
    }
    /**
     * Get the value of videoGuid.
     * @return value of mVideoGuid
     */
    public String getVideoGuid() {
        return mVideoGuid;
    }

    // mPhotoGuid
    /**
     * Set the value of photoGuid.
     * @param photoGuid the new value
     */
    public void setPhotoGuid(String photoGuid) {
        mPhotoGuid = photoGuid;
        setIsDirty(true);
    }
    /**
     * Get the value of photoGuid.
     * @return value of mPhotoGuid
     */
    public String getPhotoGuid() {
        return mPhotoGuid;
    }

    // mGuid
    /**
     * Set the value of guid.
     * @param guid the new value
     */
    @Override
    public void setGuid(String guid) {
        mGuid = guid;
        setIsDirty(true);
    }
    /**
     * Get the value of guid.
     * @return value of mGuid
     */
    @Override
    public String getGuid() {
        return mGuid;
    }

    // mIsDeleted
    /**
     * Set the value of isDeleted.
     * @param isDeleted the new value
     */
    @Override
    public void setIsDeleted(int isDeleted) {
        mIsDeleted = isDeleted;
        setIsDirty(true);
    }
    /**
     * Get the value of isDeleted.
     * @return value of mIsDeleted
     */
    @Override
    public int getIsDeleted() {
        return mIsDeleted;
    }

    // mUserId
    /**
     * Set the value of userId.
     * @param userId the new value
     */
    @Override
    public void setUserId(String userId) {
        mUserId = userId;
        setIsDirty(true);
    }
    /**
     * Get the value of userId.
     * @return value of mUserId
     */
    @Override
    public String getUserId() {
        return mUserId;
    }

    // END field methods

    // --------------------

    /**
     * Get count of records.
     * @param db Database object
     * @return count of records
     */
    public static long getCount(SQLiteOpenHelper db) {
        return getCount(db, null);
    }

    /**
     * Get count of records with whereClause condition.
     * @param db Database object
     * @param whereClause SQL where clause
     * @return count of matching records
     */
    public static long getCount(SQLiteOpenHelper db, String whereClause) {
        SQLiteStatement statement;
        // A null whereClause counts all rows. Otherwise the clause is appended verbatim after
        // WHERE, with no bound arguments.
        if (whereClause == null)
            statement = db.getReadableDatabase().compileStatement(
                "SELECT COUNT(" + F__ID + ") FROM " + TABLE_NAME );
        else
            statement = db.getReadableDatabase().compileStatement(
                "SELECT COUNT(" + F__ID + ") FROM " + TABLE_NAME + " WHERE " + whereClause );
        long count = statement.simpleQueryForLong();
        statement.close();

        return count;
    }

    /**
     * Check if this table is empty.
     * @param db Database object
     * @return bool representing if table is empty
     */
    public static boolean isTableEmpty(SQLiteOpenHelper db) {
        // This compares the full row count with zero, with no filter on is_deleted.
        return (0 == getCount(db, null));
    }

    // ----------------------------------------------------
    // static finders

    // ----------------------------------------
    // findOneBy methods

    public static Words findOneBy(SQLiteOpenHelper db, String orderBy, String... paramsKeysVals ) {
        // Arguments are key, value pairs, so an odd count cannot be split and is rejected.
        if (paramsKeysVals.length % 2 != 0) {
            throw new RuntimeException("Invalid findOneBy method call on Words");
        }

        StringBuilder sb = new StringBuilder();

        int numKeys = paramsKeysVals.length / 2;
        String whereParams[] = new String[numKeys];

        for (int i = 0; i < numKeys; i++) {
            // For ("baby_id", "3", "is_deleted", "0") the selection becomes "baby_id = ?AND
            // is_deleted = ?" with arguments {"3", "0"}. Keys are pasted into the SQL text, while
            // values are bound. No pairs gives an empty selection, which matches every row.
            String andKeyAssign = (i == 0) ? "%s = ?" : "AND %s = ?";
            int keyIndex = i * 2;
            sb.append(String.format(andKeyAssign, paramsKeysVals[keyIndex]));
            whereParams[i] = paramsKeysVals[keyIndex + 1];
        }

        Cursor c = null;

        try {
            SQLiteDatabase sqlDb = db.getReadableDatabase();
            c = sqlDb.query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,    // column names
                sb.toString(),       // selection string
                whereParams,         // selection arguments
                null,                // group by
                null,                // having
                orderBy,             // order by
                "1"                  // limit
            );

            Words retVal = null;

            // With no matching row, findOneBy returns null rather than throwing.
            if (c.moveToFirst() == true) {
                // All columns are in the projection, so strict hydration fails only on a type or
                // closed-cursor problem.
                retVal = new Words(db, c, false);
            }

            return retVal;

        } finally {
            if (c != null) c.close();
        }
    }

    // ----------------------------------------
    // findManyBy methods

    public static List<Words> findManyBy(SQLiteOpenHelper db, String orderBy, String... paramsKeysVals ) {
        if (paramsKeysVals.length % 2 != 0) {
            throw new RuntimeException("Invalid findManyBy method call on Words");
        }

        StringBuilder sb = new StringBuilder();

        int numKeys = paramsKeysVals.length / 2;
        String whereParams[] = new String[numKeys];

        for (int i = 0; i < numKeys; i++) {
            String andKeyAssign = (i == 0) ? "%s = ?" : "AND %s = ?";
            int keyIndex = i * 2;
            sb.append(String.format(andKeyAssign, paramsKeysVals[keyIndex]));
            whereParams[i] = paramsKeysVals[keyIndex + 1];
        }

        List<Words> retList = new ArrayList<Words>();

        Cursor c = null;
        try {
            SQLiteDatabase sqlDb = db.getReadableDatabase();
            c = sqlDb.query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,    // column names
                sb.toString(),
                whereParams,
                null,    // group by
                null,    // having
                orderBy
            );

            // An empty result returns the empty list, never null.
            if (c.moveToFirst() == false) {
                return retList;
            }
            
            while (c.isAfterLast() == false) {
                retList.add(new Words(db, c, false));
                c.moveToNext();
            }

        } finally {
            if (c != null) c.close();
        }

        return retList;
    }

    // ----------

    /**
     * Delete all Words matching (or not matching) the provided id.
     * @param db
     * @param id id to match
     * @param not true to delete rows whose id differs
     * @return the number of affected rows
     */
    public static int deleteById(SQLiteOpenHelper db, long id, boolean not) {
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        // With not true, every row except the given id is deleted.
        return sqlDb.delete(TABLE_NAME, F__ID + (not ? " <> " : " = ") + id, null);
    }

    /**
     * Delete all Words that are in (or not in) the list of ids provided.
     *
     * @param db  SQLiteDatabase
     * @param ids List of ids
     * @param not true to delete rows not in ids
     * @return the number of rows modified
     */
    public static int deleteByIds(SQLiteOpenHelper db, List<Long> ids, boolean not) {
        // ids [4, 7] give "_id IN (4, 7)". An empty list gives "IN ()", which SQLite accepts. That
        // deletes nothing when not is false and every row when not is true.
        String csv = EMPTY_STRING;
        for (int i = 0; i < ids.size(); i++) {
            if (!csv.equals(EMPTY_STRING))
                csv += ", ";
            csv += String.valueOf(ids.get(i));
        }
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        return sqlDb.delete(TABLE_NAME, F__ID + (not ? " NOT" : EMPTY_STRING) + " IN (" + csv + ")", null);
    }

    /**
     * Delete all Words matching the provided whereClause.
     * @param db
     * @param whereClause
     * @return the number of affected rows
     */
    public static int deleteWhere(SQLiteOpenHelper db, String whereClause) {
        // A null whereClause deletes every row in the table.
        return deleteWhere(db, whereClause, null);
    }

    /**
     * Delete all Words matching the provided whereClause and parameter params.
     * @param db
     * @param whereClause
     * @param params
     * @return the number of affected rows
     */
    public static int deleteWhere(SQLiteOpenHelper db, String whereClause, String[] params) {
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        return sqlDb.delete(TABLE_NAME, whereClause, params);
    }

    // ----

    /**
     * Find all Words.
     * 
     * @param db SQLiteOpenHelper object
     * @param orderBy order by clause
     * @return a list of Words
     */

    public static List<Words> findAllObjects(SQLiteOpenHelper db, String orderBy) {
        List<Words> retList = new ArrayList<Words>();
        
        Cursor c = null;
        SQLiteDatabase sqlDb = null;
        try {
            sqlDb = db.getReadableDatabase();
            
            c = sqlDb.query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, orderBy);
            
            // The return value is not needed, because isAfterLast is true right away on an empty
            // result.
            c.moveToFirst();
            
            if (c.isAfterLast() == true) { 
                return retList;
            }

            while (c.isAfterLast() == false) {
                retList.add(new Words(db, c, false));
                c.moveToNext();
            }

        } finally {
            if (c != null) c.close();
        }

        return retList;
    }

  
 


    // special methods

    // ------------------------------
    // field babyId

    /**
     * Get the value of babyId.
     *
     * @return value of BabyId
     */
    public int getBabyId() {
        return mBabyId;
    }

    /**
     * Set the value of babyId.
     *
     * @param babyId the new value
     */
    public void setBabyId(int babyId) {
        mBabyId = babyId;
        setIsDirty(true);
    }

    // ----------------------------------------
    // findManyByBabyId methods

    public static List<Words> findManyByBabyId(SQLiteOpenHelper db, int babyId) {
        return findManyByBabyId(db, babyId, null);
    }

    public static List<Words> findManyByBabyId(SQLiteOpenHelper db, int babyId, String orderBy) {
        Cursor c = null;
        try {
            // babyId is an int and is written into the SQL text as a number, with no bound
            // arguments.
            c = db.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES,
                F_BABY_ID + " = " + babyId, null, null, null, orderBy);

            List<Words> retList = new ArrayList<Words>();
            if (c.moveToFirst() == true) {
                while (c.isAfterLast() == false) {
                    retList.add(new Words(db, c, false));
                    c.moveToNext();
                }
            }

            return retList;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Delete all Words associated with the provided babyId.
     * @param db
     * @param babyId
     * @return the number of affected rows
     */
    public static int deleteByBabyId(SQLiteOpenHelper db, int babyId) {
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        return sqlDb.delete(TABLE_NAME, F_BABY_ID + " = " + babyId, null);
    }
  
    // ------------------------------
    // field date

    /**
     * Get the value of date.
     *
     * @return value of Date
     */
    @SuppressWarnings({ "incomplete-switch" })
    public long getDate() {
        return mDate;
    }

    /**
     * Get the value of date as a Date object.
     *
     * @return value of Date
     */
    @SuppressWarnings({ "incomplete-switch" })
    public Date getDateAsDate() {
        // The value is taken as epoch milliseconds, so an unset date of 0 gives the epoch instant.
        return new Date(mDate);
    }

    /**
     * Get the value of date as a TEXT string.
     *
     * @return value of Date as a String
     */
    @SuppressWarnings({ "incomplete-switch" })
    public String getDateAsString() {
        return formatSQLDate(mDate);
    }

    /**
     * Set the value of date.
     *
     * @param date the new value
     */
    public void setDate(long date) {
        mDate = date;
        setIsDirty(true);
    }

        /**
     * Set the value of date.
     *
     * @param date the new value
     */
    public void setDate(Date date) {
        // A null Date throws NullPointerException here, before the field changes.
        setDate(date.getTime());
    }

  
    // ------------------------------
    // field title

    /**
     * Get the value of title.
     *
     * @return value of Title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Set the value of title.
     *
     * @param title the new value
     */
    public void setTitle(String title) {
        mTitle = title;
        setIsDirty(true);
    }

  
    // ------------------------------
    // field photoId

    /**
     * Get the value of photoId.
     *
     * @return value of PhotoId
     */
    public int getPhotoId() {
        return mPhotoId;
    }

    /**
     * Set the value of photoId.
     *
     * @param photoId the new value
     */
    public void setPhotoId(int photoId) {
        mPhotoId = photoId;
        setIsDirty(true);
    }

    // ----------------------------------------
    // findManyByPhotoId methods

    public static List<Words> findManyByPhotoId(SQLiteOpenHelper db, int photoId) {
        return findManyByPhotoId(db, photoId, null);
    }

    public static List<Words> findManyByPhotoId(SQLiteOpenHelper db, int photoId, String orderBy) {
        Cursor c = null;
        try {
            c = db.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES,
                F_PHOTO_ID + " = " + photoId, null, null, null, orderBy);

            List<Words> retList = new ArrayList<Words>();
            if (c.moveToFirst() == true) {
                while (c.isAfterLast() == false) {
                    retList.add(new Words(db, c, false));
                    c.moveToNext();
                }
            }

            return retList;
        } finally {
            if (c != null) c.close();
        }
    }

  
    // ------------------------------
    // field videoId

    /**
     * Get the value of videoId.
     *
     * @return value of VideoId
     */
    public int getVideoId() {
        return mVideoId;
    }

    /**
     * Set the value of videoId.
     *
     * @param videoId the new value
     */
    public void setVideoId(int videoId) {
        mVideoId = videoId;
        setIsDirty(true);
    }

    // ----------------------------------------
    // findManyByVideoId methods

    public static List<Words> findManyByVideoId(SQLiteOpenHelper db, int videoId) {
        return findManyByVideoId(db, videoId, null);
    }

    public static List<Words> findManyByVideoId(SQLiteOpenHelper db, int videoId, String orderBy) {
        Cursor c = null;
        try {
            c = db.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES,
                F_VIDEO_ID + " = " + videoId, null, null, null, orderBy);

            List<Words> retList = new ArrayList<Words>();
            if (c.moveToFirst() == true) {
                while (c.isAfterLast() == false) {
                    retList.add(new Words(db, c, false));
                    c.moveToNext();
                }
            }

            return retList;
        } finally {
            if (c != null) c.close();
        }
    }

  
    // ------------------------------
    // field note

    /**
     * Get the value of note.
     *
     * @return value of Note
     */
    public String getNote() {
        return mNote;
    }

    /**
     * Set the value of note.
     *
     * @param note the new value
     */
    public void setNote(String note) {
        mNote = note;
        setIsDirty(true);
    }

  

    // end special methods
    // --------------------------------------------------------------------

    /**
     * Update the babyId value on all rows where the current value of babyId is {@code oldBabyId}
     * 
     * @param db SQLiteOpenHelper with writable database.
     * @param newBabyId babyId to set
     * @param oldBabyId current babyId to match in WHERE clause
     */
    public static void updateBabyId(SQLiteOpenHelper db, int newBabyId, int oldBabyId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(F_BABY_ID, newBabyId);
 
        // Every row with the old babyId is rewritten, including rows flagged deleted. The dirty
        // column is not touched, and the updated row count is not returned.
        db.getWritableDatabase().update(TABLE_NAME,
                contentValues,
                F_BABY_ID + " = " + oldBabyId,
                null);
    }

}
