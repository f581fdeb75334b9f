/*
 * Maps rows of the offline_ads SQLite table to in-memory objects and back, and offers static
 * helpers that create, upgrade, count, query and delete rows of that table. Data enters an object
 * either from a Cursor row or from a JSONObject through the two hydrate methods. It leaves as a
 * JSONObject or as ContentValues for writing. Each static finder runs a query, wraps each matching
 * row in a new OfflineAds built from the cursor, and closes the cursor in a finally block. Setters
 * flag the object dirty, and each hydrate path then sets the dirty and new flags according to
 * where the values came from.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.OfflineAds;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract base holding the four text columns and the received-time column. The finders below
 * build the concrete OfflineAds type, so that type must offer a constructor taking a helper, a
 * cursor and a boolean.
 */
public abstract class BaseOfflineAds extends PersistentObject {
    public static final String TABLE_NAME = "offline_ads";
    
    // Column Names
    public static final String F__ID = "_id";
    /**
     * These names are reused as JSON keys in getJSONObject and hydrate(JSONObject). The CREATE
     * TABLE text spells the same names out literally, so a rename has to be made in both places.
     */
    public static final String F_SPONSER_ID = "sponser_id";
    public static final String F_SECTION = "section";
    public static final String F_POS = "pos";
    public static final String F_MEDIALETS_ID = "medialets_id";
    public static final String F_LAST_RECEIVED_DATE = "last_received_date";
    
    /**
     * Listed in the same order as the CREATE TABLE columns. The queries in this class select these
     * columns, and the cursor hydrate looks each one up by name rather than by position.
     */
    public static final String[] ALL_COLUMN_NAMES = {"_id", "sponser_id", "section", "pos", "medialets_id", "last_received_date"};
    
    // Error Messages
    private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate OfflineAds from closed cursor.";
    /**
     * One message per column, used to wrap the underlying exception when reading that column fails
     * during hydration.
     */
    private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table 'offline_ads'";
    private static final String ERROR_MSG_HYDRATE_NO_SPONSER_ID = "Error fetching column 'sponser_id' from table 'offline_ads'";
    private static final String ERROR_MSG_HYDRATE_NO_SECTION = "Error fetching column 'section' from table 'offline_ads'";
    private static final String ERROR_MSG_HYDRATE_NO_POS = "Error fetching column 'pos' from table 'offline_ads'";
    private static final String ERROR_MSG_HYDRATE_NO_MEDIALETS_ID = "Error fetching column 'medialets_id' from table 'offline_ads'";
    private static final String ERROR_MSG_HYDRATE_NO_LAST_RECEIVED_DATE = "Error fetching column 'last_received_date' from table 'offline_ads'";

    // Private Constants
    private static final String CREATE_TABLE_STATEMENT = "CREATE TABLE offline_ads (_id INTEGER PRIMARY KEY, sponser_id TEXT, section TEXT, pos TEXT, medialets_id TEXT, last_received_date DATETIME)";
    /**
     * Counts _id, which as an INTEGER PRIMARY KEY is never NULL, so this counts every row;
     * getCount may append a WHERE clause after it.
     */
    private static final String COUNT_STATEMENT = "SELECT COUNT(" + F__ID + ") FROM " + TABLE_NAME;
    /**
     * IF EXISTS lets createTable run on a database where the table has not been created yet.
     */
    private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";
    /**
     * Serves both as the default text value for new objects and as the "nothing yet" marker when
     * deleteByIds builds its id list.
     */
    private static final String EMPTY_STRING = "";

    // Public Static Table Utility Methods
    /** Executes a 'DROP TABLE' and 'CREATE TABLE' command */
    public static void createTable(SQLiteDatabase pDb) {
        // Dropping first discards any existing rows; callers that need to keep data go through
        // upgradeTable instead.
        pDb.execSQL(DROP_TABLE_STATEMENT);
        pDb.execSQL(CREATE_TABLE_STATEMENT);
    }
    
    /** Renames the old table, re-creates it and copies the old columns back in */
    public static void upgradeTable(SQLiteDatabase pDb, int pNewVersion) {
		try {
			// The live table is moved aside so its rows survive while createTable builds a fresh
			// table under the original name.
			pDb.execSQL(String.format("ALTER TABLE \"%s\" RENAME TO \"%s_old\";", TABLE_NAME, TABLE_NAME));
			
			StringBuilder columnListBuilder = null;
			String tempCreateSql = String.format("PRAGMA table_info(\"%s_old\");", TABLE_NAME);
			Cursor c = pDb.rawQuery(tempCreateSql, null);
			try {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						String colName = c.getString(c.getColumnIndexOrThrow("name"));
						// The builder is created only on the first column, so a scan that finds no
						// columns leaves it null and the copy step below is skipped.
						if (columnListBuilder == null) {
							columnListBuilder = new StringBuilder();
						}
						else {
							columnListBuilder.append(", ");
						}
						// Example: old columns _id and pos produce the text "_id", "pos", with
						// each name double-quoted. The same list is used on both sides of the
						// INSERT … SELECT.
						columnListBuilder.append("\"").append(colName).append("\"");
						c.moveToNext();
					}
				}
			}
			finally {
				c.close(); // must always close a cursor
			}
			
			// Runs after the column scan, because createTable drops and recreates offline_ads
			// under its original name.
			createTable(pDb); // Build the new table
			
			if (columnListBuilder != null) {
				String columns = columnListBuilder.toString();
				// Copies only the columns the old table had, so a column that exists only in the
				// new schema is left NULL. If the old table has a column the new one lacks, this
				// statement throws and control goes to the catch below.
				pDb.execSQL(String.format("INSERT INTO \"%s\" (%s) SELECT %s FROM \"%s_old\";", TABLE_NAME, columns, columns, TABLE_NAME));
				// The renamed copy is dropped only after the copy succeeds.
				pDb.execSQL(String.format("DROP TABLE IF EXISTS \"%s_old\";", TABLE_NAME));
			}
		}
		catch (Exception e) {
			// Any failure ends with an empty rebuilt table and no rows restored. If the rename had
			// already succeeded, offline_ads_old stays in the database on this path.
			e.printStackTrace(); // Soft error handling, just re-create the table
			createTable(pDb);
		}
    }    

    /****************************** CONSTRUCTORS ******************************/
    public BaseOfflineAds(SQLiteOpenHelper pDbHelper, Cursor pCursor, boolean pStrict) {
        // Each constructor only forwards to PersistentObject, passing the source (a cursor row,
        // JSON text, a JSON object, an id, or nothing) together with the strict flag.
        super(pDbHelper, pCursor, pStrict);
    }

    public BaseOfflineAds(SQLiteOpenHelper pDbHelper, String pJSONString, boolean pStrict) {
        super(pDbHelper, pJSONString, pStrict);
    }
    
    public BaseOfflineAds(SQLiteOpenHelper pDbHelper, JSONObject pJSON, boolean pStrict) {
        super(pDbHelper, pJSON, pStrict);
    }
    
    public BaseOfflineAds(SQLiteOpenHelper pDbHelper, long id, boolean pStrict) {
        super(pDbHelper, id, pStrict);
    }

    public BaseOfflineAds(SQLiteOpenHelper pDbHelper) {
        super(pDbHelper);
    }

    /****************************** NEW OBJECT PROPERTY DECLARATIONS ******************************/
    // Properties
    private String mSponserId;
    /**
     * Text column values. initNewObject sets them to empty strings, but the cursor hydrate can
     * store null when a column holds NULL.
     */
    private String mSection;
    private String mPos;
    private String mMedialetsId;
    /** Java mapping is java.util.Date */
    private long mLastReceivedDate;
    
    /****************************** ABSTRACT METHODS ******************************/
    // The following methods are all abstract methods from the superclass
    @Override
    protected void initNewObject() {
        // This happens when a brand new object is being created
        super.initNewObject();
        
        // Defaults for an object created from scratch
        mSponserId = EMPTY_STRING;
        // New objects start with empty strings rather than null. The received time starts at the
        // millisecond value 0, which getLastReceivedDateAsDate turns into a Date at that instant.
        mSection = EMPTY_STRING;
        mPos = EMPTY_STRING;
        mMedialetsId = EMPTY_STRING;
        mLastReceivedDate = 0l;
    }
    
    @Override
    public String[] getAllColumnNames() {
        // Returns the shared static array itself, so a caller that writes into it changes the
        // column list used by every query in this class.
        return ALL_COLUMN_NAMES;
    }
    
    @Override
    public void hydrate(Cursor pCursor, boolean pStrict) {
        // A closed cursor fails before any column is read, whatever pStrict is.
        if (pCursor.isClosed()) {
            throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }

        // The exceptions thrown by this will be thrown up the call stack
        // Fetch values, easy with NON-OBJECT VALUES
        // Fetch value 'Id' (java mapping: 'id'), cannot be null
        try {
            // The id goes through setId and the other columns through their setters, each of which
            // marks the object dirty; that flag is cleared at the end.
            this.setId(pCursor.getLong(pCursor.getColumnIndexOrThrow(F__ID)));
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
            }
            else {
                setIsComplete(false);
            }
        }
        
        // Each column is read in its own try block, so a failure on one column is handled on its
        // own. pStrict chooses between throwing and only marking the object incomplete.
        try {
            setSponserId(pCursor.getString(pCursor.getColumnIndexOrThrow(F_SPONSER_ID)));
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SPONSER_ID, e);
            }
            else {
                setIsComplete(false);
            }
        }
        try {
            setSection(pCursor.getString(pCursor.getColumnIndexOrThrow(F_SECTION)));
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SECTION, e);
            }
            else {
                setIsComplete(false);
            }
        }
        try {
            setPos(pCursor.getString(pCursor.getColumnIndexOrThrow(F_POS)));
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_POS, e);
            }
            else {
                setIsComplete(false);
            }
        }
        try {
            setMedialetsId(pCursor.getString(pCursor.getColumnIndexOrThrow(F_MEDIALETS_ID)));
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEDIALETS_ID, e);
            }
            else {
                setIsComplete(false);
            }
        }
        
        try {
            // A NULL column gives null here, which leaves the field at its prior value.
            String dateStr = pCursor.getString(pCursor.getColumnIndexOrThrow(F_LAST_RECEIVED_DATE));
            if (dateStr != null)  {
                try {
                    // First tries the text as a millisecond count, the form getContentValues
                    // writes; for example, "5000" becomes 5000.
                    setLastReceivedDate(Long.parseLong(dateStr));
                }
                catch (Exception e) {
                    // If the text is not a plain number, it is parsed with the inherited
                    // SQLITE_DATE_FORMAT pattern instead.
                    try {
                        // Cursor returned a string
                        setLastReceivedDate(SQLITE_DATE_FORMAT.parse(dateStr));
                    }
                    catch (Exception e2) {
                    	// If both parses fail, the error is only printed. The field keeps its
                    	// prior value, and the object is not marked incomplete.
                    	e2.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LAST_RECEIVED_DATE, e);
            }
            else {
                setIsComplete(false);
            }
        }
        
        // The values now match the stored row, so the dirty flag raised by the setters above is
        // cleared.
        setIsDirty(false); // Mark not dirty
    }
    
    @Override
    public void hydrate(JSONObject pJSON, boolean pStrict) {
        // The exceptions thrown by this will be thrown up the call stack
        // Fetch values, easy with NON-OBJECT VALUES
        // Fetch value 'Id' (java mapping: 'id'), cannot be null
        try {
            // JSONObject getLong and getString throw JSONException when a key is absent or cannot
            // be converted, and the catch below handles it.
            this.setId(pJSON.getLong(F__ID));
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
            }
            else {
                setIsComplete(false);
            }
        }

        try {
            // Fields are assigned directly here without the setters; the dirty state is set once
            // at the end instead.
            mSponserId = pJSON.getString(F_SPONSER_ID);
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SPONSER_ID, e);
            }
            else {
                setIsComplete(false);
            }
        }
        try {
            mSection = pJSON.getString(F_SECTION);
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SECTION, e);
            }
            else {
                setIsComplete(false);
            }
        }
        try {
            mPos = pJSON.getString(F_POS);
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_POS, e);
            }
            else {
                setIsComplete(false);
            }
        }
        try {
            mMedialetsId = pJSON.getString(F_MEDIALETS_ID);
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MEDIALETS_ID, e);
            }
            else {
                setIsComplete(false);
            }
        }
        
        try {
            // The date must arrive as a millisecond number, the form getJSONObject writes. Unlike
            // the cursor path, there is no fallback to a formatted date string.
            mLastReceivedDate = pJSON.getLong(F_LAST_RECEIVED_DATE);
        }
        catch (Exception e) {
            if (!pStrict) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LAST_RECEIVED_DATE, e);
            }
            else {
                setIsComplete(false);
            }
        }
        
        // Values from JSON are not tied to a stored row, so the object is marked both dirty and
        // new, unlike the cursor path.
        setIsDirty(true); // Mark dirty
        setIsNew(true); // Mark new
    }
    
    @Override
    public JSONObject getJSONObject() {
        try {
            // The keys are the column names, so this output has the shape hydrate(JSONObject)
            // reads back, with the date written as milliseconds.
            JSONObject json = new JSONObject();
            // These are the objects from this class
            json.put(F__ID, this.getId());
            json.put(F_SPONSER_ID, mSponserId);
            json.put(F_SECTION, mSection);
            json.put(F_POS, mPos);
            json.put(F_MEDIALETS_ID, mMedialetsId);
            json.put(F_LAST_RECEIVED_DATE, mLastReceivedDate);
            
            // Return the object
            return json;
        }
        catch (Exception e) {
        	e.printStackTrace();
            // Rethrows the checked JSONException from put as an unchecked exception, so callers
            // need no handling.
            throw new RuntimeException(e); // Shouldn't happen
        }

    }
    
    @Override
    public ContentValues getContentValues() {
        // The capacity of 5 matches the five puts below. _id is left out, so the map carries only
        // the data columns.
        ContentValues retVals = new ContentValues(5);
        // Populate all the local values
        retVals.put(F_SPONSER_ID, mSponserId);
        retVals.put(F_SECTION, mSection);
        retVals.put(F_POS, mPos);
        retVals.put(F_MEDIALETS_ID, mMedialetsId);
        // Written as a long, so the DATETIME column holds the millisecond number that the cursor
        // hydrate tries to parse first.
        retVals.put(F_LAST_RECEIVED_DATE, mLastReceivedDate);
        
        return retVals;
    }

    // Get the table count
    public static long getCount(SQLiteOpenHelper pDbHelper) {
        // A null clause counts every row in the table.
        return getCount(pDbHelper, null);
    }
    
    /**
     *  Allows the caller to specific a WHERE clause without params and receive back the count
     */
    public static long getCount(SQLiteOpenHelper pDbHelper, String pWhereClause) {
        SQLiteStatement s = null;
        try {
        	// Example: the clause "pos = 'top'" compiles to SELECT COUNT(_id) FROM offline_ads
        	// WHERE pos = 'top'. The clause is appended verbatim and no arguments are bound, so
        	// any values must be written into the clause text itself.
        	if (pWhereClause == null) {
	            s = pDbHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
        	}
        	else {
	            s = pDbHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + pWhereClause);        		
        	}
            // simpleQueryForLong returns the single value in the first result row, which here is
            // the count.
            return s.simpleQueryForLong();
        }
        finally {
            if (s != null) {
                // Closing in finally releases the compiled statement on both the return path and
                // the exception path.
                s.close();
            }
        }
    }
    
    /**
     * Returns true when the table has no rows.
     */ 
    public static boolean isTableEmpty(SQLiteOpenHelper pDbHelper) {
        // Uses the same COUNT query with no WHERE clause.
        return getCount(pDbHelper, null) == 0;
    }

    // Get one / many by arbitrary field
    public static OfflineAds findOneBy(SQLiteOpenHelper pDbHelper, String pOrderBy, String ... pFieldAndValue) {
        // Arguments come as column/value pairs, so an odd count cannot be split and is rejected
        // before any query runs.
        if (pFieldAndValue.length % 2 != 0) {
            throw new RuntimeException("Invalid findOneBy method call on OfflineAds");
        }
        
        OfflineAds retVal = null;
        StringBuilder builder = new StringBuilder();
        // Example: ("section", "top") gives the selection "section = ?" with values ["top"]. Each
        // value is bound as an argument rather than written into the SQL.
        int count = pFieldAndValue.length / 2;
        String values[] = new String[count];
        for (int i = 0; i < count; i++) {
            String format = i == 0 ? "%s = ?" : "AND %s = ?";
            builder.append(String.format(format, pFieldAndValue[i * 2]));
            values[i] = pFieldAndValue[(i * 2) + 1];
        }

        // Now query
        Cursor c = pDbHelper.getReadableDatabase().query(BaseOfflineAds.TABLE_NAME, ALL_COLUMN_NAMES, builder.toString(), values, null, null, pOrderBy, "1");
        // The limit "1" passed to query returns at most one row: the first under pOrderBy when an
        // order is given.
        try {
            if (c.moveToFirst()) {
                // The false passed here is the strict flag forwarded to the cursor hydrate.
                retVal = new OfflineAds(pDbHelper, c, false);
            }
        }
        finally {
            c.close(); // Close the cursor
        }
        
        return retVal;                
    }
    
    /**
     * Uses the same pair handling as findOneBy but with no row limit. No matches give an empty
     * list, not null.
     */
    public static List<OfflineAds> findManyBy(SQLiteOpenHelper pDbHelper, String pOrderBy, String ... pFieldAndValue) {
        if (pFieldAndValue.length % 2 != 0) {
            throw new RuntimeException("Invalid findManyBy method call on OfflineAds");
        }
        
        StringBuilder builder = new StringBuilder();
        int count = pFieldAndValue.length / 2;
        String values[] = new String[count];
        for (int i = 0; i < count; i++) {
            String format = i == 0 ? "%s = ?" : "AND %s = ?";
            builder.append(String.format(format, pFieldAndValue[i * 2]));
            values[i] = pFieldAndValue[(i * 2) + 1];
        }

        // Now query
        List<OfflineAds> retVal = new ArrayList<OfflineAds>();
        // Returns every matching row, in pOrderBy order when one is given.
        Cursor c = pDbHelper.getReadableDatabase().query(BaseOfflineAds.TABLE_NAME, ALL_COLUMN_NAMES, builder.toString(), values, null, null, pOrderBy);
        try {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    retVal.add(new OfflineAds(pDbHelper, c, false));
                    c.moveToNext();
                }
            }
        }
        finally {
            c.close(); // Close the cursor
        }
        
        return retVal;                
    }
    
    // Common static methods 
    public static int deleteById(SQLiteOpenHelper pDbHelper, long pId, boolean pInvertSet) {
        SQLiteDatabase db = pDbHelper.getWritableDatabase();
        // Example: pId 5 with pInvertSet false deletes the row whose _id is 5; with true, it
        // deletes every other row. The result is the number of rows removed.
        return db.delete(BaseOfflineAds.TABLE_NAME, BaseOfflineAds.F__ID + (pInvertSet ? " <> " : " = ") + pId, null);
    }    
    
    public static int deleteByIds(SQLiteOpenHelper pDbHelper, List<Long> pIds, boolean pInvertSet) {
        SQLiteDatabase db = pDbHelper.getWritableDatabase();
        // The ids are joined into a comma list; for example, [3, 7] becomes "3, 7", giving _id IN
        // (3, 7), or _id NOT IN (3, 7) when pInvertSet is true.
        String ids = EMPTY_STRING;
        for (int i = 0; i < pIds.size(); i++) {
            // A separator is added only once the text already holds an id, so the list never
            // starts with a comma.
            if (!ids.equals(EMPTY_STRING)) {
                ids += ", ";
            }
            ids += String.valueOf(pIds.get(i));
        }
        return db.delete(BaseOfflineAds.TABLE_NAME, BaseOfflineAds.F__ID + (pInvertSet ? " NOT" : EMPTY_STRING) + " IN (" + ids + ")", null);
    }
    
    public static int deleteWhere(SQLiteOpenHelper pDbHelper, String pWhereClause) {
        // Binds no values, so the clause must contain no ? placeholders.
        return deleteWhere(pDbHelper, pWhereClause, null);
    }
    
    public static int deleteWhere(SQLiteOpenHelper pDbHelper, String pWhereClause, String pValues[]) {
        SQLiteDatabase db = pDbHelper.getWritableDatabase();
        // pValues bind in order to the ? placeholders in pWhereClause. The result is the number of
        // rows deleted.
        return db.delete(BaseOfflineAds.TABLE_NAME, pWhereClause, pValues);
    }    

    // Get all objects in the database, or null when the table is empty
    public static List<OfflineAds> findAllObjects(SQLiteOpenHelper pDbHelper, String pOrderByColumn) {
        List<OfflineAds> retVal = null;
        Cursor c = pDbHelper.getReadableDatabase().query(BaseOfflineAds.TABLE_NAME, BaseOfflineAds.ALL_COLUMN_NAMES, null, null, null, null, pOrderByColumn);

        try {
            // The result of moveToFirst is not checked. On an empty cursor isAfterLast is true,
            // which leads to the null return below.
            c.moveToFirst();
            if (c.isAfterLast()) {
                // Unlike the findManyBy methods, an empty table gives null rather than an empty
                // list, so callers must check for it. The finally block still closes the cursor on
                // this early return.
                return null;
            }
            
            retVal = new ArrayList<OfflineAds>();
            while (!c.isAfterLast()) {
                retVal.add(new OfflineAds(pDbHelper, c, false));
                c.moveToNext();
            }
        }
        finally {
            c.close(); // Close the cursor
        }
        
        return retVal;
    }
        
    /****************************** OBJECT ACCESSOR METHODS ******************************/
    // SponserId (JAVA SPEC MAP: String, TYPE: TEXT)
    public String getSponserId() {
        return mSponserId;
    }
    
    public void setSponserId(String pSponserId) {
        mSponserId = pSponserId;
        // Each setter marks the object dirty, even when the new value equals the old one.
        setIsDirty(true);
    }
    
    public static OfflineAds findOneBySponserId(SQLiteOpenHelper pDbHelper, String pSponserId) {
        OfflineAds retVal = null;
        // No order or limit is given, so when several rows match, the one returned is the first
        // row SQLite yields.
        Cursor c = pDbHelper.getReadableDatabase().query(BaseOfflineAds.TABLE_NAME, BaseOfflineAds.ALL_COLUMN_NAMES, F_SPONSER_ID + " = ?", new String[] { pSponserId }, null, null, null);

        try {
            if (c.moveToFirst()) {
                retVal = new OfflineAds(pDbHelper, c, false);
            }
        }
        finally {
            c.close(); // Close the cursor
        }
        
        return retVal;
    }

    public static List<OfflineAds> findManyBySponserId(SQLiteOpenHelper pDbHelper, String pSponserId) {
        return findManyBySponserId(pDbHelper, pSponserId, null);
    }

    public static List<OfflineAds> findManyBySponserId(SQLiteOpenHelper pDbHelper, String pSponserId, String pOrderByColumn) {
        // The list is created inside the try block and is always non-null on return; it is empty
        // when no row matches.
        List<OfflineAds> retVal = null;
        Cursor c = pDbHelper.getReadableDatabase().query(BaseOfflineAds.TABLE_NAME, BaseOfflineAds.ALL_COLUMN_NAMES, F_SPONSER_ID + " = ?", new String[] { pSponserId }, null, null, pOrderByColumn);

        try {
            retVal = new ArrayList<OfflineAds>();
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    retVal.add(new OfflineAds(pDbHelper, c, false));
                    c.moveToNext();
                }
            }
        }
        finally {
            c.close(); // Close the cursor
        }
        
        return retVal;
    }    

    public static int deleteBySponserId(SQLiteOpenHelper pDbHelper, String pSponserId) {
        SQLiteDatabase db = pDbHelper.getWritableDatabase();
        // The value is bound as an argument; the result is the number of rows deleted.
        return db.delete(BaseOfflineAds.TABLE_NAME, F_SPONSER_ID + " = ?", new String[] { pSponserId });
    }

        
    // Section (JAVA SPEC MAP: String, TYPE: TEXT)
    public String getSection() {
        return mSection;
    }
    
    public void setSection(String pSection) {
        mSection = pSection;
        setIsDirty(true);
    }
    
    /**
     * Same lookup as findOneBySponserId, applied to the section column; returns null when no row
     * matches.
     */
    public static OfflineAds findOneBySection(SQLiteOpenHelper pDbHelper, String pSection) {
        OfflineAds retVal = null;
        Cursor c = pDbHelper.getReadableDatabase().query(BaseOfflineAds.TABLE_NAME, BaseOfflineAds.ALL_COLUMN_NAMES, F_SECTION + " = ?", new String[] { pSection }, null, null, null);

        try {
            if (c.moveToFirst()) {
                retVal = new OfflineAds(pDbHelper, c, false);
            }
        }
        finally {
            c.close(); // Close the cursor
        }
        
        return retVal;
    }

    public static List<OfflineAds> findManyBySection(SQLiteOpenHelper pDbHelper, String pSection) {
        return findManyBySection(pDbHelper, pSection, null);
    }

    /**
     * Same as findManyBySponserId, applied to the section column; no match gives an empty list.
     */
    public static List<OfflineAds> findManyBySection(SQLiteOpenHelper pDbHelper, String pSection, String pOrderByColumn) {
        List<OfflineAds> retVal = null;
        Cursor c = pDbHelper.getReadableDatabase().query(BaseOfflineAds.TABLE_NAME, BaseOfflineAds.ALL_COLUMN_NAMES, F_SECTION + " = ?", new String[] { pSection }, null, null, pOrderByColumn);

        try {
            retVal = new ArrayList<OfflineAds>();
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    retVal.add(new OfflineAds(pDbHelper, c, false));
                    c.moveToNext();
                }
            }
        }
        finally {
            c.close(); // Close the cursor
        }
        
        return retVal;
    }    

    public static int deleteBySection(SQLiteOpenHelper pDbHelper, String pSection) {
        SQLiteDatabase db = pDbHelper.getWritableDatabase();
        return db.delete(BaseOfflineAds.TABLE_NAME, F_SECTION + " = ?", new String[] { pSection });
    }

        
    // Pos (JAVA SPEC MAP: String, TYPE: TEXT)
    public String getPos() {
        return mPos;
    }
    
    public void setPos(String pPos) {
        mPos = pPos;
        setIsDirty(true);
    }
    
    /**
     * Same single-row lookup on the pos column, with no ordering, so which of several matches
     * comes back is up to SQLite.
     */
    public static OfflineAds findOneByPos(SQLiteOpenHelper pDbHelper, String pPos) {
        OfflineAds retVal = null;
        Cursor c = pDbHelper.getReadableDatabase().query(BaseOfflineAds.TABLE_NAME, BaseOfflineAds.ALL_COLUMN_NAMES, F_POS + " = ?", new String[] { pPos }, null, null, null);

        try {
            if (c.moveToFirst()) {
                retVal = new OfflineAds(pDbHelper, c, false);
            }
        }
        finally {
            c.close(); // Close the cursor
        }
        
        return retVal;
    }

    public static List<OfflineAds> findManyByPos(SQLiteOpenHelper pDbHelper, String pPos) {
        return findManyByPos(pDbHelper, pPos, null);
    }

    /**
     * Same as findManyBySponserId, applied to the pos column; no match gives an empty list.
     */
    public static List<OfflineAds> findManyByPos(SQLiteOpenHelper pDbHelper, String pPos, String pOrderByColumn) {
        List<OfflineAds> retVal = null;
        Cursor c = pDbHelper.getReadableDatabase().query(BaseOfflineAds.TABLE_NAME, BaseOfflineAds.ALL_COLUMN_NAMES, F_POS + " = ?", new String[] { pPos }, null, null, pOrderByColumn);

        try {
            retVal = new ArrayList<OfflineAds>();
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    retVal.add(new OfflineAds(pDbHelper, c, false));
                    c.moveToNext();
                }
            }
        }
        finally {
            c.close(); // Close the cursor
        }
        
        return retVal;
    }    

    public static int deleteByPos(SQLiteOpenHelper pDbHelper, String pPos) {
        SQLiteDatabase db = pDbHelper.getWritableDatabase();
        return db.delete(BaseOfflineAds.TABLE_NAME, F_POS + " = ?", new String[] { pPos });
    }

        
    // MedialetsId (JAVA SPEC MAP: String, TYPE: TEXT)
    public String getMedialetsId() {
        return mMedialetsId;
    }
    
    public void setMedialetsId(String pMedialetsId) {
        mMedialetsId = pMedialetsId;
        setIsDirty(true);
    }
    
    /**
     * Same single-row lookup, applied to the medialets_id column; returns null when no row
     * matches.
     */
    public static OfflineAds findOneByMedialetsId(SQLiteOpenHelper pDbHelper, String pMedialetsId) {
        OfflineAds retVal = null;
        Cursor c = pDbHelper.getReadableDatabase().query(BaseOfflineAds.TABLE_NAME, BaseOfflineAds.ALL_COLUMN_NAMES, F_MEDIALETS_ID + " = ?", new String[] { pMedialetsId }, null, null, null);

        try {
            if (c.moveToFirst()) {
                retVal = new OfflineAds(pDbHelper, c, false);
            }
        }
        finally {
            c.close(); // Close the cursor
        }
        
        return retVal;
    }

    public static List<OfflineAds> findManyByMedialetsId(SQLiteOpenHelper pDbHelper, String pMedialetsId) {
        return findManyByMedialetsId(pDbHelper, pMedialetsId, null);
    }

    /**
     * Same list lookup, applied to the medialets_id column; no match gives an empty list.
     */
    public static List<OfflineAds> findManyByMedialetsId(SQLiteOpenHelper pDbHelper, String pMedialetsId, String pOrderByColumn) {
        List<OfflineAds> retVal = null;
        Cursor c = pDbHelper.getReadableDatabase().query(BaseOfflineAds.TABLE_NAME, BaseOfflineAds.ALL_COLUMN_NAMES, F_MEDIALETS_ID + " = ?", new String[] { pMedialetsId }, null, null, pOrderByColumn);

        try {
            retVal = new ArrayList<OfflineAds>();
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    retVal.add(new OfflineAds(pDbHelper, c, false));
                    c.moveToNext();
                }
            }
        }
        finally {
            c.close(); // Close the cursor
        }
        
        return retVal;
    }    

    public static int deleteByMedialetsId(SQLiteOpenHelper pDbHelper, String pMedialetsId) {
        SQLiteDatabase db = pDbHelper.getWritableDatabase();
        return db.delete(BaseOfflineAds.TABLE_NAME, F_MEDIALETS_ID + " = ?", new String[] { pMedialetsId });
    }

        
    // LastReceivedDate (JAVA SPEC MAP: java.util.Date, TYPE: DATETIME)
    public long getLastReceivedDate() {
        // The raw millisecond count, the same value written to JSON and to ContentValues.
        return mLastReceivedDate;
    }
    
    public Date getLastReceivedDateAsDate() {
        // Wraps the stored milliseconds; the default of 0 from initNewObject gives the Date for
        // millisecond 0.
        return new Date(mLastReceivedDate);
    }

    public String getLastReceivedDateAsString() {
        // Formats the stored milliseconds with the inherited formatSQLDate helper.
        return formatSQLDate(mLastReceivedDate);
    }
    
    public void setLastReceivedDate(long pLastReceivedDate) {
        mLastReceivedDate = pLastReceivedDate;
        setIsDirty(true);
    }
    
    public void setLastReceivedDate(Date pLastReceivedDate) {
        // Converts the Date to milliseconds and uses the long setter, so the object is marked
        // dirty; a null Date throws NullPointerException here.
        setLastReceivedDate(pLastReceivedDate.getTime());
    }
       
    @Override
    public String getCreateTableStatement() {
        // This method and the two overrides below give PersistentObject this class's schema text,
        // id column name and table name.
        return CREATE_TABLE_STATEMENT;
    }

    @Override
    public String getIdColumnName() {
        return F__ID;
    }

    // Return the name of this table
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
}
