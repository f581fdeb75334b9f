/*
 * Maps rows of the achieved_milestones table to objects that hold a baby id, a photo id, a
 * milestone id and an achieved date kept as epoch milliseconds, on top of PersistentObject. Static
 * methods create, rebuild and migrate the table, count rows, and find or delete rows either by
 * column/value pairs or by a single column. Every finder wraps each matching cursor row in an
 * AchievedMilestones instance built with isPartial false. Instances move between the database,
 * ContentValues and JSON: hydrate reads from a cursor or a JSON object, and getContentValues and
 * getJSONObject write back out. Setters mark the object dirty, and each hydrate path sets the
 * dirty flag itself once it has read every field.
 */
package com.beltenex.baby.database.objects.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.database.PersistentObject;

import java.util.List;

/**
 * Abstract base for the row type; the finders return the concrete AchievedMilestones subclass, so
 * that class must keep a (SQLiteOpenHelper, Cursor, boolean) constructor.
 */
public abstract class BaseAchievedMilestones extends PersistentObject{

    /**
     * These names must match CREATE_TABLE_STATEMENT and ALL_COLUMN_NAMES. The JSON and
     * ContentValues code below repeats the same literal strings instead of using these constants,
     * so renaming a column means changing all of those places.
     */
    public static final String TABLE_NAME = "achieved_milestones";
    public static final String F__ID = "_id";
    public static final String F_BABY_ID = "baby_id";
    public static final String F_PHOTO_ID = "photo_id";
    public static final String F_MILESTONE_ID = "milestone_id";
    public static final String F_ACHIEVED_DATE = "achieved_date";

    private static final String EMPTY_STRING = "";
    /**
     * Counting _id counts every row, because an INTEGER PRIMARY KEY column can never be NULL.
     * getCount appends an optional WHERE clause to this statement.
     */
    private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM " + TABLE_NAME;
    /**
     * Projection used by every query here. hydrate looks up columns by name, so the order matters
     * only to callers that read this array.
     */
    public static final String[] ALL_COLUMN_NAMES = new String[]{"_id", "baby_id",
            "photo_id", "milestone_id", "achieved_date"
           };

    private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";
    /**
     * achieved_date is declared DATETIME, but getContentValues stores a long, so rows written by
     * this class hold millisecond numbers. hydrate(Cursor) also accepts the SQLite text date form.
     */
    private static final String CREATE_TABLE_STATEMENT = "CREATE TABLE achieved_milestones (_id INTEGER PRIMARY KEY, baby_id INTEGER, photo_id INTEGER, milestone_id INTEGER, achieved_date DATETIME)";
    private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table '" + TABLE_NAME + "'";
    private static final String ERROR_MSG_HYDRATE_NO_BABY_ID = "Error fetching column 'baby_id' from table '" + TABLE_NAME + "'";
    private static final String ERROR_MSG_HYDRATE_NO_PHOTO_ID = "Error fetching column 'photo_id' from table '" + TABLE_NAME + "'";
    private static final String ERROR_MSG_HYDRATE_NO_MILESTONE_ID = "Error fetching column 'milestone_id' from table '" + TABLE_NAME + "'";
    private static final String ERROR_MSG_HYDRATE_NO_ACHIEVED_DATE = "Error fetching column 'achieved_date' from table '" + TABLE_NAME + "'";
    private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate AchievedMilestones from closed cursor.";

    /**
     * Drops any existing table before creating it, so calling this on a populated database
     * discards all of its rows.
     */
    public static void createTable(android.database.sqlite.SQLiteDatabase db) {
        db.execSQL(DROP_TABLE_STATEMENT);
        db.execSQL(CREATE_TABLE_STATEMENT);
    }

    /**
     * Migrates by copying. It renames the current table to <name>_old, collects that table's
     * column names, creates the new table, copies the shared columns across and then drops the old
     * table. Any failure is printed and answered by a fresh createTable, which leaves the table
     * empty.
     */
    public static void upgradeTable(android.database.sqlite.SQLiteDatabase db, int from) {
        try {
            db.execSQL(String.format("ALTER TABLE \"%s\" RENAME TO \"%s_old\";", TABLE_NAME, TABLE_NAME));
            final android.database.Cursor columnCursor = db.rawQuery(String.format("PRAGMA table_info(\"%s_old\");", TABLE_NAME), null);
            StringBuilder columns = null;
            try {
                if (columnCursor.moveToFirst()) {
                    while (!columnCursor.isAfterLast()) {
                        final String name = columnCursor.getString(columnCursor.getColumnIndexOrThrow("name"));
                        if (columns == null)
                            columns = new StringBuilder();
                        else
                            columns.append(", ");
                        columns.append("\"");
                        columns.append(name);
                        columns.append("\"");
                        columnCursor.moveToNext();
                    }
                }
            } finally {
                columnCursor.close();
            }
            // The new table is created only after the old one has been renamed away, because
            // createTable drops any table that has the final name.
            createTable(db);
            if (columns != null) {
                final String columnList = columns.toString();
                // One list serves as both the target and the source columns, so every column of
                // the old table must also exist in the new schema. Otherwise the INSERT throws and
                // the catch block recreates the table without the copied rows.
                final String sql = String.format("INSERT INTO \"%s\" (%s) SELECT %s FROM \"%s_old\";", TABLE_NAME, columnList, columnList, TABLE_NAME);
                db.execSQL(sql);
                // The old table is dropped only after the copy has succeeded.
                db.execSQL(String.format("DROP TABLE IF EXISTS \"%s_old\";", TABLE_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the rename had already succeeded, the _old table is left in place on this path.
            createTable(db);
        }
    }
    

    /**
     * Row values apart from the id, which is kept through the inherited setId and getId.
     * mAchievedDate is milliseconds since the epoch, the unit java.util.Date uses.
     */
    private int mBabyId;
    private int mPhotoId;
    private int mMilestoneId;
    private long mAchievedDate;


    
    /**
     * The constructors only forward to PersistentObject and do not touch the fields declared here.
     */
    public BaseAchievedMilestones(SQLiteOpenHelper dbHelper, Cursor cursor, boolean isPartial) {
        super(dbHelper, cursor, isPartial);
    }

    public BaseAchievedMilestones(SQLiteOpenHelper dbHelper, String jsonText, boolean strictFormatCheck) {
        super(dbHelper, jsonText, strictFormatCheck);
    }

    public BaseAchievedMilestones(SQLiteOpenHelper dbHelper, org.json.JSONObject json, boolean strictFormatCheck) {
        super(dbHelper, json, strictFormatCheck);
    }

    public BaseAchievedMilestones(SQLiteOpenHelper dbHelper, long objectId, boolean force) {
        super(dbHelper, objectId, force);
    }
    
    public BaseAchievedMilestones(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }
    
    /**
     * Zeroes every field after the base class has reset its own state, so a new object refers to
     * no baby, photo or milestone and has an achieved date at the start of the epoch.
     */
    @Override
    protected void initNewObject() {
        super.initNewObject();
        mBabyId = 0;
        mPhotoId = 0;
        mMilestoneId = 0;
        mAchievedDate = 0;
    }



    /**
     * Returns the same static array on every call.
     */
    @Override 
    public String[] getAllColumnNames() {
        return ALL_COLUMN_NAMES;
    }
    
    /**
     * Reads each column by name from the cursor's current row. With isPartial false, a missing or
     * unreadable column raises PersistentObjectHydrateException. With isPartial true, it only
     * marks the object incomplete, leaves that field as it was and moves on. A closed cursor fails
     * whatever the value of isPartial.
     */
    @Override
    public void hydrate(android.database.Cursor c, boolean isPartial) {
        if (c.isClosed()) { 
            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }
        try {
            setId(c.getLong(c.getColumnIndexOrThrow(F__ID)));
        } catch (Exception e) {
            if (!isPartial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
            } else {
                setIsComplete(false);
            }
        }
        try {
            setBabyId(c.getInt(c.getColumnIndexOrThrow(F_BABY_ID)));
        } catch (Exception e) {
            if (!isPartial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
            } else {
                setIsComplete(false);
            }
        }
        try {
            setPhotoId(c.getInt(c.getColumnIndexOrThrow(F_PHOTO_ID)));
        } catch (Exception e) {
            if (!isPartial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_ID, e);
            } else {
                setIsComplete(false);
            }
        }
        try {
            setMilestoneId(c.getInt(c.getColumnIndexOrThrow(F_MILESTONE_ID)));
        } catch (Exception e) {
            if (!isPartial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MILESTONE_ID, e);
            } else {
                setIsComplete(false);
            }
        }
        try {
            // The date is read as text so that both storage forms work. A millisecond number such
            // as 1500000000000 parses as a long, and a text date falls through to
            // SQLITE_DATE_FORMAT.
            String sDate = c.getString(c.getColumnIndexOrThrow(F_ACHIEVED_DATE));
            // A NULL column leaves the date unchanged and does not mark the object incomplete.
            if (sDate != null) {
                try {
                    setAchievedDate(Long.parseLong(sDate));
                } catch (Exception primaryEx) {
                    // not a millisecond value; try the SQLite date format instead
                    try {
                        setAchievedDate(SQLITE_DATE_FORMAT.parse(sDate));
                    } catch (Exception fallbackEx) {
                        fallbackEx.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            if (!isPartial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ACHIEVED_DATE, e);
            } else {
                setIsComplete(false);
            }
        }
        // Cleared last because every setter above marked the object dirty, yet the values now
        // match the stored row.
        setIsDirty(false);
    }
    
    /**
     * Applies the same required/optional rule as the cursor version, with keys equal to the column
     * names. Here the fields are assigned directly, and achieved_date must be a number of
     * milliseconds, because there is no text-date fallback.
     */
    @Override
    public void hydrate(org.json.JSONObject json, boolean isPartial) {
        try {
            setId(json.getLong("_id"));
        } catch (Exception e) {
            if (!isPartial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
            } else {
                setIsComplete(false);
            }
        }
        try {
            mBabyId = json.getInt("baby_id");
        } catch (Exception e) {
            if (!isPartial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
            } else {
                setIsComplete(false);
            }
        }
        try {
            mPhotoId = json.getInt("photo_id");
        } catch (Exception e) {
            if (!isPartial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_ID, e);
            } else {
                setIsComplete(false);
            }
        }
        try {
            mMilestoneId = json.getInt("milestone_id");
        } catch (Exception e) {
            if (!isPartial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MILESTONE_ID, e);
            } else {
                setIsComplete(false);
            }
        }
        try {
            mAchievedDate = json.getLong("achieved_date");
        } catch (Exception e) {
            if (!isPartial) {
                throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ACHIEVED_DATE, e);
            } else {
                setIsComplete(false);
            }
        }
        // Unlike the cursor path, an object read from JSON ends up dirty and flagged as new, even
        // when an _id was read.
        setIsDirty(true);
        setIsNew(true);
    }

    /**
     * Writes the id and all four fields under their column names. achieved_date goes out as
     * milliseconds, the form hydrate(JSONObject) expects, so the output can be read back by that
     * method.
     */
    @Override
    public org.json.JSONObject getJSONObject() {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("_id", getId());
            json.put("baby_id", mBabyId);
            json.put("photo_id", mPhotoId);
            json.put("milestone_id", mMilestoneId);
            json.put("achieved_date", mAchievedDate);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            // JSONObject.put declares the checked JSONException, so it is rethrown unchecked and
            // the method signature declares no exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public android.content.ContentValues getContentValues() {
        // _id is left out, so the values carry only the four data columns; the initial capacity of
        // 4 matches that count. achieved_date is stored as the raw long.
        android.content.ContentValues row = new android.content.ContentValues(4);
        row.put("baby_id", mBabyId);
        row.put("photo_id", mPhotoId);
        row.put("milestone_id", mMilestoneId);
        row.put("achieved_date", mAchievedDate);
        return row;
    }

    public static long getCount(SQLiteOpenHelper dbHelper) {
        return getCount(dbHelper, null);
    }

    /**
     * The clause is appended verbatim and takes no arguments. For example, "baby_id = 3" gives
     * SELECT COUNT(_id) FROM achieved_milestones WHERE baby_id = 3. A null clause counts every
     * row.
     */
    public static long getCount(SQLiteOpenHelper dbHelper, String whereClause) {
        android.database.sqlite.SQLiteStatement query = null;
        if (whereClause == null)  {
            query = dbHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
        } else {
            query = dbHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + whereClause);
        }
        long count = query.simpleQueryForLong();
        query.close();
        return count;
    }

    public static boolean isTableEmpty(SQLiteOpenHelper dbHelper) {
        return getCount(dbHelper) == 0;
    }

    /**
     * namesAndValues alternates column name and value, and an odd count throws. For ("baby_id",
     * "3", "milestone_id", "7"), count is 2, the clause gets one placeholder per name joined by
     * AND, and selectionArgs becomes {"3", "7"}. With no pairs the clause stays empty and the
     * query has no filter. The limit "1" returns the first row under sortOrder, or null when no
     * row matches.
     */
    public static com.beltenex.baby.database.objects.AchievedMilestones findOneBy(SQLiteOpenHelper dbHelper, String sortOrder, String ... namesAndValues) {
        if (namesAndValues.length % 2 != 0) throw new RuntimeException("Invalid findOneBy method call on AchievedMilestones");
        String whereClause = new String();
        int count = namesAndValues.length / 2;
        String[] selectionArgs = new String[count];
        for (int i = 0; i <= namesAndValues.length - 2; i += 2) {
            if (i == 0) {
                whereClause += String.format("%s = ?", namesAndValues[i]);
            } else {
                whereClause += String.format("AND %s = ?", namesAndValues[i]);
            }
            selectionArgs[i/2] = namesAndValues[i+1];
        }
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, selectionArgs, null, null, sortOrder, "1");
        try {
            if (cursor.moveToFirst()) {
                return new com.beltenex.baby.database.objects.AchievedMilestones(dbHelper, cursor, false);
            }
            return null;
        } finally {    
            cursor.close();
        }   
    }
    
    /**
     * Parses the pairs the same way as findOneBy but applies no row limit. Returns an empty list,
     * never null, when no row matches.
     */
    public static java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> findManyBy(SQLiteOpenHelper dbHelper, String sortOrder, String ... namesAndValues) {
        if (namesAndValues.length % 2 != 0) throw new RuntimeException("Invalid findManyBy method call on AchievedMilestones");
        String whereClause = new String();
        int count = namesAndValues.length / 2;
        String[] selectionArgs = new String[count];
        for (int i = 0; i <= namesAndValues.length - 2; i += 2) {
            if (i == 0) {
                whereClause += String.format("%s = ?", namesAndValues[i]);
            } else {
                whereClause += String.format("AND %s = ?", namesAndValues[i]);
            }
            selectionArgs[i/2] = namesAndValues[i+1];
        }
        java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> objs = new java.util.ArrayList<com.beltenex.baby.database.objects.AchievedMilestones>();
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, whereClause, selectionArgs, null, null, sortOrder);
        try {
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    objs.add(new com.beltenex.baby.database.objects.AchievedMilestones(dbHelper, cursor, false));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return objs;
    }
    
    /**
     * inverse flips the test: with id 5 the clause is _id = 5, or _id <> 5 to delete every other
     * row. Returns the number of rows deleted.
     */
    public static int deleteById(SQLiteOpenHelper dbHelper, long id, boolean inverse) {
        String where = "_id" + (inverse ? " <> " : " = ") + id;
        return dbHelper.getWritableDatabase().delete(TABLE_NAME, where, null);
    }
    
    /**
     * Joins the ids into a literal list: [3, 8] becomes _id IN (3, 8), or _id NOT IN (3, 8) when
     * inverse is set.
     */
    public static int deleteByIds(SQLiteOpenHelper dbHelper, List<Long> ids, boolean inverse) {
        String idStr = "";
        for (int i = 0; i < ids.size(); ++i) {
           if (!idStr.equals("")) {
              idStr = idStr +", ";
           }
           idStr = idStr + String.valueOf(ids.get(i)) ;
        }
        
        String where = "_id" + (inverse ? " NOT" : "") + " IN " + "(" + idStr + ")";
        return dbHelper.getWritableDatabase().delete(TABLE_NAME, where, null);
    }

    public static int deleteWhere(SQLiteOpenHelper dbHelper, String whereClause) {
        return deleteWhere(dbHelper, whereClause, null);
    }

    /**
     * whereArgs fill the ? placeholders in whereClause. As with SQLiteDatabase.delete, a null
     * clause deletes every row.
     */
    public static int deleteWhere(SQLiteOpenHelper dbHelper, String whereClause, String[] whereArgs) {
        return dbHelper.getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Returns null, not an empty list, when the table has no rows. Callers must check for null,
     * unlike with findManyBy and the findManyBy<column> methods.
     */
    public static java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> findAllObjects(SQLiteOpenHelper dbHelper, String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, sortOrder);
        try {
            if (cursor.moveToFirst()) {
                if (!cursor.isAfterLast()) {
                    java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> objs = new java.util.ArrayList<com.beltenex.baby.database.objects.AchievedMilestones>();
                    while(!cursor.isAfterLast()) {
                        objs.add(new com.beltenex.baby.database.objects.AchievedMilestones(dbHelper, cursor, false));
                        cursor.moveToNext();
                    }
                    return objs;
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }




    public int getBabyId() {
        return mBabyId;
    }
    
    /**
     * Each setter marks the object dirty, even when the new value equals the old one.
     */
    public void setBabyId(int babyId) {
        this.mBabyId = babyId;
        setIsDirty(true);
    }

    /**
     * No limit or sort order is given, so when several rows match, the first row the query returns
     * is used. The int id goes into the clause as a literal, with no selection arguments.
     */
    public static com.beltenex.baby.database.objects.AchievedMilestones findOneByBabyId(SQLiteOpenHelper  dbHelper, int babyId) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, "baby_id = " + babyId, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new com.beltenex.baby.database.objects.AchievedMilestones(dbHelper, cursor, false);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public static java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> findManyByBabyId(SQLiteOpenHelper  dbHelper, int babyId) {
        return findManyByBabyId(dbHelper, babyId, null);
    }

    /**
     * Returns an empty list when no row matches. sortOrder may be null, which leaves the row order
     * to the database.
     */
    public static java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> findManyByBabyId(SQLiteOpenHelper  dbHelper, int babyId, String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, "baby_id = " + babyId, null, null, null, sortOrder );
        try {
            java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> objs = new java.util.ArrayList<com.beltenex.baby.database.objects.AchievedMilestones>();
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    objs.add(new com.beltenex.baby.database.objects.AchievedMilestones(dbHelper, cursor, false));
                    cursor.moveToNext();
                }
            }
            return objs;
        } finally {
            cursor.close();
        }
    }
    
    public static int deleteByBabyId(SQLiteOpenHelper dbHelper, int babyId) {

        // Deletes every row for that baby and returns how many rows were removed.
        String where = "baby_id = " + babyId;
        return dbHelper.getWritableDatabase().delete(TABLE_NAME, where, null);
    }




    public int getPhotoId() {
        return mPhotoId;
    }
    
    public void setPhotoId(int photoId) {
        this.mPhotoId = photoId;
        setIsDirty(true);
    }

    /**
     * Several rows can share one photo id, and only the first row returned is wrapped.
     */
    public static com.beltenex.baby.database.objects.AchievedMilestones findOneByPhotoId(SQLiteOpenHelper  dbHelper, int photoId) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, "photo_id = " + photoId, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new com.beltenex.baby.database.objects.AchievedMilestones(dbHelper, cursor, false);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public static java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> findManyByPhotoId(SQLiteOpenHelper  dbHelper, int photoId) {
        return findManyByPhotoId(dbHelper, photoId, null);
    }

    /**
     * Uses the same scheme as the baby id list finder, filtered on photo_id, and never returns
     * null.
     */
    public static java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> findManyByPhotoId(SQLiteOpenHelper  dbHelper, int photoId, String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, "photo_id = " + photoId, null, null, null, sortOrder );
        try {
            java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> objs = new java.util.ArrayList<com.beltenex.baby.database.objects.AchievedMilestones>();
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    objs.add(new com.beltenex.baby.database.objects.AchievedMilestones(dbHelper, cursor, false));
                    cursor.moveToNext();
                }
            }
            return objs;
        } finally {
            cursor.close();
        }
    }
    
    public static int deleteByPhotoId(SQLiteOpenHelper dbHelper, int photoId) {

        String where = "photo_id = " + photoId;
        return dbHelper.getWritableDatabase().delete(TABLE_NAME, where, null);
    }




    public int getMilestoneId() {
        return mMilestoneId;
    }
    
    public void setMilestoneId(int milestoneId) {
        this.mMilestoneId = milestoneId;
        setIsDirty(true);
    }

    /**
     * When a milestone has been reached by several babies, this returns whichever matching row the
     * query yields first.
     */
    public static com.beltenex.baby.database.objects.AchievedMilestones findOneByMilestoneId(SQLiteOpenHelper  dbHelper, int milestoneId) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, "milestone_id = " + milestoneId, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new com.beltenex.baby.database.objects.AchievedMilestones(dbHelper, cursor, false);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public static java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> findManyByMilestoneId(SQLiteOpenHelper  dbHelper, int milestoneId) {
        return findManyByMilestoneId(dbHelper, milestoneId, null);
    }

    /**
     * Collects every row for the milestone across all babies, in sortOrder if one is given.
     */
    public static java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> findManyByMilestoneId(SQLiteOpenHelper  dbHelper, int milestoneId, String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, "milestone_id = " + milestoneId, null, null, null, sortOrder );
        try {
            java.util.List<com.beltenex.baby.database.objects.AchievedMilestones> objs = new java.util.ArrayList<com.beltenex.baby.database.objects.AchievedMilestones>();
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    objs.add(new com.beltenex.baby.database.objects.AchievedMilestones(dbHelper, cursor, false));
                    cursor.moveToNext();
                }
            }
            return objs;
        } finally {
            cursor.close();
        }
    }
    
    public static int deleteByMilestoneId(SQLiteOpenHelper dbHelper, int milestoneId) {

        String where = "milestone_id = " + milestoneId;
        return dbHelper.getWritableDatabase().delete(TABLE_NAME, where, null);
    }




    public long getAchievedDate() {
        return mAchievedDate;
    }
    
    /**
     * Builds a new Date on each call. The value 0 that initNewObject sets gives the start of the
     * epoch.
     */
    public java.util.Date getAchievedDateAsDate() {
        return new java.util.Date(mAchievedDate);
    }
    
    /**
     * Formats the date with the inherited formatSQLDate.
     */
    public String getAchievedDateAsString() {
        return formatSQLDate(mAchievedDate);
    }

    public void setAchievedDate(long achievedDate) {
        this.mAchievedDate = achievedDate;
        setIsDirty(true);
    }
    
    /**
     * Converts the date through getTime, so a null Date throws NullPointerException.
     * hydrate(Cursor) uses this overload for text dates.
     */
    public void setAchievedDate(java.util.Date achievedDate) {
        setAchievedDate(achievedDate.getTime());
    }




    /**
     * This override and the two after it give the base class the table's schema, key column and
     * name.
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
