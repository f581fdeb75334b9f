package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.PersistentPapiObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Base class for FeedingTracker. Subclass this for implementation.
 * 
 *         This class is DAO with a static and instance method for handling a single 'feeding_tracker' row.
 */
public abstract class BaseFeedingTracker extends PersistentPapiObject {
  /**
   * This array is the projection in every finder here. hydrate(Cursor) looks columns up by name,
   * so order does not matter here. A column left out makes that field fail to load, which throws
   * in strict mode. It must list every column in CREATE_TABLE_STATEMENT, including the ones added
   * by upgrades.
   */
  public static final String[] ALL_COLUMN_NAMES = { "_id", "baby_id", "entry_date", "feeding_start", "feeding_end", "alarm_time", "source_id", "notes", "feeding_unit", "bottle_contents_id",
      "consumed_quantity", "bottle_quantity", "total_pause_time", "dirty", "guid", "is_deleted", "user_id" };

  /**
   * The table name is also spelled out in CREATE_TABLE_STATEMENT, DROP_TABLE_STATEMENT,
   * COUNT_STATEMENT and the ALTER statements. A rename must change those strings too.
   */
  public static final String TABLE_NAME = "feeding_tracker";

  // column variables
  public static final String F__ID = "_id";
  /**
   * These names serve both as SQL column names and as JSON keys in getJSONObject and
   * hydrate(JSONObject). Changing one changes the table and the JSON format together.
   */
  public static final String F_BABY_ID = "baby_id";
  public static final String F_ENTRY_DATE = "entry_date";
  public static final String F_FEEDING_START = "feeding_start";
  public static final String F_FEEDING_END = "feeding_end";
  public static final String F_ALARM_TIME = "alarm_time";
  public static final String F_SOURCE_ID = "source_id";
  public static final String F_BOTTLE_QUANTITY = "bottle_quantity";
  public static final String F_TOTAL_PAUSE_TIME = "total_pause_time";
  public static final String F_NOTES = "notes";
  public static final String F_FEEDING_UNIT = "feeding_unit";
  public static final String F_CONSUMED_QUANTITY = "consumed_quantity";
  public static final String F_BOTTLE_CONTENTS_ID = "bottle_contents_id";
  public static final String F_DIRTY = "dirty";
  public static final String F_GUID = "guid";
  public static final String F_IS_DELETED = "is_deleted";
  public static final String F_USER_ID = "user_id";

  // error message strings
  private static final String ERROR_MSG_HYDRATE_NO_BABY_ID = "Error fetching column 'baby_id' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_ENTRY_DATE = "Error fetching column 'entry_date' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_FEEDING_START = "Error fetching column 'feeding_start' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_FEEDING_END = "Error fetching column 'feeding_end' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_ALARM_TIME = "Error fetching column 'alarm_time' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_SOURCE_ID = "Error fetching column 'source_id' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_BOTTLE_QUANTITY = "Error fetching column 'bottle_quantity' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_TOTAL_PAUSE_TIME = "Error fetching column 'total_pause_time' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_NOTES = "Error fetching column 'notes' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_FEEDING_UNIT = "Error fetching column 'feeding_unit' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_DIRTY = "Error fetching column 'dirty' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_GUID = "Error fetching column 'guid' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_IS_DELETED = "Error fetching column 'is_deleted' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_USER_ID = "Error fetching column 'user_id' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_CONSUMED_QUANTITY = "Error fetching column 'consumed_quantity' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_BOTTLE_CONTENTS_ID = "Error fetching column 'bottle_contents_id' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate FeedingTracker from closed cursor.";

  // table information
  private static final String EMPTY_STRING = "";
  /**
   * Column order matches ALL_COLUMN_NAMES. The dirty default of 1 and the is_deleted default of 0
   * match initNewObject and upgradeFromTwoToThree. Rows inserted without those columns therefore
   * look like new objects. The DATETIME columns hold epoch milliseconds as written by
   * getContentValues.
   */
  private static final String CREATE_TABLE_STATEMENT = "CREATE TABLE feeding_tracker (_id INTEGER PRIMARY KEY, baby_id INTEGER, entry_date DATETIME, feeding_start DATETIME,"
      + " feeding_end DATETIME, alarm_time DATETIME, source_id INTEGER, notes TEXT, feeding_unit INTEGER, bottle_contents_id INTEGER, consumed_quantity REAL,"
      + " bottle_quantity REAL, total_pause_time DOUBLE, dirty INTEGER DEFAULT 1, guid TEXT, is_deleted INTEGER DEFAULT 0, user_id TEXT)";
  private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS 'feeding_tracker';";
  private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM feeding_tracker";

  // member variables
  private long mEntryDate;
  private int mBabyId;
  private long mFeedingStart;
  private long mFeedingEnd;
  private long mAlarmTime;
  private int mSourceId;
  private double mBottleQuantity;
  private String mNotes;
  private int mFeedingUnit;
  private double mConsumedQuantity;
  private int mBottleContentsId;
  private double mTotalPauseTime;
  private int mDirty;
  private String mGuid;
  private int mIsDeleted;
  private String mUserId;

  /**
   * Creates the table for {@link FeedingTracker}.
   * 
   * @param database
   *          - The database to perform the action on.
   */
  public static void createTable(SQLiteDatabase database) {
    // Dropping first means calling this on an existing database erases every feeding_tracker row.
    database.execSQL(DROP_TABLE_STATEMENT);
    database.execSQL(CREATE_TABLE_STATEMENT);
  }

  /**
   * Upgrades the table based on the DB version the user has.
   * 
   * @param database
   *          - The database to perform the action on.
   * @param dbUpgradeVersion
   *          - The current version of the database schema.
   */
  public static void upgradeTable(SQLiteDatabase database, int dbUpgradeVersion) {
    // Version 1 has no step of its own here and is carried into the version 2 path, so both run
    // the same column additions. Any version of 3 or above changes nothing. The additions assume
    // the table lacks all five columns. If one is already there, SQLite rejects that ALTER with a
    // duplicate column error.
    if (dbUpgradeVersion == 1) {
      dbUpgradeVersion = 2;
    }
    if (dbUpgradeVersion == 2) {
      upgradeFromTwoToThree(database);
    }
  }

  private static int upgradeFromTwoToThree(SQLiteDatabase database) {
    // Each ALTER adds one column, and existing rows take its default. dirty becomes 1 and
    // is_deleted becomes 0, matching CREATE_TABLE_STATEMENT; the other added columns are NULL. The
    // statements run one by one, in this order.
    String sqlStatement = "ALTER TABLE feeding_tracker ADD total_pause_time DOUBLE";
    database.execSQL(sqlStatement);
    String sqlStatement2 = "ALTER TABLE feeding_tracker ADD dirty INTEGER DEFAULT 1";
    database.execSQL(sqlStatement2);
    String sqlStatement3 = "ALTER TABLE feeding_tracker ADD guid TEXT";
    database.execSQL(sqlStatement3);
    String sqlStatement4 = "ALTER TABLE feeding_tracker ADD is_deleted INTEGER DEFAULT 0";
    database.execSQL(sqlStatement4);
    String sqlStatement5 = "ALTER TABLE feeding_tracker ADD user_id TEXT";
    database.execSQL(sqlStatement5);

    // The returned 3 is the schema version this step reaches.
    return 3;
  }

  /**
   * Creates an FeedingTracker following a query. Note that the cursor must not be closed so lazy evaluation can work.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param cursor
   *          - Cursor from a SQL query.
   * @param lenient
   *          - should exceptions be thrown?
   */
  public BaseFeedingTracker(SQLiteOpenHelper helper, Cursor cursor, boolean lenient) {
    super(helper, cursor, lenient);
  }

  /**
   * Instance constructor used to return an FeedingTracker based on its GUID.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param guid
   *          - The GUID, which is the unique identifier of a Papi object.
   * @param lenient
   *          - should exceptions with the construction of this be thrown?
   */
  public BaseFeedingTracker(SQLiteOpenHelper helper, String guid, boolean lenient) {
    super(helper, guid, lenient);
  }

  /**
   * Creates an FeedingTracker from a JSONObject.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param jsonObject
   *          - JSONObject holding the values.
   * @param lenient
   *          - should exceptions be thrown?
   */
  public BaseFeedingTracker(SQLiteOpenHelper helper, JSONObject jsonObject, boolean lenient) {
    super(helper, jsonObject, lenient);
  }

  /**
   * Loading constructor
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param id
   *          - The primary key ID of the object.
   * @param lenient
   *          - should exceptions with the construction of this be thrown?
   */
  public BaseFeedingTracker(SQLiteOpenHelper helper, long id, boolean lenient) {
    super(helper, id, lenient);
  }

  /**
   * Creating constructor
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   */
  public BaseFeedingTracker(SQLiteOpenHelper helper) {
    super(helper);
  }

  @Override
  protected void initNewObject() {
    // The super call runs first, so base state is set before this class assigns its defaults.
    // Notes start as an empty string, while guid and user id start as null.
    super.initNewObject();
    // initialize instance variables
    mBabyId = 0;
    mEntryDate = 0;
    mFeedingStart = 0;
    mFeedingEnd = 0;
    mAlarmTime = 0;
    mSourceId = 0;
    mNotes = EMPTY_STRING;
    mFeedingUnit = 0;
    mBottleContentsId = 0;
    mConsumedQuantity = 0;
    mBottleQuantity = 0;
    mTotalPauseTime = 0;
    // mDirty is the stored dirty column, separate from the in-memory flag set by setIsDirty. Its
    // default of 1 matches the column default.
    mDirty = 1;
    mGuid = null;
    mIsDeleted = 0;
    mUserId = null;
  }

  @Override
  public String[] getAllColumnNames() {
    return ALL_COLUMN_NAMES;
  }

  @Override
  public void hydrate(Cursor cursor, boolean lenient) {
    // A closed cursor always throws, whatever lenient says, because every field is read from the
    // cursor's current row.
    if (cursor.isClosed()) {
      throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
    }
    try {
      // Each column is read in its own try block. In lenient mode one bad column marks the object
      // incomplete, and the rest still load.
      long id = cursor.getLong(cursor.getColumnIndexOrThrow(F__ID));
      setId(id);
    } catch (Exception e) {
      // Lenient mode only marks the object incomplete. The field keeps its earlier value and
      // reading continues with the next column.
      if (lenient) {
        setIsComplete(false);
      } else {
        // Strict mode throws at the first failing column. Fields read before it are already set on
        // the object.
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
      }
    }
    try {
      int babyId = cursor.getInt(cursor.getColumnIndexOrThrow(F_BABY_ID));
      setBabyId(babyId);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
      }
    }
    try {
      // stored either as epoch millis or as an SQLite date string
      boolean isLong = true;
      String entryDateString = cursor.getString(cursor.getColumnIndexOrThrow(F_ENTRY_DATE));
      // A NULL column skips the field, so it keeps its prior value. A string of digits is taken as
      // epoch milliseconds, which is how getContentValues writes dates. Any other text goes
      // through SQLITE_DATE_FORMAT.
      if (entryDateString != null) {
        long entryDate = 0;
        try {
          entryDate = Long.parseLong(entryDateString);
        } catch (Exception e) {
          isLong = false;
        }

        if (isLong) {
          setEntryDate(entryDate);
        } else {
          // If the date string also fails to parse, the stack trace is printed and the field keeps
          // its prior value. The object is not marked incomplete, and nothing is thrown even when
          // lenient is false. Only a missing column or a failed cursor read reaches the outer
          // catch.
          try {
            entryDate = SQLITE_DATE_FORMAT.parse(entryDateString).getTime();
            setEntryDate(entryDate);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ENTRY_DATE, e);
      }
    }
    try {
      boolean isLong = true;
      // Same handling as entry_date: NULL keeps the prior value, digits are millis, other text
      // uses SQLITE_DATE_FORMAT.
      String feedingStartString = cursor.getString(cursor.getColumnIndexOrThrow(F_FEEDING_START));
      if (feedingStartString != null) {
        long feedingStart = 0;
        try {
          feedingStart = Long.parseLong(feedingStartString);
        } catch (Exception e) {
          isLong = false;
        }

        if (isLong) {
          setFeedingStart(feedingStart);
        } else {
          try {
            feedingStart = SQLITE_DATE_FORMAT.parse(feedingStartString).getTime();
            setFeedingStart(feedingStart);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FEEDING_START, e);
      }
    }
    try {
      boolean isLong = true;
      // Same handling as entry_date: NULL keeps the prior value, digits are millis, other text
      // uses SQLITE_DATE_FORMAT.
      String feedingEndString = cursor.getString(cursor.getColumnIndexOrThrow(F_FEEDING_END));
      if (feedingEndString != null) {
        long feedingEnd = 0;
        try {
          feedingEnd = Long.parseLong(feedingEndString);
        } catch (Exception e) {
          isLong = false;
        }

        if (isLong) {
          setFeedingEnd(feedingEnd);
        } else {
          try {
            feedingEnd = SQLITE_DATE_FORMAT.parse(feedingEndString).getTime();
            setFeedingEnd(feedingEnd);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FEEDING_END, e);
      }
    }
    try {
      boolean isLong = true;
      // Same handling as entry_date: NULL keeps the prior value, digits are millis, other text
      // uses SQLITE_DATE_FORMAT.
      String alarmTimeString = cursor.getString(cursor.getColumnIndexOrThrow(F_ALARM_TIME));
      if (alarmTimeString != null) {
        long alarmTime = 0;
        try {
          alarmTime = Long.parseLong(alarmTimeString);
        } catch (Exception e) {
          isLong = false;
        }

        if (isLong) {
          setAlarmTime(alarmTime);
        } else {
          try {
            alarmTime = SQLITE_DATE_FORMAT.parse(alarmTimeString).getTime();
            setAlarmTime(alarmTime);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ALARM_TIME, e);
      }
    }
    try {
      int sourceId = cursor.getInt(cursor.getColumnIndexOrThrow(F_SOURCE_ID));
      setSourceId(sourceId);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SOURCE_ID, e);
      }
    }
    try {
      String notes = cursor.getString(cursor.getColumnIndexOrThrow(F_NOTES));
      setNotes(notes);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTES, e);
      }
    }
    try {
      int feedingUnit = cursor.getInt(cursor.getColumnIndexOrThrow(F_FEEDING_UNIT));
      setFeedingUnit(feedingUnit);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FEEDING_UNIT, e);
      }
    }
    try {
      int bottleContentsId = cursor.getInt(cursor.getColumnIndexOrThrow(F_BOTTLE_CONTENTS_ID));
      setBottleContentsId(bottleContentsId);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BOTTLE_CONTENTS_ID, e);
      }
    }
    try {
      double consumedQuantity = cursor.getDouble(cursor.getColumnIndexOrThrow(F_CONSUMED_QUANTITY));
      setConsumedQuantity(consumedQuantity);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_CONSUMED_QUANTITY, e);
      }
    }
    try {
      double bottleQuantity = cursor.getDouble(cursor.getColumnIndexOrThrow(F_BOTTLE_QUANTITY));
      setBottleQuantity(bottleQuantity);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BOTTLE_QUANTITY, e);
      }
    }
    try {
      double totalPauseTime = cursor.getDouble(cursor.getColumnIndexOrThrow(F_TOTAL_PAUSE_TIME));
      setTotalPauseTime(totalPauseTime);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TOTAL_PAUSE_TIME, e);
      }
    }
    try {
      int dirty = cursor.getInt(cursor.getColumnIndexOrThrow(F_DIRTY));
      setDirty(dirty);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
      }
    }
    try {
      String guid = cursor.getString(cursor.getColumnIndexOrThrow(F_GUID));
      setGuid(guid);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
      }
    }
    try {
      int isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow(F_IS_DELETED));
      setIsDeleted(isDeleted);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
      }
    }
    try {
      String userId = cursor.getString(cursor.getColumnIndexOrThrow(F_USER_ID));
      setUserId(userId);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
      }
    }

    // This line must stay after every field. Each setter above marks the object dirty, so clearing
    // the flag last makes a freshly loaded row read as unchanged. A setter call placed below this
    // line would make every loaded row look modified.
    setIsDirty(false);
  }

  @Override
  public void hydrate(JSONObject jsonObject, boolean lenient) {
    try {
      long id = jsonObject.getLong(F__ID);
      setId(id);
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
      }
    }
    try {
      int babyId = jsonObject.getInt(F_BABY_ID);
      mBabyId = babyId;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
      }
    }
    try {
      // JSON dates must be numeric epoch millis. Unlike the cursor path, a formatted date string
      // is not accepted here and counts as a failed field.
      long entryDate = jsonObject.getLong(F_ENTRY_DATE);
      mEntryDate = entryDate;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ENTRY_DATE, e);
      }
    }
    try {
      long feedingStart = jsonObject.getLong(F_FEEDING_START);
      mFeedingStart = feedingStart;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FEEDING_START, e);
      }
    }
    try {
      long feedingEnd = jsonObject.getLong(F_FEEDING_END);
      mFeedingEnd = feedingEnd;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FEEDING_END, e);
      }
    }
    try {
      long alarmTime = jsonObject.getLong(F_ALARM_TIME);
      mAlarmTime = alarmTime;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ALARM_TIME, e);
      }
    }
    try {
      int sourceId = jsonObject.getInt(F_SOURCE_ID);
      mSourceId = sourceId;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SOURCE_ID, e);
      }
    }
    try {
      String notes = jsonObject.getString(F_NOTES);
      mNotes = notes;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTES, e);
      }
    }
    try {
      int feedingUnit = jsonObject.getInt(F_FEEDING_UNIT);
      mFeedingUnit = feedingUnit;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FEEDING_UNIT, e);
      }
    }
    try {
      int bottleContentsId = jsonObject.getInt(F_BOTTLE_CONTENTS_ID);
      mBottleContentsId = bottleContentsId;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BOTTLE_CONTENTS_ID, e);
      }
    }
    try {
      double consumedQuantity = jsonObject.getDouble(F_CONSUMED_QUANTITY);
      mConsumedQuantity = consumedQuantity;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_CONSUMED_QUANTITY, e);
      }
    }
    try {
      double bottleQuantity = jsonObject.getDouble(F_BOTTLE_QUANTITY);
      mBottleQuantity = bottleQuantity;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BOTTLE_QUANTITY, e);
      }
    }
    try {
      double totalPauseTime = jsonObject.getDouble(F_TOTAL_PAUSE_TIME);
      mTotalPauseTime = totalPauseTime;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TOTAL_PAUSE_TIME, e);
      }
    }
    try {
      int dirty = jsonObject.getInt(F_DIRTY);
      mDirty = dirty;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
      }
    }
    try {
      String guid = jsonObject.getString(F_GUID);
      mGuid = guid;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
      }
    }
    try {
      int isDeleted = jsonObject.getInt(F_IS_DELETED);
      mIsDeleted = isDeleted;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
      }
    }
    try {
      String userId = jsonObject.getString(F_USER_ID);
      mUserId = userId;
    } catch (Exception e) {
      if (lenient) {
        setIsComplete(false);
      } else {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
      }
    }

    // The fields above are assigned directly rather than through setters, so the dirty flag is set
    // once here. The object is flagged new and dirty even though an _id was read from the JSON.
    setIsDirty(true);
    setIsNew(true);
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject jsonObject;
    try {
      jsonObject = new JSONObject();
      jsonObject.put(F__ID, getId());
      jsonObject.put(F_BABY_ID, mBabyId);
      jsonObject.put(F_ENTRY_DATE, mEntryDate);
      jsonObject.put(F_FEEDING_START, mFeedingStart);
      jsonObject.put(F_FEEDING_END, mFeedingEnd);
      jsonObject.put(F_ALARM_TIME, mAlarmTime);
      jsonObject.put(F_SOURCE_ID, mSourceId);
      jsonObject.put(F_NOTES, mNotes);
      jsonObject.put(F_FEEDING_UNIT, mFeedingUnit);
      jsonObject.put(F_BOTTLE_CONTENTS_ID, mBottleContentsId);
      jsonObject.put(F_CONSUMED_QUANTITY, mConsumedQuantity);
      jsonObject.put(F_BOTTLE_QUANTITY, mBottleQuantity);
      jsonObject.put(F_TOTAL_PAUSE_TIME, mTotalPauseTime);
      jsonObject.put(F_DIRTY, mDirty);
      // With org.json, putting a null value removes the key. A null guid or user id, which is the
      // default from initNewObject, is therefore absent from the output. A null notes value is
      // absent too. Reading such an object back with hydrate(JSONObject) then fails those fields.
      jsonObject.put(F_GUID, mGuid);
      jsonObject.put(F_IS_DELETED, mIsDeleted);
      jsonObject.put(F_USER_ID, mUserId);
      // Keys are the column names, including _id, so this output is the format hydrate(JSONObject)
      // reads.
      return jsonObject;
    } catch (Exception e) {
      // Put errors, such as a NaN or infinite double, are wrapped in an unchecked exception so
      // callers need no checked handling.
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  @Override
  public ContentValues getContentValues() {
    // _id is left out so an insert lets SQLite assign the key, since _id is INTEGER PRIMARY KEY.
    // The 11 is only an initial capacity hint; all 16 values below still fit.
    ContentValues values = new ContentValues(11);
    values.put(F_BABY_ID, mBabyId);
    // Dates go out as epoch-millisecond longs. This is why hydrate(Cursor) tries Long.parseLong
    // before the date format.
    values.put(F_ENTRY_DATE, mEntryDate);
    values.put(F_FEEDING_START, mFeedingStart);
    values.put(F_FEEDING_END, mFeedingEnd);
    values.put(F_ALARM_TIME, mAlarmTime);
    values.put(F_SOURCE_ID, mSourceId);
    values.put(F_NOTES, mNotes);
    values.put(F_FEEDING_UNIT, mFeedingUnit);
    values.put(F_BOTTLE_CONTENTS_ID, mBottleContentsId);
    values.put(F_CONSUMED_QUANTITY, mConsumedQuantity);
    values.put(F_BOTTLE_QUANTITY, mBottleQuantity);
    values.put(F_TOTAL_PAUSE_TIME, mTotalPauseTime);
    values.put(F_DIRTY, mDirty);
    values.put(F_GUID, mGuid);
    values.put(F_IS_DELETED, mIsDeleted);
    values.put(F_USER_ID, mUserId);
    return values;
  }

  /**
   * Get total number of saved feeding tracker entries. This is the same as doing a COUNT(_id) query and ra efficiently handled.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return The number rows based on the filter. {@link Long}
   */
  public static long getCount(SQLiteOpenHelper helper) {
    return getCount(helper, null);
  }

  /**
   * Get total number of saved feeding tracker entries. This is the same as doing a COUNT(_id) query and ra efficiently handled.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param whereClause
   *          - The where clause to use in this query. DO NOT pre-extract any user input strings.
   * @return The number rows based on the filter. {@link Long}
   */
  public static long getCount(SQLiteOpenHelper helper, String whereClause) {
    SQLiteStatement s;

    // whereClause is appended verbatim after WHERE. For example, "source_id = 1" gives SELECT
    // COUNT(_id) FROM feeding_tracker WHERE source_id = 1. A null clause counts every row.
    if (whereClause == null) {
      s = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
    } else {
      s = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + whereClause);
    }

    // COUNT always yields one row, so no matches returns 0 rather than failing.
    long count = s.simpleQueryForLong();
    s.close();
    return count;
  }

  /**
   * Get total number of saved feeds for a baby. This is the same as doing a COUNT(_id) query and ra efficiently handled.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param babyId
   *          - ID of the baby.
   * @return The number rows based on the filter. {@link Long}
   */
  public static long getFeedCount(SQLiteOpenHelper helper, String babyId) {
    SQLiteStatement s;

    // This counts rows whose source_id is 0 or 3. getNursingCount counts 1 or 2, so the two counts
    // never overlap. The parentheses keep the OR inside the baby_id condition. Without them, rows
    // of any baby with source 3 would be counted.
    s = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + F_BABY_ID + " = ? AND (" + F_SOURCE_ID + " = 0 OR " + F_SOURCE_ID
        + " = 3)");
    // babyId is bound as text. The INTEGER affinity of baby_id makes "5" compare equal to 5. A
    // null baby id binds NULL, and "= NULL" matches no row, so the count is 0.
    if (babyId == null) {
      s.bindNull(1);
    } else {
      s.bindString(1, babyId);
    }

    long count = s.simpleQueryForLong();
    s.close();
    return count;
  }

  /**
   * Get total number of saved nursing entries for a baby. This is the same as doing a COUNT(_id) query and ra efficiently handled.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param babyId
   *          - ID of the baby.
   * @return The number rows based on the filter. {@link Long}
   */
  public static long getNursingCount(SQLiteOpenHelper helper, String babyId) {
    SQLiteStatement s;

    s = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + F_BABY_ID + " = ? AND (" + F_SOURCE_ID + " = 1 OR " + F_SOURCE_ID
        + " = 2)");
    // Bound the same way as in getFeedCount: text compares by the column's integer affinity, and
    // NULL yields 0.
    if (babyId == null) {
      s.bindNull(1);
    } else {
      s.bindString(1, babyId);
    }

    long count = s.simpleQueryForLong();
    s.close();
    return count;
  }
  
  /**
   * Returns true if the table is empty or false otherwise.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return If the table is empty {@link Boolean}
   */
  public static boolean isTableEmpty(SQLiteOpenHelper helper) {
    // This runs one COUNT query. It returns true only when the table has zero rows, including rows
    // whose is_deleted is set.
    return (getCount(helper, null) == 0);
  }

  /**
   * Find one FeedingTracker by some criteria.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param sortBy
   *          A SQLite sort by statement.
   * @param keysAndValues
   *          A list of columns and values to use in the where statement. findOneBy(helper, sortBy, columnName1, value, columnName2, value ...)
   * @return An FeedingTracker object or null. {@link FeedingTracker}
   */
  public static FeedingTracker findOneBy(SQLiteOpenHelper helper, String sortBy, String... keysAndValues) {
    // keysAndValues must come in column/value pairs; an odd count throws before any query runs.
    // For example, ("baby_id", "5", "source_id", "1") gives two equality conditions with whereArgs
    // ["5", "1"]. Column names go into the SQL text, and only the values are bound. With no pairs
    // the clause is empty and the query has no WHERE, so the first row of the whole table under
    // sortBy comes back.
    if (keysAndValues.length % 2 != 0) {
      throw new RuntimeException("Invalid findOneBy method call on FeedingTracker");
    }
    // Parse key value
    StringBuilder builder = new StringBuilder();
    String[] whereArgs = new String[keysAndValues.length / 2];
    for (int i = 0; i < whereArgs.length; i++) {
      builder.append(String.format((i == 0 ? "%s = ?" : "AND %s = ?"), keysAndValues[i * 2]));
      whereArgs[i] = keysAndValues[i * 2 + 1];
    }
    // A limit of 1 keeps only the first row after sortBy. With a null sortBy, SQLite decides which
    // matching row comes first.
    String limit = "1";
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, builder.toString(), whereArgs, null, null, sortBy, limit);
    try {
      // The FeedingTracker is built while the cursor is still open, because hydrate throws on a
      // closed cursor. The finally block closes the cursor afterwards. If a row fails to load, the
      // exception leaves this method and the cursor is still closed.
      if (cursor.moveToFirst()) { return new FeedingTracker(helper, cursor, false); }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * Find multiple FeedingTracker by some criteria.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param sortBy
   *          A SQLite sort by statement.
   * @param keysAndValues
   *          A list of columns and values to use in the where statement. findManyBy(helper, sortBy, columnName1, value, columnName2, value ...)
   * @return A List found FeedingTracker objects. {@link FeedingTracker}
   */
  public static List<FeedingTracker> findManyBy(SQLiteOpenHelper helper, String sortBy, String... keysAndValues) {
    // This uses the same pair rule and clause building as findOneBy, but with no limit.
    if (keysAndValues.length % 2 != 0) {
      throw new RuntimeException("Invalid findManyBy method call on FeedingTracker");
    }
    ArrayList<FeedingTracker> objects = new ArrayList<FeedingTracker>();
    // parse key value
    StringBuilder builder = new StringBuilder();
    String[] whereArgs = new String[keysAndValues.length / 2];
    for (int i = 0; i < whereArgs.length; i++) {
      builder.append(String.format((i == 0 ? "%s = ?" : "AND %s = ?"), keysAndValues[i * 2]));
      whereArgs[i] = keysAndValues[i * 2 + 1];
    }
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, builder.toString(), whereArgs, null, null, sortBy);
    try {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          // Each object is built from the current row before moveToNext, since hydrate reads only
          // the row the cursor is on.
          objects.add(new FeedingTracker(helper, cursor, false));
          cursor.moveToNext();
        }
      }
    } finally {
      cursor.close();
    }
    return objects;
  }

  /**
   * Deletes feeding_trackers by id. This function is designed to perform batch deletions of this object.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param id
   *          - The primary key ID of the deleted object.
   * @param invertSelection
   *          - If true then ALL feeding_trackers except the one with this ID are deleted.
   * 
   * @return The number of rows affected.
   */
  public static int deleteById(SQLiteOpenHelper helper, long id, boolean invertSelection) {
    // The id is written into the clause as a number. With invertSelection true, id 7 gives "_id <>
    // 7", which deletes every other row and keeps row 7.
    return helper.getWritableDatabase().delete(TABLE_NAME, F__ID + ((invertSelection) ? " <> " : " = ") + id, null);
  }

  /**
   * Deletes feeding_trackers by id. This function is designed to perform batch deletions of this object.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param ids
   *          - This is a list of primary key ids.
   * @param invertSelection
   *          - If true then ALL feeding_trackers not in the list of IDs are deleted.
   * 
   * @return The number of rows affected.
   */
  public static int deleteByIds(SQLiteOpenHelper helper, List<Long> ids, boolean invertSelection) {

    // This builds a comma-separated list. For example, [4, 7, 9] gives "_id IN (4, 7, 9)", or "_id
    // NOT IN (4, 7, 9)" when inverted. An empty list gives "IN ()", which SQLite treats as
    // matching nothing. Nothing is deleted then, or every row is deleted when inverted. Duplicate
    // ids do no harm in an IN list.
    String idsString = EMPTY_STRING;
    for (int i = 0; i < ids.size(); i++) {
      // The empty check finds the first id, so no leading comma is written.
      if (idsString.equals(EMPTY_STRING)) {
        idsString = String.valueOf(ids.get(i));
      } else {
        idsString += ", " + String.valueOf(ids.get(i));
      }
    }

    return helper.getWritableDatabase().delete(TABLE_NAME, F__ID + ((invertSelection) ? " NOT" : EMPTY_STRING) + " IN (" + idsString + ")", null);
  }

  /**
   * Deletes feeding_trackers where a specific SQLite where clause.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param whereClause
   *          - The where clause to use in this query. DO NOT pre-extract any user input strings.
   * 
   * @return The number of rows affected.
   */
  public static int deleteWhere(SQLiteOpenHelper helper, String whereClause) {
    // A null whereClause deletes every row in the table.
    return deleteWhere(helper, whereClause, null);
  }

  /**
   * Deletes feeding_trackers where a specific SQLite where clause.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param whereClause
   *          - The where clause to use in this query. DO NOT pre-extract any user input strings.
   * 
   * @param whereArgs
   *          - Arguments to be passed in.
   * @return The number of rows affected.
   */
  public static int deleteWhere(SQLiteOpenHelper helper, String whereClause, String[] whereArgs) {
    return helper.getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
  }

  /**
   * Finds and returns all model objects in the entire table.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param sortBy
   *          - A SQLite sort by statement.
   * @return A List all {@link FeedingTracker} objects in the database.
   */
  public static List<FeedingTracker> findAllObjects(SQLiteOpenHelper helper, String sortBy) {
    ArrayList<FeedingTracker> feedingTrackers = new ArrayList<FeedingTracker>();
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, sortBy);
    try {
      // For an empty result, moveToFirst fails and isAfterLast is true, so the early return hands
      // back the empty list. The finally block still closes the cursor.
      cursor.moveToFirst();
      if (cursor.isAfterLast()) { return feedingTrackers; }
      while (!cursor.isAfterLast()) {
        FeedingTracker feedingTracker = new FeedingTracker(helper, cursor, false);
        feedingTrackers.add(feedingTracker);
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }
    return feedingTrackers;
  }

  /**
   * Finds one {@link FeedingTracker} by F_BABY_ID. NULL if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return One {@link FeedingTracker} object in the DB by the F_BABY_ID. NULL if none is found.
   */
  public static FeedingTracker findOneByBabyId(SQLiteOpenHelper helper, int babyId) {
    // babyId is an int, so it goes into the clause as a plain number. With no sortBy, SQLite
    // decides which of several matches is returned.
    String whereClause = F_BABY_ID + " = " + babyId;
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, null);
    try {
      if (cursor.moveToFirst()) { return new FeedingTracker(helper, cursor, false); }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * Finds many {@link FeedingTracker} by F_BABY_ID. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return Many {@link FeedingTracker} objects in the DB by the F_BABY_ID.
   */
  public static List<FeedingTracker> findManyByBabyId(SQLiteOpenHelper helper, int babyId) {
    return findManyByBabyId(helper, babyId, null);
  }

  /**
   * Finds many {@link FeedingTracker} by F_BABY_ID. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param sortBy
   *          - The table field name to sort by. Doesn't have to be a class variable, but has to be a column in this table. Warning, using this incorrectly
   *          can result in a SQL error being thrown.
   * @return Many {@link FeedingTracker} objects in the DB by the F_BABY_ID.
   */
  public static List<FeedingTracker> findManyByBabyId(SQLiteOpenHelper helper, int babyId, String sortBy) {
    List<FeedingTracker> all = new ArrayList<FeedingTracker>();
    // sortBy is passed as the ORDER BY text; null leaves the order to SQLite.
    String whereClause = F_BABY_ID + " = " + babyId;
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, sortBy);
    try {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          all.add(new FeedingTracker(helper, cursor, false));
          cursor.moveToNext();
        }
      }
    } finally {
      cursor.close();
    }
    return all;
  }

  /**
   * Deletes {@link FeedingTracker} by F_BABY_ID.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param babyId
   *          - Value for F_BABY_ID.
   * @return The number of rows affected.
   */
  public static int deleteByBabyId(SQLiteOpenHelper helper, int babyId) {
    String whereClause = F_BABY_ID + " = " + babyId;
    return helper.getWritableDatabase().delete(TABLE_NAME, whereClause, null);
  }

  /**
   * Finds one {@link FeedingTracker} by F_SOURCE_ID. NULL if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return One {@link FeedingTracker} object in the DB by the F_SOURCE_ID. NULL if none is found.
   */
  public static FeedingTracker findOneBySourceId(SQLiteOpenHelper helper, int sourceId) {
    String whereClause = F_SOURCE_ID + " = " + sourceId;
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, null);
    try {
      if (cursor.moveToFirst()) { return new FeedingTracker(helper, cursor, false); }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * Finds many {@link FeedingTracker} by F_SOURCE_ID. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return Many {@link FeedingTracker} objects in the DB by the F_SOURCE_ID.
   */
  public static List<FeedingTracker> findManyBySourceId(SQLiteOpenHelper helper, int sourceId) {
    return findManyBySourceId(helper, sourceId, null);
  }

  /**
   * Finds many {@link FeedingTracker} by F_SOURCE_ID. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param sortBy
   *          - The table field name to sort by. Doesn't have to be a class variable, but has to be a column in this table. Warning, using this incorrectly
   *          can result in a SQL error being thrown.
   * @return Many {@link FeedingTracker} objects in the DB by the F_SOURCE_ID.
   */
  public static List<FeedingTracker> findManyBySourceId(SQLiteOpenHelper helper, int sourceId, String sortBy) {
    List<FeedingTracker> all = new ArrayList<FeedingTracker>();
    String whereClause = F_SOURCE_ID + " = " + sourceId;
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, sortBy);
    try {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          all.add(new FeedingTracker(helper, cursor, false));
          cursor.moveToNext();
        }
      }
    } finally {
      cursor.close();
    }
    return all;
  }

  /**
   * Deletes {@link FeedingTracker} by F_SOURCE_ID.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param sourceId
   *          - Value for F_SOURCE_ID.
   * @return The number of rows affected.
   */
  public static int deleteBySourceId(SQLiteOpenHelper helper, int sourceId) {
    String whereClause = F_SOURCE_ID + " = " + sourceId;
    return helper.getWritableDatabase().delete(TABLE_NAME, whereClause, null);
  }

  /**
   * Finds one {@link FeedingTracker} by F_NOTES. NULL if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return One {@link FeedingTracker} object in the DB by the F_NOTES. NULL if none is found.
   */
  public static FeedingTracker findOneByNotes(SQLiteOpenHelper helper, String notes) {
    // Notes are bound as an argument, so quotes inside the text need no escaping. Only an exact
    // match is found.
    String whereClause = F_NOTES + " = ?";
    String whereArgs[] = { notes };
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, whereArgs, null, null, null);
    try {
      if (cursor.moveToFirst()) { return new FeedingTracker(helper, cursor, false); }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * Finds many {@link FeedingTracker} by F_NOTES. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return Many {@link FeedingTracker} objects in the DB by the F_NOTES.
   */
  public static List<FeedingTracker> findManyByNotes(SQLiteOpenHelper helper, String notes) {
    return findManyByNotes(helper, notes, null);
  }

  /**
   * Finds many {@link FeedingTracker} by F_NOTES. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param sortBy
   *          - The table field name to sort by. Doesn't have to be a class variable, but has to be a column in this table. Warning, using this incorrectly
   *          can result in a SQL error being thrown.
   * @return Many {@link FeedingTracker} objects in the DB by the F_NOTES.
   */
  public static List<FeedingTracker> findManyByNotes(SQLiteOpenHelper helper, String notes, String sortBy) {
    List<FeedingTracker> all = new ArrayList<FeedingTracker>();
    String whereClause = F_NOTES + " = ?";
    String whereArgs[] = { notes };

    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, whereArgs, null, null, sortBy);
    try {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          all.add(new FeedingTracker(helper, cursor, false));
          cursor.moveToNext();
        }
      }
    } finally {
      cursor.close();
    }
    return all;
  }

  /**
   * Deletes {@link FeedingTracker} by F_NOTES.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param notes
   *          - Value for F_NOTES.
   * @return The number of rows affected.
   */
  public static int deleteByNotes(SQLiteOpenHelper helper, String notes) {
    String whereClause = F_NOTES + " = ?";
    String[] whereArgs = { notes };
    return helper.getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
  }

  /**
   * Finds one {@link FeedingTracker} by F_FEEDING_UNIT. NULL if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return One {@link FeedingTracker} object in the DB by the F_FEEDING_UNIT. NULL if none is found.
   */
  public static FeedingTracker findOneByFeedingUnit(SQLiteOpenHelper helper, int feedingUnit) {
    String whereClause = F_FEEDING_UNIT + " = " + feedingUnit;
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, null);
    try {
      if (cursor.moveToFirst()) { return new FeedingTracker(helper, cursor, false); }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * Finds many {@link FeedingTracker} by F_FEEDING_UNIT. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return Many {@link FeedingTracker} objects in the DB by the F_FEEDING_UNIT.
   */
  public static List<FeedingTracker> findManyByFeedingUnit(SQLiteOpenHelper helper, int feedingUnit) {
    return findManyByFeedingUnit(helper, feedingUnit, null);
  }

  /**
   * Finds many {@link FeedingTracker} by F_FEEDING_UNIT. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param sortBy
   *          - The table field name to sort by. Doesn't have to be a class variable, but has to be a column in this table. Warning, using this incorrectly
   *          can result in a SQL error being thrown.
   * @return Many {@link FeedingTracker} objects in the DB by the F_FEEDING_UNIT.
   */
  public static List<FeedingTracker> findManyByFeedingUnit(SQLiteOpenHelper helper, int feedingUnit, String sortBy) {
    List<FeedingTracker> all = new ArrayList<FeedingTracker>();
    String whereClause = F_FEEDING_UNIT + " = " + feedingUnit;
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, sortBy);
    try {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          all.add(new FeedingTracker(helper, cursor, false));
          cursor.moveToNext();
        }
      }
    } finally {
      cursor.close();
    }
    return all;
  }

  /**
   * Deletes {@link FeedingTracker} by F_FEEDING_UNIT.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param feedingUnit
   *          - Value for F_FEEDING_UNIT.
   * @return The number of rows affected.
   */
  public static int deleteByFeedingUnit(SQLiteOpenHelper helper, int feedingUnit) {
    String whereClause = F_FEEDING_UNIT + " = " + feedingUnit;
    return helper.getWritableDatabase().delete(TABLE_NAME, whereClause, null);
  }

  /**
   * Finds one {@link FeedingTracker} by F_BOTTLE_CONTENTS_ID. NULL if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return One {@link FeedingTracker} object in the DB by the F_BOTTLE_CONTENTS_ID. NULL if none is found.
   */
  public static FeedingTracker findOneByBottleContentsId(SQLiteOpenHelper helper, int bottleContentsId) {
    String whereClause = F_BOTTLE_CONTENTS_ID + " = " + bottleContentsId;
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, null);
    try {
      if (cursor.moveToFirst()) { return new FeedingTracker(helper, cursor, false); }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * Finds many {@link FeedingTracker} by F_BOTTLE_CONTENTS_ID. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return Many {@link FeedingTracker} objects in the DB by the F_BOTTLE_CONTENTS_ID.
   */
  public static List<FeedingTracker> findManyByBottleContentsId(SQLiteOpenHelper helper, int bottleContentsId) {
    return findManyByBottleContentsId(helper, bottleContentsId, null);
  }

  /**
   * Finds many {@link FeedingTracker} by F_BOTTLE_CONTENTS_ID. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param sortBy
   *          - The table field name to sort by. Doesn't have to be a class variable, but has to be a column in this table. Warning, using this incorrectly
   *          can result in a SQL error being thrown.
   * @return Many {@link FeedingTracker} objects in the DB by the F_BOTTLE_CONTENTS_ID.
   */
  public static List<FeedingTracker> findManyByBottleContentsId(SQLiteOpenHelper helper, int bottleContentsId, String sortBy) {
    List<FeedingTracker> all = new ArrayList<FeedingTracker>();
    String whereClause = F_BOTTLE_CONTENTS_ID + " = " + bottleContentsId;
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, sortBy);
    try {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          all.add(new FeedingTracker(helper, cursor, false));
          cursor.moveToNext();
        }
      }
    } finally {
      cursor.close();
    }
    return all;
  }

  /**
   * Deletes {@link FeedingTracker} by F_BOTTLE_CONTENTS_ID.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param bottleContentsId
   *          - Value for F_BOTTLE_CONTENTS_ID.
   * @return The number of rows affected.
   */
  public static int deleteByBottleContentsId(SQLiteOpenHelper helper, int bottleContentsId) {
    String whereClause = F_BOTTLE_CONTENTS_ID + " = " + bottleContentsId;
    return helper.getWritableDatabase().delete(TABLE_NAME, whereClause, null);
  }

  /**
   * Finds one {@link FeedingTracker} by F_CONSUMED_QUANTITY. NULL if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return One {@link FeedingTracker} object in the DB by the F_CONSUMED_QUANTITY. NULL if none is found.
   */
  public static FeedingTracker findOneByConsumedQuantity(SQLiteOpenHelper helper, double consumedQuantity) {
    // The double is quoted as text; for example, 2.5 gives "consumed_quantity = '2.5'". The REAL
    // affinity of the column turns '2.5' into a number for the comparison. Only an exactly equal
    // stored value matches, so 0.1 + 0.2 does not find a stored 0.3.
    String whereClause = F_CONSUMED_QUANTITY + " = '" + consumedQuantity + "'";
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, null);
    try {
      if (cursor.moveToFirst()) { return new FeedingTracker(helper, cursor, false); }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * Finds many {@link FeedingTracker} by F_CONSUMED_QUANTITY. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return Many {@link FeedingTracker} objects in the DB by the F_CONSUMED_QUANTITY.
   */
  public static List<FeedingTracker> findManyByConsumedQuantity(SQLiteOpenHelper helper, double consumedQuantity) {
    return findManyByConsumedQuantity(helper, consumedQuantity, null);
  }

  /**
   * Finds many {@link FeedingTracker} by F_CONSUMED_QUANTITY. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param sortBy
   *          - The table field name to sort by. Doesn't have to be a class variable, but has to be a column in this table. Warning, using this incorrectly
   *          can result in a SQL error being thrown.
   * @return Many {@link FeedingTracker} objects in the DB by the F_CONSUMED_QUANTITY.
   */
  public static List<FeedingTracker> findManyByConsumedQuantity(SQLiteOpenHelper helper, double consumedQuantity, String sortBy) {
    List<FeedingTracker> all = new ArrayList<FeedingTracker>();
    String whereClause = F_CONSUMED_QUANTITY + " = '" + consumedQuantity + "'";
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, sortBy);
    try {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          all.add(new FeedingTracker(helper, cursor, false));
          cursor.moveToNext();
        }
      }
    } finally {
      cursor.close();
    }
    return all;
  }

  /**
   * Deletes {@link FeedingTracker} by F_CONSUMED_QUANTITY.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param consumedQuantity
   *          - Value for F_CONSUMED_QUANTITY.
   * @return The number of rows affected.
   */
  public static int deleteByConsumedQuantity(SQLiteOpenHelper helper, double consumedQuantity) {
    String whereClause = F_CONSUMED_QUANTITY + " = '" + consumedQuantity + "'";
    return helper.getWritableDatabase().delete(TABLE_NAME, whereClause, null);
  }

  /**
   * Finds one {@link FeedingTracker} by F_BOTTLE_QUANTITY. NULL if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return One {@link FeedingTracker} object in the DB by the F_BOTTLE_QUANTITY. NULL if none is found.
   */
  public static FeedingTracker findOneByBottleQuantity(SQLiteOpenHelper helper, double bottleQuantity) {
    // This quotes the double the same way as the consumed_quantity finders, and needs the same
    // exact equality.
    String whereClause = F_BOTTLE_QUANTITY + " = '" + bottleQuantity + "'";
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, null);
    try {
      if (cursor.moveToFirst()) { return new FeedingTracker(helper, cursor, false); }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * Finds many {@link FeedingTracker} by F_BOTTLE_QUANTITY. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @return Many {@link FeedingTracker} objects in the DB by the F_BOTTLE_QUANTITY.
   */
  public static List<FeedingTracker> findManyByBottleQuantity(SQLiteOpenHelper helper, double bottleQuantity) {
    return findManyByBottleQuantity(helper, bottleQuantity, null);
  }

  /**
   * Finds many {@link FeedingTracker} by F_BOTTLE_QUANTITY. An empty list is returned if none is found.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param sortBy
   *          - The table field name to sort by. Doesn't have to be a class variable, but has to be a column in this table. Warning, using this incorrectly
   *          can result in a SQL error being thrown.
   * @return Many {@link FeedingTracker} objects in the DB by the F_BOTTLE_QUANTITY.
   */
  public static List<FeedingTracker> findManyByBottleQuantity(SQLiteOpenHelper helper, double bottleQuantity, String sortBy) {
    List<FeedingTracker> all = new ArrayList<FeedingTracker>();
    String whereClause = F_BOTTLE_QUANTITY + " = '" + bottleQuantity + "'";
    Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, null, null, null, sortBy);
    try {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          all.add(new FeedingTracker(helper, cursor, false));
          cursor.moveToNext();
        }
      }
    } finally {
      cursor.close();
    }
    return all;
  }

  /**
   * Deletes {@link FeedingTracker} by F_BOTTLE_QUANTITY.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param bottleQuantity
   *          - Value for F_BOTTLE_QUANTITY.
   * @return The number of rows affected.
   */
  public static int deleteByBottleQuantity(SQLiteOpenHelper helper, double bottleQuantity) {
    String whereClause = F_BOTTLE_QUANTITY + " = '" + bottleQuantity + "'";
    return helper.getWritableDatabase().delete(TABLE_NAME, whereClause, null);
  }

  /**
   * Updates the baby id field in various feedlogs.
   * 
   * @param helper
   *          - An instance of {@link SQLiteOpenHelper} used to access the database.
   * @param newBabyId
   *          - The new Baby ID.
   * @param oldBabyId
   *          - The old Baby ID.
   */
  public static void updateBabyId(SQLiteOpenHelper helper, int newBabyId, int oldBabyId) {
    ContentValues newValue = new ContentValues();
    newValue.put(F_BABY_ID, newBabyId);
    // Every row with oldBabyId moves to newBabyId; when none has it, nothing changes. Only baby_id
    // is written, and dirty and is_deleted keep their values.
    helper.getWritableDatabase().update(TABLE_NAME, newValue, F_BABY_ID + " = " + oldBabyId, null);
  }

  /**
   * Like every setter, this marks the object dirty. hydrate(Cursor) relies on clearing that flag
   * after all fields are set.
   */
  public void setEntryDate(long entryDate) {
    mEntryDate = entryDate;
    setIsDirty(true);
  }

  /**
   * Get the value for F_BABY_ID.
   * 
   * @return Current value or default. {@link int}
   */
  public int getBabyId() {
    return mBabyId;
  }

  /**
   * Set the value for F_BABY_ID.
   * 
   * @param babyId
   *          - New value for F_BABY_ID
   */
  public void setBabyId(int babyId) {
    mBabyId = babyId;
    setIsDirty(true);
  }

  /**
   * This stores getTime() in millis. A null Date throws NullPointerException.
   */
  public void setEntryDate(Date entryDate) {
    setEntryDate(entryDate.getTime());
  }

  /**
   * Get the value for F_FEEDING_START.
   * 
   * @return Current value or default. {@link long}
   */
  public long getFeedingStart() {
    return mFeedingStart;
  }

  /**
   * Get the value for F_FEEDING_START.
   * 
   * @return Current value or default. {@link Date}
   */
  public Date getFeedingStartAsDate() {
    // Each call returns a new Date, so changing it does not alter this object.
    return new Date(mFeedingStart);
  }

  /**
   * Get the value for F_FEEDING_START.
   * 
   * @return Current value or default. {@link String}
   */
  public String getFeedingStartAsString() {
    return formatSQLDate(mFeedingStart);
  }

  /**
   * Set the value for F_FEEDING_START.
   * 
   * @param feedingStart
   *          - New value for F_FEEDING_START
   */
  public void setFeedingStart(long feedingStart) {
    mFeedingStart = feedingStart;
    setIsDirty(true);
  }

  /**
   * Set the value for F_FEEDING_START.
   * 
   * @param feedingStart
   *          - New value for F_FEEDING_START
   */
  public void setFeedingStart(Date feedingStart) {
    setFeedingStart(feedingStart.getTime());
  }

  /**
   * Get the value for F_FEEDING_END.
   * 
   * @return Current value or default. {@link long}
   */
  public long getFeedingEnd() {
    return mFeedingEnd;
  }

  /**
   * Get the value for F_FEEDING_END.
   * 
   * @return Current value or default. {@link Date}
   */
  public Date getFeedingEndAsDate() {
    return new Date(mFeedingEnd);
  }

  /**
   * Get the value for F_FEEDING_END.
   * 
   * @return Current value or default. {@link String}
   */
  public String getFeedingEndAsString() {
    return formatSQLDate(mFeedingEnd);
  }

  /**
   * Set the value for F_FEEDING_END.
   * 
   * @param feedingEnd
   *          - New value for F_FEEDING_END
   */
  public void setFeedingEnd(long feedingEnd) {
    mFeedingEnd = feedingEnd;
    setIsDirty(true);
  }

  /**
   * Set the value for F_FEEDING_END.
   * 
   * @param feedingEnd
   *          - New value for F_FEEDING_END
   */
  public void setFeedingEnd(Date feedingEnd) {
    setFeedingEnd(feedingEnd.getTime());
  }

  /**
   * Get the value for F_ALARM_TIME.
   * 
   * @return Current value or default. {@link long}
   */
  public long getAlarmTime() {
    return mAlarmTime;
  }

  /**
   * Get the value for F_ALARM_TIME.
   * 
   * @return Current value or default. {@link Date}
   */
  public Date getAlarmTimeAsDate() {
    return new Date(mAlarmTime);
  }

  /**
   * Get the value for F_ALARM_TIME.
   * 
   * @return Current value or default. {@link String}
   */
  public String getAlarmTimeAsString() {
    return formatSQLDate(mAlarmTime);
  }

  /**
   * Set the value for F_ALARM_TIME.
   * 
   * @param alarmTime
   *          - New value for F_ALARM_TIME
   */
  public void setAlarmTime(long alarmTime) {
    mAlarmTime = alarmTime;
    setIsDirty(true);
  }

  /**
   * Set the value for F_ALARM_TIME.
   * 
   * @param alarmTime
   *          - New value for F_ALARM_TIME
   */
  public void setAlarmTime(Date alarmTime) {
    setAlarmTime(alarmTime.getTime());
  }

  /**
   * Get the value for F_SOURCE_ID.
   * 
   * @return Current value or default. {@link int}
   */
  public int getSourceId() {
    return mSourceId;
  }

  /**
   * Set the value for F_SOURCE_ID.
   * 
   * @param sourceId
   *          - New value for F_SOURCE_ID
   */
  public void setSourceId(int sourceId) {
    mSourceId = sourceId;
    setIsDirty(true);
  }

  /**
   * Get the value for F_BOTTLE_QUANTITY.
   * 
   * @return Current value or default. {@link double}
   */
  public double getBottleQuantity() {
    return mBottleQuantity;
  }

  /**
   * Get the value for F_TOTAL_PAUSE_TIME.
   * 
   * @return Current value or default. {@link double}
   */
  public double getTotalPauseTime() {
    return mTotalPauseTime;
  }

  /**
   * Set the value for F_TOTAL_PAUSE_TIME.
   * 
   * @param totalPause
   *          - New value for F_TOTAL_PAUSE_TIME
   */
  public void setTotalPauseTime(double totalPause) {
    mTotalPauseTime = totalPause;
    setIsDirty(true);
  }

  /**
   * Set the value for F_BOTTLE_QUANTITY.
   * 
   * @param bottleQuantity
   *          - New value for F_BOTTLE_QUANTITY
   */
  public void setBottleQuantity(double bottleQuantity) {
    mBottleQuantity = bottleQuantity;
    setIsDirty(true);
  }

  /**
   * Get the date entry was created.
   * 
   * @return Current value or default. {@link long}
   */
  public long getEntryDate() {
    return mEntryDate;
  }

  /**
   * Get the date entry was created.
   * 
   * @return Current value or default. {@link Date}
   */
  public Date getEntryDateAsDate() {
    return new Date(mEntryDate);
  }

  /**
   * Get the date entry was created.
   * 
   * @return Current value or default. {@link String}
   */
  public String getEntryDateAsString() {
    return formatSQLDate(mEntryDate);
  }

  /**
   * Get the value for F_NOTES.
   * 
   * @return Current value or default. {@link String}
   */
  public String getNotes() {
    return mNotes;
  }

  /**
   * Set the value for F_NOTES.
   * 
   * @param notes
   *          - New value for F_NOTES
   */
  public void setNotes(String notes) {
    mNotes = notes;
    setIsDirty(true);
  }

  /**
   * Get the value for F_FEEDING_UNIT.
   * 
   * @return Current value or default. {@link int}
   */
  public int getFeedingUnit() {
    return mFeedingUnit;
  }

  /**
   * Set the value for F_FEEDING_UNIT.
   * 
   * @param feedingUnit
   *          - New value for F_FEEDING_UNIT
   */
  public void setFeedingUnit(int feedingUnit) {
    mFeedingUnit = feedingUnit;
    setIsDirty(true);
  }

  /**
   * Get the value for F_CONSUMED_QUANTITY.
   * 
   * @return Current value or default. {@link double}
   */
  public double getConsumedQuantity() {
    return mConsumedQuantity;
  }

  /**
   * Set the value for F_CONSUMED_QUANTITY.
   * 
   * @param consumedQuantity
   *          - New value for F_CONSUMED_QUANTITY
   */
  public void setConsumedQuantity(double consumedQuantity) {
    mConsumedQuantity = consumedQuantity;
    setIsDirty(true);
  }

  /**
   * Get the value for F_BOTTLE_CONTENTS_ID.
   * 
   * @return Current value or default. {@link int}
   */
  public int getBottleContentsId() {
    return mBottleContentsId;
  }

  /**
   * Set the value for F_BOTTLE_CONTENTS_ID.
   * 
   * @param bottleContentsId
   *          - New value for F_BOTTLE_CONTENTS_ID
   */
  public void setBottleContentsId(int bottleContentsId) {
    mBottleContentsId = bottleContentsId;
    setIsDirty(true);
  }

  /**
   * 
   * Set the value for F_DIRTY.
   * 
   * @param isDirty
   *          - New value for F_DIRTY
   */
  public void setDirty(int isDirty) {
    // This sets two separate things: mDirty, the dirty column written to the table, and the
    // in-memory changed flag. Even setDirty(0) marks the object as changed.
    mDirty = isDirty;
    setIsDirty(true);
  }

  /**
   * 
   * Get the value for F_DIRTY.
   * 
   * @return Current value or default. {@link int}
   */
  public int getDirty() {
    return mDirty;
  }

  /**
   * Set the value of entry's GUID, the unique PAPI identifier.
   * 
   * @param guid
   *          - New value for F_GUID
   */
  @Override
  public void setGuid(String guid) {
    mGuid = guid;
    setIsDirty(true);
  }

  /**
   * Get the value for GUID.
   * 
   * @return Current value or default. {@link String}
   */
  @Override
  public String getGuid() {
    return mGuid;
  }

  /**
   * Set the value for F_IS_DELETED.
   * 
   * @param isDeleted
   *          - New value for F_IS_DELETED.
   */
  @Override
  public void setIsDeleted(int isDeleted) {
    mIsDeleted = isDeleted;
    setIsDirty(true);
  }

  /**
   * Check to see if the entry is deleted.
   * 
   * @return Current value or default. {@link int}
   */
  @Override
  public int getIsDeleted() {
    return mIsDeleted;
  }

  /**
   * Set the value for F_USER_ID.
   * 
   * @param userId
   *          - New value for F_USER_ID
   */
  @Override
  public void setUserId(String userId) {
    mUserId = userId;
    setIsDirty(true);
  }

  /**
   * Get the value for F_USER_ID.
   * 
   * @return Current value or default. {@link String}
   */
  @Override
  public String getUserId() {
    return mUserId;
  }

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
