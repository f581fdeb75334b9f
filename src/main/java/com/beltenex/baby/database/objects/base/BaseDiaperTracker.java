package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.PersistentPapiObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Base Table:        diaper_tracker
 * Base Object:       com.beltenex.baby.database.objects.base.BaseDiaperTracker
 *
 * @generated
 */
abstract public class BaseDiaperTracker extends PersistentPapiObject
{

	/**
	 * @generated
	 */
	public static final String TABLE_NAME = "diaper_tracker";
	
	/**
	 * @generated
	 */
	public static final String F__ID = "_id";
	
	/**
	 * @generated
	 */
	public static final String F_BABY_ID = "baby_id";
		
	/**
	 * @generated
	 */
	public static final String F_ENTRY_DATE = "entry_date";
		
	/**
	 * @generated
	 */
	public static final String F_DIAPER_TIME = "diaper_time";
		
	/**
	 * @generated
	 */
	public static final String F_TYPE_ID = "type_id";
		
	/**
	 * @generated
	 */
	public static final String F_NOTES = "notes";
		
	/**
	 * @generated
	 */
	public static final String F_DIRTY = "dirty";
		
	/**
	 * @generated
	 */
	public static final String F_GUID = "guid";
		
	/**
	 * @generated
	 */
	public static final String F_IS_DELETED = "is_deleted";
		
	/**
	 * @generated
	 */
	public static final String F_USER_ID = "user_id";
	
	/**
	 * @generated
	 */
	public static final String[] ALL_COLUMN_NAMES = {
	F__ID, F_BABY_ID, F_ENTRY_DATE, F_DIAPER_TIME, F_TYPE_ID, F_NOTES, F_DIRTY, F_GUID, F_IS_DELETED, F_USER_ID};
	
	/**
	 * @generated
	 */
	private static final String EMPTY_STRING = "";
		
	/**
	 * COUNT Statement for this table
	 * @var string
	 * @generated
	 */
	private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM diaper_tracker";
		
	/**
	 * CREATE Statement for this table
	 * @var string
	 * @generated
	 */
	private static final String CREATE_TABLE_STATEMENT = "CREATE TABLE diaper_tracker (_id INTEGER PRIMARY KEY, baby_id INTEGER, entry_date DATETIME, diaper_time DATETIME, type_id INTEGER, notes TEXT, dirty INTEGER DEFAULT 1, guid TEXT, is_deleted INTEGER DEFAULT 0, user_id TEXT)";
		
	/**
	 * DROP Statement for this table
	 * @var string
	 * @generated
	 */
	private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS 'diaper_tracker';";
	
	/**
	 * @generated
	 */
	private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate DiaperTracker from closed cursor.";
	
	/**
	 * @generated
	 */
	private static final String ERROR_MSG_HYDRATE_NO__ID = "Error fetching column '_id' from table 'diaper_tracker'";
		
	/**
	 * @generated
	 */
	private static final String ERROR_MSG_HYDRATE_NO_BABY_ID = "Error fetching column 'baby_id' from table 'diaper_tracker'";
		
	/**
	 * @generated
	 */
	private static final String ERROR_MSG_HYDRATE_NO_ENTRY_DATE = "Error fetching column 'entry_date' from table 'diaper_tracker'";
		
	/**
	 * @generated
	 */
	private static final String ERROR_MSG_HYDRATE_NO_DIAPER_TIME = "Error fetching column 'diaper_time' from table 'diaper_tracker'";
		
	/**
	 * @generated
	 */
	private static final String ERROR_MSG_HYDRATE_NO_TYPE_ID = "Error fetching column 'type_id' from table 'diaper_tracker'";
		
	/**
	 * @generated
	 */
	private static final String ERROR_MSG_HYDRATE_NO_NOTES = "Error fetching column 'notes' from table 'diaper_tracker'";
		
	/**
	 * @generated
	 */
	private static final String ERROR_MSG_HYDRATE_NO_DIRTY = "Error fetching column 'dirty' from table 'diaper_tracker'";
		
	/**
	 * @generated
	 */
	private static final String ERROR_MSG_HYDRATE_NO_GUID = "Error fetching column 'guid' from table 'diaper_tracker'";
		
	/**
	 * @generated
	 */
	private static final String ERROR_MSG_HYDRATE_NO_IS_DELETED = "Error fetching column 'is_deleted' from table 'diaper_tracker'";
		
	/**
	 * @generated
	 */
	private static final String ERROR_MSG_HYDRATE_NO_USER_ID = "Error fetching column 'user_id' from table 'diaper_tracker'";
	
	/**
	 * @generated
	 */
	private int mBabyId;
	
	/**
	 * @generated
	 */
	private long mEntryDate;
	
	/**
	 * @generated
	 */
	private long mDiaperTime;
	
	/**
	 * @generated
	 */
	private int mTypeId;
	
	/**
	 * @generated
	 */
	private String mNotes;
	
	/**
	 * @generated
	 */
	private int mDirty;
	
	/**
	 * @generated
	 */
	private String mGuid;
	
	/**
	 * @generated
	 */
	private int mIsDeleted;
	
	/**
	 * @generated
	 */
	private String mUserId;
	
	/**
	 * @generated
	 */
	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL(DROP_TABLE_STATEMENT);
		db.execSQL(CREATE_TABLE_STATEMENT);
	}

	/**
	 * @generated
	 */
	public static void upgradeTable(SQLiteDatabase db, int currentVersion)
	{
		// versions 1 and 2 both get the columns added in version 3
		switch(currentVersion)
		{
			case 1:
			case 2:
				upgradeFromTwoToThree(db);
		}
	}

	/**
	 * @generated
	 */
	private static int upgradeFromTwoToThree(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE diaper_tracker ADD dirty INTEGER DEFAULT 1");
		db.execSQL("ALTER TABLE diaper_tracker ADD guid TEXT");
		db.execSQL("ALTER TABLE diaper_tracker ADD is_deleted INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE diaper_tracker ADD user_id TEXT");

		return 3;
	}

	/**
	 * @generated
	 */
	public BaseDiaperTracker(SQLiteOpenHelper dbh, Cursor c, boolean isComplete)
	{
		super(dbh, c, isComplete);
	}

	/**
	 * @generated
	 */
	public BaseDiaperTracker(SQLiteOpenHelper dbh, String guid, boolean isComplete)
	{
		super(dbh, guid, isComplete);
	}

	/**
	 * @generated
	 */
	public BaseDiaperTracker(SQLiteOpenHelper dbh, JSONObject jo, boolean isComplete)
	{
		super(dbh, jo, isComplete);
	}

	/**
	 * @generated
	 */
	public BaseDiaperTracker(SQLiteOpenHelper dbh, long id, boolean filterBySessionId)
	{
		super(dbh, id, filterBySessionId);
	}
	
	/**
	 * @generated
	 */
	public BaseDiaperTracker(SQLiteOpenHelper dbh)
	{
		super(dbh);
	}

	/**
	 * @generated
	 */
	@Override
	protected void initNewObject()
	{
		super.initNewObject();

		mBabyId = 0;
		mEntryDate = 0;
		mDiaperTime = 0;
		mTypeId = 0;
		mNotes = EMPTY_STRING;
		mDirty = 1;
		mGuid = null;
		mIsDeleted = 0;
		mUserId = null;
	}

	/**
	 * @generated
	 */
	@Override
	public String[] getAllColumnNames()
	{
		return ALL_COLUMN_NAMES;
	}

	/**
	 * @generated
	 */
	@Override
	public void hydrate(Cursor c, boolean isComplete)
	{
		if (c.isClosed())
			throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		
		try { 
			setId(c.getLong(c.getColumnIndexOrThrow(F__ID)));
		} catch(Exception e) { 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			else
				setIsComplete(false);
		}

		try
		{ 
			setBabyId(c.getInt(c.getColumnIndexOrThrow(F_BABY_ID)));
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
			else
				setIsComplete(false);
		}

		try
		{
			String dt = c.getString(c.getColumnIndexOrThrow(F_ENTRY_DATE));
			if (dt != null) {
				try {
					setEntryDate(Long.parseLong(dt));
				} catch (Exception unixTime) {
					try {setEntryDate(SQLITE_DATE_FORMAT.parse(dt));} catch (Exception e) {e.printStackTrace();}
				}
			}
		}
		catch(Exception e)
		{
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ENTRY_DATE, e);
			else
				setIsComplete(false);
		}

		try
		{
			String dt = c.getString(c.getColumnIndexOrThrow(F_DIAPER_TIME));
			if (dt != null) {
				try {
					setDiaperTime(Long.parseLong(dt));
				} catch (Exception unixTime) {
					try {setDiaperTime(SQLITE_DATE_FORMAT.parse(dt));} catch (Exception e) {e.printStackTrace();}
				}
			}
		}
		catch(Exception e)
		{
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIAPER_TIME, e);
			else
				setIsComplete(false);
		}

		try
		{ 
			setTypeId(c.getInt(c.getColumnIndexOrThrow(F_TYPE_ID)));
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TYPE_ID, e);
			else
				setIsComplete(false);
		}

		try
		{ 
			setNotes(c.getString(c.getColumnIndexOrThrow(F_NOTES)));
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTES, e);
			else
				setIsComplete(false);
		}

		try
		{ 
			setDirty(c.getInt(c.getColumnIndexOrThrow(F_DIRTY)));
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			else
				setIsComplete(false);
		}

		try
		{ 
			setGuid(c.getString(c.getColumnIndexOrThrow(F_GUID)));
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			else
				setIsComplete(false);
		}

		try
		{ 
			setIsDeleted(c.getInt(c.getColumnIndexOrThrow(F_IS_DELETED)));
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
			else
				setIsComplete(false);
		}

		try
		{ 
			setUserId(c.getString(c.getColumnIndexOrThrow(F_USER_ID)));
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
			else
				setIsComplete(false);
		}

		setIsDirty(false);
	}

	/**
	 * @generated
	 */
	@Override
	public void hydrate(JSONObject values, boolean isComplete)
	{
		try { 
			setId(values.getLong("_id"));
		} catch(Exception e) { 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			else
				setIsComplete(false);
		}

		try
		{ 
			mBabyId = values.getInt(DiaperTracker.F_BABY_ID);
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
			else
				setIsComplete(false);
		}
	
		try
		{ 
			mEntryDate = values.getLong(DiaperTracker.F_ENTRY_DATE);
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ENTRY_DATE, e);
			else
				setIsComplete(false);
		}
	
		try
		{ 
			mDiaperTime = values.getLong(DiaperTracker.F_DIAPER_TIME);
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIAPER_TIME, e);
			else
				setIsComplete(false);
		}
	
		try
		{ 
			mTypeId = values.getInt(DiaperTracker.F_TYPE_ID);
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TYPE_ID, e);
			else
				setIsComplete(false);
		}
	
		try
		{ 
			mNotes = values.getString(DiaperTracker.F_NOTES);
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTES, e);
			else
				setIsComplete(false);
		}
	
		try
		{ 
			mDirty = values.getInt(DiaperTracker.F_DIRTY);
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			else
				setIsComplete(false);
		}
	
		try
		{ 
			mGuid = values.getString(DiaperTracker.F_GUID);
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			else
				setIsComplete(false);
		}
	
		try
		{ 
			mIsDeleted = values.getInt(DiaperTracker.F_IS_DELETED);
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
			else
				setIsComplete(false);
		}
	
		try
		{ 
			mUserId = values.getString(DiaperTracker.F_USER_ID);
		} catch(Exception e)
		{ 
			if (!isComplete)
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
			else
				setIsComplete(false);
		}
	
		setIsDirty(true);
		setIsNew(true);
	}
	
	/**
	 * @generated
	 */
	@Override
	public JSONObject getJSONObject()
	{
		try
		{
			JSONObject jo = new JSONObject();
	
			jo.put("_id", getId());
			jo.put(F_BABY_ID, mBabyId);
			jo.put(F_ENTRY_DATE, mEntryDate);
			jo.put(F_DIAPER_TIME, mDiaperTime);
			jo.put(F_TYPE_ID, mTypeId);
			jo.put(F_NOTES, mNotes);
			jo.put(F_DIRTY, mDirty);
			jo.put(F_GUID, mGuid);
			jo.put(F_IS_DELETED, mIsDeleted);
			jo.put(F_USER_ID, mUserId);
	
			return jo;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * @generated
	 */
	@Override
	public ContentValues getContentValues()
	{
		ContentValues cv = new ContentValues(5);

		cv.put(F_BABY_ID, mBabyId);
		cv.put(F_ENTRY_DATE, mEntryDate);
		cv.put(F_DIAPER_TIME, mDiaperTime);
		cv.put(F_TYPE_ID, mTypeId);
		cv.put(F_NOTES, mNotes);
		cv.put(F_DIRTY, mDirty);
		cv.put(F_GUID, mGuid);
		cv.put(F_IS_DELETED, mIsDeleted);
		cv.put(F_USER_ID, mUserId);

		return cv;
	}

	/**
	 * @generated
	 */
	public static long getCount(SQLiteOpenHelper dbh)
	{
		return getCount(dbh, null);
	}

	/**
	 * @generated
	 */
	public static long getCount(SQLiteOpenHelper dbh, String where)
	{
		SQLiteStatement s = null;
		
		if (where == null)
		{
			s = dbh.getReadableDatabase().compileStatement(COUNT_STATEMENT);
		}
		else
		{
			s = dbh.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + where);
		}

		long count = s.simpleQueryForLong();
		s.close();

		return count;
	}

	/**
	 * @generated
	 */
	public static boolean isTableEmpty(SQLiteOpenHelper dbh)
	{
		return (getCount(dbh, null) == 0);
	}

	/**
	 * @generated
	 */
	public static DiaperTracker findOneBy(SQLiteOpenHelper dbh, String order, String... args)
	{
		if (args.length % 2 != 0)
		{
			throw new RuntimeException("Invalid findOneBy method call on DiaperTracker");
		}

		StringBuilder where = new StringBuilder();
		int len = args.length / 2;
		String[] values = new String[len];
		String format;

		for (int i = 0; i < len; i++)
		{
			format = "AND %s = ?";
			
			if (i == 0)
			{
				format = "%s = ?";
			}

			where.append(String.format(format, args[(i * 2)]));
			values[i] = args[(i * 2) + 1];
		}

		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, ALL_COLUMN_NAMES, where.toString(), values, null, null, order, "1");
		DiaperTracker obj = null;

		try
		{
			if (c.moveToFirst())
			{
				obj = new DiaperTracker(dbh, c, false);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return obj;
	}

	/**
	 * @generated
	 */
	public static List<DiaperTracker> findManyBy(SQLiteOpenHelper dbh, String order, String... args)
	{
		if (args.length % 2 != 0)
		{
			throw new RuntimeException("Invalid findManyBy method call on DiaperTracker");
		}

		ArrayList<DiaperTracker> aList = new ArrayList<DiaperTracker>();
		StringBuilder where = new StringBuilder();
		int len = args.length / 2;
		String[] values = new String[len];
		String format;

		for (int i = 0; i < len; i++)
		{
			format = "AND %s = ?";
			if (i == 0)
			{
				format = "%s = ?";
			}
			where.append(String.format(format, args[(i * 2)]));
			values[i] = args[(i * 2) + 1];
		}

		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, ALL_COLUMN_NAMES, where.toString(), values, null, null, order);

		try
		{
			if (c.moveToFirst())
			{
				while (!c.isAfterLast())
				{
					aList.add(new DiaperTracker(dbh, c, false));
					c.moveToNext();
				}
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return aList;
	}

	/**
	 * @generated
	 */
	public static int deleteById(SQLiteOpenHelper dbh, long id, boolean exclude)
	{
		SQLiteDatabase db = dbh.getWritableDatabase();

		return db.delete(TABLE_NAME, F__ID + (exclude ? " <> " : " = ") + id, null);
	}

	/**
	 * @generated
	 */
	public static int deleteByIds(SQLiteOpenHelper dbh, List<Long> ids, boolean exclude)
	{
		SQLiteDatabase db = dbh.getWritableDatabase();
		String idStr = "";

		for (int i = 0; i < ids.size(); i++)
		{
			if (!idStr.equals(""))
			{
				idStr += ", ";
			}
			idStr += String.valueOf(ids.get(i));
		}

		return db.delete(TABLE_NAME, F__ID + (exclude ? " NOT" : "") + " IN (" + idStr + ")", null);
	}

	/**
	 * @generated
	 */
	public static int deleteWhere(SQLiteOpenHelper dbh, String where)
	{
		return deleteWhere(dbh, where, null);
	}

	/**
	 * @generated
	 */
	public static int deleteWhere(SQLiteOpenHelper dbh, String where, String[] whereArgs)
	{
		SQLiteDatabase db = dbh.getWritableDatabase();

		return db.delete(TABLE_NAME, where, whereArgs);
	}

	/**
	 * @generated
	 */
	public static List<DiaperTracker> findAllObjects(SQLiteOpenHelper dbh, String order)
	{
		List<DiaperTracker> all = new ArrayList<DiaperTracker>();
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, order);

		try
		{
			c.moveToFirst();

			if (c.isAfterLast())
			{
				return all;
			}

			while (!c.isAfterLast())
			{
				all.add(new DiaperTracker(dbh, c, false));
				c.moveToNext();
			}
		}
		finally
		{
			c.close();
		}

		return all;
	}


	/**
	 * @generated
	 */
	public static DiaperTracker findOneByBabyId(SQLiteOpenHelper dbh, int babyId)
	{
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, ALL_COLUMN_NAMES, F_BABY_ID + " = " + babyId, null, null, null, null);
		DiaperTracker obj = null;

		try
		{
			if (c.moveToFirst())
			{
				obj = new DiaperTracker(dbh, c, false);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return obj;
	}

	/**
	 * @generated
	 */
	public static List<DiaperTracker> findManyByBabyId(SQLiteOpenHelper dbh, int babyId)
	{
		return findManyByBabyId(dbh, babyId, null);
	}

	/**
	 * @generated
	 */
	public static List<DiaperTracker> findManyByBabyId(SQLiteOpenHelper dbh, int babyId, String order)
	{
		ArrayList<DiaperTracker> aList = new ArrayList<DiaperTracker>();

		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, ALL_COLUMN_NAMES, F_BABY_ID + " = " + babyId, null, null, null, order);

		try
		{
			if (c.moveToFirst())
			{
				while (!c.isAfterLast())
				{
					aList.add(new DiaperTracker(dbh, c, false));
					c.moveToNext();
				}
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return aList;
	}

	/**
	 * @generated
	 */
	public static int deleteByBabyId(SQLiteOpenHelper dbh, int babyId)
	{
		SQLiteDatabase db = dbh.getWritableDatabase();

		return db.delete(TABLE_NAME, F_BABY_ID + " = " + babyId, null);
	}


	/**
	 * @generated
	 */
	public static DiaperTracker findOneByTypeId(SQLiteOpenHelper dbh, int typeId)
	{
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, ALL_COLUMN_NAMES, F_TYPE_ID + " = " + typeId, null, null, null, null);
		DiaperTracker obj = null;

		try
		{
			if (c.moveToFirst())
			{
				obj = new DiaperTracker(dbh, c, false);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return obj;
	}

	/**
	 * @generated
	 */
	public static List<DiaperTracker> findManyByTypeId(SQLiteOpenHelper dbh, int typeId)
	{
		return findManyByTypeId(dbh, typeId, null);
	}

	/**
	 * @generated
	 */
	public static List<DiaperTracker> findManyByTypeId(SQLiteOpenHelper dbh, int typeId, String order)
	{
		ArrayList<DiaperTracker> aList = new ArrayList<DiaperTracker>();

		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, ALL_COLUMN_NAMES, F_TYPE_ID + " = " + typeId, null, null, null, order);

		try
		{
			if (c.moveToFirst())
			{
				while (!c.isAfterLast())
				{
					aList.add(new DiaperTracker(dbh, c, false));
					c.moveToNext();
				}
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return aList;
	}

	/**
	 * @generated
	 */
	public static int deleteByTypeId(SQLiteOpenHelper dbh, int typeId)
	{
		SQLiteDatabase db = dbh.getWritableDatabase();

		return db.delete(TABLE_NAME, F_TYPE_ID + " = " + typeId, null);
	}

	/**
	 * @generated
	 */
	public static void updateBabyId(SQLiteOpenHelper dbh, int newBabyId, int babyId)
	{
		ContentValues values = new ContentValues();
		values.put(F_BABY_ID, newBabyId);
		
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.update(TABLE_NAME, values, F_BABY_ID + " = " + babyId, null);
	}

	/**
	 * @generated
	 */
	public static DiaperTracker findOneByNotes(SQLiteOpenHelper dbh, String notes)
	{
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, ALL_COLUMN_NAMES, F_NOTES + " = ?", new String[] {notes}, null, null, null);
		DiaperTracker obj = null;

		try
		{
			if (c.moveToFirst())
			{
				obj = new DiaperTracker(dbh, c, false);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return obj;
	}

	/**
	 * @generated
	 */
	public static List<DiaperTracker> findManyByNotes(SQLiteOpenHelper dbh, String notes)
	{
		return findManyByNotes(dbh, notes, null);
	}

	/**
	 * @generated
	 */
	public static List<DiaperTracker> findManyByNotes(SQLiteOpenHelper dbh, String notes, String order)
	{
		ArrayList<DiaperTracker> aList = new ArrayList<DiaperTracker>();

		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, ALL_COLUMN_NAMES, F_NOTES + " = ?", new String[] {notes}, null, null, order);

		try
		{
			if (c.moveToFirst())
			{
				while (!c.isAfterLast())
				{
					aList.add(new DiaperTracker(dbh, c, false));
					c.moveToNext();
				}
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return aList;
	}

	/**
	 * @generated
	 */
	public static int deleteByNotes(SQLiteOpenHelper dbh, String notes)
	{
		SQLiteDatabase db = dbh.getWritableDatabase();

		return db.delete(TABLE_NAME, F_NOTES + " = ?", new String[] {notes});
	}

	/**
	 * @generated
	 */
	public String getNotes() { return mNotes; }
	
	/**
	 * @generated
	 */
	public void setNotes(String val)
	{
		mNotes = val;
		
		setIsDirty(true);
	}

	/**
	 * @generated
	 */
	public void setDirty(int val)
	{
		mDirty = val;
		
		setIsDirty(true);
	}
	public int getDirty() { return mDirty; }
		/**
	 * @generated
	 */
	@Override
	public void setGuid(String val)
	{
		mGuid = val;
		
		setIsDirty(true);
	}
	@Override
	public String getGuid() { return mGuid; }
		/**
	 * @generated
	 */
	@Override
	public void setIsDeleted(int val)
	{
		mIsDeleted = val;
		
		setIsDirty(true);
	}
	@Override
	public int getIsDeleted() { return mIsDeleted; }
		/**
	 * @generated
	 */
	@Override
	public void setUserId(String val)
	{
		mUserId = val;
		
		setIsDirty(true);
	}
	@Override
	public String getUserId() { return mUserId; }
		/**
	 * @generated
	 */
	public int getBabyId() { return mBabyId; }
	
	/**
	 * @generated
	 */
	public void setBabyId(int val)
	{
		mBabyId = val;
		
		setIsDirty(true);
	}
	
	/**
	 * @generated
	 */
	public long getEntryDate() { return mEntryDate; }
	
	/**
	 * @generated
	 */
	public Date getEntryDateAsDate() { return new Date(mEntryDate); }
	
	/**
	 * @generated
	 */
	public String getEntryDateAsString() { return formatSQLDate(mEntryDate); }
	
	/**
	 * @generated
	 */
	public void setEntryDate(long val)
	{
		mEntryDate = val;
		
		setIsDirty(true);
	}
	public void setEntryDate(Date val) { setEntryDate(val.getTime()); }
	/**
	 * @generated
	 */
	public long getDiaperTime() { return mDiaperTime; }
	
	/**
	 * @generated
	 */
	public Date getDiaperTimeAsDate() { return new Date(mDiaperTime); }
	
	/**
	 * @generated
	 */
	public String getDiaperTimeAsString() { return formatSQLDate(mDiaperTime); }
	
	/**
	 * @generated
	 */
	public void setDiaperTime(long val)
	{
		mDiaperTime = val;
		
		setIsDirty(true);
	}
	public void setDiaperTime(Date val) { setDiaperTime(val.getTime()); }
	/**
	 * @generated
	 */
	public int getTypeId() { return mTypeId; }
	
	/**
	 * @generated
	 */
	public void setTypeId(int val)
	{
		mTypeId = val;
		
		setIsDirty(true);
	}
	
	@Override
	public String getCreateTableStatement()
	{
		return CREATE_TABLE_STATEMENT;
	}
	
	@Override
	public String getIdColumnName() { return F__ID; }
	
	@Override
	public String getTableName() { return TABLE_NAME; }
}
