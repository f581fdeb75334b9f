package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.Tips;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Generated-style persistence base for the tips table: static schema and query helpers plus
 * per-row fields, with hydration from a cursor or JSON.
 */
public abstract class BaseTips extends PersistentObject
{
  private static final String EMPTY_STRING = "";
  
  private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate Tips from closed cursor.";
  private static final String ERROR_MSG_HYDRATE_NO_AGE_STRING = "Error fetching column 'age_string' from table 'tips'";
  private static final String ERROR_MSG_HYDRATE_NO_DAY = "Error fetching column 'day' from table 'tips'";
  private static final String ERROR_MSG_HYDRATE_NO_TIP = "Error fetching column 'tip' from table 'tips'";
  private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table 'tips'";
  
  public static final String TABLE_NAME = "tips";
  
  public static final String[] ALL_COLUMN_NAMES = new String[]{"_id", "age_string", "day", "tip"};
  
  public static final String F__ID = "_id";
  public static final String F_AGE_STRING = "age_string";
  public static final String F_DAY = "day";
  public static final String F_TIP = "tip";
  
  private static final String CREATE_TABLE_STATEMENT = "CREATE TABLE tips (_id INTEGER PRIMARY KEY, age_string DATETIME, day TEXT, tip TEXT)";
  
  private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM tips";
  
  private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS 'tips';";
  
  /** Create the table. */
  public static void createTable(SQLiteDatabase db)
  {
    // The drop runs first, so calling this on an existing database wipes every tip row.
    db.execSQL(DROP_TABLE_STATEMENT);
    db.execSQL(CREATE_TABLE_STATEMENT);
  }
  
  public static void upgradeTable(SQLiteDatabase db)
  {
    try {
      // The rename must come before createTable, because createTable drops "tips" and would
      // otherwise destroy the rows being migrated.
      db.execSQL(String.format("ALTER TABLE \"%s\" RENAME TO \"%s_old\";",TABLE_NAME,TABLE_NAME));
      String query = String.format("PRAGMA table_info(\"%s_old\");",TABLE_NAME);
      StringBuilder sb = null;
      Cursor c = db.rawQuery(query, null);
      try {
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            // Builds a quoted, comma-separated list of the old columns that the new schema also
            // has, e.g. "_id", "age_string", "day", "tip".
            String column = c.getString(c.getColumnIndexOrThrow("name"));
            if (!Arrays.asList(ALL_COLUMN_NAMES).contains(column)) {
              c.moveToNext();
              continue;
            }
            if (sb == null) {
              sb = new StringBuilder();
            } else {
              sb.append(", ");
            }
            sb.append("\"");
            sb.append(column);
            sb.append("\"");
            c.moveToNext();
          }
        }
      } finally {
        c.close();
      }
      createTable(db);
      if (sb != null) {
        String columns = sb.toString();
        // Copies by column name, using only the columns both schemas share.
        db.execSQL(String.format("INSERT INTO \"%s\" (%s) SELECT %s FROM \"%s_old\";",TABLE_NAME,columns,columns,TABLE_NAME));
        // Only reached after a successful copy; if the table had no columns, tips_old is left in
        // place.
        db.execSQL(String.format("DROP TABLE IF EXISTS \"%s_old\";",TABLE_NAME));
      }
    } catch (Exception ex) {
      // Any failure here leaves tips recreated empty; rows copied so far are not kept, and the
      // renamed table remains.
      ex.printStackTrace();
      // Fall back to a fresh table.
      createTable(db);
    }
  }
  
  // -------------------------------------------------------------------------
  // INSTANCE VARIABLES.
  // -------------------------------------------------------------------------
  
  /** F_AGE_STRING: This is stored in SQLite as time since 1970 in milliseconds. */
  private long mAgeString;
  /** F_DAY */
  private String mDay;
  /** F_TIP */
  private String mTip;

  // -------------------------------------------------------------------------
  // CONSTRUCTORS.
  // -------------------------------------------------------------------------
  
  /** Instantiate a new object by hydrating from the table at the current cursor position. */
  public BaseTips(SQLiteOpenHelper openHelper, Cursor cursor, boolean allowPersistentObjectHydrateException)
  {
    super(openHelper,cursor,allowPersistentObjectHydrateException);
  }
  
  /** Instantiate a new object by looking it up by the given string and hydrating from it. */
  public BaseTips(SQLiteOpenHelper openHelper, String guid, boolean allowPersistentObjectHydrateException)
  {
    super(openHelper,guid,allowPersistentObjectHydrateException);
  }
  
  /** Instantiate a new object by hydrating from a JSON object. */
  public BaseTips(SQLiteOpenHelper openHelper, JSONObject json, boolean allowPersistentObjectHydrateException)
  {
    super(openHelper,json,allowPersistentObjectHydrateException);
  }
  
  /** Instantiate a new object by looking it up by the _id and hydrating from it. */
  public BaseTips(SQLiteOpenHelper openHelper, long id, boolean allowPersistentObjectHydrateException)
  {
    super(openHelper,id,allowPersistentObjectHydrateException);
  }
  
  /** Instantiate a new object to be hydrated by hand later. */
  public BaseTips(SQLiteOpenHelper openHelper)
  {
    super(openHelper);
  }
  
  /** Initialize a new instance's values. */
  @Override
  protected void initNewObject()
  {
    super.initNewObject();
    // New objects start at the epoch (0 ms) with empty rather than null strings.
    this.mAgeString = 0l;
    this.mDay = EMPTY_STRING;
    this.mTip = EMPTY_STRING;
  }
  
  @Override
  public String[] getAllColumnNames()
  {
    return ALL_COLUMN_NAMES;
  }
  
  @Override
  public void hydrate(Cursor c, boolean allowPersistentObjectHydrateException)
  {
    // Attempt to populate the instance value from the cursor
    // based on the current cursor position.
    if (c.isClosed()) {
      throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
    }
    try { // ID
      // With allowPersistentObjectHydrateException true, a missing column only marks the object
      // incomplete and keeps its previous value.
      setId(c.getLong(c.getColumnIndexOrThrow(F__ID)));
    } catch (Exception ex) {
      if (!allowPersistentObjectHydrateException) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID,ex);
      } else {
        setIsComplete(false);
      }
    }
    // Is this a date, time or datetime?
    try { // AGE_STRING_TIME
      // The column is declared DATETIME, but getContentValues writes a long, so either form may be
      // read back here.
      String raw = c.getString(c.getColumnIndexOrThrow(F_AGE_STRING));
      // A null value leaves mAgeString unchanged and does not mark the object incomplete.
      if (raw != null) {
        try { // First, try it as a long.
          setAgeString(Long.parseLong(raw));
        } catch (Exception ex0) { // no.
          try { // Second, try it as a date string.
            setAgeString(SQLITE_DATE_FORMAT.parse(raw));
          } catch (Exception ex1) { // no.
            // If neither parse works, the error is only printed: the value stays unchanged and the
            // object is still counted as complete.
            ex1.printStackTrace();
          }
        }
      }
    } catch (Exception ex) {
      if (!allowPersistentObjectHydrateException) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_AGE_STRING,ex);
      } else {
        setIsComplete(false);
      }
    }
    try { // DAY
      setDay(c.getString(c.getColumnIndexOrThrow(F_DAY)));
    } catch (Exception ex) {
      if (!allowPersistentObjectHydrateException) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DAY,ex);
      } else {
        setIsComplete(false);
      }
    }
    try { // TIP
      setTip(c.getString(c.getColumnIndexOrThrow(F_TIP)));
    } catch (Exception ex) {
      if (!allowPersistentObjectHydrateException) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TIP,ex);
      } else {
        setIsComplete(false);
      }
    }
    // We are not dirty if we were just hydrated from a database row.
    this.setIsDirty(false);
  }
  
  @Override
  public void hydrate(JSONObject json, boolean allowPersistentObjectHydrateException)
  {
    try { // ID
      setId(json.getLong(F__ID));
    } catch (Exception ex) {
      if (!allowPersistentObjectHydrateException) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID,ex);
      } else {
        setIsComplete(false);
      }
    }
    try { // AGE_STRING_TIME
      // Fields are assigned directly, so the dirty flag is set once below rather than by setters;
      // age_string must be a number, not a date string.
      mAgeString = json.getLong(F_AGE_STRING);
    } catch (Exception ex) {
      if (!allowPersistentObjectHydrateException) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_AGE_STRING,ex);
      } else {
        setIsComplete(false);
      }
    }
    try { // DAY
      mDay = json.getString(F_DAY);
    } catch (Exception ex) {
      if (!allowPersistentObjectHydrateException) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DAY,ex);
      } else {
        setIsComplete(false);
      }
    }
    try { // TIP
      mTip = json.getString(F_TIP);
    } catch (Exception ex) {
      if (!allowPersistentObjectHydrateException) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TIP,ex);
      } else {
        setIsComplete(false);
      }
    }
    // Unlike cursor hydration, a JSON-built object is flagged as new and dirty.
    this.setIsDirty(true);
    this.setIsNew(true);
  }
  
  @Override
  public JSONObject getJSONObject()
  {
    try {
      JSONObject json = new JSONObject();
      json.put(F__ID,getId());
      json.put(F_AGE_STRING,mAgeString);
      json.put(F_DAY,mDay);
      json.put(F_TIP,mTip);
      return json;
    } catch (Exception ex) {
      ex.printStackTrace();
      // Checked JSON errors are rethrown unchecked, so callers need no try block.
      throw new RuntimeException(ex);
    }
  }
  
  @Override
  public ContentValues getContentValues()
  {
    // _id is not put; only the three data columns are written.
    ContentValues cv = new ContentValues(3);
    cv.put(F_AGE_STRING,mAgeString);
    cv.put(F_DAY,mDay);
    cv.put(F_TIP,mTip);
    return cv;
  }
  
  /** Get the number of Tips objects in the SQLite table. */
  public static long getCount(SQLiteOpenHelper openHelper)
  {
    return getCount(openHelper,null);
  }
  
  /** Get the number of Tips objects satisfying the given where clause in the SQLite table. */
  public static long getCount(SQLiteOpenHelper openHelper, String where)
  {
    long result;
    SQLiteStatement s;
    if (where == null) { // There is no where clause.
      s = openHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
    } else {
      // The where text is appended verbatim after " WHERE " with no bound arguments.
      s = openHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + where);
    }
    result = s.simpleQueryForLong();
    s.close();
    return result;
  }
  
  /** Return true if the table is empty. */
  public static boolean isTableEmpty(SQLiteOpenHelper openHelper)
  {
    return (getCount(openHelper,null) == 0);
  }
  
  /** Find one instance by the given pair set of field name and value. */
  public static Tips findOneBy(SQLiteOpenHelper openHelper, String orderBy, String... clause)
  {
    Tips result = null;
    // Ensure both key and values are present.
    if (clause.length % 2 != 0) {
      // Arguments come in name/value pairs, e.g. ("day", "3") gives where "day = ?" with args
      // {"3"}; an odd count cannot be paired.
      throw new RuntimeException("Invalid findOneBy method call on Tips");
    }
    // Process the 'where' param.
    StringBuilder w = new StringBuilder();
    String[] whereArgs = new String[clause.length/2];
    for (int p = 0; p < whereArgs.length; p++) {
      w.append(String.format((p == 0 ? "%s = ?" : "AND %s = ?"),clause[p*2]));
      whereArgs[p] = clause[(p*2)+1];
    }
    Cursor cursor = openHelper.getReadableDatabase()
      .query(TABLE_NAME,ALL_COLUMN_NAMES,w.toString(),whereArgs,
        null,null,orderBy,"1"); // Only 1!
    try {
      if (cursor.moveToFirst()) { // one object
        // Passing false means any unreadable column throws instead of giving a partial object.
        result = new Tips(openHelper,cursor,false);
      }
    } finally {
      cursor.close();
    }
    return result;
  }
  
  /** Find many instance by the given pair set of field name and value. */
  public static List<Tips> findManyBy(SQLiteOpenHelper openHelper, String orderBy, String... clause)
  {
    Tips temp;
    // Ensure both key and values are present.
    if (clause.length % 2 != 0) {
      throw new RuntimeException("Invalid findManyBy method call on Tips");
    }
    // Process the 'where' param.
    StringBuilder w = new StringBuilder();
    // With no pairs the where string is empty and every row is returned.
    String[] whereArgs = new String[clause.length/2];
    for (int p = 0; p < whereArgs.length; p++) {
      w.append(String.format((p == 0 ? "%s = ?" : "AND %s = ?"),clause[p*2]));
      whereArgs[p] = clause[(p*2)+1];
    }
    List<Tips> result = new ArrayList<Tips>();
    Cursor cursor = openHelper.getReadableDatabase()
      .query(TABLE_NAME,ALL_COLUMN_NAMES,w.toString(),whereArgs,
        null,null,orderBy);
    try {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          temp = new Tips(openHelper,cursor,false);
          result.add(temp);
          cursor.moveToNext();
        }
      }
    } finally {
      cursor.close();
    }
    return result;
  }
  
  /** Delete all rows where _id = [given id]. Return the number of rows deleted. */
  public static int deleteById(SQLiteOpenHelper openHelper, long id, boolean negate)
  {
    // With negate, e.g. id 5 gives "_id <> 5", deleting every row except that one.
    String where = F__ID + (negate ? " <> " : " = ") + id;
    return openHelper.getWritableDatabase().delete(TABLE_NAME,where,null);
  }
  
  /** Delete all rows where _id [NOT] IN list of ids.
      Return the number of rows deleted. */
  public static int deleteByIds(SQLiteOpenHelper openHelper, List<Long> ids, boolean negate)
  {
    String idList = "";
    for (int i = 0; i < ids.size(); i++) {
      if (!idList.equals("")) {
        idList += ", ";
      }
      idList += String.valueOf(ids.get(i));
    }
    // For ids [1, 2] this gives "_id IN (1, 2)", or "_id NOT IN (1, 2)" when negated.
    String where = F__ID + (negate ? " NOT" : "") + " IN (" + idList + ")";
    return openHelper.getWritableDatabase().delete(TABLE_NAME,where,null);
  }
  
  /** Run a DELETE for Tips objects with the given where clause. */
  public static int deleteWhere(SQLiteOpenHelper openHelper, String where)
  {
    return deleteWhere(openHelper,where,null);
  }
    
  /** Run a DELETE for Tips objects with the given where clause. */
  public static int deleteWhere(SQLiteOpenHelper openHelper, String where, String[] whereArgs)
  {
    // A null where deletes all rows, as SQLiteDatabase.delete does.
    return openHelper.getWritableDatabase().delete(TABLE_NAME,where,whereArgs);
    }
    
  /** Select all rows from the local SQLite table. */
  public static List<Tips> findAllObjects(SQLiteOpenHelper openHelper, String orderBy)
  {
    Tips temp;
    Cursor cursor = openHelper.getReadableDatabase()
      .query(TABLE_NAME,ALL_COLUMN_NAMES,null,null,null,null,orderBy);
    try {
      cursor.moveToFirst();
      // An empty table yields null here, not an empty list as the findManyBy methods return.
      if (cursor.isAfterLast()) {
        return null;
      }
      List<Tips> items = new ArrayList<Tips>();
      while (!cursor.isAfterLast()) {
        temp = new Tips(openHelper, cursor, false);
        items.add(temp);
        cursor.moveToNext();
      }
      return items;
    } finally {
      cursor.close();
    }
  }
  
  /** Get the value F_AGE_STRING for this object. */
  public long getAgeString()
  {
    return mAgeString;
  }
  
  /** Return F_AGE_STRING as a Date. */
  public Date getAgeStringAsDate()
  {
    // The default of 0 gives the 1970 epoch instant.
    return new Date(mAgeString);
  }
  
  /** Format the time since 1970 in milliseconds stored by F_AGE_STRING and return
   * it as an SQLite Date string. */
  public String getAgeStringAsString()
  {
    return formatSQLDate(mAgeString);
  }
  
  /** Set the value F_AGE_STRING for this object. */
  public void setAgeString(long ageString)
  {
    mAgeString = ageString;
    this.setIsDirty(true);
  }
  
  /** Set the value F_AGE_STRING as a Date for this object. */
  public void setAgeString(Date ageString)
  {
    // ageString must be non-null; it is stored as epoch milliseconds.
    this.setAgeString(ageString.getTime());
  }
  
  /** Get the value F_DAY for this object. */
  public String getDay()
  {
    return mDay;
  }
  
  /** Set the value F_DAY for this object. */
  public void setDay(String day)
  {
    mDay = day;
    this.setIsDirty(true);
  }
  
  /** Find one instance by the given field day. */
  public static Tips findOneByDay(SQLiteOpenHelper openHelper, String day)
  {
    Tips result = null;
    // Search for the object by day.
    Cursor cursor = openHelper.getReadableDatabase()
        .query(TABLE_NAME,ALL_COLUMN_NAMES,F_DAY + " = ?",
              new String[]{day},null,null,null);
    try {
      if (cursor.moveToFirst()) { // one object
        result = new Tips(openHelper,cursor,false);
      }
    } finally {
      cursor.close();
    }
    return result;
  }
  
  /** Find many instance by the given field day. */
  public static List<Tips> findManyByDay(SQLiteOpenHelper openHelper, String day)
  {
    return findManyByDay(openHelper,day,null);
  }
  
  /** Find many instance by the given field day. */
  public static List<Tips> findManyByDay(SQLiteOpenHelper openHelper, String day, String orderBy)
  {
    Tips temp;
    List<Tips> result;
    // Search for all objects with the given day.
    Cursor cursor = openHelper.getReadableDatabase()
        .query(TABLE_NAME,ALL_COLUMN_NAMES,F_DAY + " = ?",
              new String[]{day},null,null,orderBy);
    try {
      result = new ArrayList<Tips>();
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          temp = new Tips(openHelper,cursor,false);
          result.add(temp);
          cursor.moveToNext();
        }
      }
    } finally {
      cursor.close();
    }
    return result;
  }
  
  /** Delete all rows where day = [given day]. Return the number of rows deleted. */
  public static int deleteByDay(SQLiteOpenHelper openHelper, String day)
  {
    int numberDeleted = openHelper.getWritableDatabase()
        .delete(TABLE_NAME,F_DAY + " = ?",new String[]{day});
    return numberDeleted;
  }
  
  /** Get the value F_TIP for this object. */
  public String getTip()
  {
    return mTip;
  }
  
  /** Set the value F_TIP for this object. */
  public void setTip(String tip)
  {
    mTip = tip;
    this.setIsDirty(true);
  }
  
  /** Find one instance by the given field tip. */
  public static Tips findOneByTip(SQLiteOpenHelper openHelper, String tip)
  {
    Tips result = null;
    // Search for the object by tip.
    Cursor cursor = openHelper.getReadableDatabase()
        .query(TABLE_NAME,ALL_COLUMN_NAMES,F_TIP + " = ?",
              new String[]{tip},null,null,null);
    try {
      if (cursor.moveToFirst()) { // one object
        result = new Tips(openHelper,cursor,false);
      }
    } finally {
      cursor.close();
    }
    return result;
  }
  
  /** Find many instance by the given field tip. */
  public static List<Tips> findManyByTip(SQLiteOpenHelper openHelper, String tip)
  {
    return findManyByTip(openHelper,tip,null);
  }
  
  /** Find many instance by the given field tip. */
  public static List<Tips> findManyByTip(SQLiteOpenHelper openHelper, String tip, String orderBy)
  {
    Tips temp;
    List<Tips> result;
    // Search for all objects with the given tip.
    Cursor cursor = openHelper.getReadableDatabase()
        .query(TABLE_NAME,ALL_COLUMN_NAMES,F_TIP + " = ?",
              new String[]{tip},null,null,orderBy);
    try {
      result = new ArrayList<Tips>();
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          temp = new Tips(openHelper,cursor,false);
          result.add(temp);
          cursor.moveToNext();
        }
      }
    } finally {
      cursor.close();
    }
    return result;
  }
  
  /** Delete all rows where tip = [given tip]. Return the number of rows deleted. */
  public static int deleteByTip(SQLiteOpenHelper openHelper, String tip)
  {
    int numberDeleted = openHelper.getWritableDatabase()
        .delete(TABLE_NAME,F_TIP + " = ?",new String[]{tip});
    return numberDeleted;
  }
  
  @Override
  public String getCreateTableStatement() { return CREATE_TABLE_STATEMENT; }
  
  @Override
  public String getTableName() { return TABLE_NAME; }
  
  @Override
  public String getIdColumnName() { return F__ID; }
}
