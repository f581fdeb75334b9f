/*
 * Maps rows of the SQLite photos table to in-memory objects and back, and offers static helpers
 * that create, upgrade, count, query, update and delete those rows. Data enters an object through
 * hydrate, from either a Cursor row or a JSONObject. Each setter changes one field and raises the
 * in-memory dirty flag. Data leaves through getContentValues for database writes or through
 * getJSONObject for serialization. Every finder selects ALL_COLUMN_NAMES, builds Photos objects
 * with strict hydration and closes its cursor in a finally block. Column names appear both as the
 * F_ constants and as literals inside the SQL strings, hydrate bodies and value maps, so a new
 * column must be added in each of those places and in upgradeTable.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.PersistentPapiObject;
import com.beltenex.baby.database.objects.Photos;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public abstract class BasePhotos extends PersistentPapiObject implements
		MediaObject {

	/**
	 * Column name constants; the strings must stay equal to the names in CREATE_TABLE_STATEMENT
	 * and to the literals used in hydrate, getJSONObject and getContentValues.
	 */
	public static final String F__ID = "_id";
	public static final String F_BABY_ID = "baby_id";
	public static final String F_LOCAL_URL = "local_url";
	public static final String F_REMOTE_URL = "remote_url";
	public static final String F_THUMBNAIL_LOCAL_URL = "thumbnail_local_url";
	public static final String F_THUMBNAIL_REMOTE_URL = "thumbnail_remote_url";
	public static final String F_SMALL_URL = "small_url";
	public static final String F_MEDIUM_URL = "medium_url";
	public static final String F_LARGE_URL = "large_url";
	public static final String F_NOTE = "note";
	public static final String F_TIMESTAMP = "timestamp";
	public static final String F_MEMORY_ID = "memory_id";
	public static final String F_LAT = "lat";
	public static final String F_LON = "lon";
	public static final String F_LOCATION_STR = "location_str";
	public static final String F_ASSOCIATION_MASK = "association_mask";
	public static final String F_FACEBOOK_ID = "facebook_id";
	/**
	 * The stored dirty column, which new rows default to 1; it is separate from the object's
	 * in-memory dirty flag.
	 */
	public static final String F_DIRTY = "dirty";
	public static final String F_GUID = "guid";
	public static final String F_IS_DELETED = "is_deleted";
	public static final String F_USER_ID = "user_id";
	public static final String F_MEMORY_GUID = "memory_guid";
	/**
	 * Rows with backed_up = 0 are the ones findNonDeletedNonBackedupManyByBabyId returns.
	 */
	public static final String F_BACKED_UP = "backed_up";
	public static final String F_SERVER_CREATE_DATE = "server_create_date";
	public static final String F_USE_SERVER_CREATE_DATE = "use_server_create_date";
	
	public static final String TABLE_NAME = "photos";
	
	/**
	 * Projection passed to every finder and returned by getAllColumnNames. It lists all 25 columns
	 * in table order, and strict hydration needs each of them present in the cursor.
	 */
	public static final String[] ALL_COLUMN_NAMES = new String[]
	{
		F__ID,
		F_BABY_ID,
		F_LOCAL_URL,
		F_REMOTE_URL,
		F_THUMBNAIL_LOCAL_URL,
		F_THUMBNAIL_REMOTE_URL,
		F_SMALL_URL,
		F_MEDIUM_URL,
		F_LARGE_URL,
		F_NOTE,
		F_TIMESTAMP,
		F_MEMORY_ID,
		F_LAT,
		F_LON,
		F_LOCATION_STR,
		F_ASSOCIATION_MASK,
		F_FACEBOOK_ID,
		F_DIRTY,
		F_GUID,
		F_IS_DELETED,
		F_USER_ID,
		F_MEMORY_GUID,
		F_BACKED_UP,
		F_SERVER_CREATE_DATE,
		F_USE_SERVER_CREATE_DATE
	};
	
	/**
	 * The table is dropped before it is created, so createTable discards any photo rows already
	 * stored.
	 */
	private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS 'photos';";
	/**
	 * Schema for a fresh database. The DEFAULT values on dirty, is_deleted, backed_up and
	 * use_server_create_date match what initNewObject assigns, and every column added in
	 * upgradeTable also appears here.
	 */
	private static final String CREATE_TABLE_STATEMENT = "CREATE TABLE photos (_id INTEGER PRIMARY KEY, " +
	"baby_id INTEGER, " +
	"local_url TEXT, " + 
	"remote_url TEXT, " + 
	"thumbnail_local_url TEXT, " +
	"thumbnail_remote_url TEXT, " +
	"small_url TEXT, " +
	"medium_url TEXT, " +
	"large_url TEXT, " +
	"note TEXT, " +
	"timestamp DATETIME, " +
	"memory_id INTEGER, " +
	"lat REAL, " + 
	"lon REAL, " + 
	"location_str TEXT, " + 
	"association_mask INTEGER, " + 
	"facebook_id TEXT, " +
	"dirty INTEGER DEFAULT 1, " +
	"guid TEXT, " + 
	"is_deleted INTEGER DEFAULT 0, " + 
	"user_id TEXT, " +
	"memory_guid TEXT, " +
	"backed_up INTEGER DEFAULT 0, " + 
	"server_create_date TEXT, " + 
	"use_server_create_date INTEGER DEFAULT 1" +
	")";
	
	/**
	 * COUNT(_id) counts every row, because an INTEGER PRIMARY KEY column never holds NULL;
	 * getCount appends a WHERE clause when one is given.
	 */
	private static final String COUNT_STATEMENT = "SELECT COUNT(" + F__ID + ") FROM " + TABLE_NAME;
	/**
	 * Default value for the text fields of a new object, and the empty seed that deleteByIds tests
	 * while building its id list.
	 */
	private static final String EMPTY_STRING = "";
	
	/**
	 * Raised when hydrate receives a closed cursor, whatever allowInComplete says.
	 */
	private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate Photos from closed cursor.";
	/**
	 * One message per column; hydrate uses each one only when reading is strict and that column
	 * fails to load.
	 */
	private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_BABY_ID = "Error fetching column 'baby_id' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_LOCAL_URL = "Error fetching column 'local_url' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_REMOTE_URL = "Error fetching column 'remote_url' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_THUMBNAIL_LOCAL_URL = "Error fetching column 'thumbnail_local_url' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_THUMBNAIL_REMOTE_URL = "Error fetching column 'thumbnail_remote_url' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_SMALL_URL = "Error fetching column 'small_url' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_MEDIUM_URL = "Error fetching column 'medium_url' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_LARGE_URL = "Error fetching column 'large_url' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_NOTE = "Error fetching column 'note' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_TIMESTAMP = "Error fetching column 'timestamp' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_MEMORY_ID = "Error fetching column 'memory_id' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_LAT = "Error fetching column 'lat' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_LON = "Error fetching column 'lon' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_LOCATION_STR = "Error fetching column 'location_str' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_ASSOCIATION_MASK = "Error fetching column 'association_mask' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_FACEBOOK_ID = "Error fetching column 'facebook_id' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_DIRTY = "Error fetching column 'dirty' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_GUID = "Error fetching column 'guid' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_IS_DELETED = "Error fetching column 'is_deleted' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_USER_ID = "Error fetching column 'user_id' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_MEMORY_GUID = "Error fetching column 'memory_guid' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_BACKED_UP = "Error fetching column 'backed_up' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_SERVER_CREATE_DATE = "Error fetching column 'server_create_date' from table 'photos'";
	private static final String ERROR_MSG_HYDRATE_NO_USE_SERVER_CREATE_DATE = "Error fetching column 'use_server_create_date' from table 'photos'";
	
	/**
	 * Per-column state. Integer flags are kept as ints, as stored, and string fields can hold null
	 * after a NULL column is hydrated.
	 */
	private int mBabyId;
	private String mLocalUrl;
	private String mRemoteUrl;
	private String mThumbnailLocalUrl;
	private String mThumbnailRemoteUrl;
	private String mSmallUrl;
	private String mMediumUrl;
	private String mLargeUrl;
	private String mNote;
	/**
	 * Epoch milliseconds. getTimestampAsDate wraps this value in a Date, and the cursor path
	 * converts a stored date string into this form.
	 */
	private long mTimestamp;
	private int mMemoryId;
	private double mLat;
	private double mLon;
	private String mLocationStr;
	private int mAssociationMask;
	private String mFacebookId;
	/**
	 * Value of the stored dirty column, written out by getContentValues; it is independent of the
	 * flag that setIsDirty manages.
	 */
	private int mDirty;
	private String mGuid;
	private int mIsDeleted;
	private String mUserId;
	private String mMemoryGuid;
	private int mBackedUp;
	private int mUseServerCreateDate;
	
	/**
	 * Rebuilds the photos table from scratch; on an existing database every stored photo is lost.
	 */
	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL(DROP_TABLE_STATEMENT);
		db.execSQL(CREATE_TABLE_STATEMENT);
	}
	
	/**
	 * Each block runs only when oldVersion equals its number exactly; any other value leaves the
	 * table unchanged.
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion)
	{
		if(oldVersion == 3)
		{
			// ALTER TABLE ADD fills existing rows with the column DEFAULT. Old photos therefore
			// read as dirty, not deleted and not backed up, with guid, user_id and memory_guid
			// NULL.
			db.execSQL("ALTER TABLE photos ADD dirty INTEGER DEFAULT 1");
			db.execSQL("ALTER TABLE photos ADD guid TEXT");
			db.execSQL("ALTER TABLE photos ADD is_deleted INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE photos ADD user_id TEXT");
			db.execSQL("ALTER TABLE photos ADD memory_guid TEXT");
			db.execSQL("ALTER TABLE photos ADD backed_up INTEGER DEFAULT 0");
		}
		if(oldVersion == 4)
		{
			// Existing rows get use_server_create_date = 1 and a NULL server_create_date.
			db.execSQL("ALTER TABLE photos ADD server_create_date TEXT");
			db.execSQL("ALTER TABLE photos ADD use_server_create_date INTEGER DEFAULT 1");
		}
	}
	
	public BasePhotos(SQLiteOpenHelper dbHelper, Cursor cursor, boolean allowInComplete) {
		super(dbHelper, cursor, allowInComplete);
	}
	
	public BasePhotos(SQLiteOpenHelper dbHelper, String json, boolean allowInComplete) {
		super(dbHelper, json, allowInComplete);
	}
	
	public BasePhotos(SQLiteOpenHelper dbHelper, JSONObject json, boolean allowInComplete) {
		super(dbHelper, json, allowInComplete);
	}
	
	public BasePhotos(SQLiteOpenHelper dbHelper, long id, boolean allowInComplete) {
		super(dbHelper, id, allowInComplete);
	}
	
	public BasePhotos(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}
	
	/**
	 * Gives a fresh, unsaved object the values the table defaults would give. Numbers are 0, text
	 * fields are empty, the sync identifiers are null, and dirty and use_server_create_date are 1.
	 * The superclass runs first so its own defaults are in place before these.
	 */
	@Override
	protected void initNewObject() {
		super.initNewObject();

		mBabyId = 0;
		mLocalUrl = EMPTY_STRING;
		mRemoteUrl = EMPTY_STRING;
		mThumbnailLocalUrl = EMPTY_STRING;
		mThumbnailRemoteUrl = EMPTY_STRING;
		mSmallUrl = EMPTY_STRING;
		mMediumUrl = EMPTY_STRING;
		mLargeUrl = EMPTY_STRING;
		mNote = EMPTY_STRING;
		mTimestamp = 0;
		mMemoryId = 0;
		mLat = 0D;
		mLon = 0D;
		mLocationStr = EMPTY_STRING;
		mAssociationMask = 0;
		mFacebookId = EMPTY_STRING;
		mDirty = 1;
		// guid, user id and memory guid start null rather than empty, matching the columns that
		// have no DEFAULT in the schema.
		mGuid = null;
		mIsDeleted = 0;
		mUserId = null;
		mMemoryGuid = null;
		mBackedUp = 0;
		mServerCreateDate = null;
		mUseServerCreateDate = 1;
	}
	
	/**
	 * Returns the shared static array itself, so a caller that writes into it changes the
	 * projection used by every finder.
	 */
	@Override
	public String[] getAllColumnNames() {
		return ALL_COLUMN_NAMES;
	}
	
	@Override
	public void hydrate(Cursor cursor, boolean allowInComplete) {
		
		// The closed-cursor check comes before any column read and ignores allowInComplete.
		if(cursor.isClosed())
		{
			throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		}

		// Each column is read in its own try block. With allowInComplete true, a missing or
		// unreadable column only marks the object incomplete, leaves that field as it was and lets
		// the rest load. With allowInComplete false, the first failure aborts with that column's
		// message. getColumnIndexOrThrow raises IllegalArgumentException when the projection lacks
		// the column.
		try {
			// setId and the setters below each raise the dirty flag; the setIsDirty(false) at the
			// end clears it again.
			setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			}
		}
		try {
			setBabyId(cursor.getInt(cursor.getColumnIndexOrThrow("baby_id")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
			}
		}
		try {
			setLocalUrl(cursor.getString(cursor.getColumnIndexOrThrow("local_url")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LOCAL_URL, e);
			}
		}
		try {
			setRemoteUrl(cursor.getString(cursor.getColumnIndexOrThrow("remote_url")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_REMOTE_URL, e);
			}
		}
		try {
			setThumbnailLocalUrl(cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_local_url")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_THUMBNAIL_LOCAL_URL, e);
			}
		}
		try {
			setThumbnailRemoteUrl(cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_remote_url")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_THUMBNAIL_REMOTE_URL, e);
			}
		}
		try {
			setSmallUrl(cursor.getString(cursor.getColumnIndexOrThrow("small_url")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SMALL_URL, e);
			}
		}
		try {
			setMediumUrl(cursor.getString(cursor.getColumnIndexOrThrow("medium_url")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEDIUM_URL, e);
			}
		}
		try {
			setLargeUrl(cursor.getString(cursor.getColumnIndexOrThrow("large_url")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LARGE_URL, e);
			}
		}
		try {
			setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE, e);
			}
		}
		try {
			// A NULL column yields null here, which skips all parsing and leaves mTimestamp
			// unchanged.
			String sqlDate = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
			
			// stored either as epoch millis or as an SQLite date string
			if(sqlDate != null)
			{
				try{
					// An INTEGER value comes back from getString as decimal text and parses
					// directly as epoch milliseconds. A formatted date string makes parseLong
					// throw NumberFormatException and falls through to SQLITE_DATE_FORMAT.
					setTimestamp(Long.parseLong(sqlDate));
				} catch(Exception e2) {
					try{
						setTimestamp(SQLITE_DATE_FORMAT.parse(sqlDate));
					} catch(Exception e3) {
						// If neither form parses, the error is only printed: mTimestamp keeps its
						// earlier value and the object is not marked incomplete.
						e3.printStackTrace();
					}
				}	
			}
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TIMESTAMP, e);
			}
		}
		try {
			setMemoryId(cursor.getInt(cursor.getColumnIndexOrThrow("memory_id")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEMORY_ID, e);
			}
		}
		try {
			setLat(cursor.getDouble(cursor.getColumnIndexOrThrow("lat")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LAT, e);
			}
		}
		try {
			setLon(cursor.getDouble(cursor.getColumnIndexOrThrow("lon")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LON, e);
			}
		}
		try {
			setLocationStr(cursor.getString(cursor.getColumnIndexOrThrow("location_str")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LOCATION_STR, e);
			}
		}
		try {
			setAssociationMask(cursor.getInt(cursor.getColumnIndexOrThrow("association_mask")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ASSOCIATION_MASK, e);
			}
		}
		try {
			setFacebookId(cursor.getString(cursor.getColumnIndexOrThrow("facebook_id")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FACEBOOK_ID, e);
			}
		}
		try {
			setDirty(cursor.getInt(cursor.getColumnIndexOrThrow("dirty")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			}
		}
		try {
			setGuid(cursor.getString(cursor.getColumnIndexOrThrow("guid")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			}
		}
		try {
			setIsDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("is_deleted")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
			}
		}
		try {
			setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException( ERROR_MSG_HYDRATE_NO_USER_ID, e);
			}
		}
		try {
			setMemoryGuid(cursor.getString(cursor.getColumnIndexOrThrow("memory_guid")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEMORY_GUID, e);
			}
		}
		try {
			setBackedUp(cursor.getInt(cursor.getColumnIndexOrThrow("backed_up")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BACKED_UP, e);
			}
		}
		try {
			setServerCreateDate(cursor.getString(cursor.getColumnIndexOrThrow("server_create_date")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SERVER_CREATE_DATE, e);
			}
		}
		try {
			setUseServerCreateDate(cursor.getInt(cursor.getColumnIndexOrThrow("use_server_create_date")));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USE_SERVER_CREATE_DATE, e);
			}
		}
		
		// Clears the flag raised by the setters above, so a freshly loaded object starts clean
		// because its fields equal the stored row.
		setIsDirty(false);
	}
	
	/**
	 * Reads the same keys that getJSONObject writes. Unlike the cursor path, it assigns fields
	 * directly instead of through setters, and it tries no date-string parsing for timestamp. Each
	 * key has its own try block with the same strict or incomplete handling as the cursor version.
	 */
	@Override
	public void hydrate(JSONObject json, boolean allowInComplete) {
		try {
			// _id is the one value set through a method here; every other key is assigned straight
			// to its field.
			setId(json.getLong("_id"));
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			}
		}
		try {
			mBabyId = json.getInt("baby_id");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
			}
		}
		try {
			mLocalUrl = json.getString("local_url");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LOCAL_URL, e);
			}
		}
		try {
			mRemoteUrl = json.getString("remote_url");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_REMOTE_URL, e);
			}
		}
		try {
			mThumbnailLocalUrl = json.getString("thumbnail_local_url");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_THUMBNAIL_LOCAL_URL, e);
			}
		}
		try {
			mThumbnailRemoteUrl = json.getString("thumbnail_remote_url");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_THUMBNAIL_REMOTE_URL, e);
			}
		}
		try {
			mSmallUrl = json.getString("small_url");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SMALL_URL, e);
			}
		}
		try {
			mMediumUrl = json.getString("medium_url");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEDIUM_URL, e);
			}
		}
		try {
			mLargeUrl = json.getString("large_url");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LARGE_URL, e);
			}
		}
		try {
			mNote = json.getString("note");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE, e);
			}
		}
		try {
			// getLong accepts a JSON number or a string holding one; a formatted date string fails
			// and, when reading is strict, throws.
			mTimestamp = json.getLong("timestamp");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TIMESTAMP, e);
			}
		}
		try {
			mMemoryId = json.getInt("memory_id");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEMORY_ID, e);
			}
		}
		try {
			mLat = json.getDouble("lat");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LAT, e);
			}
		}
		try {
			mLon = json.getDouble("lon");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LON, e);
			}
		}
		try {
			mLocationStr = json.getString("location_str");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LOCATION_STR, e);
			}
		}
		try {
			mAssociationMask = json.getInt("association_mask");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ASSOCIATION_MASK, e);
			}
		}
		try {
			mFacebookId = json.getString("facebook_id");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FACEBOOK_ID, e);
			}
		}
		try {
			mDirty = json.getInt("dirty");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			}
		}
		try {
			mGuid = json.getString("guid");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			}
		}
		try {
			mIsDeleted = json.getInt("is_deleted");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
			}
		}
		try {
			mUserId = json.getString("user_id");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException( ERROR_MSG_HYDRATE_NO_USER_ID, e);
			}
		}
		try {
			mMemoryGuid = json.getString("memory_guid");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEMORY_GUID, e);
			}
		}
		try {
			mBackedUp = json.getInt("backed_up");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BACKED_UP, e);
			}
		}
		try {
			mServerCreateDate = json.getString("server_create_date");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SERVER_CREATE_DATE, e);
			}
		}
		try {
			mUseServerCreateDate = json.getInt("use_server_create_date");
		} catch (Exception e) {
			if(allowInComplete)
			{
				setIsComplete(false);
			}
			else
			{
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USE_SERVER_CREATE_DATE, e);
			}
		}
		
		// Ends with the object flagged dirty and new regardless of the _id read above, the
		// opposite of the cursor path, which ends clean.
		setIsDirty(true);
		setIsNew(true);
	}
	
	/**
	 * Writes every field, _id included, under keys equal to the column names, which is the layout
	 * hydrate(JSONObject) reads back.
	 */
	@Override
	public JSONObject getJSONObject() {
		try {
			JSONObject json = new JSONObject();
			json.put("_id", getId());
			json.put("baby_id", mBabyId);
			json.put("local_url", mLocalUrl);
			json.put("remote_url", mRemoteUrl);
			json.put("thumbnail_local_url", mThumbnailLocalUrl);
			json.put("thumbnail_remote_url", mThumbnailRemoteUrl);
			json.put("small_url", mSmallUrl);
			json.put("medium_url", mMediumUrl);
			json.put("large_url", mLargeUrl);
			json.put("note", mNote);
			json.put("timestamp", mTimestamp);
			json.put("memory_id", mMemoryId);
			json.put("lat", mLat);
			json.put("lon", mLon);
			json.put("location_str", mLocationStr);
			json.put("association_mask", mAssociationMask);
			json.put("facebook_id", mFacebookId);
			json.put("dirty", mDirty);
			// org.json does not keep a key whose value is null. A null guid, user id or memory
			// guid is therefore absent from the output, and reading that JSON back with
			// allowInComplete false throws for the missing key.
			json.put("guid", mGuid);
			json.put("is_deleted", mIsDeleted);
			json.put("user_id", mUserId);
			json.put("memory_guid", mMemoryGuid);
			json.put("backed_up", mBackedUp);
			json.put("server_create_date", mServerCreateDate);
			json.put("use_server_create_date", mUseServerCreateDate);
			
			return json;
		} catch (Exception e) {
			// Any JSONException from put is printed and rethrown unchecked, so callers never
			// receive a partly filled object.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds the column-to-value map for database writes. _id is left out, so the row key never
	 * comes from these values.
	 */
	@Override
	public ContentValues getContentValues() {
		// 16 is only an initial capacity; the map grows to hold the 24 entries put below.
		ContentValues newValues = new ContentValues(16);
		newValues.put("baby_id", mBabyId);
		newValues.put("local_url", mLocalUrl);
		newValues.put("remote_url", mRemoteUrl);
		newValues.put("thumbnail_local_url", mThumbnailLocalUrl);
		newValues.put("thumbnail_remote_url", mThumbnailRemoteUrl);
		newValues.put("small_url", mSmallUrl);
		newValues.put("medium_url", mMediumUrl);
		newValues.put("large_url", mLargeUrl);
		newValues.put("note", mNote);
		newValues.put("timestamp", mTimestamp);
		newValues.put("memory_id", mMemoryId);
		newValues.put("lat", mLat);
		newValues.put("lon", mLon);
		newValues.put("location_str", mLocationStr);
		newValues.put("association_mask", mAssociationMask);
		newValues.put("facebook_id", mFacebookId);
		newValues.put("dirty", mDirty);
		newValues.put("guid", mGuid);
		newValues.put("is_deleted", mIsDeleted);
		newValues.put("user_id", mUserId);
		newValues.put("memory_guid", mMemoryGuid);
		newValues.put("backed_up", mBackedUp);
		newValues.put("server_create_date", mServerCreateDate);
		newValues.put("use_server_create_date", mUseServerCreateDate);
		
		return newValues;
	}
	
	/**
	 * Runs COUNT_STATEMENT, with an optional condition, as a compiled statement that returns one
	 * number; the statement is closed before returning.
	 */
	public static long getCount(SQLiteOpenHelper dbHelper, String whereClause) {
		SQLiteStatement countStatement = null;
		
		if(whereClause == null) {
			countStatement = dbHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
		} else {
			// whereClause is appended verbatim after WHERE, so it must be a complete SQL
			// condition, with any quoting already applied by the caller.
			countStatement = dbHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + whereClause);
		}
		
		long result = countStatement.simpleQueryForLong();
		countStatement.close();
		
		return result;
	}	
	
	/**
	 * Despite its parameter name, table is compiled as the whole statement, so it must be a full
	 * single-value query such as a SELECT COUNT; whereClause is appended after WHERE when present.
	 */
	public static long getCount(SQLiteOpenHelper dbHelper, String table, String whereClause) {
		SQLiteStatement countStatement = null;
		
		if(whereClause == null) {
			countStatement = dbHelper.getReadableDatabase().compileStatement(table);
		} else {
			countStatement = dbHelper.getReadableDatabase().compileStatement(table + " WHERE " + whereClause);
		}
		
		long result = countStatement.simpleQueryForLong();
		countStatement.close();
		
		return result;
	}
	
	/**
	 * Counts the non-deleted photos of one baby whose memory has the given type, by joining photos
	 * with memories on memory_id = m.idNum. It opens the database through Application's database
	 * manager rather than a passed-in helper.
	 */
	public static long getCount(int babyId, String contextName) {
		// Single quotes in contextName are doubled so the name stays inside its quotes; a value
		// a'b becomes 'a''b'. A null contextName becomes the text null inside the quotes, so it
		// matches only a type literally spelled that way.
		String constraint = "memory_id = m.idNum and m.type = '"+(contextName == null ? null : contextName.replace("'", "''"))+"' and baby_id = "+babyId+" and p.is_deleted = 0 and m.is_deleted = 0";
		return getCount(Application.get().getDatabaseManager(), "SELECT COUNT(*) FROM photos p, memories m",constraint);
	}
	
	/**
	 * True only when COUNT_STATEMENT returns 0 with no condition.
	 */
	public static boolean isTableEmpty(SQLiteOpenHelper dbHelper) {		
		return (getCount(dbHelper, null)) == 0;
	}
	
	/**
	 * Takes args as column, value pairs joined by AND, returns the first matching row as Photos,
	 * or null when nothing matches.
	 */
	public static Photos findOneBy(SQLiteOpenHelper dbHelper, String sortOrder, String...args) {
		
		// Pairs must be complete; an odd number of args throws before any query runs.
		if((args.length%2)!=0) {
			throw new RuntimeException("Invalid findOneBy method call on Photos");
		}
		
		StringBuilder query = new StringBuilder();
		final int size = args.length/2;
		final String[] whereClauses = new String[size];
		final String andString = "%s = ?";
		final String aString = "AND %s = ?";
		
		for(int i=0; i<size; i++) {
			// For args baby_id, 3 the loop writes the clause baby_id = ? and binds 3 as the single
			// argument. Each value is bound as a string in the order its column appears.
			query.append(String.format( ((i==0) ? andString : aString), args[i*2]));
			whereClauses[i] = args[i*2+1];
		}
		
		// The limit of "1" means at most one row is read; sortOrder decides which row that is when
		// several match.
		Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, query.toString(), whereClauses, null, null, sortOrder, "1");
		
		Photos result = null;
		
		try {
			// An empty cursor leaves result null; the cursor is closed in every case by the
			// finally block.
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
		} finally {
			data.close();
		}
		
		return result;
	}
	
	/**
	 * Same pairing of column names and bound values as findOneBy, but with no limit, returning
	 * every match in sortOrder, or an empty list.
	 */
	public static List<Photos> findManyBy(SQLiteOpenHelper dbHelper, String sortOrder, String...args) {
		
		if((args.length%2)!=0) {
			throw new RuntimeException("Invalid findManyBy method call on Photos");
		}
		
		StringBuilder query = new StringBuilder();
		final int size = args.length/2;
		final String[] whereClauses = new String[size];
		final String andString = "%s = ?";
		final String aString = "AND %s = ?";
		
		for(int i=0; i<size; i++) {
			query.append(String.format( ((i==0) ? andString : aString), args[i*2]));
			whereClauses[i] = args[i*2+1];
		}
		
		List<Photos> results = new ArrayList<Photos>();
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, query.toString(), whereClauses, null, null, sortOrder);
		
		try {
			if(data.moveToFirst()) {
				// The row loop runs only after moveToFirst succeeds, so an empty result returns an
				// empty list rather than null.
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper,data,false));
					data.moveToNext();
				}
			}
		} finally {
			data.close();
		}
		
		return results;
	}
	
	/**
	 * Deletes by primary key and returns the number of rows removed. With notEqual true, the
	 * condition flips to _id <> id and removes every other row; for id 5 that reads _id <> 5.
	 */
	public static int deleteById(SQLiteOpenHelper dbHelper, long _id, boolean notEqual){
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F__ID + (notEqual ? " <> " : " = ") + _id, null);
	}
	
	/**
	 * Joins the ids into an IN list and returns how many rows were deleted. For ids 4 and 9 the
	 * condition is _id IN (4, 9), or _id NOT IN (4, 9) when notIn is true, which keeps only those
	 * two rows.
	 */
	public static int deleteByIds(SQLiteOpenHelper dbHelper, List<Long> ids, boolean notIn) {
		String in = EMPTY_STRING;
		for(int i = 0; i < ids.size(); i++) {
			// The first id is added without a leading comma; every later one gets ", " before it.
			if(in.equals(EMPTY_STRING)) {
				in += String.valueOf(ids.get(i));
			} else {
				in += ", " + String.valueOf(ids.get(i));
			}
		}
		
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F__ID + (notIn ? " NOT" : EMPTY_STRING) + " IN (" + in + ")", null);
	}
	
	/**
	 * Deletes with an unparameterised condition; a null whereClause removes every row of the
	 * table.
	 */
	public static int deleteWhere(SQLiteOpenHelper dbHelper, String whereClause) {
		return deleteWhere(dbHelper, whereClause, null);
	}
	
	/**
	 * whereArgs fill the ? placeholders of whereClause in order, and the return value is the
	 * number of rows deleted.
	 */
	public static int deleteWhere(SQLiteOpenHelper dbHelper, String whereClause, String[] whereArgs) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
	}
	
	/**
	 * Loads every row in sortOrder; a null sortOrder leaves the order to SQLite.
	 */
	public static List<Photos> findAllObjects(SQLiteOpenHelper dbHelper, String sortOrder){
		
		List<Photos> results = new ArrayList<Photos>();
		
		Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, sortOrder);
		
		try{
			
			// moveToFirst on an empty cursor leaves it after the last row, which the following
			// check detects.
			data.moveToFirst();
			
			if(data.isAfterLast()) {
				// Returning from inside try still runs the finally block, so the cursor is closed
				// on this path too.
				return results;
			}
			
			while(!data.isAfterLast()) {
				results.add(new Photos(dbHelper, data, false));
				data.moveToNext();
			}
			
		} finally {
			data.close();
		}
		
		return results;
	}
	
	/**
	 * clause is the raw WHERE text with no bound arguments; a null clause returns every row.
	 */
	public static List<Photos> findMany(SQLiteOpenHelper dbHelper, String clause){
		
		List<Photos> results = new ArrayList<Photos>();
		
		Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, clause, null, null, null, null);
		
		try{
			
			data.moveToFirst();
			
			if(data.isAfterLast()) {
				return results;
			}
			
			while(!data.isAfterLast()) {
				results.add(new Photos(dbHelper, data, false));
				data.moveToNext();
			}
			
		} finally {
			data.close();
		}
		
		return results;
	}

	/**
	 * Sets the stored dirty column and also raises the in-memory dirty flag. The two are
	 * independent, so setDirty(0) still leaves the object flagged as changed.
	 */
	public void setDirty(int dirty) {
		mDirty = dirty;
		setIsDirty(true);
	}

	public int getDirty() {
		return mDirty;
	}

	/**
	 * 0 marks the photo as not backed up, the state findNonDeletedNonBackedupManyByBabyId selects.
	 */
	public void setBackedUp(int backedUp) {
		mBackedUp = backedUp;
		setIsDirty(true);
	}

	public int getBackedUp() {
		return mBackedUp;
	}

	/**
	 * Like every setter here, it raises the in-memory dirty flag even when the new value equals
	 * the old one.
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
	public void setMemoryGuid(String memoryGuid) {
		mMemoryGuid = memoryGuid;
		setIsDirty(true);
	}

	@Override
	public String getMemoryGuid() {
		return mMemoryGuid;
	}

	/**
	 * Only the flag value is stored; the row stays in the table, and the finders with NonDeleted
	 * in their name filter on is_deleted = 0.
	 */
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


	@Override
	public int getBabyId() {
		return mBabyId;
	}
	
	@Override
	public void setBabyId(int babyId) {
		mBabyId = babyId;
		setIsDirty(true);
	}
	
	/**
	 * Delegates with a null sortOrder, which leaves row order to SQLite.
	 */
	public static List<Photos> findManyByBabyId(SQLiteOpenHelper dbHelper, int babyId) {
		
		return findManyByBabyId(dbHelper, babyId, null);
	}
	
	public static List<Photos> findManyByBabyId(SQLiteOpenHelper dbHelper, int babyId, String sortOrder) {
		
		// babyId is written into the condition as a number; babyId 7 gives baby_id = 7.
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_BABY_ID + " = " + babyId, null, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	/**
	 * Same as findManyByBabyId, but rows whose is_deleted is not 0 are skipped.
	 */
	public static List<Photos> findNonDeletedManyByBabyId(SQLiteOpenHelper dbHelper, int babyId, String sortOrder) {
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_BABY_ID + " = " + babyId + " AND " + F_IS_DELETED + " = 0", null, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findNonDeletedNonBackedupManyByBabyId(SQLiteOpenHelper dbHelper, int babyId, String sortOrder) {
		// Adds backed_up = 0 to the baby and not-deleted conditions, so only photos still flagged
		// as not backed up are returned.
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_BABY_ID + " = " + babyId + " AND " + F_IS_DELETED + " = 0 AND " + F_BACKED_UP + " = 0", null, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	/**
	 * Removes every photo row of that baby and returns the count removed, without checking
	 * is_deleted.
	 */
	public static int deleteByBabyId(SQLiteOpenHelper dbHelper, int babyId) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_BABY_ID + " = " + babyId, null);
	}

	

	public String getLocalUrl() {
		return mLocalUrl;
	}
	
	public void setLocalUrl(String localUrl) {
		mLocalUrl = localUrl;
		setIsDirty(true);
	}
	
	/**
	 * Delegates with a null sortOrder, leaving row order to SQLite.
	 */
	public static List<Photos> findManyByLocalUrl(SQLiteOpenHelper dbHelper, String localUrl) {
		
		return findManyByLocalUrl(dbHelper, localUrl, null);
	}
	
	public static List<Photos> findManyByLocalUrl(SQLiteOpenHelper dbHelper, String localUrl, String sortOrder) {
		
		// The URL is bound as a ? argument rather than pasted into the SQL, so quotes inside it
		// need no escaping.
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_LOCAL_URL + " = ?", new String[]{localUrl}, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	/**
	 * Removes every row whose local_url equals the bound value, returning the number deleted.
	 */
	public static int deleteByLocalUrl(SQLiteOpenHelper dbHelper, String localUrl) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_LOCAL_URL + " = ?", new String[]{localUrl});
	}
	
	public String getRemoteUrl() {
		return mRemoteUrl;
	}
	
	public void setRemoteUrl(String remoteUrl) {
		mRemoteUrl = remoteUrl;
		setIsDirty(true);
	}
	
	/**
	 * There is no sort order and no limit, so when several rows share the URL the first one SQLite
	 * returns is used and the rest are ignored.
	 */
	public static Photos findOneByRemoteUrl(SQLiteOpenHelper dbHelper, String remoteUrl) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_REMOTE_URL + " = ?", new String[]{remoteUrl}, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyByRemoteUrl(SQLiteOpenHelper dbHelper, String remoteUrl) {
		
		return findManyByRemoteUrl(dbHelper, remoteUrl, null);
	}
	
	/**
	 * Same cursor-to-list loop as the other finders; an empty result yields an empty list.
	 */
	public static List<Photos> findManyByRemoteUrl(SQLiteOpenHelper dbHelper, String remoteUrl, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_REMOTE_URL + " = ?", new String[]{remoteUrl}, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	public static int deleteByRemoteUrl(SQLiteOpenHelper dbHelper, String remoteUrl) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_REMOTE_URL + " = ?", new String[]{remoteUrl});
	}
	
	public String getThumbnailLocalUrl() {
		return mThumbnailLocalUrl;
	}
	
	public void setThumbnailLocalUrl(String thumbnailLocalUrl) {
		mThumbnailLocalUrl = thumbnailLocalUrl;
		setIsDirty(true);
	}
	
	/**
	 * Same single-row lookup as findOneByRemoteUrl, keyed on thumbnail_local_url with a bound
	 * argument.
	 */
	public static Photos findOneByThumbnailLocalUrl(SQLiteOpenHelper dbHelper, String thumbnailLocalUrl) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_THUMBNAIL_LOCAL_URL + " = ?", new String[]{thumbnailLocalUrl}, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyByThumbnailLocalUrl(SQLiteOpenHelper dbHelper, String thumbnailLocalUrl) {
		
		return findManyByThumbnailLocalUrl(dbHelper, thumbnailLocalUrl, null);
	}
	
	public static List<Photos> findManyByThumbnailLocalUrl(SQLiteOpenHelper dbHelper, String thumbnailLocalUrl, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_THUMBNAIL_LOCAL_URL + " = ?", new String[]{thumbnailLocalUrl}, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	/**
	 * Deletes every row with that thumbnail path; the return value is the number of rows removed.
	 */
	public static int deleteByThumbnailLocalUrl(SQLiteOpenHelper dbHelper, String thumbnailLocalUrl) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_THUMBNAIL_LOCAL_URL + " = ?", new String[]{thumbnailLocalUrl});
	}
	
	public String getThumbnailRemoteUrl() {
		return mThumbnailRemoteUrl;
	}
	
	public void setThumbnailRemoteUrl(String thumbnailRemoteUrl) {
		mThumbnailRemoteUrl = thumbnailRemoteUrl;
		setIsDirty(true);
	}
	
	/**
	 * First row matching thumbnail_remote_url, or null; the cursor is closed before returning.
	 */
	public static Photos findOneByThumbnailRemoteUrl(SQLiteOpenHelper dbHelper, String thumbnailRemoteUrl) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_THUMBNAIL_REMOTE_URL + " = ?", new String[]{thumbnailRemoteUrl}, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyByThumbnailRemoteUrl(SQLiteOpenHelper dbHelper, String thumbnailRemoteUrl) {
		
		return findManyByThumbnailRemoteUrl(dbHelper, thumbnailRemoteUrl, null);
	}
	
	public static List<Photos> findManyByThumbnailRemoteUrl(SQLiteOpenHelper dbHelper, String thumbnailRemoteUrl, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_THUMBNAIL_REMOTE_URL + " = ?", new String[]{thumbnailRemoteUrl}, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	public static int deleteByThumbnailRemoteUrl(SQLiteOpenHelper dbHelper, String thumbnailRemoteUrl) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_THUMBNAIL_REMOTE_URL + " = ?", new String[]{thumbnailRemoteUrl});
	}

	

	public String getSmallUrl() {
		return mSmallUrl;
	}
	
	public void setSmallUrl(String smallUrl) {
		mSmallUrl = smallUrl;
		setIsDirty(true);
	}
	
	/**
	 * Returns the first row with that small_url, or null when none match.
	 */
	public static Photos findOneBySmallUrl(SQLiteOpenHelper dbHelper, String smallUrl) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_SMALL_URL + " = ?", new String[]{smallUrl}, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyBySmallUrl(SQLiteOpenHelper dbHelper, String smallUrl) {
		
		return findManyBySmallUrl(dbHelper, smallUrl, null);
	}
	
	public static List<Photos> findManyBySmallUrl(SQLiteOpenHelper dbHelper, String smallUrl, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_SMALL_URL + " = ?", new String[]{smallUrl}, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	public static int deleteBySmallUrl(SQLiteOpenHelper dbHelper, String smallUrl) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_SMALL_URL + " = ?", new String[]{smallUrl});
	}

	

	public String getMediumUrl() {
		return mMediumUrl;
	}
	
	public void setMediumUrl(String mediumUrl) {
		mMediumUrl = mediumUrl;
		setIsDirty(true);
	}
	
	/**
	 * Returns the first row with that medium_url, or null when none match.
	 */
	public static Photos findOneByMediumUrl(SQLiteOpenHelper dbHelper, String mediumUrl) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_MEDIUM_URL + " = ?", new String[]{mediumUrl}, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyByMediumUrl(SQLiteOpenHelper dbHelper, String mediumUrl) {
		
		return findManyByMediumUrl(dbHelper, mediumUrl, null);
	}
	
	public static List<Photos> findManyByMediumUrl(SQLiteOpenHelper dbHelper, String mediumUrl, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_MEDIUM_URL + " = ?", new String[]{mediumUrl}, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	public static int deleteByMediumUrl(SQLiteOpenHelper dbHelper, String mediumUrl) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_MEDIUM_URL + " = ?", new String[]{mediumUrl});
	}

	

	public String getLargeUrl() {
		return mLargeUrl;
	}
	
	public void setLargeUrl(String largeUrl) {
		mLargeUrl = largeUrl;
		setIsDirty(true);
	}
	
	/**
	 * Returns the first row with that large_url, or null when none match.
	 */
	public static Photos findOneByLargeUrl(SQLiteOpenHelper dbHelper, String largeUrl) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_LARGE_URL + " = ?", new String[]{largeUrl}, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyByLargeUrl(SQLiteOpenHelper dbHelper, String largeUrl) {
		
		return findManyByLargeUrl(dbHelper, largeUrl, null);
	}
	
	public static List<Photos> findManyByLargeUrl(SQLiteOpenHelper dbHelper, String largeUrl, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_LARGE_URL + " = ?", new String[]{largeUrl}, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	public static int deleteByLargeUrl(SQLiteOpenHelper dbHelper, String largeUrl) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_LARGE_URL + " = ?", new String[]{largeUrl});
	}

	

	public String getNote() {
		return mNote;
	}
	
	public void setNote(String note) {
		mNote = note;
		setIsDirty(true);
	}
	
	/**
	 * Exact, case-sensitive text match on note, bound as an argument; partial notes do not match.
	 */
	public static Photos findOneByNote(SQLiteOpenHelper dbHelper, String note) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_NOTE + " = ?", new String[]{note}, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyByNote(SQLiteOpenHelper dbHelper, String note) {
		
		return findManyByNote(dbHelper, note, null);
	}
	
	public static List<Photos> findManyByNote(SQLiteOpenHelper dbHelper, String note, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_NOTE + " = ?", new String[]{note}, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	/**
	 * Removes every row whose note equals the given text exactly.
	 */
	public static int deleteByNote(SQLiteOpenHelper dbHelper, String note) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_NOTE + " = ?", new String[]{note});
	}

	

	@Override
	public long getTimestamp() {
		return mTimestamp;
	}
	
	/**
	 * Builds a Date from the stored epoch milliseconds; an unset timestamp of 0 gives the epoch
	 * itself.
	 */
	public Date getTimestampAsDate() {
		
		return new Date(mTimestamp);
	}
	
	/**
	 * Formats the epoch milliseconds through the inherited formatSQLDate.
	 */
	public String getTimestampAsString() {
		return formatSQLDate(mTimestamp);
	}
	
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
		setIsDirty(true);
	}
	
	/**
	 * Converts to epoch milliseconds and goes through the long overload, so the dirty flag is
	 * raised the same way; a null Date throws NullPointerException.
	 */
	public void setTimestamp(Date timestamp) {
		
		setTimestamp(timestamp.getTime());
	}

	

	@Override
	public int getMemoryId() {
		return mMemoryId;
	}
	
	@Override
	public void setMemoryId(int memoryId) {
		mMemoryId = memoryId;
		setIsDirty(true);
	}
	
	/**
	 * memoryId is written into the condition as a number; with no sort or limit, the first row
	 * SQLite returns is used.
	 */
	public static Photos findOneByMemoryId(SQLiteOpenHelper dbHelper, int memoryId) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_MEMORY_ID + " = " + memoryId, null, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyByMemoryId(SQLiteOpenHelper dbHelper, int memoryId) {
		
		return findManyByMemoryId(dbHelper, memoryId, null);
	}
	
	public static List<Photos> findManyByMemoryId(SQLiteOpenHelper dbHelper, int memoryId, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_MEMORY_ID + " = " + memoryId, null, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	/**
	 * Deletes all photos linked to that memory id and returns how many were removed.
	 */
	public static int deleteByMemoryId(SQLiteOpenHelper dbHelper, int memoryId) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_MEMORY_ID + " = " + memoryId, null);
	}

	

	public double getLat() {
		return mLat;
	}
	
	public void setLat(double lat) {
		mLat = lat;
		setIsDirty(true);
	}
	
	/**
	 * The double is quoted as text, for example 51.5 gives lat = '51.5'. SQLite applies the
	 * column's REAL affinity to the quoted value before comparing, so only an exactly equal stored
	 * value matches.
	 */
	public static Photos findOneByLat(SQLiteOpenHelper dbHelper, double lat) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_LAT + " = '" + lat + "'", null, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyByLat(SQLiteOpenHelper dbHelper, double lat) {
		
		return findManyByLat(dbHelper, lat, null);
	}
	
	public static List<Photos> findManyByLat(SQLiteOpenHelper dbHelper, double lat, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_LAT + " = '" + lat + "'", null, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	/**
	 * Removes rows whose lat equals the value exactly, using the same quoted-number condition as
	 * findOneByLat.
	 */
	public static int deleteByLat(SQLiteOpenHelper dbHelper, double lat) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_LAT + " = '" + lat + "'", null);
	}

	

	public double getLon() {
		return mLon;
	}
	
	public void setLon(double lon) {
		mLon = lon;
		setIsDirty(true);
	}
	
	/**
	 * Same exact quoted comparison as findOneByLat, applied to lon.
	 */
	public static Photos findOneByLon(SQLiteOpenHelper dbHelper, double lon) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_LON + " = '" + lon + "'", null, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyByLon(SQLiteOpenHelper dbHelper, double lon) {
		
		return findManyByLon(dbHelper, lon, null);
	}
	
	public static List<Photos> findManyByLon(SQLiteOpenHelper dbHelper, double lon, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_LON + " = '" + lon + "'", null, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	/**
	 * Removes rows whose lon equals the value exactly and returns how many were removed.
	 */
	public static int deleteByLon(SQLiteOpenHelper dbHelper, double lon) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_LON + " = '" + lon + "'", null);
	}

	

	public String getLocationStr() {
		return mLocationStr;
	}
	
	public void setLocationStr(String locationStr) {
		mLocationStr = locationStr;
		setIsDirty(true);
	}
	
	/**
	 * First row whose location text matches exactly through a bound argument, or null.
	 */
	public static Photos findOneByLocationStr(SQLiteOpenHelper dbHelper, String locationStr) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_LOCATION_STR + " = ?", new String[]{locationStr}, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyByLocationStr(SQLiteOpenHelper dbHelper, String locationStr) {
		
		return findManyByLocationStr(dbHelper, locationStr, null);
	}
	
	public static List<Photos> findManyByLocationStr(SQLiteOpenHelper dbHelper, String locationStr, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_LOCATION_STR + " = ?", new String[]{locationStr}, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	public static int deleteByLocationStr(SQLiteOpenHelper dbHelper, String locationStr) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_LOCATION_STR + " = ?", new String[]{locationStr});
	}
	
	@Override
	public int getAssociationMask() {
		return mAssociationMask;
	}
	
	/**
	 * Stores the whole mask as given; no bits are checked or combined here.
	 */
	public void setAssociationMask(int associationMask) {
		mAssociationMask = associationMask;
		setIsDirty(true);
	}
	
	public String getFacebookId() {
		return mFacebookId;
	}
	
	public void setFacebookId(String facebookId) {
		mFacebookId = facebookId;
		setIsDirty(true);
	}
	/**
	 * Returns the stored flag, which new rows and new objects set to 1.
	 */
	public int getUseServerCreateDate() {
		return mUseServerCreateDate;
	}
	
	public void setUseServerCreateDate(int useServerCreateDate) {
		mUseServerCreateDate = useServerCreateDate;
		setIsDirty(true);
	}
	
	/**
	 * First row with that facebook_id, bound as an argument, or null when none match.
	 */
	public static Photos findOneByFacebookId(SQLiteOpenHelper dbHelper, String facebookId) {
		
		Photos result = null;
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_FACEBOOK_ID + " = ?", new String[]{facebookId}, null, null, null);
		
		try {
			if(data.moveToFirst()) {
				result = new Photos(dbHelper, data, false);
			}
			
			return result;
		} finally {
			data.close();
		}
	}
	
	public static List<Photos> findManyByFacebookId(SQLiteOpenHelper dbHelper, String facebookId) {
		
		return findManyByFacebookId(dbHelper, facebookId, null);
	}
	
	public static List<Photos> findManyByFacebookId(SQLiteOpenHelper dbHelper, String facebookId, String sortOrder) {
		
		final Cursor data = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_FACEBOOK_ID + " = ?", new String[]{facebookId}, null, null, sortOrder);
		
		try {	
			List<Photos> results = new ArrayList<Photos>();
			if(data.moveToFirst()) {
				while(!data.isAfterLast()) {
					results.add(new Photos(dbHelper, data, false));
					data.moveToNext();
				}
			}
			
			return results;
		} finally {
			data.close();
		}
	}
	
	/**
	 * Deletes every row carrying that facebook_id and returns the count.
	 */
	public static int deleteByFacebookId(SQLiteOpenHelper dbHelper, String facebookId) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_FACEBOOK_ID + " = ?", new String[]{facebookId});
	}
	
	/**
	 * Lists only memory id, location, note and timestamp, for logging; the other fields are left
	 * out.
	 */
	@Override
	public String toString() {
		return "memoryId = " + mMemoryId + " mLocationStr = " + mLocationStr + " mNote = " + mNote + " mTimestamp = " + mTimestamp;
	}
	
	/**
	 * Moves every photo row from fromBabyId to toBabyId in one UPDATE. It leaves the dirty column
	 * untouched and does not change Photos objects already loaded in memory.
	 */
	public static void updateBabyId(SQLiteOpenHelper dbHelper, int toBabyId, int fromBabyId) {
		ContentValues values = new ContentValues();
		values.put(F_BABY_ID, toBabyId);
		
		dbHelper.getWritableDatabase().update(TABLE_NAME, values, F_BABY_ID + " = " + fromBabyId, null);
	}
	
	/**
	 * Returns the same schema text that createTable executes.
	 */
	@Override
	public String getCreateTableStatement() {
		return CREATE_TABLE_STATEMENT;
	}

	/**
	 * Tells the superclass that _id is the primary key column.
	 */
	@Override
	public String getIdColumnName() {
		return F__ID;
	}
	
	/**
	 * Tells the superclass which table these rows live in.
	 */
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}
