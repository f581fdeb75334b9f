/*
 * Maps one account record (user id, guid, photo opt-in flag and time, and a stored dirty column)
 * between SQLite rows, ContentValues and JSON for the persistence base class. Cursor and JSON
 * hydration fill the same fields one key at a time. On a missing or bad key they either throw a
 * hydrate exception or mark the object incomplete, depending on softFailOnHydrate. Setters mark
 * the object dirty, so cursor hydration clears that flag at the end. JSON hydration leaves the
 * flag set and also marks the object new. Static helpers create the table and count rows.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.PersistentPapiObject;

import org.json.JSONObject;

public abstract class BaseAccount extends PersistentPapiObject {



	public static final String	F__ID				= "_id";
	public static final String	F_USER_ID			= "user_id";
	public static final String F_GUID = "guid";
	public static final String	F_PHOTO_OPT_IN		= "photo_opt_in";
	public static final String	F_OPT_IN_DATE		= "opt_in_date";
	public static final String	F_DIRTY				= "dirty";
	

	/**
	 * Order here does not matter to hydrate, which looks up each column by name.
	 */
	public static final String[] ALL_COLUMN_NAMES = new String[] {
			F__ID,
			F_USER_ID,
			F_PHOTO_OPT_IN,
			F_OPT_IN_DATE,
			F_DIRTY,
			F_GUID
		};

	/**
	 * Base query for getCount, which may append a WHERE clause.
	 */
	private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM account";

	public static final String TABLE_NAME			= "account";
	private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate Account from closed cursor.";
	private static final String ERROR_MSG_HYDRATE_NO__ID= "Error fetching column '_id' from table 'account'";
	private static final String ERROR_MSG_HYDRATE_NO_USER_ID= "Error fetching column 'user_id' from table 'account'";
	private static final String ERROR_MSG_HYDRATE_NO_GUID = "Error fetching column 'guid' from table 'account'";
	private static final String ERROR_MSG_HYDRATE_NO_PHOTO_OPT_IN= "Error fetching column 'photo_opt_in' from table 'account'";
	private static final String ERROR_MSG_HYDRATE_NO_OPT_IN_DATE= "Error fetching column 'opt_in_date' from table 'account'";
	private static final String ERROR_MSG_HYDRATE_NO_DIRTY	= "Error fetching column 'dirty' from table 'account'";

	private String mUserId;
	private int mPhotoOptIn;
	private long mOptInDate;
	/**
	 * Stored dirty column, separate from the in-memory dirty flag set through setIsDirty.
	 */
	private int mDirty;
	private String mGuid;

	/**
	 * photo_opt_in and dirty default to 1 in SQL, but getContentValues always writes both, so
	 * these defaults apply only to inserts that leave them out.
	 */
	private static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + BaseAccount.TABLE_NAME + " (" +
															BaseAccount.F__ID + " INTEGER PRIMARY KEY, " +
															BaseAccount.F_USER_ID + " TEXT, " +
															BaseAccount.F_PHOTO_OPT_IN + " INTEGER DEFAULT 1, " +
															BaseAccount.F_OPT_IN_DATE + " DATETIME, " +
															BaseAccount.F_DIRTY + " INTEGER DEFAULT 1, " +
															BaseAccount.F_GUID + " TEXT)";

	/**
	 * No migration steps: any oldVersion leaves the table unchanged.
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion){
	}

	public BaseAccount(SQLiteOpenHelper dbh, Cursor cursor, boolean softFailOnHydrate){
		super(dbh,cursor,softFailOnHydrate);
	}
	
	public BaseAccount(SQLiteOpenHelper dbh, String guid, boolean softFailOnHydrate) {
		super(dbh, guid, softFailOnHydrate);
	}
	
	public BaseAccount(SQLiteOpenHelper dbh, JSONObject jsonObject, boolean softFailOnHydrate) {
		super(dbh, jsonObject, softFailOnHydrate);
	}
	
	public BaseAccount(SQLiteOpenHelper dbh, long id, boolean softFailOnHydrate) {
		super(dbh, id, softFailOnHydrate);
	}

	public BaseAccount(SQLiteOpenHelper dbh) {
		super(dbh);
	}

	
	/**
	 * New objects start with photo opt-in -1, which the column default never produces, plus dirty
	 * 1 and opt-in time 0. These are saved as they are unless a setter changes them.
	 */
	@Override
	protected void initNewObject(){
		super.initNewObject();
		this.mUserId		= null;
		this.mPhotoOptIn	= -1;
		this.mDirty		= 1;
		this.mOptInDate		= 0;
		this.mGuid = null;
	}
	
	@Override
	public String[] getAllColumnNames() {
		return ALL_COLUMN_NAMES;
	}

	
	/**
	 * A closed cursor always throws, even in soft mode. Any other column error throws only when
	 * softFailOnHydrate is false; otherwise it marks the object incomplete and moves on to the
	 * next column.
	 */
	@Override
	public void hydrate(Cursor cursor, boolean softFailOnHydrate) {

		if(cursor.isClosed()){
			throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		}
		try{
			this.setId(cursor.getLong(cursor.getColumnIndexOrThrow(F__ID)));
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			} else {
				this.setIsComplete(false);
			}
		}
		try{
			this.setUserId(cursor.getString(cursor.getColumnIndexOrThrow(F_USER_ID)));
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
			} else {
				this.setIsComplete(false);
			}
		}
		
		try{
			this.setPhotoOptIn(cursor.getInt(cursor.getColumnIndexOrThrow(F_PHOTO_OPT_IN)));
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_OPT_IN, e);
			} else {
				this.setIsComplete(false);
			}
		}
		
		try{
			// Going through setOptInDate truncates the stored time to whole seconds.
			this.setOptInDate(cursor.getLong(cursor.getColumnIndexOrThrow(F_OPT_IN_DATE)));
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_OPT_IN_DATE, e);
			} else {
				this.setIsComplete(false);
			}
		}
		
		try{
			this.setDirty(cursor.getInt(cursor.getColumnIndexOrThrow(F_DIRTY)));
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			} else {
				this.setIsComplete(false);
			}
		}

		try{
			this.setGuid(cursor.getString(cursor.getColumnIndexOrThrow(F_GUID)));
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			} else {
				this.setIsComplete(false);
			}
		}

		// Each setter above marked the object dirty; clearing the flag here records that the
		// object matches its row.
		this.setIsDirty(false);
	}

	/**
	 * Assigns fields directly instead of through setters, so the opt-in time keeps its
	 * milliseconds. The getters throw on a missing or wrongly typed key, which soft mode turns
	 * into an incomplete object.
	 */
	@Override
	public void hydrate(JSONObject jsonObject, boolean softFailOnHydrate) {
		try{
			this.setId(jsonObject.getLong(F__ID));
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			} else {
				this.setIsComplete(false);
			}
		}
		try{
			this.mUserId = jsonObject.getString(F_USER_ID);
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
			} else {
				this.setIsComplete(false);
			}
		}
		
		try{
			this.mPhotoOptIn = jsonObject.getInt(F_PHOTO_OPT_IN);
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_OPT_IN, e);
			} else {
				this.setIsComplete(false);
			}
		}
		
		try{
			this.mOptInDate = jsonObject.getLong(F_OPT_IN_DATE);
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_OPT_IN_DATE, e);
			} else {
				this.setIsComplete(false);
			}
		}
		
		try{
			this.mDirty = jsonObject.getInt(F_DIRTY);
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			} else {
				this.setIsComplete(false);
			}
		}

		try{
			this.mGuid = jsonObject.getString(F_GUID);
		} catch (Exception e){
			if(!softFailOnHydrate){
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			} else {
				this.setIsComplete(false);
			}
		}
		
		// The result counts as an unsaved new object, whatever _id it carried.
		this.setIsDirty(true);
		this.setIsNew(true);
	}
	
	@Override
	public JSONObject getJSONObject(){
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put(F__ID, getId());
			jsonObject.put(F_USER_ID, this.mUserId);
			jsonObject.put(F_PHOTO_OPT_IN, this.mPhotoOptIn);
			jsonObject.put(F_OPT_IN_DATE, this.mOptInDate);
			jsonObject.put(F_DIRTY, this.mDirty);
			jsonObject.put(F_GUID, this.mGuid);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		return jsonObject;
	}
	
	@Override
	public ContentValues getContentValues(){
		ContentValues cv = new ContentValues(7);
		
		cv.put(F_USER_ID, this.mUserId);
		cv.put(F_PHOTO_OPT_IN, this.mPhotoOptIn);
		cv.put(F_OPT_IN_DATE, this.mOptInDate);
		cv.put(F_DIRTY, this.mDirty);
		cv.put(F_GUID, this.mGuid);

		return cv;
	}

	/**
	 * Counts every row of the table.
	 */
	public static long getCount(SQLiteOpenHelper dbh){
		return getCount(dbh, null);
	}

	/**
	 * whereClause is appended verbatim after WHERE; null counts every row.
	 */
	public static long getCount(SQLiteOpenHelper dbh, String whereClause){
		SQLiteStatement stmt;
		
		if(whereClause == null){
			stmt = dbh.getReadableDatabase().compileStatement(COUNT_STATEMENT);
		} else {
			String sql = COUNT_STATEMENT + " WHERE " + whereClause;
			stmt = dbh.getReadableDatabase().compileStatement(sql);
		}

		long ret_val;
		// The compiled statement is closed even when the query throws.
		try {
			ret_val = stmt.simpleQueryForLong();
		} finally {
			stmt.close();
		}

		return ret_val;
	}

	public static void createTable(SQLiteDatabase db){
		db.execSQL(CREATE_TABLE_STATEMENT);
	}

	/**
	 * True only when the account table has no rows at all.
	 */
	public static boolean isTableEmpty(SQLiteOpenHelper dbh){
		return BaseAccount.getCount(dbh) == 0;
	}
	
	/**
	 * Changes the stored column and also marks the object itself as changed, because the two dirty
	 * flags are kept separately.
	 */
	public void setDirty(int dirty){
		this.mDirty = dirty;
		this.setIsDirty(true);
	}

	public int getDirty(){
		return this.mDirty;
	}


	public void setPhotoOptIn(int photoOptIn){
		this.mPhotoOptIn = photoOptIn;
		this.setIsDirty(true);
	}

	public int getPhotoOptIn(){
		return this.mPhotoOptIn;
	}

	/**
	 * Stored with whole seconds only, for example 1,234,567 becomes 1,234,000.
	 */
	public void setOptInDate(long optInDate){
		this.mOptInDate = this.discardMilliseconds(optInDate);
		this.setIsDirty(true);
	}

	/**
	 * Integer division then multiplication: 1,999 gives 1,000, and negative values round toward
	 * zero, so -1,500 gives -1,000.
	 */
	private long discardMilliseconds(long value) {
		return value / 1000 * 1000;
	}

	public long getOptInDate(){
		return this.mOptInDate;
	}

	/**
	 * Like the other setters, changing the guid marks the object dirty so it is saved again.
	 */
	@Override
	public void setGuid(String guid) {
		this.mGuid = guid;
		this.setIsDirty(true);
	}

	@Override
	public void setUserId(String userId) {
		this.mUserId = userId;
		this.setIsDirty(true);
	}

	@Override
	public String getUserId() {
		return this.mUserId;
	}

	@Override
	public String getGuid() {
		return this.mGuid;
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
