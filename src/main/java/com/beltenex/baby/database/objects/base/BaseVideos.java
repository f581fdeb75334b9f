/*
 * Maps rows of the SQLite "videos" table to and from an in-memory object, and maps the same fields
 * to and from a JSONObject. Static helpers create and upgrade the table, and count, query and
 * delete its rows. Each finder wraps cursor rows in the concrete Videos subclass. Every setter
 * flags the object as changed through setIsDirty. hydrate(Cursor) clears that flag once it has
 * loaded a row, while hydrate(JSONObject) sets it and also marks the object new. getContentValues
 * turns the fields back into column values, and the table must exist with all columns, through
 * createTable or upgradeTable, before any query runs.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.PersistentPapiObject;
import com.beltenex.baby.database.objects.Videos;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract base that keeps one video row's columns as fields. The finders below return the
 * concrete Videos subclass, built from a cursor with leaveItBlank set to false.
 */
public abstract class BaseVideos  extends PersistentPapiObject
implements MediaObject {

	public static final String TABLE_NAME = "videos";

	/**
	 * Column name constants are used by getCount(int, String) and updateBabyId. The CREATE
	 * statement, both hydrate methods and the JSON and ContentValues code spell the same names as
	 * string literals, so renaming a column means changing every one of those places.
	 */
	public static final String F__ID = "_id";
	public static final String F_BABY_ID = "baby_id";
	public static final String F_LOCAL_URL = "local_url";
	public static final String F_REMOTE_URL = "remote_url";
	public static final String F_THUMBNAIL_LOCAL_URL = "thumbnail_local_url";
	public static final String F_THUMBNAIL_REMOTE_URL = "thumbnail_remote_url";
	public static final String F_NOTE = "note";
	public static final String F_TIMESTAMP = "timestamp";
	public static final String F_MEMORY_ID = "memory_id";
	public static final String F_LAT = "lat";
	public static final String F_LON = "lon";
	public static final String F_LOCATION_STR = "location_str";
	public static final String F_ASSOCIATION_MASK = "association_mask";
	public static final String F_FACEBOOK_ID = "facebook_id";
	public static final String F_DIRTY = "dirty";
	public static final String F_GUID = "guid";
	public static final String F_IS_DELETED = "is_deleted";
	public static final String F_USER_ID = "user_id";
	public static final String F_MEMORY_GUID = "memory_guid";
	public static final String F_SERVER_CREATE_DATE = "server_create_date";
	public static final String F_USE_SERVER_CREATE_DATE = "use_server_create_date";

	/**
	 * This is the projection passed to every finder query, in the same order as the CREATE TABLE
	 * columns. It lists all 21 columns including _id, whereas getContentValues leaves _id out.
	 */
	public static final String[] ALL_COLUMN_NAMES = new String[] {
		F__ID, F_BABY_ID, F_LOCAL_URL, F_REMOTE_URL, F_THUMBNAIL_LOCAL_URL, F_THUMBNAIL_REMOTE_URL, F_NOTE, F_TIMESTAMP, F_MEMORY_ID, F_LAT, F_LON, F_LOCATION_STR, F_ASSOCIATION_MASK, F_FACEBOOK_ID, F_DIRTY, F_GUID, F_IS_DELETED, F_USER_ID, F_MEMORY_GUID, F_SERVER_CREATE_DATE, F_USE_SERVER_CREATE_DATE
	};

	private static final String EMPTY_STRING = "";

	private int mBabyId;
	private String mLocalUrl;
	private String mRemoteUrl;
	private String mThumbnailLocalUrl;
	private String mThumbnailRemoteUrl;
	private String mNote;
	/**
	 * Holds epoch milliseconds. getTimestampAsDate wraps it in a Date, and hydrate(Cursor) also
	 * accepts a stored date string and converts it to this form.
	 */
	private long mTimestamp;
	private int mMemoryId;
	private double mLat;
	private double mLon;
	private String mLocationStr;
	private int mAssociationMask;
	private String mFacebookId;
	/**
	 * Value of the stored dirty column, which is 1 on new objects. It is separate from the
	 * in-memory changed flag kept through setIsDirty, although setDirty sets both.
	 */
	private int mDirty;
	private String mGuid;
	private int mIsDeleted;
	private String mUserId;
	private String mMemoryGuid;
	private int mUseServerCreateDate;

	/**
	 * The column defaults here match initNewObject: dirty starts at 1, is_deleted at 0 and
	 * use_server_create_date at 1. Rows inserted without those values therefore agree with freshly
	 * built objects.
	 */
	private static final String CREATE_TABLE_STATEMENT = 
		"CREATE TABLE " + TABLE_NAME + " (" + 
		"_id" + " INTEGER PRIMARY KEY, " + 
		"baby_id" + " INTEGER, " + 
		"local_url" + " TEXT, " + 
		"remote_url" + " TEXT, " + 
		"thumbnail_local_url" + " TEXT, " + 
		"thumbnail_remote_url" + " TEXT, " + 
		"note" + " TEXT, " + 
		"timestamp" + " DATETIME, " + 
		"memory_id" + " INTEGER, " + 
		"lat" + " REAL, " + 
		"lon" + " REAL, " + 
		"location_str" + " TEXT, " + 
		"association_mask" + " INTEGER, " + 
		"facebook_id" + " TEXT, " + 
		"dirty" + " INTEGER DEFAULT 1, " + 
		"guid" + " TEXT, " + 
		"is_deleted" + " INTEGER DEFAULT 0, " + 
		"user_id" + " TEXT, " + 
		"memory_guid" + " TEXT, " + 
		"server_create_date" + " TEXT, " + 
		"use_server_create_date" + " INTEGER DEFAULT 1" + 
		")";

	private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";

	/**
	 * Drops any existing videos table before creating it. Calling this on a populated database
	 * discards every stored video row.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(DROP_TABLE_STATEMENT);
		db.execSQL(CREATE_TABLE_STATEMENT);
	}

	/**
	 * Applies the column additions for exactly one schema step. Version 3 adds the five columns
	 * dirty through memory_guid, version 4 adds the two server-create-date columns, and any other
	 * value changes nothing. ALTER TABLE ADD fails if the column already exists, so each step may
	 * run only once per database.
	 */
	public static void upgradeTable(SQLiteDatabase db, int version) {
		if (version == 3) {
			// Existing rows take the DEFAULT, so videos stored before this step read back with
			// dirty 1 and is_deleted 0.
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD dirty INTEGER DEFAULT 1");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD guid TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD is_deleted INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD user_id TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD memory_guid TEXT");
		}
		if (version == 4) {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD server_create_date TEXT");
			// Existing rows get use_server_create_date 1 and a NULL server_create_date, which
			// hydrate(Cursor) loads as a null string.
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD use_server_create_date INTEGER DEFAULT 1");
		}
	}

	// constructors
	public BaseVideos(SQLiteOpenHelper odh, android.database.Cursor cur, boolean leaveItBlank) {
		super(odh, cur, leaveItBlank);
	}

	/**
	 * Each constructor except the helper-only one hands its source (cursor, guid, JSON object or
	 * row id) and leaveItBlank to PersistentPapiObject unchanged.
	 */
	public BaseVideos(SQLiteOpenHelper odh, java.lang.String guid, boolean leaveItBlank) {
		super(odh, guid, leaveItBlank);
	}

	public BaseVideos(SQLiteOpenHelper odh, JSONObject json, boolean leaveItBlank) {
		super(odh, json, leaveItBlank);
	}

	public BaseVideos(SQLiteOpenHelper odh, long idNum, boolean leaveItBlank) {
		super(odh, idNum, leaveItBlank);
	}

	public BaseVideos(SQLiteOpenHelper odh) {
		super(odh);
	}

	/**
	 * Resets every field to the values a new, unsaved video starts with. super.initNewObject runs
	 * first, so the superclass state is set before these fields.
	 */
	@Override
	protected void initNewObject() {
		super.initNewObject();
		this.mBabyId  = 0;
		// Text fields start as empty strings. guid, user id, memory guid and server create date
		// start null instead, and getContentValues passes those nulls on as SQL NULL.
		this.mLocalUrl  = EMPTY_STRING;
		this.mRemoteUrl  = EMPTY_STRING;
		this.mThumbnailLocalUrl  = EMPTY_STRING;
		this.mThumbnailRemoteUrl  = EMPTY_STRING;
		this.mNote  = EMPTY_STRING;
		this.mTimestamp  = 0;
		this.mMemoryId  = 0;
		this.mLat  = 0.0;
		this.mLon  = 0.0;
		this.mLocationStr  = EMPTY_STRING;
		this.mAssociationMask  = 0;
		this.mFacebookId  = EMPTY_STRING;
		// Matches the column default of 1, so a new object counts as dirty until something sets
		// this to another value.
		this.mDirty  = 1;
		this.mGuid  = null;
		this.mIsDeleted  = 0;
		this.mUserId  = null;
		this.mMemoryGuid  = null;
		this.mServerCreateDate  = null;
		this.mUseServerCreateDate  = 1;
	}

	@Override
	public String[] getAllColumnNames() {
		return ALL_COLUMN_NAMES;
	}

	private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate " + "Videos" + " from closed cursor.";
	/**
	 * Copies each column of the cursor's current row through the setters. Every column is read in
	 * its own try block. When strict is false, a missing or unreadable column throws
	 * PersistentObjectHydrateException with that column's message. When strict is true, the object
	 * is only marked incomplete and reading continues with the next column. The cursor must
	 * already sit on a row, because this method never moves it.
	 */
	@Override
	public void hydrate(Cursor cur, boolean strict) {
		// Checked before any column so that a closed cursor always throws, even in strict mode. In
		// strict mode each column failure below would otherwise only mark the object incomplete.
		if (cur.isClosed())
			throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);

		try {
			// getColumnIndexOrThrow raises IllegalArgumentException when the projection lacks the
			// column. The catch turns that into the strict or non-strict outcome.
			long dbId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
			this.setId(dbId);
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			else 
				this.setIsComplete(false);
		}
		try {
			this.setBabyId(cur.getInt(cur.getColumnIndexOrThrow("baby_id")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setLocalUrl(cur.getString(cur.getColumnIndexOrThrow("local_url")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LOCAL_URL, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setRemoteUrl(cur.getString(cur.getColumnIndexOrThrow("remote_url")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_REMOTE_URL, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setThumbnailLocalUrl(cur.getString(cur.getColumnIndexOrThrow("thumbnail_local_url")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_THUMBNAIL_LOCAL_URL, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setThumbnailRemoteUrl(cur.getString(cur.getColumnIndexOrThrow("thumbnail_remote_url")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_THUMBNAIL_REMOTE_URL, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setNote(cur.getString(cur.getColumnIndexOrThrow("note")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE, e);
			else	
				this.setIsComplete(false);
		}
		try {
			// The timestamp is read as a string so that both storage forms can be handled. A NULL
			// column skips the block and leaves the timestamp at its earlier value.
			String sqliteDate = cur.getString(cur.getColumnIndexOrThrow("timestamp"));
			if (sqliteDate != null) {
				// stored either as epoch millis or as an SQLite date string
				try {
					// getContentValues writes a long, so a value stored as 1500000000000 comes
					// back here as the string "1500000000000" and parses directly.
					long lSqliteDate = Long.parseLong(sqliteDate);
					setTimestamp(lSqliteDate);
				}
				catch (Exception e) {
					// Reached when the text is not a whole number. The string is then parsed with
					// the shared SQLite date format, and the parsed Date goes through
					// setTimestamp(Date).
					try {
						setTimestamp(PersistentObject.SQLITE_DATE_FORMAT.parse(sqliteDate));
					}
					catch (Exception e2) {
						// If neither form parses, the error is only printed. The timestamp keeps
						// its earlier value and the object is not marked incomplete, because this
						// inner failure never reaches the outer catch.
						e2.printStackTrace();
					}
				}
			}
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TIMESTAMP, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setMemoryId(cur.getInt(cur.getColumnIndexOrThrow("memory_id")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEMORY_ID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setLat(cur.getDouble(cur.getColumnIndexOrThrow("lat")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LAT, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setLon(cur.getDouble(cur.getColumnIndexOrThrow("lon")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LON, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setLocationStr(cur.getString(cur.getColumnIndexOrThrow("location_str")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LOCATION_STR, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setAssociationMask(cur.getInt(cur.getColumnIndexOrThrow("association_mask")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ASSOCIATION_MASK, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setFacebookId(cur.getString(cur.getColumnIndexOrThrow("facebook_id")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FACEBOOK_ID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setDirty(cur.getInt(cur.getColumnIndexOrThrow("dirty")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setGuid(cur.getString(cur.getColumnIndexOrThrow("guid")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setIsDeleted(cur.getInt(cur.getColumnIndexOrThrow("is_deleted")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setUserId(cur.getString(cur.getColumnIndexOrThrow("user_id")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setMemoryGuid(cur.getString(cur.getColumnIndexOrThrow("memory_guid")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEMORY_GUID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setServerCreateDate(cur.getString(cur.getColumnIndexOrThrow("server_create_date")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SERVER_CREATE_DATE, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.setUseServerCreateDate(cur.getInt(cur.getColumnIndexOrThrow("use_server_create_date")));
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USE_SERVER_CREATE_DATE, e);
			else	
				this.setIsComplete(false);
		}

		// Each setter above flagged the object as changed, so the flag is cleared last to show
		// that the object matches its stored row. Moving this line earlier would leave a freshly
		// loaded video looking modified.
		this.setIsDirty(false);
	}

	/**
	 * There is one message per column, shared by both hydrate methods. Each message names the
	 * column and table for the PersistentObjectHydrateException thrown in non-strict mode.
	 */
	private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_BABY_ID = "Error fetching column 'baby_id' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_LOCAL_URL = "Error fetching column 'local_url' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_REMOTE_URL = "Error fetching column 'remote_url' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_THUMBNAIL_LOCAL_URL = "Error fetching column 'thumbnail_local_url' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_THUMBNAIL_REMOTE_URL = "Error fetching column 'thumbnail_remote_url' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_NOTE = "Error fetching column 'note' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_TIMESTAMP = "Error fetching column 'timestamp' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_MEMORY_ID = "Error fetching column 'memory_id' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_LAT = "Error fetching column 'lat' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_LON = "Error fetching column 'lon' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_LOCATION_STR = "Error fetching column 'location_str' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_ASSOCIATION_MASK = "Error fetching column 'association_mask' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_FACEBOOK_ID = "Error fetching column 'facebook_id' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_DIRTY = "Error fetching column 'dirty' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_GUID = "Error fetching column 'guid' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_IS_DELETED = "Error fetching column 'is_deleted' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_USER_ID = "Error fetching column 'user_id' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_MEMORY_GUID = "Error fetching column 'memory_guid' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_SERVER_CREATE_DATE = "Error fetching column 'server_create_date' from table 'videos'";
	private static final String ERROR_MSG_HYDRATE_NO_USE_SERVER_CREATE_DATE = "Error fetching column 'use_server_create_date' from table 'videos'";

	/**
	 * Reads keys named exactly like the columns and assigns the fields directly rather than
	 * through setters. Each key gets the same strict handling as in the cursor version. Unlike
	 * that version, the timestamp must be numeric here: a non-numeric date string fails getLong
	 * and takes the error path.
	 */
	@Override
	public void hydrate(JSONObject json, boolean strict) {
		try {
			long dbId = json.getLong("_id");
			this.setId(dbId);
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			else 
				this.setIsComplete(false);
		}
		try {
			this.mBabyId = json.getInt("baby_id");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mLocalUrl = json.getString("local_url");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LOCAL_URL, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mRemoteUrl = json.getString("remote_url");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_REMOTE_URL, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mThumbnailLocalUrl = json.getString("thumbnail_local_url");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_THUMBNAIL_LOCAL_URL, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mThumbnailRemoteUrl = json.getString("thumbnail_remote_url");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_THUMBNAIL_REMOTE_URL, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mNote = json.getString("note");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mTimestamp = json.getLong("timestamp");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TIMESTAMP, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mMemoryId = json.getInt("memory_id");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEMORY_ID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mLat = json.getDouble("lat");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LAT, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mLon = json.getDouble("lon");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LON, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mLocationStr = json.getString("location_str");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LOCATION_STR, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mAssociationMask = json.getInt("association_mask");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ASSOCIATION_MASK, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mFacebookId = json.getString("facebook_id");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FACEBOOK_ID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mDirty = json.getInt("dirty");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mGuid = json.getString("guid");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mIsDeleted = json.getInt("is_deleted");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mUserId = json.getString("user_id");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mMemoryGuid = json.getString("memory_guid");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEMORY_GUID, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mServerCreateDate = json.getString("server_create_date");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SERVER_CREATE_DATE, e);
			else	
				this.setIsComplete(false);
		}
		try {
			this.mUseServerCreateDate = json.getInt("use_server_create_date");
		}
		catch (Exception e) {
			if (!strict) 
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USE_SERVER_CREATE_DATE, e);
			else	
				this.setIsComplete(false);
		}

		// Marks the object as both changed and new, the reverse of hydrate(Cursor), which clears
		// the changed flag after loading.
		this.setIsDirty(true);
		this.setIsNew(true);
	}

	/**
	 * Produces the same keys that hydrate(JSONObject) reads. In org.json, put with a null value
	 * removes the key, so a null guid, user id, memory guid or server create date is missing from
	 * the output. Reading that output back then takes the error path for those keys. Any
	 * JSONException, such as one from a NaN latitude or longitude, is printed and rethrown
	 * unchecked.
	 */
	@Override
	public JSONObject getJSONObject() {
		try {
			JSONObject x = new JSONObject();
			x.put("_id", getId());
			x.put("baby_id", this.mBabyId);
			x.put("local_url", this.mLocalUrl);
			x.put("remote_url", this.mRemoteUrl);
			x.put("thumbnail_local_url", this.mThumbnailLocalUrl);
			x.put("thumbnail_remote_url", this.mThumbnailRemoteUrl);
			x.put("note", this.mNote);
			x.put("timestamp", this.mTimestamp);
			x.put("memory_id", this.mMemoryId);
			x.put("lat", this.mLat);
			x.put("lon", this.mLon);
			x.put("location_str", this.mLocationStr);
			x.put("association_mask", this.mAssociationMask);
			x.put("facebook_id", this.mFacebookId);
			x.put("dirty", this.mDirty);
			x.put("guid", this.mGuid);
			x.put("is_deleted", this.mIsDeleted);
			x.put("user_id", this.mUserId);
			x.put("memory_guid", this.mMemoryGuid);
			x.put("server_create_date", this.mServerCreateDate);
			x.put("use_server_create_date", this.mUseServerCreateDate);

			return x;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public ContentValues getContentValues() {

		// Maps every column except _id. The 13 is only a starting size; the values grow to hold
		// all twenty entries put below.
		ContentValues cv = new ContentValues(13);

		cv.put("baby_id", this.mBabyId);
		cv.put("local_url", this.mLocalUrl);
		cv.put("remote_url", this.mRemoteUrl);
		cv.put("thumbnail_local_url", this.mThumbnailLocalUrl);
		cv.put("thumbnail_remote_url", this.mThumbnailRemoteUrl);
		cv.put("note", this.mNote);
		// The timestamp goes into the DATETIME column as a plain long, not as a date string.
		// hydrate(Cursor) reads it back through Long.parseLong.
		cv.put("timestamp", this.mTimestamp);
		cv.put("memory_id", this.mMemoryId);
		cv.put("lat", this.mLat);
		cv.put("lon", this.mLon);
		cv.put("location_str", this.mLocationStr);
		cv.put("association_mask", this.mAssociationMask);
		cv.put("facebook_id", this.mFacebookId);
		cv.put("dirty", this.mDirty);
		cv.put("guid", this.mGuid);
		cv.put("is_deleted", this.mIsDeleted);
		cv.put("user_id", this.mUserId);
		cv.put("memory_guid", this.mMemoryGuid);
		cv.put("server_create_date", this.mServerCreateDate);
		cv.put("use_server_create_date", this.mUseServerCreateDate);

		return cv;
	}

	/**
	 * Counts rows with COUNT(_id), optionally filtered by whereClause. whereClause is appended
	 * after WHERE as raw SQL, with no bound parameters. The statement is closed in finally even if
	 * compiling or running it throws, and the exception then propagates to the caller.
	 */
	public static long getCount(SQLiteOpenHelper odh, java.lang.String whereClause) {
		long count = -1;
		SQLiteStatement stmt = null;
		try {
			if (whereClause == null) {
				stmt = odh.getReadableDatabase().compileStatement("SELECT COUNT(_id) FROM " + TABLE_NAME);
			}
			else {
				stmt = odh.getReadableDatabase().compileStatement("SELECT COUNT(_id) FROM " + TABLE_NAME + " WHERE " + whereClause);
			}
			count = stmt.simpleQueryForLong();
		}
		finally  {
			if (stmt != null)
				stmt.close();
		}

		return count;
	}

	/**
	 * Works like the two-argument form, but the caller supplies the whole SELECT.
	 * simpleQueryForLong reads only the first column of the first row, so baseQuery must yield a
	 * single number.
	 */
	public static long getCount(SQLiteOpenHelper odh, java.lang.String baseQuery, java.lang.String whereClause) {
		long count = -1;
		SQLiteStatement stmt = null;
		try {
			if (whereClause == null) {
				stmt = odh.getReadableDatabase().compileStatement(baseQuery);
			}
			else {
				stmt = odh.getReadableDatabase().compileStatement(baseQuery + " WHERE " + whereClause);
			}
			count = stmt.simpleQueryForLong();
		}
		finally  {
			if (stmt != null)
				stmt.close();
		}

		return count;
	}

	/**
	 * Counts videos of one baby whose linked row in the memories table has the given type, where
	 * neither the video nor the memory is flagged deleted. The join pairs videos v with memories m
	 * on memory_id = m.idNum. Example: babyId 2 and memoryType "video" give the clause memory_id =
	 * m.idNum and m.type = 'video' and baby_id = 2 and v.is_deleted = 0 and m.is_deleted = 0.
	 */
	public static long getCount(int babyId, String memoryType) {
		String whereClause = F_MEMORY_ID + " = m.idNum"
			+ " and m.type = '" + memoryType + "'"
			+ " and " + F_BABY_ID + " = " + babyId
			+ " and v." + F_IS_DELETED + " = 0"
			+ " and m.is_deleted = 0";

		// This overload uses the application's database manager rather than a helper passed in,
		// and it counts with COUNT(*) over the joined rows.
		return getCount(Application.get().getDatabaseManager(), "SELECT COUNT(*) FROM " + TABLE_NAME + " v, memories m", whereClause);
	}

	/**
	 * Returns true only when the table has no rows at all; rows flagged as deleted still count.
	 */
	public static boolean isTableEmpty(SQLiteOpenHelper odh) {
		return getCount(odh, null) == 0;
	}

	/**
	 * keysAndValues alternates column name and value. Names go into the selection text, and values
	 * are bound as ? arguments. Example: ("baby_id", "3", "is_deleted", "0") gives count 2 and
	 * selectionArgs {"3", "0"}. An odd number of strings throws before any query runs. With no
	 * pairs the selection is empty, so no filter applies.
	 */
	public static Videos findOneBy(SQLiteOpenHelper odh, java.lang.String orderBy, java.lang.String...keysAndValues) {

		if (keysAndValues.length % 2 != 0)
			throw new RuntimeException("Invalid findOneBy method call on Videos");

		StringBuilder selection = new StringBuilder();
		int count = keysAndValues.length / 2;
		String[] selectionArgs = new String[count];
		for (int x = 0; x < count; ++x) {
			// Every pair after the first is joined with AND, so a row must match all pairs.
			selection.append(String.format(x == 0 ? "%s = ?" : "AND %s = ?", keysAndValues[x * 2]));
			selectionArgs[x] = keysAndValues[x * 2 + 1];
		}

		// The limit "1" returns at most the first row in orderBy order. If nothing matches, result
		// stays null and null is returned.
		Cursor cursor = odh.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, selection.toString(), selectionArgs, null, null, orderBy, "1");
		Videos result = null;

		try {
			if (cursor.moveToFirst()) {
				result = new Videos(odh, cursor, false);
			}
		} finally {
			// Closed in finally, so the cursor is released even if building the Videos object
			// throws.
			cursor.close();
		}

		return result;
	}

	/**
	 * Uses the same pair handling as findOneBy, but with no row limit. Returns an empty list,
	 * never null, when nothing matches.
	 */
	public static java.util.List<com.beltenex.baby.database.objects.Videos> findManyBy(SQLiteOpenHelper odh, java.lang.String orderBy, java.lang.String...keysAndValues) {

		if (keysAndValues.length % 2 != 0)
			throw new RuntimeException("Invalid findManyBy method call on Videos");

		StringBuilder selection = new StringBuilder();
		int count = keysAndValues.length / 2;
		String[] selectionArgs = new String[count];
		for (int x = 0; x < count; ++x) {
			selection.append(String.format(x == 0 ? "%s = ?" : "AND %s = ?", keysAndValues[x * 2]));
			selectionArgs[x] = keysAndValues[x * 2 + 1];
		}

		java.util.List<com.beltenex.baby.database.objects.Videos> results = new java.util.ArrayList<com.beltenex.baby.database.objects.Videos>();
		Cursor c = odh.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, selection.toString(), selectionArgs, null, null, orderBy);
		try {
			if (c.moveToFirst()) {
				while(!c.isAfterLast()) {
					com.beltenex.baby.database.objects.Videos t = new com.beltenex.baby.database.objects.Videos(odh, c, false);
					results.add(t);
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}
		return results;
	}

	/**
	 * With not false, this deletes the single row whose _id equals idNum. With not true, it
	 * deletes every other row instead. Returns the number of rows removed.
	 */
	public static int deleteById(SQLiteOpenHelper odh, long idNum, boolean not) {
		return odh.getWritableDatabase().delete(TABLE_NAME, ("_id") + (not ? " <> " : " = ") + idNum, null);
	}

	/**
	 * Builds a comma-separated id list. For example, [4, 7, 9] gives "4, 7, 9", and the where
	 * clause becomes "_id IN (4, 7, 9)", or "_id NOT IN (4, 7, 9)" when not is true.
	 */
	public static int deleteByIds(SQLiteOpenHelper odh, java.util.List<Long> idNums, boolean not) {
		String ids = "";
		for (int x = 0; x < idNums.size(); ++x) {
			// The separator goes before every id except the first; the first id is recognized by
			// ids still being empty.
			if (!ids.equals(""))
				ids += ", ";
			ids += String.valueOf(idNums.get(x));
		}

		return odh.getWritableDatabase().delete(TABLE_NAME, ("_id") + (not ? " NOT" : "") + " IN (" + ids + ")", null);
	}
	public static int deleteWhere(SQLiteOpenHelper odh, java.lang.String where) {
		return deleteWhere(odh, where, null);
	}

	/**
	 * where and params go straight to SQLiteDatabase.delete, and a null where removes every row.
	 * Returns the count of deleted rows.
	 */
	public static int deleteWhere(SQLiteOpenHelper odh, java.lang.String where, String[] params) {
		return odh.getWritableDatabase().delete(TABLE_NAME, where, params);
	}

	/**
	 * Loads every row, including those flagged deleted. Rows come in orderBy order, or in an
	 * unspecified order when orderBy is null.
	 */
	public static java.util.List<com.beltenex.baby.database.objects.Videos> findAllObjects(SQLiteOpenHelper odh, java.lang.String orderBy) {
		java.util.List<com.beltenex.baby.database.objects.Videos> result = new ArrayList<com.beltenex.baby.database.objects.Videos>();

		Cursor c = odh.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, orderBy);
		try {
			c.moveToFirst();
			// An empty table returns the empty list early, and the finally block still closes the
			// cursor.
			if (c.isAfterLast()) {
				return result;
			}
			for (; c.isAfterLast() == false; c.moveToNext()) {
				com.beltenex.baby.database.objects.Videos apiObj = new com.beltenex.baby.database.objects.Videos(odh, c, false);
				result.add(apiObj);
			}
		} finally {
			c.close();
		}

		return result;
	}

	@Override
	public int getBabyId() {
		return this.mBabyId;
	}

	/**
	 * Like every setter in this class, it marks the object as changed even when the new value
	 * equals the old one.
	 */
	@Override
	public void setBabyId(int babyId) {
		this.mBabyId  = babyId; 
		this.setIsDirty(true);
	}

	public static java.util.List<com.beltenex.baby.database.objects.Videos> findManyByBabyId(SQLiteOpenHelper odh, int baby_id) {
		return findManyByBabyId(odh, baby_id, null);
	}

	/**
	 * The int id is written into the SQL text rather than bound. The result list is built inside
	 * try, and the cursor is closed in finally after the list is complete.
	 */
	public static java.util.List<com.beltenex.baby.database.objects.Videos> findManyByBabyId(SQLiteOpenHelper odh, int baby_id, String orderBy) {
		Cursor c = odh.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, "baby_id = " + baby_id, null, null, null, orderBy);
		try {
			java.util.List<com.beltenex.baby.database.objects.Videos> baby_idList = new java.util.ArrayList<com.beltenex.baby.database.objects.Videos>();
			if (c.moveToFirst()) {
				while(!c.isAfterLast()) {
					com.beltenex.baby.database.objects.Videos baby_idObj = new com.beltenex.baby.database.objects.Videos(odh, c, false);
					baby_idList.add(baby_idObj);

					c.moveToNext();
				}
			}

			return baby_idList;
		} finally {
			c.close();
		}
	}

	/**
	 * Removes every video of that baby, whether or not it is flagged deleted, and returns how many
	 * rows were removed.
	 */
	public static int deleteByBabyId(SQLiteOpenHelper odh, int baby_id) {
		return odh.getWritableDatabase().delete(TABLE_NAME, "baby_id = " + baby_id, null);
	}

	public String getLocalUrl() {
		return this.mLocalUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.mLocalUrl  = localUrl; 
		this.setIsDirty(true);
	}

	/**
	 * Binds local_url as a query parameter. With no ORDER BY, if several rows share the URL, the
	 * one returned is whichever SQLite yields first. Returns null when no row matches.
	 */
	public static com.beltenex.baby.database.objects.Videos findOneByLocalUrl(SQLiteOpenHelper odh, java.lang.String local_url) {
		Cursor c = odh.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, "local_url = ?", new String[] {local_url}, null, null, null);
		try {
			if (c.moveToFirst()) {
				return new com.beltenex.baby.database.objects.Videos(odh, c, false);
			}

			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * Sets the stored dirty column and also flags the object as changed. The two notions of dirty
	 * are kept apart, so setIsDirty alone never touches this value.
	 */
	public void setDirty(int dirty) {
		mDirty = dirty;
		this.setIsDirty(true);
	}

	public int getDirty() {
		return mDirty;
	}

	@Override
	public void setMemoryGuid(String memoryGuid) {
		mMemoryGuid = memoryGuid;
		this.setIsDirty(true);
	}

	@Override
	public String getMemoryGuid() {
		return mMemoryGuid;
	}

	@Override
	public void setGuid(String guid) {
		mGuid = guid;
		this.setIsDirty(true);
	}

	@Override
	public String getGuid() {
		return mGuid;
	}

	/**
	 * Only sets the flag column, so the row stays in the table. The finders, the plain counts and
	 * isTableEmpty still see flagged rows; only getCount(int, String) filters them out.
	 */
	@Override
	public void setIsDeleted(int isDeleted) {
		mIsDeleted = isDeleted;
		this.setIsDirty(true);
	}

	@Override
	public int getIsDeleted() {
		return mIsDeleted;
	}

	@Override
	public void setUserId(String userId) {
		mUserId = userId;
		this.setIsDirty(true);
	}

	@Override
	public String getUserId() {
		return mUserId;
	}

	public String getRemoteUrl() {
		return this.mRemoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.mRemoteUrl  = remoteUrl; 
		this.setIsDirty(true);
	}

	public String getThumbnailLocalUrl() {
		return this.mThumbnailLocalUrl;
	}

	public void setThumbnailLocalUrl(String thumbnailLocalUrl) {
		this.mThumbnailLocalUrl  = thumbnailLocalUrl; 
		this.setIsDirty(true);
	}

	public String getThumbnailRemoteUrl() {
		return this.mThumbnailRemoteUrl;
	}

	public void setThumbnailRemoteUrl(String thumbnailRemoteUrl) {
		this.mThumbnailRemoteUrl  = thumbnailRemoteUrl; 
		this.setIsDirty(true);
	}

	public String getNote() {
		return this.mNote;
	}

	public void setNote(String note) {
		this.mNote  = note; 
		this.setIsDirty(true);
	}

	@Override
	public long getTimestamp() {
		return this.mTimestamp;
	}

	/**
	 * Interprets mTimestamp as milliseconds since the epoch, so the 0 set by initNewObject gives
	 * the epoch instant itself.
	 */
	public Date getTimestampAsDate() {
		return new Date(this.mTimestamp);
	}

	public void setTimestamp(long timestamp) {
		this.mTimestamp  = timestamp; 
		this.setIsDirty(true);
	}

	/**
	 * Stores the Date as its epoch milliseconds. A null Date throws NullPointerException.
	 */
	public void setTimestamp(java.util.Date timestamp) {
		setTimestamp(timestamp.getTime());
	}

	@Override
	public int getMemoryId() {
		return this.mMemoryId;
	}

	@Override
	public void setMemoryId(int memoryId) {
		this.mMemoryId  = memoryId; 
		this.setIsDirty(true);
	}

	/**
	 * Returns the first video linked to the memory id, or null if there is none. The rows are not
	 * ordered, so when several videos share the memory id, SQLite decides which one is returned.
	 */
	public static com.beltenex.baby.database.objects.Videos findOneByMemoryId(SQLiteOpenHelper odh, int memory_id) {
		Cursor c = odh.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, "memory_id = " + memory_id, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				return new com.beltenex.baby.database.objects.Videos(odh, c, false);
			}

			return null;
		} finally {
			c.close();
		}
	}

	public static java.util.List<com.beltenex.baby.database.objects.Videos> findManyByMemoryId(SQLiteOpenHelper odh, int memory_id) {
		return findManyByMemoryId(odh, memory_id, null);
	}

	/**
	 * Returns every video linked to the memory id, including rows flagged deleted. Returns an
	 * empty list when none match.
	 */
	public static java.util.List<com.beltenex.baby.database.objects.Videos> findManyByMemoryId(SQLiteOpenHelper odh, int memory_id, String orderBy) {
		Cursor c = odh.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, "memory_id = " + memory_id, null, null, null, orderBy);
		try {
			java.util.List<com.beltenex.baby.database.objects.Videos> memory_idList = new java.util.ArrayList<com.beltenex.baby.database.objects.Videos>();
			if (c.moveToFirst()) {
				while(!c.isAfterLast()) {
					com.beltenex.baby.database.objects.Videos memory_idObj = new com.beltenex.baby.database.objects.Videos(odh, c, false);
					memory_idList.add(memory_idObj);

					c.moveToNext();
				}
			}

			return memory_idList;
		} finally {
			c.close();
		}
	}

	/**
	 * Deletes every video row linked to that memory id and returns how many rows were removed.
	 */
	public static int deleteByMemoryId(SQLiteOpenHelper odh, int memory_id) {
		return odh.getWritableDatabase().delete(TABLE_NAME, "memory_id = " + memory_id, null);
	}

	public double getLat() {
		return this.mLat;
	}

	public void setLat(double lat) {
		this.mLat  = lat; 
		this.setIsDirty(true);
	}

	public double getLon() {
		return this.mLon;
	}

	public void setLon(double lon) {
		this.mLon  = lon; 
		this.setIsDirty(true);
	}

	public int getUseServerCreateDate() {
		return mUseServerCreateDate;
	}

	public void setUseServerCreateDate(int useServerCreateDate) {
		mUseServerCreateDate = useServerCreateDate;
		this.setIsDirty(true);
	}

	public String getLocationStr() {
		return this.mLocationStr;
	}

	public void setLocationStr(String locationStr) {
		this.mLocationStr  = locationStr; 
		this.setIsDirty(true);
	}

	@Override
	public int getAssociationMask() {
		return this.mAssociationMask;
	}

	public void setAssociationMask(int associationMask) {
		this.mAssociationMask  = associationMask; 
		this.setIsDirty(true);
	}

	public String getFacebookId() {
		return this.mFacebookId;
	}

	public void setFacebookId(String facebookId) {
		this.mFacebookId  = facebookId; 
		this.setIsDirty(true);
	}

	@Override
	public String toString() {
		// Shows only memory id, location text, note and the raw timestamp; the other fields are
		// left out.
		return "memoryId = " + mMemoryId + "mLocationStr = " + mLocationStr + "mNote = " + mNote + "mTimestamp = " + mTimestamp;
	}
	
	/**
	 * Moves every video row from oldBabyId to newBabyId directly in the table. Objects already
	 * loaded keep their old baby id, and neither their changed flag nor the dirty column is
	 * touched.
	 */
	public static void updateBabyId(SQLiteOpenHelper odh, int newBabyId, int oldBabyId) {
		ContentValues cv = new ContentValues();
		cv.put(F_BABY_ID, newBabyId);
		odh.getWritableDatabase().update(TABLE_NAME, cv, "baby_id = " + oldBabyId, null);
	}

	/**
	 * Gives instance access to the same static schema constants the helpers above use.
	 */
	@Override
	public String getCreateTableStatement() {
		return CREATE_TABLE_STATEMENT;
	}

	@Override
	public String getIdColumnName() {
		return F__ID;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
