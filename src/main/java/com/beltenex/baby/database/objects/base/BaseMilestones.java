package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.Milestones;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Generated-style base for rows of the "milestones" table: schema, migration, JSON and
 * ContentValues mapping, and static finders and deleters that build Milestones from cursor rows.
 */
public abstract class BaseMilestones extends PersistentObject {

    private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table 'milestones'";
    private static final String ERROR_MSG_HYDRATE_NO_MONTH = "Error fetching column 'month' from table 'milestones'";
    private static final String ERROR_MSG_HYDRATE_NO_DESCRIPTION = "Error fetching column 'description' from table 'milestones'";
    private static final String ERROR_MSG_HYDRATE_NO_ACTIVE = "Error fetching column 'active' from table 'milestones'";

    // Defaults
    private static final String EMPTY_STRING = "";

    // Table Name
    public static final String TABLE_NAME = "milestones";

    // Fields
    public static final String F__ID = "_id";
    public static final String F_MONTH = "month";
    public static final String F_DESCRIPTION = "description";
    public static final String F_ACTIVE = "active";

    // All of the columns in this table
    public static final String[] ALL_COLUMN_NAMES = {
            F__ID,
            F_MONTH,
            F_DESCRIPTION,
            F_ACTIVE
    };

    private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate Milestones from closed cursor.";

    // The create table statement
    private static final String CREATE_TABLE_STATEMENT
            = "CREATE TABLE " + TABLE_NAME + " (" + F__ID + " INTEGER PRIMARY KEY, "
            + F_MONTH + " INTEGER, "
            + F_DESCRIPTION + " TEXT, "
            + F_ACTIVE + " INTEGER" + ")";

    // The drop table statement
    private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";

    // Queries
    private static final String COUNT_STATEMENT = "SELECT COUNT(" + F__ID + ") FROM " + TABLE_NAME;

    // Instance Variable Names
    private int mMonth;
    private String mDescription;
    private int mActive;

    /**
     * Drops the table if it exists and creates it anew.
     */
    public static void createTable(SQLiteDatabase database) {
        // The drop runs first, so calling this on a populated database discards every existing
        // row, not only the schema.
        database.execSQL(DROP_TABLE_STATEMENT);
        database.execSQL(CREATE_TABLE_STATEMENT);
    }

    /**
     * Recreates the table and copies the existing rows into it.
     */
    public static void upgradeTable(SQLiteDatabase database) {
        // If anything goes wrong with the migration, just recreate the table
        try {
            // Rename the table
            database.execSQL(String.format("ALTER TABLE \"%s\" RENAME TO \"%s_old\";", TABLE_NAME, TABLE_NAME));

            // Find out what columns exist in the old table so we can migrate them to the new table
            StringBuilder columns = null;
            // The old table's columns drive the copy. If the new schema lacks one of them, the
            // INSERT fails and the catch below recreates an empty table.
            String oldTableInfoQueryString = String.format("PRAGMA table_info(\"%s_old\");", TABLE_NAME);
            Cursor oldTableInfo = database.rawQuery(oldTableInfoQueryString, null);
            try {
                if (oldTableInfo.moveToFirst()) {
                    while (!oldTableInfo.isAfterLast()) {
                        String currentColumn = oldTableInfo.getString(oldTableInfo.getColumnIndexOrThrow("name"));
                        if (columns == null) {
                            columns = new StringBuilder();
                        } else {
                            columns.append(", ");
                        }
                        columns.append("\"");
                        columns.append(currentColumn);
                        columns.append("\"");
                        oldTableInfo.moveToNext();
                    }
                }
            } finally {
                oldTableInfo.close();
            }

            // We will have to perform create table in case our current version has columns that the old version does not
            //   have so whatever data does exist in the old table will not be destroyed
            createTable(database);

            // Now, we need to migrate the data from the old table to the new table
            if (columns != null) {
                String columnNameString = columns.toString();
                // The same quoted list serves as both target and source, so columns are matched by
                // name, not position. With old columns "_id" and "month", it runs INSERT INTO
                // "milestones" ("_id", "month") SELECT "_id", "month" FROM "milestones_old".
                database.execSQL(String.format("INSERT INTO \"%s\" (%s) SELECT %s FROM \"%s_old\";",
                        TABLE_NAME, columnNameString, columnNameString, TABLE_NAME));

                // Now we can drop the old table
                database.execSQL(String.format("DROP TABLE IF EXISTS \"%s_old\";", TABLE_NAME));
            }
        } catch (Exception ex) {
            // Any failure, including in the rename or copy, ends with a freshly created empty
            // table, so migration never throws to the caller.
            ex.printStackTrace();
            // If anything goes wrong, we will just recreate the table
            createTable(database);
        }
    }

    /**
     * Constructors
     */

    public BaseMilestones(SQLiteOpenHelper sqlHelper, Cursor cursor, boolean partial) {
        super(sqlHelper, cursor, partial);
    }
    public BaseMilestones(SQLiteOpenHelper sqlHelper, String jsonString, boolean partial) {
        super(sqlHelper, jsonString, partial);
    }
    public BaseMilestones(SQLiteOpenHelper sqlHelper, JSONObject oJson, boolean partial) {
        super(sqlHelper, oJson, partial);
    }
    public BaseMilestones(SQLiteOpenHelper sqlHelper, long id, boolean partial) {
        super(sqlHelper, id, partial);
    }
    public BaseMilestones(SQLiteOpenHelper sqlHelper) {
        super(sqlHelper);
    }

    @Override
    protected void initNewObject() {
        super.initNewObject();
        // Defaults for a new, unsaved object: zero month, empty description, and active 0.
        mMonth = 0;
        mDescription = EMPTY_STRING;
        mActive = 0;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getAllColumnNames() {
        return ALL_COLUMN_NAMES;
    }

    /**
     * Populates the current Milestones object using the cursor data.
     */
    public void hydrate(Cursor cursor, boolean partial) {
        // A closed cursor is rejected even when partial is true, because no column can be read
        // from it.
        if (cursor.isClosed()) {
            throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }

        try {
            // getColumnIndexOrThrow throws when the column is absent from the projection. With
            // partial set, this only marks the object incomplete and leaves the field at its
            // previous value.
            setId(cursor.getLong(cursor.getColumnIndexOrThrow(F__ID)));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            setMonth(cursor.getInt(cursor.getColumnIndexOrThrow(F_MONTH)));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MONTH, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            setDescription(cursor.getString(cursor.getColumnIndexOrThrow(F_DESCRIPTION)));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DESCRIPTION, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            setActive(cursor.getInt(cursor.getColumnIndexOrThrow(F_ACTIVE)));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ACTIVE, ex);
            } else {
                setIsComplete(false);
            }
        }

        // The setters above each mark the object dirty. This reset must stay last so a freshly
        // read row counts as matching the database.
        setIsDirty(false);
    }

    /**
     * Populates the current Milestones object using the json data.
     *
     * A missing property throws an exception unless partial is set,
     * in which case the object is marked incomplete.
     */
    public void hydrate(JSONObject oJson, boolean partial) {
        try {
            setId(oJson.getLong(F__ID));
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            // Fields are assigned directly here rather than through setters, and the object is
            // marked dirty and new at the end regardless.
            mMonth = oJson.getInt(F_MONTH);
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MONTH, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            mDescription = oJson.getString(F_DESCRIPTION);
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DESCRIPTION, ex);
            } else {
                setIsComplete(false);
            }
        }

        try {
            mActive = oJson.getInt(F_ACTIVE);
        } catch (Exception ex) {
            if (!partial) {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ACTIVE, ex);
            } else {
                setIsComplete(false);
            }
        }

        setIsDirty(true);
        // A JSON-built object is treated as not yet stored, even when the JSON carries an _id.
        setIsNew(true);
    }

    /**
     * Gets a JSONObject representation of this object.
     */
    public JSONObject getJSONObject() {
        try {
            JSONObject oJson = new JSONObject();
            oJson.put(F__ID, getId());
            oJson.put(F_MONTH, mMonth);
            // JSONObject.put removes the key when the value is null. A null description therefore
            // yields JSON without "description", which a non-partial hydrate rejects.
            oJson.put(F_DESCRIPTION, mDescription);
            oJson.put(F_ACTIVE, mActive);
            return oJson;
        } catch (Exception ex) {
            ex.printStackTrace();
            // put declares a checked JSONException. It is rethrown unchecked so callers need not
            // handle it.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Gets a ContentValues representation of this object.
     */
    public ContentValues getContentValues() {
        // The _id column is left out. Only month, description and active are written through these
        // values.
        ContentValues cv = new ContentValues(3);
        cv.put(F_MONTH, mMonth);
        cv.put(F_DESCRIPTION, mDescription);
        cv.put(F_ACTIVE, mActive);
        return cv;
    }

    /**
     * Returns the count of the number of Milestones in this table. Optionally takes a WHERE clause.
     *
     * @param where A valid SQLite WHERE clause, or null to count all rows
     */
    public static long getCount(SQLiteOpenHelper sqlHelper, String where) {
        SQLiteStatement statement;
        if (where == null) {
            // COUNT(_id) counts every row, because an INTEGER PRIMARY KEY column never holds NULL.
            statement = sqlHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
        } else {
            // The where text is appended as raw SQL after " WHERE ", so it must be a complete,
            // valid condition with no bound arguments.
            statement = sqlHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + where);
        }
        long returnValue = statement.simpleQueryForLong();
        statement.close();
        return returnValue;
    }

    public static long getCount(SQLiteOpenHelper sqlHelper) {
        return getCount(sqlHelper,null);
    }

    public static boolean isTableEmpty(SQLiteOpenHelper sqlHelper) {
        return (getCount(sqlHelper, null) == 0) ? true : false;
    }
    public static Milestones findOneBy(SQLiteOpenHelper sqlHelper, String sortOrder, String... whereClause) {
        // Arguments are column/value pairs. An odd count has a column with no value and is
        // rejected.
        if (whereClause.length % 2 != 0) {
            throw new RuntimeException("Invalid findOneBy method call on Milestones");
        }
        StringBuilder whereStatement = new StringBuilder();
        String[] whereValues = new String[whereClause.length / 2];
        for (int i = 0; i < whereValues.length; i++) {
            String paramSubstring;
            // Each pair becomes "column = ?" joined with AND. Values are bound as strings, while
            // column names are inserted as-is. With no pairs the selection is empty, so every row
            // qualifies.
            if (i == 0) { paramSubstring = "%s = ?"; } else { paramSubstring = "AND %s = ?"; }
            whereStatement.append(String.format(paramSubstring, whereClause[i * 2]));
            whereValues[i] = whereClause[(i * 2) + 1];
        }
        // The limit "1" together with sortOrder decides which single match is returned. Null means
        // no row matched.
        Cursor cursor = sqlHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereStatement.toString(), whereValues, null, null, sortOrder, "1");
        try {
            if (cursor.moveToFirst()) {
                return new Milestones(sqlHelper, cursor, false);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Same pair rules as findOneBy, but with no limit. This returns an empty list, never null,
     * when nothing matches.
     */
    public static List<Milestones> findManyBy(SQLiteOpenHelper sqlHelper, String sortOrder, String... whereClause) {
        if (whereClause.length % 2 != 0) {
            throw new RuntimeException("Invalid findManyBy method call on Milestones");
        }
        StringBuilder whereStatement = new StringBuilder();
        String[] whereValues = new String[whereClause.length / 2];
        for (int i = 0; i < whereValues.length; i++) {
            String paramSubstring;
            if (i == 0) { paramSubstring = "%s = ?"; } else { paramSubstring = "AND %s = ?"; }
            whereStatement.append(String.format(paramSubstring, whereClause[i * 2]));
            whereValues[i] = whereClause[(i * 2) + 1];
        }
        List<Milestones> results = new ArrayList<Milestones>();
        Cursor cursor = sqlHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereStatement.toString(), whereValues, null, null, sortOrder);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    results.add(new Milestones(sqlHelper, cursor, false));
                    cursor.moveToNext();
                }
            }
            return results;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes a single record from the SQLite table using the record id.
     */
    public static int deleteById(SQLiteOpenHelper sqlHelper, long id, boolean exclude) {
        // With exclude set, this deletes every row except the given id. Otherwise it deletes at
        // most that one row.
        return sqlHelper.getWritableDatabase().delete(TABLE_NAME, F__ID + (exclude ? " <> " : " = ") + id, null);
    }

    /**
     * Deletes multiple records from the SQLite table using a list of record ids.
     *
     * @param sqlHelper the database helper
     * @param ids List of ID
     * @return int Number of rows affected by this delete.
     */
    public static int deleteByIds(SQLiteOpenHelper sqlHelper, List<Long> ids, boolean exclude) {
        String inClause = "";
        String where = "";
        for (int i = 0; i < ids.size(); i++) {
            if (!where.equals("")) {
                where += ", ";
            }
            where += String.valueOf(ids.get(i));
        }
        // The ids [4, 7] with exclude give "_id NOT IN (4, 7)". An empty list gives "_id IN ()",
        // which deletes nothing, or deletes every row when exclude is set.
        inClause = F__ID + ((exclude) ? " NOT" : "") + " IN (" + where + ")";
        return sqlHelper.getWritableDatabase().delete(TABLE_NAME, inClause, null);
    }

    /**
     * Deletes records when the where clause is satisfied.
     *
     * @param sqlHelper the database helper
     * @param where String of WHERE clause
     * @return int Number of rows affected by the delete
     */
    public static int deleteWhere(SQLiteOpenHelper sqlHelper, String where) {
        return deleteWhere(sqlHelper, where, null);
    }

    /**
     * Deletes records when the where clause is satisfied.
     *
     * @param sqlHelper the database helper
     * @param where String of WHERE clause
     * @param whereValues String[] of WHERE params
     * @return int Number of rows affected by the delete
     */
    public static int deleteWhere(SQLiteOpenHelper sqlHelper, String where, String[] whereValues) {
        // A null where deletes every row in the table.
        return sqlHelper.getWritableDatabase().delete(TABLE_NAME, where, whereValues);
    }

    /**
     * Returns all of the entries from the table, or null if it is empty.
     */
    public static List<Milestones> findAllObjects(SQLiteOpenHelper sqlHelper, String sortOrder) {
        Cursor cursor = sqlHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, sortOrder);
        try {
            // This returns null rather than an empty list when the table has no rows, unlike the
            // findManyBy methods.
            if (cursor.moveToFirst()) {
                if (cursor.isAfterLast()) {
                    return null;
                } else {
                    List<Milestones> objectList = new ArrayList<Milestones>();
                    while (!cursor.isAfterLast()) {
                        objectList.add(new Milestones(sqlHelper, cursor, false));
                        cursor.moveToNext();
                    }
                    return objectList;
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Accessors
     */
    
                
    /**
     * Gets the value of the month property for the Milestones.
     */

    public int getMonth() {
        return mMonth;
    }

    /**
     * Sets the value of the month property for the Milestones.
     */
    public void setMonth(int month) {
        this.mMonth = month;
        setIsDirty(true);
    }
    
        
    public static Milestones findOneByMonth(SQLiteOpenHelper sqlHelper, int month) {
        // An int is concatenated into the SQL, so no quoting is needed. With no limit or sort
        // order, which matching row comes first is not fixed.
        Cursor cursor = sqlHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_MONTH + " = " + month, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new Milestones(sqlHelper, cursor, false);
            }
            return null;
        } finally {
            cursor.close();
        }
    }
    
        
    /**
     * Passes a null sort order, so result order is whatever SQLite returns.
     */
    public static List<Milestones> findManyByMonth(SQLiteOpenHelper sqlHelper, int month) {
        return findManyByMonth(sqlHelper, month, null);
    }
    
        
    public static List<Milestones> findManyByMonth(SQLiteOpenHelper sqlHelper, int month, String sortOrder) {
        Cursor cursor = sqlHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_MONTH + " = " + month, null, null, null, sortOrder);
        try {
            List<Milestones> results = new ArrayList<Milestones>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    results.add(new Milestones(sqlHelper, cursor, false));
                    cursor.moveToNext();
                }
            }
            return results;
        } finally {
            cursor.close();
        }
    }
                    
    /**
     * Every row with this month is removed. The return value is the number of rows deleted.
     */
    public static int deleteByMonth(SQLiteOpenHelper sqlHelper, int month) {
        return sqlHelper.getWritableDatabase().delete(TABLE_NAME, F_MONTH + " = " + month, null);
    }

    
                
    /**
     * Gets the value of the description property for the Milestones.
     */

    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the value of the description property for the Milestones.
     */
    public void setDescription(String description) {
        this.mDescription = description;
        setIsDirty(true);
    }
    
        
    public static Milestones findOneByDescription(SQLiteOpenHelper sqlHelper, String description) {
        // The description is bound as a parameter. A null description cannot be bound and fails
        // instead of matching NULL rows.
        Cursor cursor = sqlHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_DESCRIPTION + " = ?", new String[] { description }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new Milestones(sqlHelper, cursor, false);
            }
            return null;
        } finally {
            cursor.close();
        }
    }
    
        
    public static List<Milestones> findManyByDescription(SQLiteOpenHelper sqlHelper, String description) {
        return findManyByDescription(sqlHelper, description, null);
    }
    
        
    public static List<Milestones> findManyByDescription(SQLiteOpenHelper sqlHelper, String description, String sortOrder) {
        Cursor cursor = sqlHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_DESCRIPTION + " = ?", new String[] { description }, null, null, sortOrder);
        try {
            List<Milestones> results = new ArrayList<Milestones>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    results.add(new Milestones(sqlHelper, cursor, false));
                    cursor.moveToNext();
                }
            }
            return results;
        } finally {
            cursor.close();
        }
    }
                    
    /**
     * Removes all rows whose description equals the argument exactly.
     */
    public static int deleteByDescription(SQLiteOpenHelper sqlHelper, String description) {
        return sqlHelper.getWritableDatabase().delete(TABLE_NAME, F_DESCRIPTION + " = ?", new String[] { description });
    }

    
                
    /**
     * Gets the value of the active property for the Milestones.
     */

    public int getActive() {
        return mActive;
    }

    /**
     * Sets the value of the active property for the Milestones.
     */
    public void setActive(int active) {
        this.mActive = active;
        setIsDirty(true);
    }
    
        
    public static Milestones findOneByActive(SQLiteOpenHelper sqlHelper, int active) {
        // As with month, only the first matching row is returned, and its choice is unordered.
        Cursor cursor = sqlHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_ACTIVE + " = " + active, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new Milestones(sqlHelper, cursor, false);
            }
            return null;
        } finally {
            cursor.close();
        }
    }
    
        
    public static List<Milestones> findManyByActive(SQLiteOpenHelper sqlHelper, int active) {
        return findManyByActive(sqlHelper, active, null);
    }
    
        
    public static List<Milestones> findManyByActive(SQLiteOpenHelper sqlHelper, int active, String sortOrder) {
        Cursor cursor = sqlHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_ACTIVE + " = " + active, null, null, null, sortOrder);
        try {
            List<Milestones> results = new ArrayList<Milestones>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    results.add(new Milestones(sqlHelper, cursor, false));
                    cursor.moveToNext();
                }
            }
            return results;
        } finally {
            cursor.close();
        }
    }
                    
    /**
     * Every row with this active value is removed, for example all rows where active is 0.
     */
    public static int deleteByActive(SQLiteOpenHelper sqlHelper, int active) {
        return sqlHelper.getWritableDatabase().delete(TABLE_NAME, F_ACTIVE + " = " + active, null);
    }

    
                    
    /**
     * Gets the CREATE TABLE statement.
     */
    public String getCreateTableStatement() {
        return CREATE_TABLE_STATEMENT;
    }

    /**
     * Gets the column used as the ID column for the table.
     */
    public String getIdColumnName() {
        return F__ID;
    }

    /**
     * Gets the name of the table.
     */
    public String getTableName() {
        return TABLE_NAME;
    }
    
}
