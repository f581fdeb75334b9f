/*
 * Maps rows of the deleted_babies table, each holding an id, a username and a dependent id, onto
 * objects built on PersistentObject. An object can be loaded from a cursor or from JSON, and
 * written out as JSON or as ContentValues. Static helpers create and rebuild the table, count rows
 * and fetch one row by column and value pairs. Loading from a cursor leaves the object clean
 * because it matches the stored row. Loading from JSON marks it dirty and new, and every setter
 * marks it dirty.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.DeletedBabies;

import org.json.JSONObject;

public abstract class BaseDeletedBabies extends PersistentObject{
  private String mUsername;
  /**
   * Every statement built here, including the create, count, rebuild and lookup statements, takes
   * the table name from TABLE_NAME.
   */
  private String mDependentId;  public static final String TABLE_NAME = "deleted_babies";
  /**
   * With IF NOT EXISTS, createTable does nothing once the table exists, so calling it again leaves
   * existing rows in place.
   */
  private static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, username TEXT, dependent_id TEXT)";
  private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate DeletedBabies from closed cursor.";
  private static final String ERROR_MSG_HYDRATE_NO_USERNAME = "Error fetching column 'username' from table '" + TABLE_NAME + "'";
  private static final String ERROR_MSG_HYDRATE_NO_DEPENDENT_ID = "Error fetching column 'dependent_id' from table '" + TABLE_NAME + "'";
  public static final String F__ID = "_id";
  public static final String F_USERNAME = "username";
  /**
   * getCount adds " WHERE " plus its criteria to the end of this statement.
   */
  public static final String F_DEPENDENT_ID = "dependent_id";  private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM " + TABLE_NAME;
  public BaseDeletedBabies(SQLiteOpenHelper helper, Cursor c, boolean allowIncomplete) {
    super(helper, c, allowIncomplete);
  }

  public BaseDeletedBabies(SQLiteOpenHelper helper, String id, boolean allowIncomplete) {
    super(helper, id, allowIncomplete);
  }

  public BaseDeletedBabies(SQLiteOpenHelper helper, JSONObject json, boolean allowIncomplete) {
    super(helper, json, allowIncomplete);
  }

  public BaseDeletedBabies(SQLiteOpenHelper helper, long id, boolean allowIncomplete) {
    super(helper, id, allowIncomplete);
  }

  public BaseDeletedBabies(SQLiteOpenHelper helper) {
    super(helper);
  }

  @Override
  protected void initNewObject() {
    // A new object starts with an empty username and a null dependent id. The null is later
    // written as JSON null and as SQL NULL.
    super.initNewObject();
    mUsername = "";
    mDependentId = null;
  }

  public static void createTable(SQLiteDatabase db) {
    db.execSQL(CREATE_TABLE_STATEMENT);
  }
  

  public static void upgradeTable(SQLiteDatabase db, int version) {
  }
  
  private static void upgradeTable(SQLiteDatabase db) {
     // Renaming
      String query = String.format("ALTER TABLE \"%s\" RENAME TO \"%s_old\";",
              TABLE_NAME, TABLE_NAME);
      try {
          db.execSQL(query);

          String getColumnsQuery = String.format("PRAGMA table_info(\"%s_old\");", TABLE_NAME);
          Cursor c = db.rawQuery(getColumnsQuery, null);
          StringBuilder oldColumns = null;
          try {
              if (c.moveToFirst()) {
                  while (!c.isAfterLast()) {
                      String fieldName = c.getString(c.getColumnIndexOrThrow("name"));
                                      if (oldColumns == null) {
                          oldColumns = new StringBuilder();
                      } else {
                          oldColumns.append(", ");
                      }
                      // Each name is quoted and names are joined with commas. For example, the
                      // columns _id and username give "_id", "username".
                      oldColumns.append("\"").append(fieldName).append("\"");

                      c.moveToNext();
                  }
              }

          } finally {
              // The cursor is closed even when getColumnIndexOrThrow throws.
              c.close();
          }

          createTable(db);
          if (oldColumns != null) {
              String oldColumnsString = oldColumns.toString();
              // One list serves as both the target and the source columns, so the copy only works
              // if every old column also exists in the new schema.
              query = String.format("INSERT INTO \"%s\" (%s) SELECT %s FROM \"%s_old\";",
                      TABLE_NAME, oldColumnsString, oldColumnsString, TABLE_NAME);
              db.execSQL(query);
              query = String.format("DROP TABLE IF EXISTS \"%s_old\";", TABLE_NAME);
              db.execSQL(query);
          }
      } catch (Exception e) {
          e.printStackTrace();
          // Just re-create it
          createTable(db);
      }
  }

  @Override
  public String getCreateTableStatement() {      return CREATE_TABLE_STATEMENT;
    }
  
  @Override
  public String getTableName() {      return TABLE_NAME;
    }
      
  public static final String[] ALL_COLUMN_NAMES = new String[]{
    F__ID,
    F_USERNAME,
    F_DEPENDENT_ID,    
  };

  @Override
  public String getIdColumnName() {       return F__ID;
    }
  
  @Override
  public String[] getAllColumnNames() {     return ALL_COLUMN_NAMES;
    }

  @Override 
  public void hydrate(Cursor c, boolean allowIncomplete) {    
    // A closed cursor is rejected even when allowIncomplete is true.
    if (c.isClosed()) {
      throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
    }  
    // Each column is read in its own try block. With allowIncomplete set, a missing column only
    // marks the object incomplete and the remaining columns are still read.
    try {
      setId(c.getLong(c.getColumnIndexOrThrow(F__ID)));
    } catch (Exception e) {
      if (!allowIncomplete) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
      }
      else {
        setIsComplete(false);
      }
    }
    
        
    try {
      setUsername(c.getString(c.getColumnIndexOrThrow(F_USERNAME)));
    } catch (Exception e) {
      if (!allowIncomplete) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USERNAME, e);
      }
      else {
        setIsComplete(false);
      }
    }
    
        
    try {
      setDependentId(c.getString(c.getColumnIndexOrThrow(F_DEPENDENT_ID)));
    } catch (Exception e) {
      if (!allowIncomplete) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DEPENDENT_ID, e);
      }
      else {
        setIsComplete(false);
      }
    }
    
        
    // The setters above mark the object dirty, so the flag is cleared here because the values
    // match the database row.
    setIsDirty(false);  
  }
  
  @Override 
  public void hydrate(JSONObject json, boolean allowIncomplete) {	  
    try {
      setId(json.getLong(F__ID));
    } catch (Exception e) {
      if (!allowIncomplete) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
      }
      else {
        setIsComplete(false);
      }
    }
    
        
    try {
      // These fields are set directly instead of through the setters, because the dirty flag is
      // set at the end anyway.
      mUsername = json.getString(F_USERNAME);
    } catch (Exception e) {
      if (!allowIncomplete) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USERNAME, e);
      }
      else {
        setIsComplete(false);
      }
    }
    
        
    try {
      // An explicit null yields null, for example {"dependent_id": null}. A missing key reaches
      // getString, which throws, so the value is either an error or marks the object incomplete.
      mDependentId = json.has(F_DEPENDENT_ID) && json.isNull(F_DEPENDENT_ID) ? null : json.getString(F_DEPENDENT_ID);
    } catch (Exception e) {
      if (!allowIncomplete) {
        throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DEPENDENT_ID, e);
      }
      else {
        setIsComplete(false);
      }
    }
    
        
    // An object loaded from JSON counts as new and unsaved, so it will be written to the table.
    setIsDirty(true);	  
    setIsNew(true);  
  }  
  
  @Override
  public JSONObject getJSONObject() {
    try {
      JSONObject json = new JSONObject();
      json.put(F__ID, getId());
                  // A null dependent id is written as JSONObject.NULL, so the key is always
                  // present and hydrate(JSONObject) reads it back as null.
                  json.put(F_USERNAME, mUsername);          json.put(F_DEPENDENT_ID, mDependentId == null ? JSONObject.NULL : mDependentId);      return json;    }
    catch (Exception e) {
      e.printStackTrace();
      // Any exception raised while building the JSON is rethrown as an unchecked RuntimeException.
      throw new RuntimeException(e);    }
  }
  
  public ContentValues getContentValues() {
    // _id is left out, so inserts and updates only write username and dependent_id.
    ContentValues values = new ContentValues(7);    
    // id is automatic, do not treat it normally
    
      
        values.put(F_USERNAME, mUsername);      
      
        values.put(F_DEPENDENT_ID, mDependentId);        
    return values;
  }  
  
  public static long getCount(SQLiteOpenHelper helper) {  
    return getCount(helper, null);  
  } 
  
  /**
   * The criteria are raw SQL. For example, "username = 'x'" runs SELECT COUNT(_id) FROM
   * deleted_babies WHERE username = 'x'.
   */
  public static long getCount(SQLiteOpenHelper helper, String criteria) {
    SQLiteStatement statement;
    if (criteria == null) {
      statement = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT);    
    }
    else {
      String query = COUNT_STATEMENT + " WHERE " + criteria;
      statement = helper.getReadableDatabase().compileStatement(query);
    }
    long count = statement.simpleQueryForLong();
    // The compiled statement is closed once the count has been read.
    statement.close();
    return count;
  }
  
  public static boolean isTableEmpty(SQLiteOpenHelper helper) {
    return getCount(helper, null) == 0;
  } 

        
  public String getUsername() {        return  mUsername;            }	  public void setUsername(String username) {      mUsername = username;          setIsDirty(true);      }      	public String getDependentId() {        return  mDependentId;            }	  public void setDependentId(String dependentId) {      mDependentId = dependentId;          setIsDirty(true);      }      	
  public static DeletedBabies findOneBy(SQLiteOpenHelper helper, String orderBy, String... whereArgs) {
    // whereArgs alternates column name and value, so an odd count cannot form pairs and is
    // rejected.
    if (whereArgs.length % 2 != 0) {
      throw new RuntimeException("Invalid findOneBy method call on DeletedBabies");
    }
    
    StringBuilder whereClause = new StringBuilder();
    String[] whereValues = new String[whereArgs.length / 2];
    for (int i = 0; i < whereValues.length; i++) {
      // The first pair becomes "col = ?" and later pairs are added with AND. For example,
      // ("username", "a") gives the clause "username = ?" with the values ["a"].
      whereClause.append(String.format(i == 0 ? "%s = ?" : "AND %s = ?", whereArgs[2 * i]));
      whereValues[i] = whereArgs[(2 * i) + 1];
    }
    // A limit of "1" returns only the first matching row in orderBy order.
    Cursor hopefullyOneRowCursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause.toString(), whereValues, null, null, orderBy, "1");
    try {
      if (hopefullyOneRowCursor.moveToFirst()) {
        // The query selects every column, so incomplete hydration is not allowed.
        return new DeletedBabies(helper, hopefullyOneRowCursor, false);
      } else {
        return null;
      }
    } finally {
      // The cursor is closed in finally, after the object has copied its values from the row.
      hopefullyOneRowCursor.close();
    }
  }
  
  }
