/*
 * Maps rows of the SQLite table growthtracker_data to objects with an integer type, an integer sex
 * and thirteen REAL columns, and supplies static helpers to create, migrate, count, query and
 * delete those rows. An instance is filled from a Cursor or a JSONObject through the two hydrate
 * overloads. It is written out through getContentValues or getJSONObject, and all of these use the
 * same F_ column-name constants and ALL_COLUMN_NAMES. Each setter declared here marks the object
 * dirty; hydrating from a cursor clears that flag at the end, while hydrating from JSON leaves the
 * object dirty and new. Every finder builds a GrowthTrackerData from each matching cursor row and
 * closes the cursor in a finally block before returning or throwing.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.GrowthTrackerData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseGrowthTrackerData extends PersistentObject {

    /* Constants for field names */
    public static final String F_TYPE = "type";
    /**
     * Each F_ value is the exact column name used as the SQL column, the JSON key and the
     * ContentValues key. CREATE_TABLE_STATEMENT spells these names out literally rather than using
     * the constants, so changing a value here also means changing that statement.
     */
    public static final String F_SEX = "sex";
    /**
     * The value is "agemos", matching the column in CREATE_TABLE_STATEMENT, while the field,
     * getter and setter use the spelling Agemost.
     */
    public static final String F_AGEMOST = "agemos";
    public static final String F_P3 = "p3";
    public static final String F_P5 = "p5";
    public static final String F_P10 = "p10";
    public static final String F_P25 = "p25";
    public static final String F_P50 = "p50";
    public static final String F_P75 = "p75";
    public static final String F_P90 = "p90";
    public static final String F_P95 = "p95";
    public static final String F_P97 = "p97";
    /**
     * L, M and S are upper case both in the table definition and as JSON keys; the SQL side
     * ignores case, but the JSON lookups in hydrate(JSONObject) do not.
     */
    public static final String F_L = "L";
    public static final String F_M = "M";
    public static final String F_S = "S";

    /* Error message constants */
    private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table 'growth_tracker_data'";
    /**
     * Both hydrate overloads pass these messages to PersistentObjectHydrateException when a column
     * or JSON key cannot be read and ignoreErrors is false, with the caught exception as the
     * second argument.
     */
    private static final String ERROR_MSG_HYDRATE_NO_TYPE = "Error fetching column 'type' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_SEX = "Error fetching column 'sex' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_AGEMOST = "Error fetching column 'agemost' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_P3 = "Error fetching column 'p3' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_P5 = "Error fetching column 'p5' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_P10 = "Error fetching column 'p10' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_P25 = "Error fetching column 'p25' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_P50 = "Error fetching column 'p50' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_P75 = "Error fetching column 'p75' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_P90 = "Error fetching column 'p90' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_P95 = "Error fetching column 'p95' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_P97 = "Error fetching column 'p97' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_L = "Error fetching column 'l' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_M = "Error fetching column 'm' from table 'growth_tracker_data'";
    private static final String ERROR_MSG_HYDRATE_NO_S = "Error fetching column 's' from table 'growth_tracker_data'";


    /*
     *  Frequently used field values
     */
    private static final String EMPTY_STRING = "";

    /* Error message constants */
    private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate GrowthTrackerData from closed cursor.";

    /* Table name */
    public static final String TABLE_NAME = "growthtracker_data";

    /* Frequently used queries */
    private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM " + TABLE_NAME;
    /**
     * The column order here matches ALL_COLUMN_NAMES. Declaring _id INTEGER PRIMARY KEY makes it
     * SQLite's rowid alias, so a row inserted without an _id value, as getContentValues produces,
     * is given one by SQLite.
     */
    private static final String CREATE_TABLE_STATEMENT = "CREATE TABLE growthtracker_data (_id INTEGER PRIMARY KEY, type INTEGER, sex INTEGER, agemos REAL, p3 REAL, p5 REAL, p10 REAL, p25 REAL, p50 REAL, p75 REAL, p90 REAL, p95 REAL, p97 REAL, L REAL, M REAL, S REAL)";
    /**
     * IF EXISTS lets createTable run on a database where the table has never been created without
     * raising an error.
     */
    private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";

    /**
     *  Static methods to manage table
     */

    /**
     * Creates a table.
     *
     * @param db The SQLiteDatabase on which to execute the call.
     */
    public static void createTable(SQLiteDatabase db){
        // Dropping first means createTable also wipes every existing row, so it doubles as a
        // reset. upgradeTable renames the table before calling it so the old rows are out of the
        // way of this drop.
        db.execSQL(DROP_TABLE_STATEMENT);
        db.execSQL(CREATE_TABLE_STATEMENT);
    }

    /**
     * Upgrades a table.  Tries to migrate data, but falls back to just creating the table if there are errors.
     *
     * @param db The SQLiteDatabase on which to execute the call.
     */
    public static void upgradeTable(SQLiteDatabase db){

        // Any exception in the steps below lands in the catch, which recreates the table empty.
        // Examples are the rename failing because no table of this name exists yet, or the INSERT
        // naming an old column that the new schema lacks.
        try{

            // Remove any <table_name>_old left by an earlier upgrade whose copy step failed
            db.execSQL(String.format("DROP TABLE IF EXISTS \"%s_old\";",TABLE_NAME));

            // Rename existing table to <table_name>_old
            db.execSQL(String.format("ALTER TABLE \"%s\" RENAME TO \"%s_old\";",TABLE_NAME,TABLE_NAME));

            // Get the columns in the old table
            StringBuilder sb = null;
            Cursor c = db.rawQuery(String.format("PRAGMA table_info(\"%s_old\");",TABLE_NAME),null);
            try{
                if( c.moveToFirst() ){
                    while( ! c.isAfterLast() ){
                        String name = c.getString(c.getColumnIndexOrThrow("name"));
                        // The builder is created on the first column so a separator goes only
                        // between names. For old columns _id, type and sex the result is "_id",
                        // "type", "sex", each wrapped in double quotes.
                        if( sb == null ){
                            sb = new StringBuilder();
                        }else{
                            sb.append(", ");
                        }
                        // Double quotes make each name an SQL identifier, so a column whose name
                        // is also a keyword still works in both the INSERT list and the SELECT
                        // list.
                        sb.append("\"");
                        sb.append(name);
                        sb.append("\"");
                        c.moveToNext();
                    }
                }
            }finally{
                // Closing in finally releases the cursor even if reading a name throws, before
                // createTable changes the schema underneath.
                c.close();
            }

            // Create the new table!
            createTable(db);

            // Copy the data from the old table to the new table
            if( sb != null ){
                // The same string serves as both the target list and the source list, which is why
                // it is built once here.
                String columnsString = sb.toString();
                // Each old column is copied into the new column of the same name. With the three
                // columns above this runs INSERT INTO "growthtracker_data" ("_id", "type", "sex")
                // SELECT "_id", "type", "sex" FROM "growthtracker_data_old". New columns the old
                // table lacked stay NULL, because the CREATE statement gives no defaults.
                db.execSQL(String.format("INSERT INTO \"%s\" (%s) SELECT %s FROM \"%s_old\";",TABLE_NAME,columnsString,columnsString,TABLE_NAME));
                // The backup is dropped only after the INSERT has succeeded; if the INSERT throws,
                // control skips this line.
                db.execSQL(String.format("DROP TABLE IF EXISTS \"%s_old\";",TABLE_NAME));
            }

        }catch (Exception e){
            // The catch calls createTable, which drops whatever table currently has the
            // growthtracker_data name, including a half-filled new one, and creates it again
            // empty. Rows sitting in the _old table are not copied back here.
            e.printStackTrace();

            // If anything goes wrong, just create an empty new table.
            createTable(db);
        }
    }

    /**
     * _id is read by both hydrate overloads and written by getJSONObject, but getContentValues
     * leaves it out.
     */
    public static final String F__ID = "_id";


    // The full column list for this table
    public static final String[] ALL_COLUMN_NAMES = new String[]{
            F__ID,
            F_TYPE,
            F_SEX,
            F_AGEMOST,
            F_P3,
            F_P5,
            F_P10,
            F_P25,
            F_P50,
            F_P75,
            F_P90,
            F_P95,
            F_P97,
            F_L,
            F_M,
            F_S
    };

    // other fields
    private int mType;
    /**
     * These fields mirror the row's non-id columns in table order. initNewObject resets them all
     * to zero, and each public setter marks the object dirty.
     */
    private int mSex;
    private double mAgemost;
    private double mP3;
    private double mP5;
    private double mP10;
    private double mP25;
    private double mP50;
    private double mP75;
    private double mP90;
    private double mP95;
    private double mP97;
    private double mL;
    private double mM;
    private double mS;

    /**
     * Each constructor hands its source (a cursor, a where clause, a JSON object or a row id) and
     * the ignoreErrors flag straight to the PersistentObject constructor of the same shape.
     */
    public BaseGrowthTrackerData(SQLiteOpenHelper db, Cursor cursor, boolean ignoreErrors){ super(db, cursor, ignoreErrors); }
    public BaseGrowthTrackerData(SQLiteOpenHelper db, String whereClause, boolean ignoreErrors){ super(db, whereClause, ignoreErrors); }
    public BaseGrowthTrackerData(SQLiteOpenHelper db, JSONObject json, boolean ignoreErrors){ super(db, json, ignoreErrors); }
    public BaseGrowthTrackerData(SQLiteOpenHelper db, long objectId, boolean ignoreErrors){ super(db, objectId, ignoreErrors); }
    public BaseGrowthTrackerData(SQLiteOpenHelper db){ super(db); }
    /**
     * super.initNewObject runs first so base-class state is prepared before the fifteen column
     * fields are set to 0 and 0.0. getContentValues on an untouched object therefore yields all
     * zeros.
     */
    @Override protected void initNewObject(){
        super.initNewObject();
        mType = 0;
        mSex = 0;
        mAgemost = 0.0;
        mP3 = 0.0;
        mP5 = 0.0;
        mP10 = 0.0;
        mP25 = 0.0;
        mP50 = 0.0;
        mP75 = 0.0;
        mP90 = 0.0;
        mP95 = 0.0;
        mP97 = 0.0;
        mL = 0.0;
        mM = 0.0;
        mS = 0.0;
    }
    @Override public String[] getAllColumnNames(){
        return ALL_COLUMN_NAMES;
    }

    /**
     * Columns are looked up by name rather than position, so the cursor may carry them in any
     * order as long as it is positioned on a row.
     */
    @Override public void hydrate(Cursor cursor, boolean ignoreErrors){
        // The closed check runs before any column is read, so a closed cursor always throws, even
        // when ignoreErrors is true.
        if( cursor.isClosed() ){
            throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }

        // getColumnIndexOrThrow throws when the column is absent from the cursor. With
        // ignoreErrors true the id keeps its previous value, the object is only flagged
        // incomplete, and reading continues with the next column.
        try{
            this.setId(cursor.getLong(cursor.getColumnIndexOrThrow(F__ID)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID,e);
            }
        }
        try{
            // The setter is used rather than a direct assignment, so every step below marks the
            // object dirty; the final line of this method clears that flag.
            this.setType(cursor.getInt(cursor.getColumnIndexOrThrow(F_TYPE)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TYPE,e);
            }
        }
        try{
            this.setSex(cursor.getInt(cursor.getColumnIndexOrThrow(F_SEX)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SEX,e);
            }
        }
        try{
            // On Android cursors, getDouble on a NULL value returns 0.0 instead of throwing. For
            // example, a column that upgradeTable left NULL hydrates as 0.0 and does not mark the
            // object incomplete.
            this.setAgemost(cursor.getDouble(cursor.getColumnIndexOrThrow(F_AGEMOST)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_AGEMOST,e);
            }
        }
        try{
            this.setP3(cursor.getDouble(cursor.getColumnIndexOrThrow(F_P3)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P3,e);
            }
        }
        try{
            this.setP5(cursor.getDouble(cursor.getColumnIndexOrThrow(F_P5)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P5,e);
            }
        }
        try{
            this.setP10(cursor.getDouble(cursor.getColumnIndexOrThrow(F_P10)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P10,e);
            }
        }
        try{
            this.setP25(cursor.getDouble(cursor.getColumnIndexOrThrow(F_P25)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P25,e);
            }
        }
        try{
            // When ignoreErrors is false, a failure here throws at once. Later columns, p75
            // through S, are then never read and keep their previous values.
            this.setP50(cursor.getDouble(cursor.getColumnIndexOrThrow(F_P50)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P50,e);
            }
        }
        try{
            this.setP75(cursor.getDouble(cursor.getColumnIndexOrThrow(F_P75)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P75,e);
            }
        }
        try{
            this.setP90(cursor.getDouble(cursor.getColumnIndexOrThrow(F_P90)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P90,e);
            }
        }
        try{
            this.setP95(cursor.getDouble(cursor.getColumnIndexOrThrow(F_P95)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P95,e);
            }
        }
        try{
            this.setP97(cursor.getDouble(cursor.getColumnIndexOrThrow(F_P97)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P97,e);
            }
        }
        try{
            this.setL(cursor.getDouble(cursor.getColumnIndexOrThrow(F_L)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_L,e);
            }
        }
        try{
            this.setM(cursor.getDouble(cursor.getColumnIndexOrThrow(F_M)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_M,e);
            }
        }
        try{
            this.setS(cursor.getDouble(cursor.getColumnIndexOrThrow(F_S)));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_S,e);
            }
        }
        // Clearing dirty last undoes the flag that every setter above raised, so a freshly loaded
        // row counts as unchanged. Moving this line earlier would leave loaded objects dirty.
        this.setIsDirty(false);
    }

    /**
     * Unlike the cursor overload, this one has no closed-source check and assigns the fields
     * directly rather than through setters; only the id goes through setId.
     */
    @Override public void hydrate(JSONObject json, boolean ignoreErrors){
        try{
            // JSONObject.getLong throws JSONException when the key is missing or its value cannot
            // be read as a number. It accepts a numeric string such as "12" as well as the number
            // 12.
            this.setId(json.getLong(F__ID));
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID,e);
            }
        }
        try{
            // JSONObject.getInt truncates a fractional value, so 2.7 in the JSON becomes type 2
            // instead of failing.
            this.mType = json.getInt(F_TYPE);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TYPE,e);
            }
        }
        try{
            this.mSex = json.getInt(F_SEX);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_SEX,e);
            }
        }
        try{
            // getDouble accepts either 2.5 or "2.5" and yields 2.5. A JSON null or non-numeric
            // text throws and is handled by the catch below.
            this.mAgemost = json.getDouble(F_AGEMOST);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_AGEMOST,e);
            }
        }
        try{
            this.mP3 = json.getDouble(F_P3);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P3,e);
            }
        }
        try{
            this.mP5 = json.getDouble(F_P5);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P5,e);
            }
        }
        try{
            this.mP10 = json.getDouble(F_P10);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P10,e);
            }
        }
        try{
            this.mP25 = json.getDouble(F_P25);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P25,e);
            }
        }
        try{
            this.mP50 = json.getDouble(F_P50);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P50,e);
            }
        }
        try{
            this.mP75 = json.getDouble(F_P75);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P75,e);
            }
        }
        try{
            this.mP90 = json.getDouble(F_P90);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P90,e);
            }
        }
        try{
            this.mP95 = json.getDouble(F_P95);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P95,e);
            }
        }
        try{
            this.mP97 = json.getDouble(F_P97);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_P97,e);
            }
        }
        try{
            // Key lookup is case-sensitive, so only an upper-case "L" matches; a lower-case "l"
            // counts as a missing key.
            this.mL = json.getDouble(F_L);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_L,e);
            }
        }
        try{
            this.mM = json.getDouble(F_M);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_M,e);
            }
        }
        try{
            this.mS = json.getDouble(F_S);
        }catch (Exception e){
            if( ignoreErrors ){
                this.setIsComplete(false);
            }else{
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_S,e);
            }
        }
        // The object ends dirty and flagged new even though _id came from the JSON, which is the
        // opposite of the cursor overload's clean end state. Both flags are set even when
        // ignoreErrors hid missing keys.
        this.setIsDirty(true);
        this.setIsNew(true);
    }

    /**
     * Writes the same sixteen keys that hydrate(JSONObject) reads, _id included, so the output can
     * be fed back through that method.
     */
    @Override public JSONObject getJSONObject(){
        try{
            JSONObject json = new JSONObject();
            json.put(F__ID,this.getId());
            json.put(F_TYPE,mType);
            json.put(F_SEX,mSex);
            json.put(F_AGEMOST,mAgemost);
            json.put(F_P3,mP3);
            json.put(F_P5,mP5);
            json.put(F_P10,mP10);
            json.put(F_P25,mP25);
            json.put(F_P50,mP50);
            json.put(F_P75,mP75);
            json.put(F_P90,mP90);
            json.put(F_P95,mP95);
            json.put(F_P97,mP97);
            json.put(F_L,mL);
            json.put(F_M,mM);
            json.put(F_S,mS);
            return json;
        }catch(Exception e){
            // JSONObject.put rejects NaN and infinite doubles with a JSONException. That exception
            // lands here and is rethrown unchecked, so a single Double.NaN in any column fails the
            // whole export.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override public ContentValues getContentValues(){
        // The capacity of 15 matches the fifteen keys put below. _id is not among them, so the id
        // column is never written from these values.
        ContentValues cv = new ContentValues(15);
        cv.put(F_TYPE,mType);
        cv.put(F_SEX,mSex);
        cv.put(F_AGEMOST,mAgemost);
        cv.put(F_P3,mP3);
        cv.put(F_P5,mP5);
        cv.put(F_P10,mP10);
        cv.put(F_P25,mP25);
        cv.put(F_P50,mP50);
        cv.put(F_P75,mP75);
        cv.put(F_P90,mP90);
        cv.put(F_P95,mP95);
        cv.put(F_P97,mP97);
        cv.put(F_L,mL);
        cv.put(F_M,mM);
        cv.put(F_S,mS);
        return cv;
    }

    /**
     *  Efficient, static methods to work on underlying data.
     */
    public static long getCount(SQLiteOpenHelper db){
        // A null where clause leaves the WHERE part off, so the count covers every row.
        return getCount(db,null);
    }

    /**
     * The where clause is appended as raw SQL with no argument binding. For "sex = 1" the
     * statement becomes SELECT COUNT(_id) FROM growthtracker_data WHERE sex = 1.
     */
    public static long getCount(SQLiteOpenHelper db,String whereClause){
        String sql = COUNT_STATEMENT;
        if( whereClause != null ){
            sql += " WHERE "+whereClause;
        }
        // simpleQueryForLong returns the first column of the first result row, and a COUNT query
        // yields exactly one row.
        SQLiteStatement stmt = db.getReadableDatabase().compileStatement(sql);
        long count = stmt.simpleQueryForLong();
        stmt.close();
        return count;
    }

    /**
     *  Is the table empty, or not.
     */
    public static boolean isTableEmpty(SQLiteOpenHelper db){ return (getCount(db, null)==0); }

    /**
     * Find a single object by a set of arbitrary fields
     */
    public static GrowthTrackerData findOneBy(SQLiteOpenHelper db, String sortOrder, String ... fieldsAndValues){

        // Arguments must alternate column name and value, so an odd count cannot be paired. It is
        // rejected before any query runs.
        if( (fieldsAndValues.length%2) != 0 ){
            throw new RuntimeException("Invalid findOneBy method call on GrowthTrackerData");
        }

        // Build the WHERE clause and arg list
        StringBuilder sb = new StringBuilder();
        // Example: ("type", "1", "sex", "2") gives args ["1", "2"] and the selection "type = ?AND
        // sex = ?". SQLite reads ?AND as a placeholder followed by AND, and each value is bound as
        // text.
        String[] args = new String[(fieldsAndValues.length/2)];
        // With no pairs, the selection is an empty string, which SQLiteDatabase.query treats as no
        // WHERE clause. The first row of the whole table in sortOrder is then returned.
        for( int i=0; i<(fieldsAndValues.length/2); i++ ){
            sb.append(String.format(((i==0) ? "%s = ?" : "AND %s = ?"),fieldsAndValues[(i*2)]));
            args[i] = fieldsAndValues[(i*2)+1];
        }

        // Query for a matching row
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                sb.toString(),
                args,
                null,
                null,
                sortOrder,
                "1"
        );
        // The query passes a limit of "1", so at most one row comes back. With a null sortOrder,
        // SQLite decides which matching row that is.
        try{
            if( cursor.moveToFirst() ){
                // The object is built with ignoreErrors false, so a missing column throws instead
                // of yielding a partial object. The finally block still closes the cursor before
                // the exception propagates.
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        // This line is reached only when no row matched, so the caller gets null rather than an
        // empty object.
        return null;
    }

    /**
     * Find a set of objects by a set of arbitrary fields
     */
    public static List<GrowthTrackerData> findManyBy(SQLiteOpenHelper db, String sortOrder, String ... fieldsAndValues){

        // Pairs are validated, and the selection and args are built, exactly as in findOneBy.
        if( (fieldsAndValues.length%2) != 0 ){
            throw new RuntimeException("Invalid findManyBy method call on GrowthTrackerData");
        }

        // Build the WHERE clause and arg list
        StringBuilder sb = new StringBuilder();
        String[] args = new String[(fieldsAndValues.length/2)];
        for( int i=0; i<(fieldsAndValues.length/2); i++ ){
            sb.append(String.format(((i==0) ? "%s = ?" : "AND %s = ?"),fieldsAndValues[(i*2)]));
            args[i] = fieldsAndValues[(i*2)+1];
        }

        // Query for matching rows
        ArrayList<GrowthTrackerData> returnValue = new ArrayList<GrowthTrackerData>();
        // Unlike findOneBy, no limit is passed, so every matching row is read.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                sb.toString(),
                args,
                null,
                null,
                sortOrder
        );
        try{
            // When moveToFirst returns false there are no rows and the list stays empty. This
            // method never returns null.
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add( new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    /**
     * Delete rows based on their IDs
     */
    public static int deleteById(SQLiteOpenHelper db, long id, boolean invertIdMatch){
        // The id is concatenated into the clause. With invertIdMatch true and id 5 the clause is
        // "_id <> 5", which deletes every other row. The result is the number of rows deleted.
        return db.getWritableDatabase().delete(TABLE_NAME, F__ID+(invertIdMatch?" <> ":" = ")+id,null);
    }

    /**
     * Delete rows based on their IDs
     */
    public static int deleteByIds(SQLiteOpenHelper db, List<Long> ids, boolean invertIdMatch){
        // For ids [3, 7, 9] the loop builds "3, 7, 9", giving "_id IN (3, 7, 9)", or "_id NOT IN
        // (3, 7, 9)" when inverted. The separator test works because a Long's decimal text is
        // never empty.
        String collectionString = EMPTY_STRING;
        for( int i=0; i<ids.size(); i++ ){
            collectionString += ((collectionString.equals(EMPTY_STRING)) ? EMPTY_STRING : ", ") + String.valueOf(ids.get(i));
        }
        // An empty list gives "_id IN ()", which SQLite accepts and which matches no rows.
        // Inverted, "_id NOT IN ()" matches and deletes every row.
        return db.getWritableDatabase().delete(TABLE_NAME, F__ID+(invertIdMatch?" NOT":EMPTY_STRING)+ " IN (" + collectionString + ")",null);
    }

    /**
     * Delete rows based on an arbitrary "where" clause.
     */
    public static int deleteWhere(SQLiteOpenHelper db, String where){ return deleteWhere(db,where,null); }
    public static int deleteWhere(SQLiteOpenHelper db, String where, String[] selectionArgs){
        // where and selectionArgs go straight to SQLiteDatabase.delete, so any ? placeholders in
        // where are filled from selectionArgs in order. A null where deletes every row.
        return db.getWritableDatabase().delete(TABLE_NAME,where,selectionArgs);
    }

    /**
     * Efficiently get all objects
     */
    public static List<GrowthTrackerData> findAllObjects(SQLiteOpenHelper db, String sortOrder){
        // No selection is given, so every row is read; a null sortOrder leaves the order to
        // SQLite.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                null,
                null,
                null,
                null,
                sortOrder
        );
        try{
            cursor.moveToFirst();
            // Unlike findManyBy and the per-column findManyBy helpers, an empty table yields null
            // here rather than an empty list. The return inside try still runs the finally, so the
            // cursor is closed.
            if( cursor.isAfterLast() ){ return null; }
            List<GrowthTrackerData> returnValue = new ArrayList<GrowthTrackerData>();
            while( ! cursor.isAfterLast() ){
                returnValue.add(new GrowthTrackerData(db,cursor,false));
                cursor.moveToNext();
            }
            return returnValue;
        }finally{
            cursor.close();
        }
    }

    /**
     *  Getters and Setters for mType
     */
    public int getType(){
        return this.mType;
    }

    /**
     * Every column setter follows this pattern: assign, then mark dirty. There is no range check,
     * so any int is accepted, and any double, including negative values and NaN, is accepted too.
     */
    public void setType(int type){
        this.mType = type;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByType(SQLiteOpenHelper db, int type){
        // Integer columns are matched by appending the value unquoted, for example "type = 3".
        // There is no limit or sort order, so with several matches the first row SQLite returns is
        // the one used.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_TYPE + " = "+type,
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    /**
     * The two-argument form passes a null sortOrder, leaving the row order to SQLite.
     */
    public static List<GrowthTrackerData> findManyByType(SQLiteOpenHelper db, int type){ return findManyByType(db,type,null); }
    public static List<GrowthTrackerData> findManyByType(SQLiteOpenHelper db, int type, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_TYPE + " = "+type,
                null,
                null,
                null,
                sortOrder
        );
        try{
            // The list is created before the loop, so a query with no matches returns an empty
            // list, not null.
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    /**
     * Deletes every row with the given type and returns how many were removed. Type 0 matches rows
     * stored with the initNewObject default.
     */
    public static int deleteByType(SQLiteOpenHelper db, int type){
        return db.getWritableDatabase().delete(TABLE_NAME,F_TYPE + " = "+type,null);
    }

    /**
     *  Getters and Setters for mSex
     */
    public int getSex(){
        return this.mSex;
    }

    public void setSex(int sex){
        this.mSex = sex;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneBySex(SQLiteOpenHelper db, int sex){
        // This uses the same unquoted integer match as findOneByType, for example "sex = 1", and
        // returns the first row SQLite produces.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_SEX + " = "+sex,
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyBySex(SQLiteOpenHelper db, int sex){ return findManyBySex(db,sex,null); }
    /**
     * The sortOrder string is passed to the query as an ORDER BY clause without the keyword, for
     * example "agemos ASC".
     */
    public static List<GrowthTrackerData> findManyBySex(SQLiteOpenHelper db, int sex, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_SEX + " = "+sex,
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteBySex(SQLiteOpenHelper db, int sex){
        // Returns the number of rows whose sex equals the value; 0 means nothing matched.
        return db.getWritableDatabase().delete(TABLE_NAME,F_SEX + " = "+sex,null);
    }

    /**
     *  Getters and Setters for mAgemost
     */
    public double getAgemost(){
        return this.mAgemost;
    }

    /**
     * mAgemost backs the agemos column; this setter marks the object dirty like the others.
     */
    public void setAgemost(double agemost){
        this.mAgemost = agemost;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByAgemost(SQLiteOpenHelper db, double agemost){
        // Double columns are matched against a quoted literal built by Java's Double.toString: 2.5
        // gives "agemos = '2.5'" and 24 gives "agemos = '24.0'". SQLite applies the column's REAL
        // affinity to that text before comparing, and the match is exact, so a stored 24.000001
        // does not equal 24.0.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_AGEMOST + " = '"+agemost+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByAgemost(SQLiteOpenHelper db, double agemost){ return findManyByAgemost(db,agemost,null); }
    public static List<GrowthTrackerData> findManyByAgemost(SQLiteOpenHelper db, double agemost, String sortOrder){
        List<GrowthTrackerData> returnValue;
        // This uses the same quoted exact match as findOneByAgemost but reads every matching row
        // into the list.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_AGEMOST + " = '"+agemost+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByAgemost(SQLiteOpenHelper db, double agemost){
        // Only rows whose stored agemos equals the given double exactly are removed, and the count
        // of removed rows is returned.
        return db.getWritableDatabase().delete(TABLE_NAME,F_AGEMOST + " = '"+agemost+"'",null);
    }

    /**
     *  Getters and Setters for mP3
     */
    public double getP3(){
        return this.mP3;
    }

    public void setP3(double p3){
        this.mP3 = p3;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByP3(SQLiteOpenHelper db, double p3){
        // This uses the same quoted exact match as findOneByAgemost. Passing 0.0 builds "p3 =
        // '0.0'", which finds rows whose p3 still holds the initNewObject default.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P3 + " = '"+p3+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByP3(SQLiteOpenHelper db, double p3){ return findManyByP3(db,p3,null); }
    public static List<GrowthTrackerData> findManyByP3(SQLiteOpenHelper db, double p3, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P3 + " = '"+p3+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByP3(SQLiteOpenHelper db, double p3){
        // Returns the number of rows deleted, and 0 when no stored p3 equals the value exactly.
        return db.getWritableDatabase().delete(TABLE_NAME,F_P3 + " = '"+p3+"'",null);
    }

    /**
     *  Getters and Setters for mP5
     */
    public double getP5(){
        return this.mP5;
    }

    public void setP5(double p5){
        this.mP5 = p5;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByP5(SQLiteOpenHelper db, double p5){
        // Same pattern for p5: the value is rendered by Double.toString, quoted, compared exactly,
        // and the first returned row wins.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P5 + " = '"+p5+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByP5(SQLiteOpenHelper db, double p5){ return findManyByP5(db,p5,null); }
    public static List<GrowthTrackerData> findManyByP5(SQLiteOpenHelper db, double p5, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P5 + " = '"+p5+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByP5(SQLiteOpenHelper db, double p5){
        // Returns the number of rows removed; a value that differs from the stored one in any bit
        // matches nothing.
        return db.getWritableDatabase().delete(TABLE_NAME,F_P5 + " = '"+p5+"'",null);
    }

    /**
     *  Getters and Setters for mP10
     */
    public double getP10(){
        return this.mP10;
    }

    public void setP10(double p10){
        this.mP10 = p10;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByP10(SQLiteOpenHelper db, double p10){
        // Same quoted exact match for p10, with no limit, so only the first row the cursor yields
        // is turned into an object.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P10 + " = '"+p10+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByP10(SQLiteOpenHelper db, double p10){ return findManyByP10(db,p10,null); }
    public static List<GrowthTrackerData> findManyByP10(SQLiteOpenHelper db, double p10, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P10 + " = '"+p10+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            // An empty result leaves the list empty, and the caller receives that list rather than
            // null.
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByP10(SQLiteOpenHelper db, double p10){
        return db.getWritableDatabase().delete(TABLE_NAME,F_P10 + " = '"+p10+"'",null);
    }

    /**
     *  Getters and Setters for mP25
     */
    public double getP25(){
        return this.mP25;
    }

    public void setP25(double p25){
        this.mP25 = p25;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByP25(SQLiteOpenHelper db, double p25){
        // Same quoted exact match for p25; a sortOrder is not accepted here, so the row chosen
        // among several matches is up to SQLite.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P25 + " = '"+p25+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByP25(SQLiteOpenHelper db, double p25){ return findManyByP25(db,p25,null); }
    public static List<GrowthTrackerData> findManyByP25(SQLiteOpenHelper db, double p25, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P25 + " = '"+p25+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByP25(SQLiteOpenHelper db, double p25){
        // Deletes all rows with exactly this p25 value and returns their number.
        return db.getWritableDatabase().delete(TABLE_NAME,F_P25 + " = '"+p25+"'",null);
    }

    /**
     *  Getters and Setters for mP50
     */
    public double getP50(){
        return this.mP50;
    }

    public void setP50(double p50){
        this.mP50 = p50;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByP50(SQLiteOpenHelper db, double p50){
        // Same quoted exact match for p50, for example p50 = '12.5' for 12.5.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P50 + " = '"+p50+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByP50(SQLiteOpenHelper db, double p50){ return findManyByP50(db,p50,null); }
    /**
     * The two-argument overload above forwards here with a null sortOrder.
     */
    public static List<GrowthTrackerData> findManyByP50(SQLiteOpenHelper db, double p50, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P50 + " = '"+p50+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByP50(SQLiteOpenHelper db, double p50){
        return db.getWritableDatabase().delete(TABLE_NAME,F_P50 + " = '"+p50+"'",null);
    }

    /**
     *  Getters and Setters for mP75
     */
    public double getP75(){
        return this.mP75;
    }

    public void setP75(double p75){
        this.mP75 = p75;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByP75(SQLiteOpenHelper db, double p75){
        // Same quoted exact match for p75; the cursor is closed in finally whether a row is found,
        // none is found, or construction throws.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P75 + " = '"+p75+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByP75(SQLiteOpenHelper db, double p75){ return findManyByP75(db,p75,null); }
    public static List<GrowthTrackerData> findManyByP75(SQLiteOpenHelper db, double p75, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P75 + " = '"+p75+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByP75(SQLiteOpenHelper db, double p75){
        // Deletes all rows with exactly this p75 value and returns their number.
        return db.getWritableDatabase().delete(TABLE_NAME,F_P75 + " = '"+p75+"'",null);
    }

    /**
     *  Getters and Setters for mP90
     */
    public double getP90(){
        return this.mP90;
    }

    public void setP90(double p90){
        this.mP90 = p90;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByP90(SQLiteOpenHelper db, double p90){
        // Same quoted exact match for p90. Very large or very small values are rendered by
        // Double.toString in exponent form, such as '1.0E7'.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P90 + " = '"+p90+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByP90(SQLiteOpenHelper db, double p90){ return findManyByP90(db,p90,null); }
    public static List<GrowthTrackerData> findManyByP90(SQLiteOpenHelper db, double p90, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P90 + " = '"+p90+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByP90(SQLiteOpenHelper db, double p90){
        // Deletes all rows with exactly this p90 value and returns their number.
        return db.getWritableDatabase().delete(TABLE_NAME,F_P90 + " = '"+p90+"'",null);
    }

    /**
     *  Getters and Setters for mP95
     */
    public double getP95(){
        return this.mP95;
    }

    public void setP95(double p95){
        this.mP95 = p95;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByP95(SQLiteOpenHelper db, double p95){
        // Same quoted exact match for p95, returning null when no row has that value.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P95 + " = '"+p95+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByP95(SQLiteOpenHelper db, double p95){ return findManyByP95(db,p95,null); }
    public static List<GrowthTrackerData> findManyByP95(SQLiteOpenHelper db, double p95, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P95 + " = '"+p95+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByP95(SQLiteOpenHelper db, double p95){
        // Deletes all rows with exactly this p95 value and returns their number.
        return db.getWritableDatabase().delete(TABLE_NAME,F_P95 + " = '"+p95+"'",null);
    }

    /**
     *  Getters and Setters for mP97
     */
    public double getP97(){
        return this.mP97;
    }

    public void setP97(double p97){
        this.mP97 = p97;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByP97(SQLiteOpenHelper db, double p97){
        // Same quoted exact match for p97, returning the first matching row or null.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P97 + " = '"+p97+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByP97(SQLiteOpenHelper db, double p97){ return findManyByP97(db,p97,null); }
    public static List<GrowthTrackerData> findManyByP97(SQLiteOpenHelper db, double p97, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_P97 + " = '"+p97+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByP97(SQLiteOpenHelper db, double p97){
        // Deletes all rows with exactly this p97 value and returns their number.
        return db.getWritableDatabase().delete(TABLE_NAME,F_P97 + " = '"+p97+"'",null);
    }

    /**
     *  Getters and Setters for mL
     */
    public double getL(){
        return this.mL;
    }

    /**
     * The upper-case L column is backed by mL; like every setter here it marks the object dirty.
     */
    public void setL(double l){
        this.mL = l;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByL(SQLiteOpenHelper db, double l){
        // The column name F_L is "L", giving a clause such as "L = '0.5'". SQL column names ignore
        // case, so this matches the L column defined in the table.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_L + " = '"+l+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByL(SQLiteOpenHelper db, double l){ return findManyByL(db,l,null); }
    public static List<GrowthTrackerData> findManyByL(SQLiteOpenHelper db, double l, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_L + " = '"+l+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByL(SQLiteOpenHelper db, double l){
        // Deletes all rows with exactly this L value and returns their number.
        return db.getWritableDatabase().delete(TABLE_NAME,F_L + " = '"+l+"'",null);
    }

    /**
     *  Getters and Setters for mM
     */
    public double getM(){
        return this.mM;
    }

    public void setM(double m){
        this.mM = m;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByM(SQLiteOpenHelper db, double m){
        // Same quoted exact match for the M column, for example "M = '3.3'".
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_M + " = '"+m+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByM(SQLiteOpenHelper db, double m){ return findManyByM(db,m,null); }
    public static List<GrowthTrackerData> findManyByM(SQLiteOpenHelper db, double m, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_M + " = '"+m+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByM(SQLiteOpenHelper db, double m){
        // Deletes all rows with exactly this M value and returns their number.
        return db.getWritableDatabase().delete(TABLE_NAME,F_M + " = '"+m+"'",null);
    }

    /**
     *  Getters and Setters for mS
     */
    public double getS(){
        return this.mS;
    }

    public void setS(double s){
        this.mS = s;
        this.setIsDirty(true);
    }

    public static GrowthTrackerData findOneByS(SQLiteOpenHelper db, double s){
        // Same quoted exact match for the S column; as with every finder, the cursor is closed
        // before the method returns.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_S + " = '"+s+"'",
                null,
                null,
                null,
                null
        );
        try{
            if( cursor.moveToFirst() ){
                return new GrowthTrackerData(db,cursor,false);
            }
        }finally{
            cursor.close();
        }
        return null;
    }

    public static List<GrowthTrackerData> findManyByS(SQLiteOpenHelper db, double s){ return findManyByS(db,s,null); }
    public static List<GrowthTrackerData> findManyByS(SQLiteOpenHelper db, double s, String sortOrder){
        List<GrowthTrackerData> returnValue;
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_S + " = '"+s+"'",
                null,
                null,
                null,
                sortOrder
        );
        try{
            returnValue = new ArrayList<GrowthTrackerData>();
            if( cursor.moveToFirst() ){
                while( ! cursor.isAfterLast() ){
                    returnValue.add(new GrowthTrackerData(db,cursor,false));
                    cursor.moveToNext();
                }
            }
        }finally{
            cursor.close();
        }
        return returnValue;
    }

    public static int deleteByS(SQLiteOpenHelper db, double s){
        // Deletes all rows with exactly this S value and returns their number.
        return db.getWritableDatabase().delete(TABLE_NAME,F_S + " = '"+s+"'",null);
    }

    /**
     * Returns the same statement that createTable executes, so the instance's view of the schema
     * cannot drift from the static createTable.
     */
    @Override public String getCreateTableStatement(){ return CREATE_TABLE_STATEMENT; }
    /**
     * _id is the key column the finders, the deletes and both hydrate overloads use to identify a
     * row.
     */
    @Override public String getIdColumnName(){ return F__ID; }
    /**
     * Returns the same TABLE_NAME that every static query and delete in this class targets.
     */
    @Override public String getTableName(){ return TABLE_NAME; }

}
