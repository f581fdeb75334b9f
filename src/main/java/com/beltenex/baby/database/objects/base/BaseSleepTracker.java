/*
 * Maps one row of the sleep_tracker SQLite table to an in-memory record and back, and holds the
 * table's schema and migration steps along with static helpers that query, count, delete and
 * bulk-update rows. A record is filled in one of two ways: from a database cursor, which marks it
 * unchanged, or from a JSON object, which marks it both changed and new. Every setter raises the
 * inherited changed flag. getContentValues and getJSONObject turn the fields back into a row or a
 * JSON object. Each static finder opens a cursor with ALL_COLUMN_NAMES as the projection, builds
 * one SleepTracker per row in strict mode, and closes the cursor in a finally block, even when
 * hydration throws.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.PersistentPapiObject;
import com.beltenex.baby.database.objects.SleepTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the column values of one row. The row id itself is kept by the superclass through setId
 * and getId. The date fields are stored as epoch milliseconds, and 0 means never set.
 */
public abstract class BaseSleepTracker extends PersistentPapiObject {
	
	/**
	 * Default for notes on a new object, so a fresh record writes an empty string rather than NULL
	 * to the notes column.
	 */
	private static final String EMPTY_STRING = "";
	
	public static final String TABLE_NAME = "sleep_tracker";
	public static final String F__ID = "_id";
	public static final String F_BABY_ID = "baby_id";
	public static final String F_ENTRY_DATE = "entry_date";
	public static final String F_SLEEP_START = "sleep_start";
	public static final String F_SLEEP_END = "sleep_end";
	public static final String F_ALARM_TIME = "alarm_time";
	public static final String F_WHERE_ID = "where_id";
	public static final String F_NOTES = "notes";
	public static final String F_TOTAL_PAUSE_TIME = "total_pause_time";
	public static final String F_DIRTY = "dirty";
	public static final String F_GUID = "guid";
	public static final String F_IS_DELETED = "is_deleted";
	public static final String F_USER_ID = "user_id";
	
	/**
	 * Column order and defaults here must match ALL_COLUMN_NAMES and upgradeFromTwoToThree. dirty
	 * defaults to 1 and is_deleted to 0, the same values initNewObject assigns, so a row inserted
	 * without those columns agrees with a freshly built object.
	 */
	private static final String CREATE_TABLE_STATEMENT = "CREATE TABLE " + TABLE_NAME + " ("
		+ F__ID + " INTEGER PRIMARY KEY, "
		+ F_BABY_ID + " INTEGER, "
		+ F_ENTRY_DATE + " DATETIME, "
		+ F_SLEEP_START + " DATETIME, "
		+ F_SLEEP_END + " DATETIME, " 
		+ F_ALARM_TIME + " DATETIME, "
		+ F_WHERE_ID + " INTEGER, "
		+ F_NOTES + " TEXT, "
		+ F_TOTAL_PAUSE_TIME + " DOUBLE, "
		+ F_DIRTY + " INTEGER DEFAULT 1, "
		+ F_GUID + " TEXT, "
		+ F_IS_DELETED + " INTEGER DEFAULT 0, "
		+ F_USER_ID + " TEXT"
		+ ")";
	
	private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";
	
	/**
	 * Used as the projection by every query in this class. Both hydrate methods look columns up by
	 * name, so the order here does not affect reading. A column left out of this array makes
	 * strict hydration throw.
	 */
	public static final String[] ALL_COLUMN_NAMES = {
		F__ID,
		F_BABY_ID,
		F_ENTRY_DATE,
		F_SLEEP_START,
		F_SLEEP_END,
		F_ALARM_TIME,
		F_WHERE_ID,
		F_NOTES,
		F_TOTAL_PAUSE_TIME,
		F_DIRTY,
		F_GUID,
		F_IS_DELETED,
		F_USER_ID
	};
	
	/**
	 * Thrown before any column is read, whatever the leniency flag says.
	 */
	private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate SleepTracker from closed cursor.";
	
	/**
	 * Each message below is shared by the cursor and JSON hydrate paths, and each names the one
	 * column whose read failed.
	 */
	private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_BABY_ID = "Error fetching column 'baby_id' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_ENTRY_DATE = "Error fetching column 'entry_date' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_SLEEP_START = "Error fetching column 'sleep_start' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_SLEEP_END = "Error fetching column 'sleep_end' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_ALARM_TIME = "Error fetching column 'alarm_time' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_WHERE_ID = "Error fetching column 'where_id' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_NOTES = "Error fetching column 'notes' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_TOTAL_PAUSE_TIME = "Error fetching column 'total_pause_time' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_DIRTY = "Error fetching column 'dirty' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_GUID = "Error fetching column 'guid' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_IS_DELETED = "Error fetching column 'is_deleted' from table 'sleep_tracker'";
	private static final String ERROR_MSG_HYDRATE_NO_USER_ID = "Error fetching column 'user_id' from table 'sleep_tracker'";
	
	/**
	 * COUNT(_id) counts rows with a non-null id. Since _id is the INTEGER PRIMARY KEY, that is
	 * every row.
	 */
	private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM sleep_tracker";
	
	/**
	 * The table is dropped before it is created, so calling this on a populated database discards
	 * every existing sleep record.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(DROP_TABLE_STATEMENT);
		db.execSQL(CREATE_TABLE_STATEMENT);
	}
	
	/**
	 * Apply necessary changes to the table from oldVersion to the current version. 
	 * If there are multiple version changes, make sure to put the code in 
	 * a chain (i.e. upgrade from 3 to 5). After changes to the table are made,
	 * make sure to update the CREATE_TABLE_STATEMENT and ALL_COLUMN_NAMES constants.
	 * 
	 * @param db
	 * @param oldVersion
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
		// The steps run as a chain on one variable, so each step starts where the previous one
		// stopped. Example: oldVersion 1 runs the first step, which returns 2, and that return
		// lets the second test run the second step. oldVersion 2 runs only the second step.
		// oldVersion 3 or higher matches neither test and changes nothing.
		int newVersion = oldVersion;
		if (newVersion == 1) newVersion = upgradeFromOneToTwo(db);
		if (newVersion == 2) newVersion = upgradeFromTwoToThree(db);
	}
	
	/**
	 * Returns 2 so the chain in upgradeTable goes on to the next step.
	 */
	private static int upgradeFromOneToTwo(SQLiteDatabase db) {
		// no schema changes for this table between versions 1 and 2
		return 2;
	}
	
	/**
	 * Adds the five columns that appeared in version 3, one ALTER per column. Rows that already
	 * exist get dirty = 1 and is_deleted = 0 from the defaults, and NULL in the other three. A
	 * NULL total_pause_time is later read back through getDouble as 0.
	 */
	private static int upgradeFromTwoToThree(SQLiteDatabase db) {
		String statement = "ALTER TABLE " + TABLE_NAME + " ADD " + F_TOTAL_PAUSE_TIME + " DOUBLE";
		db.execSQL(statement);
		statement = "ALTER TABLE " + TABLE_NAME + " ADD " + F_DIRTY + " INTEGER DEFAULT 1";
		db.execSQL(statement);
		statement = "ALTER TABLE " + TABLE_NAME + " ADD " + F_GUID + " TEXT";
		db.execSQL(statement);
		statement = "ALTER TABLE " + TABLE_NAME + " ADD " + F_IS_DELETED + " INTEGER DEFAULT 0";
		db.execSQL(statement);
		statement = "ALTER TABLE " + TABLE_NAME + " ADD " + F_USER_ID + " TEXT";
		db.execSQL(statement);
		return 3; // to make version of table 3
	}
	
	//#############################
	// Instance variables
	
	private int mBabyId;
	/**
	 * The four date fields hold epoch milliseconds. The cursor path also accepts the formatted
	 * SQLite date text used by the inherited date format.
	 */
	private long mEntryDate;
	private long mSleepStart;
	private long mSleepEnd;
	private long mAlarmTime;
	private int mWhereId;
	private String mNotes;
	private double mTotalPauseTime;
	/**
	 * The dirty column value, which is saved with the row. It is separate from the object's
	 * in-memory changed flag that setIsDirty controls.
	 */
	private int mDirty;
	private String mGuid;
	/**
	 * Kept as an int, 0 or 1 in the defaults, to match the INTEGER column rather than a boolean.
	 */
	private int mIsDeleted;
	private String mUserId;
		
	//#############################
	// Constructors
	
	public BaseSleepTracker(SQLiteOpenHelper dbHelper, Cursor cursor, boolean lenientAboutMissingFields) {
		super(dbHelper, cursor, lenientAboutMissingFields);
	}
	
	public BaseSleepTracker(SQLiteOpenHelper dbHelper, String jsonStr, boolean lenientAboutMissingFields) {
		super(dbHelper, jsonStr, lenientAboutMissingFields);
	}
	
	public BaseSleepTracker(SQLiteOpenHelper dbHelper, JSONObject json, boolean lenientAboutMissingFields) {
		super(dbHelper, json, lenientAboutMissingFields);
	}
	
	public BaseSleepTracker(SQLiteOpenHelper dbHelper, long id, boolean prefetch) {
		super(dbHelper, id, prefetch);
	}
	
	public BaseSleepTracker(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}
	
	@Override
	protected void initNewObject() {
		// Runs the superclass defaults first, then sets every column field. Fields left unset
		// would stay at the Java defaults, and notes would then be null instead of empty.
		super.initNewObject();
		mBabyId = 0;
		mEntryDate = 0;
		mSleepStart = 0;
		mSleepEnd = 0;
		mAlarmTime = 0;
		mWhereId = 0;
		mNotes = EMPTY_STRING;
		mTotalPauseTime = 0;
		mDirty = 1;
		mGuid = null;
		mIsDeleted = 0;
		mUserId = null;
	}
	
	/**
	 * The four accessors below let the shared persistence code work on this table without knowing
	 * its name or columns.
	 */
	@Override
	public String getCreateTableStatement() {
		return CREATE_TABLE_STATEMENT;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	public String getIdColumnName() {
		return F__ID;
	}
	
	@Override
	public String[] getAllColumnNames() {
		return ALL_COLUMN_NAMES;
	}

	@Override
	public void hydrate(Cursor cursor, boolean lenientAboutMissingFields) {
		// A closed cursor always throws, even in lenient mode, because no column could be read
		// from it.
		if (cursor.isClosed()) {
			throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		}
		// Every column follows the same pattern. getColumnIndexOrThrow throws for a column missing
		// from the cursor. In strict mode that failure is wrapped and rethrown. In lenient mode
		// the object is marked incomplete and the field keeps its earlier value.
		try {
			setId(cursor.getLong(cursor.getColumnIndexOrThrow(F__ID)));
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			} else setIsComplete(false);
		}
		
		try {
			// In Android cursors, getInt on a NULL cell returns 0 instead of throwing, so a NULL
			// baby_id hydrates as 0 and the object still counts as complete.
			setBabyId(cursor.getInt(cursor.getColumnIndexOrThrow(F_BABY_ID)));
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
			} else setIsComplete(false);
		}
		
		// Dates are read as text and parsed in two steps. First the text is tried as a long of
		// epoch milliseconds, for example "1400000000000". If that fails, it is parsed with the
		// SQLite date format. If both fail, the stack trace is printed and the field keeps its
		// value without marking the object incomplete. A NULL cell skips both steps.
		try {
			String dateStr = cursor.getString(cursor.getColumnIndexOrThrow(F_ENTRY_DATE));
			if (dateStr != null) {
				try {
					setEntryDate(Long.parseLong(dateStr));
				} catch (Exception e) {
					try {
						setEntryDate(SQLITE_DATE_FORMAT.parse(dateStr));
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ENTRY_DATE, e);
			} else setIsComplete(false);
		}
		
		// Uses the same two-step date parse as entry_date.
		try {
			String dateStr = cursor.getString(cursor.getColumnIndexOrThrow(F_SLEEP_START));
			if (dateStr != null) {
				try {
					setSleepStart(Long.parseLong(dateStr));
				} catch (Exception e) {
					try {
						setSleepStart(SQLITE_DATE_FORMAT.parse(dateStr));
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SLEEP_START, e);
			} else setIsComplete(false);
		}
		
		// Uses the same two-step date parse as entry_date.
		try {
			String dateStr = cursor.getString(cursor.getColumnIndexOrThrow(F_SLEEP_END));
			if (dateStr != null) {
				try {
					setSleepEnd(Long.parseLong(dateStr));
				} catch (Exception e) {
					try {
						setSleepEnd(SQLITE_DATE_FORMAT.parse(dateStr));
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SLEEP_END, e);
			} else setIsComplete(false);
		}
		
		// Uses the same two-step date parse as entry_date.
		try {
			String dateStr = cursor.getString(cursor.getColumnIndexOrThrow(F_ALARM_TIME));
			if (dateStr != null) {
				try {
					setAlarmTime(Long.parseLong(dateStr));
				} catch (Exception e) {
					try {
						setAlarmTime(SQLITE_DATE_FORMAT.parse(dateStr));
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ALARM_TIME, e);
			} else setIsComplete(false);
		}
		
		try {
			setWhereId(cursor.getInt(cursor.getColumnIndexOrThrow(F_WHERE_ID)));
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_WHERE_ID, e);
			} else setIsComplete(false);
		}
		
		try {
			// getString returns null for a NULL cell, so notes can hydrate as null even though new
			// objects start with an empty string.
			setNotes(cursor.getString(cursor.getColumnIndexOrThrow(F_NOTES)));
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTES, e);
			} else setIsComplete(false);
		}
		
		try {
			// getDouble on NULL gives 0, which covers rows added before version 3, where this
			// column was added as NULL.
			setTotalPauseTime(cursor.getDouble(cursor.getColumnIndexOrThrow(F_TOTAL_PAUSE_TIME)));
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TOTAL_PAUSE_TIME, e);
			} else setIsComplete(false);
		}
		
		try {
			// Reads the stored dirty column. This goes through setDirty, which also raises the
			// changed flag until the reset at the end.
			setDirty(cursor.getInt(cursor.getColumnIndexOrThrow(F_DIRTY)));
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			} else setIsComplete(false);
		}
		
		try {
			setGuid(cursor.getString(cursor.getColumnIndexOrThrow(F_GUID)));
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			} else setIsComplete(false);
		}
		
		try {
			setIsDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(F_IS_DELETED)));
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
			} else setIsComplete(false);
		}
		
		try {
			setUserId(cursor.getString(cursor.getColumnIndexOrThrow(F_USER_ID)));
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
			} else setIsComplete(false);
		}
		
		// Every setter above raised the changed flag, so it is cleared last, leaving an object
		// that matches its row. Moving this line earlier would leave freshly loaded objects marked
		// as changed.
		setIsDirty(false);
	}
	
	/**
	 * Unlike the cursor path, this writes the fields directly instead of calling setters, with one
	 * try per key under the same strict or lenient rule.
	 */
	@Override
	public void hydrate(JSONObject json, boolean lenientAboutMissingFields) {
		try {
			setId(json.getLong(F__ID));
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			} else setIsComplete(false);
		}
		
		try {
			mBabyId = json.getInt(F_BABY_ID);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
			} else setIsComplete(false);
		}
		
		try {
			// Dates are expected here as numeric milliseconds, the form getJSONObject writes. No
			// date-text fallback is tried.
			mEntryDate = json.getLong(F_ENTRY_DATE);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ENTRY_DATE, e);
			} else setIsComplete(false);
		}
		
		try {
			mSleepStart = json.getLong(F_SLEEP_START);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SLEEP_START, e);
			} else setIsComplete(false);
		}
		
		try {
			mSleepEnd = json.getLong(F_SLEEP_END);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SLEEP_END, e);
			} else setIsComplete(false);
		}
		
		try {
			mAlarmTime = json.getLong(F_ALARM_TIME);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ALARM_TIME, e);
			} else setIsComplete(false);
		}
		
		try {
			mWhereId = json.getInt(F_WHERE_ID);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_WHERE_ID, e);
			} else setIsComplete(false);
		}
		
		try {
			mNotes = json.getString(F_NOTES);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTES, e);
			} else setIsComplete(false);
		}
		
		try {
			mTotalPauseTime = json.getDouble(F_TOTAL_PAUSE_TIME);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TOTAL_PAUSE_TIME, e);
			} else setIsComplete(false);
		}
		
		try {
			mDirty = json.getInt(F_DIRTY);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			} else setIsComplete(false);
		}
		
		try {
			// isNull is true for both a missing key and an explicit JSON null. getJSONObject
			// leaves out a null guid, because putting null removes the key, so a round trip gives
			// null back instead of an error.
			mGuid = json.isNull(F_GUID) ? null : json.getString(F_GUID);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			} else setIsComplete(false);
		}
		
		try {
			mIsDeleted = json.getInt(F_IS_DELETED);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
			} else setIsComplete(false);
		}
		
		try {
			// Handles a missing or null user_id the same way as guid.
			mUserId = json.isNull(F_USER_ID) ? null : json.getString(F_USER_ID);
		} catch (Exception e) {
			if (!lenientAboutMissingFields) {
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
			} else setIsComplete(false);
		}
		
		// Marks the object changed and new, because its contents came from outside the database
		// rather than from a stored row.
		setIsDirty(true);
		setIsNew(true);
	}
	
	@Override
	public JSONObject getJSONObject() {
		// The id is included, unlike in getContentValues. Null guid or user_id values are left out
		// of the JSON. A NaN or infinite pause time makes put throw, and that surfaces as a
		// RuntimeException.
		try {
			JSONObject json = new JSONObject();
			
			json.put(F__ID, getId());
			json.put(F_BABY_ID, mBabyId);
			json.put(F_ENTRY_DATE, mEntryDate);
			json.put(F_SLEEP_START, mSleepStart);
			json.put(F_SLEEP_END, mSleepEnd);
			json.put(F_ALARM_TIME, mAlarmTime);
			json.put(F_WHERE_ID, mWhereId);
			json.put(F_NOTES, mNotes);
			json.put(F_TOTAL_PAUSE_TIME, mTotalPauseTime);
			json.put(F_DIRTY, mDirty);
			json.put(F_GUID, mGuid);
			json.put(F_IS_DELETED, mIsDeleted);
			json.put(F_USER_ID, mUserId);
			
			return json;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public ContentValues getContentValues() {
		// The 7 is only the initial capacity. ContentValues grows to hold all twelve entries put
		// below.
		ContentValues cv = new ContentValues(7);
		
		// _id is not put, so these values never carry or overwrite the row id. Dates are stored as
		// raw millisecond longs, which the cursor path reads back through Long.parseLong.
		cv.put(F_BABY_ID, mBabyId);
		cv.put(F_ENTRY_DATE, mEntryDate);
		cv.put(F_SLEEP_START, mSleepStart);
		cv.put(F_SLEEP_END, mSleepEnd);
		cv.put(F_ALARM_TIME, mAlarmTime);
		cv.put(F_WHERE_ID, mWhereId);
		cv.put(F_NOTES, mNotes);
		cv.put(F_TOTAL_PAUSE_TIME, mTotalPauseTime);
		cv.put(F_DIRTY, mDirty);
		cv.put(F_GUID, mGuid);
		cv.put(F_IS_DELETED, mIsDeleted);
		cv.put(F_USER_ID, mUserId);
		
		return cv;
	}
	
	//##########################
	// Static query helpers
	
	public static long getCount(SQLiteOpenHelper dbHelper) {
		return getCount(dbHelper, null);
	}
	
	/**
	 * The where text is appended as-is after WHERE. For example, "baby_id = 3" gives SELECT
	 * COUNT(_id) FROM sleep_tracker WHERE baby_id = 3. The compiled statement is closed once the
	 * single number has been read.
	 */
	public static long getCount(SQLiteOpenHelper dbHelper, String where) {
		SQLiteStatement sqlStatement;
		if (where == null) {
			sqlStatement = dbHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
		} else {
			sqlStatement = dbHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + where);
		}
		long ret = sqlStatement.simpleQueryForLong();
		sqlStatement.close();
		return ret;
	}
	
	public static boolean isTableEmpty(SQLiteOpenHelper dbHelper) {
		return getCount(dbHelper, null) == 0;
	}
	
	/**
	 * where alternates column names and values. For example, ("baby_id", "3", "where_id", "1")
	 * gives baby_id = ? followed by AND where_id = ?, with the values {"3", "1"} bound. An odd
	 * count throws before any query runs. ob is the ORDER BY text, and the limit of "1" means only
	 * the first row in that order is built.
	 */
	public static SleepTracker findOneBy(SQLiteOpenHelper dbHelper, String ob, String... where) {
		if (where.length % 2 != 0) throw new RuntimeException("Invalid findOneBy method call on SleepTracker");
		StringBuilder builder = new StringBuilder();
		String[] whereVals = new String[where.length / 2];
		for (int i = 0; i < where.length / 2; i++) {
			String str = (i == 0) ? "%s = ?" : "AND %s = ?";
			builder.append(String.format(str, where[2*i]));
			whereVals[i] = where[2*i+1];
		}
		SleepTracker object = null;
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, builder.toString(), whereVals, null, null, ob, "1");
		try {
			if (cursor.moveToFirst()) object = new SleepTracker(dbHelper, cursor, false);
		} finally { cursor.close(); }
		return object;
	}
	
	/**
	 * Builds its selection the same way as findOneBy, but with no limit, and returns an empty list
	 * when nothing matches.
	 */
	public static List<SleepTracker> findManyBy(SQLiteOpenHelper dbHelper, String ob, String... where) {
		List<SleepTracker> objects = new ArrayList<SleepTracker>();
		if (where.length % 2 != 0) throw new RuntimeException("Invalid findManyBy method call on SleepTracker");
		StringBuilder builder = new StringBuilder();
		String[] whereVals = new String[where.length / 2];
		for (int i = 0; i < where.length / 2; i++) {
			String str = (i == 0) ? "%s = ?" : "AND %s = ?";
			builder.append(String.format(str, where[2*i]));
			whereVals[i] = where[2*i+1];
		}
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, builder.toString(), whereVals, null, null, ob);
		try {
			// moveToFirst is false for an empty result, so the loop is skipped. Otherwise each row
			// is hydrated in strict mode, and a missing column throws out of the loop, with the
			// finally block still closing the cursor.
			if (cursor.moveToFirst()) while (!cursor.isAfterLast()) {
				objects.add(new SleepTracker(dbHelper, cursor, false));
				cursor.moveToNext();
			}
		} finally { cursor.close(); }
		return objects;
	}
	
	/**
	 * With exclude set, the condition becomes _id <> id, which deletes every row except that one.
	 * The return value is the number of rows removed.
	 */
	public static int deleteById(SQLiteOpenHelper dbHelper, long id, boolean exclude) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F__ID + (exclude ? " <> " : " = ") + id, null);
	}
	
	/**
	 * Joins the ids with commas. For example, [4, 7] gives _id IN (4, 7), or _id NOT IN (4, 7)
	 * when exclude is set.
	 */
	public static int deleteByIds(SQLiteOpenHelper dbHelper, List<Long> ids, boolean exclude) {
		String idString = "";
		for (int i = 0; i < ids.size(); i++) {
			if (!idString.equals("")) idString += ", ";
			idString += String.valueOf(ids.get(i));
		}
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F__ID + (exclude ? " NOT" : "") + " IN " + "(" + idString + ")", null);
	}
	
	public static int deleteWhere(SQLiteOpenHelper dbHelper, String where) {
		return deleteWhere(dbHelper, where, null);
	}
	
	/**
	 * As in Android's SQLiteDatabase.delete, a null where clause deletes every row in the table.
	 */
	public static int deleteWhere(SQLiteOpenHelper dbHelper, String where, String[] whereArgs) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, where, whereArgs);
	}
	
	/**
	 * An empty result leaves the cursor after the last row straight after moveToFirst, so the
	 * early return hands back the empty list. The finally block still closes the cursor on that
	 * path.
	 */
	public static List<SleepTracker> findAllObjects(SQLiteOpenHelper dbHelper, String ob) {
		List<SleepTracker> objects = new ArrayList<SleepTracker>();
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, ob);
		try {
			cursor.moveToFirst();
			if (cursor.isAfterLast()) return objects;
			while (!cursor.isAfterLast()) {
				objects.add(new SleepTracker(dbHelper, cursor, false));
				cursor.moveToNext();
			}
		} finally { cursor.close(); }
		return objects;
	}
		
	/**
	 * There is no ORDER BY or limit, so when several rows share the baby id, the row returned is
	 * whichever one the cursor yields first.
	 */
	public static SleepTracker findOneByBabyId(SQLiteOpenHelper dbHelper, int id) {
		SleepTracker object = null;
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_BABY_ID + " = " + id, null, null, null, null);
		try {
			if (cursor.moveToFirst()) object = new SleepTracker(dbHelper, cursor, false);
		} finally { cursor.close(); }
		return object;
	}
	
	public static List<SleepTracker> findManyByBabyId(SQLiteOpenHelper dbHelper, int id) {
		return findManyByBabyId(dbHelper, id, null);
	}
	
	/**
	 * The int id is inlined into the selection text. A null ob means the rows come back in no set
	 * order.
	 */
	public static List<SleepTracker> findManyByBabyId(SQLiteOpenHelper dbHelper, int id, String ob) {
		List<SleepTracker> objects = new ArrayList<SleepTracker>();
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_BABY_ID + " = " + id, null, null, null, ob);
		try {
			if (cursor.moveToFirst()) while (!cursor.isAfterLast()) {
				objects.add(new SleepTracker(dbHelper, cursor, false));
				cursor.moveToNext();
			}
		} finally { cursor.close(); }
		return objects;
	}

	public static int deleteByBabyId(SQLiteOpenHelper dbHelper, int id) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_BABY_ID + " = " + id, null);
	}

	/**
	 * Like findOneByBabyId, this takes the first matching row in whatever order the cursor yields
	 * it.
	 */
	public static SleepTracker findOneByWhereId(SQLiteOpenHelper dbHelper, int id) {
		SleepTracker object = null;
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_WHERE_ID + " = " + id, null, null, null, null);
		try {
			if (cursor.moveToFirst()) object = new SleepTracker(dbHelper, cursor, false);
		} finally { cursor.close(); }
		return object;
	}
	
	public static List<SleepTracker> findManyByWhereId(SQLiteOpenHelper dbHelper, int id) {
		return findManyByWhereId(dbHelper, id, null);
	}
	
	public static List<SleepTracker> findManyByWhereId(SQLiteOpenHelper dbHelper, int id, String ob) {
		List<SleepTracker> objects = new ArrayList<SleepTracker>();
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_WHERE_ID + " = " + id, null, null, null, ob);
		try {
			if (cursor.moveToFirst()) while (!cursor.isAfterLast()) {
				objects.add(new SleepTracker(dbHelper, cursor, false));
				cursor.moveToNext();
			}
		} finally { cursor.close(); }
		return objects;
	}

	public static int deleteByWhereId(SQLiteOpenHelper dbHelper, int id) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_WHERE_ID + " = " + id, null);
	}

	public static SleepTracker findOneByNotes(SQLiteOpenHelper dbHelper, String s) {
		SleepTracker object = null;
		// Notes are free text, so the value is bound as an argument rather than inlined, and any
		// quotes inside it need no escaping.
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_NOTES + " = ?", new String[]{s}, null, null, null);
		try {
			if (cursor.moveToFirst()) object = new SleepTracker(dbHelper, cursor, false);
		} finally { cursor.close(); }
		return object;
	}
	
	public static List<SleepTracker> findManyByNotes(SQLiteOpenHelper dbHelper, String s) {
		return findManyByNotes(dbHelper, s, null);
	}
	
	public static List<SleepTracker> findManyByNotes(SQLiteOpenHelper dbHelper, String s, String ob) {
		List<SleepTracker> objects = new ArrayList<SleepTracker>();
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_NOTES + " = ?", new String[]{s}, null, null, ob);
		try {
			if (cursor.moveToFirst()) while (!cursor.isAfterLast()) {
				objects.add(new SleepTracker(dbHelper, cursor, false));
				cursor.moveToNext();
			}
		} finally { cursor.close(); }
		return objects;
	}

	public static int deleteByNotes(SQLiteOpenHelper dbHelper, String s) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F_NOTES + " = ?", new String[]{s});
	}
	
	/**
	 * Moves every row whose baby_id equals where to newValue in one UPDATE. The dirty column is
	 * not touched, so the changed rows are not flagged by this call.
	 */
	public static void updateBabyId(SQLiteOpenHelper dbHelper, int newValue, int where) {
		ContentValues cv = new ContentValues();
		cv.put(F_BABY_ID, newValue);
		dbHelper.getWritableDatabase().update(TABLE_NAME, cv, F_BABY_ID + " = " + where, null);
	}

	public int getBabyId() {
		return mBabyId;
	}

	public void setBabyId(int babyId) {
		mBabyId = babyId;
		setIsDirty(true);
	}

	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String notes) {
		mNotes = notes;
		setIsDirty(true);
	}
	
	public double getTotalPauseTime() {
		return mTotalPauseTime;
	}
	
	public void setTotalPauseTime(double totalPauseTime) {
		this.mTotalPauseTime = totalPauseTime;
		setIsDirty(true);
	}
	
	/**
	 * Sets the stored dirty column, and also raises the object's changed flag so the new column
	 * value gets saved.
	 */
	public void setDirty(int dirty) {
		this.mDirty = dirty;
		setIsDirty(true);
	}
	
	public int getDirty() {
		return mDirty;
	}
	
	@Override
	public void setGuid(String guid) {
		this.mGuid = guid;
		setIsDirty(true);
	}
	
	@Override
	public String getGuid() {
		return mGuid;
	}
	
	@Override
	public void setIsDeleted(int isDeleted) {
		this.mIsDeleted = isDeleted;
		setIsDirty(true);
	}
	
	@Override
	public int getIsDeleted() {
		return mIsDeleted;
	}
	
	@Override
	public void setUserId(String userId) {
		this.mUserId = userId;
		setIsDirty(true);
	}
	
	@Override
	public String getUserId() {
		return mUserId;
	}
	
	/**
	 * A field still at 0 becomes the epoch instant rather than null.
	 */
	public Date getAlarmTimeAsDate() {
		return new Date(mAlarmTime);
	}
	
	/**
	 * Formats the milliseconds with the inherited SQLite date formatter. The same formatted text
	 * is what the cursor path falls back to parsing.
	 */
	public String getAlarmTimeAsString() {
		return formatSQLDate(mAlarmTime);
	}
	
	public void setAlarmTime(long alarmTime) {
		mAlarmTime = alarmTime;
		setIsDirty(true);
	}
	
	/**
	 * A null Date throws a NullPointerException from getTime. Each Date setter below behaves the
	 * same way.
	 */
	public void setAlarmTime(Date alarmTime) {
		setAlarmTime(alarmTime.getTime());
	}
	
	public int getWhereId() {
		return mWhereId;
	}

	public void setWhereId(int whereId) {
		mWhereId = whereId;
		setIsDirty(true);
	}
	
	public long getEntryDate() {
		return mEntryDate;
	}

	public Date getEntryDateAsDate() {
		return new Date(mEntryDate);
	}
	
	/**
	 * Same formatting as getAlarmTimeAsString.
	 */
	public String getEntryDateAsString() {
		return formatSQLDate(mEntryDate);
	}

	public void setEntryDate(long entryDate) {
		mEntryDate = entryDate;
		setIsDirty(true);
	}
	
	public void setEntryDate(Date entryDate) {
		setEntryDate(entryDate.getTime());
	}
	
	public long getSleepStart() {
		return mSleepStart;
	}

	public Date getSleepStartAsDate() {
		return new Date(mSleepStart);
	}
	
	/**
	 * Same formatting as getAlarmTimeAsString.
	 */
	public String getSleepStartAsString() {
		return formatSQLDate(mSleepStart);
	}

	public void setSleepStart(long sleepStart) {
		mSleepStart = sleepStart;
		setIsDirty(true);
	}
	
	public void setSleepStart(Date sleepStart) {
		setSleepStart(sleepStart.getTime());
	}

	public long getSleepEnd() {
		return mSleepEnd;
	}

	public Date getSleepEndAsDate() {
		return new Date(mSleepEnd);
	}
	
	/**
	 * Same formatting as getAlarmTimeAsString.
	 */
	public String getSleepEndAsString() {
		return formatSQLDate(mSleepEnd);
	}

	/**
	 * No check ties the end to sleep_start, so an end earlier than the start is stored as given.
	 */
	public void setSleepEnd(long sleepEnd) {
		mSleepEnd = sleepEnd;
		setIsDirty(true);
	}
	
	public void setSleepEnd(Date sleepEnd) {
		setSleepEnd(sleepEnd.getTime());
	}

	public long getAlarmTime() {
		return mAlarmTime;
	}

}
