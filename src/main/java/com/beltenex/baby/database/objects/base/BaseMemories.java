/*
 * Maps rows of the SQLite table "memories" to objects and back, and holds the static helpers that
 * create, migrate, count, query and delete those rows. Each stored column has a constant name, a
 * private field with a getter and a setter, and for most columns static find and delete helpers.
 * Query helpers read rows through a Cursor projected on ALL_COLUMN_NAMES and build a Memories for
 * each row. The instance methods convert between a cursor row or a JSONObject and the fields, and
 * turn the fields back into JSON or ContentValues. Every setter raises the inherited dirty flag,
 * and hydrating from a cursor clears it again at the end.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.PersistentPapiObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract base for Memories; each static finder below returns Memories instances built from the
 * current cursor row with skipNullCheck false.
 */
abstract public class BaseMemories extends PersistentPapiObject {
	public static final String TABLE_NAME = "memories";
	/**
	 * Stored column name is idNum; every id based query and delete below goes through this
	 * constant.
	 */
	public static final String F__ID = "idNum"; // primary key
	public static final String F_MONTH = "month";
	public static final String F_DESCRIPTION = "description";
	public static final String F_ACTIVE = "active";
	public static final String F_TYPE = "type";
	public static final String F_TITLE = "title";
	public static final String F_CATEGORY = "category";
	public static final String F_WEEK = "week";
	public static final String F_USER_CREATED = "userCreated";
	public static final String F_DISPLAY_ORDER = "displayorder";
	public static final String F_UNIVERSAL_MEMORY_ID = "universalmemoryid";
	public static final String F_DIRTY = "dirty";
	public static final String F_GUID = "guid";
	public static final String F_IS_DELETED = "is_deleted";
	public static final String F_USER_ID = "user_id";
	public static final String F_BABY_GUID = "baby_guid";

	/**
	 * Projection passed to every query below and returned by getAllColumnNames; the order follows
	 * CREATE_TABLE_STATEMENT, and each entry must name a real column or the query fails.
	 */
	public static final String[] ALL_COLUMN_NAMES = {
		F__ID,
		F_MONTH,
		F_DESCRIPTION,
		F_ACTIVE,
		F_TYPE,
		F_TITLE,
		F_CATEGORY,
		F_WEEK,
		F_USER_CREATED,
		F_DISPLAY_ORDER,
		F_UNIVERSAL_MEMORY_ID,
		F_DIRTY,
		F_GUID,
		F_IS_DELETED,
		F_USER_ID,
        F_BABY_GUID
	};

	/**
	 * idNum is INTEGER PRIMARY KEY, so SQLite gives it the rowid and picks a value when an insert
	 * leaves it out; dirty starts at 1 and is_deleted at 0 for rows inserted without them.
	 */
	private static final String CREATE_TABLE_STATEMENT =
		"CREATE TABLE " + TABLE_NAME + " (" +
			F__ID + " INTEGER PRIMARY KEY, " +
			F_MONTH + " INTEGER, " +
			F_DESCRIPTION + " TEXT, " +
			F_ACTIVE + " INTEGER, " +
			F_TYPE + " TEXT, " +
			F_TITLE + " TEXT, " +
			F_CATEGORY + " TEXT, " +
			F_WEEK + " INTEGER, " +
			F_USER_CREATED + " INTEGER, " +
			F_DISPLAY_ORDER + " INTEGER, " +
			F_UNIVERSAL_MEMORY_ID + " TEXT, " +
			F_DIRTY + " INTEGER DEFAULT 1, " +
			F_GUID + " TEXT, " +
			F_IS_DELETED + " INTEGER DEFAULT 0, " +
			F_USER_ID + " TEXT, " +
			F_BABY_GUID + " TEXT" +
		")";
	private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";

	/**
	 * COUNT of an INTEGER PRIMARY KEY column equals the row count, since that column cannot hold
	 * NULL.
	 */
	private static final String COUNT_STATEMENT =
		"SELECT COUNT(" + F__ID + ") FROM " + TABLE_NAME;

	// empty string constant
	private static final String EMPTY_STRING = "";

	/**
	 * Drops before creating, so calling this on a populated database discards every existing
	 * memory row.
	 */
	public static void createTable(SQLiteDatabase database) {
		database.execSQL(DROP_TABLE_STATEMENT);
		database.execSQL(CREATE_TABLE_STATEMENT);
	}

	/**
	 * Only oldVersion 3 changes anything, adding the five sync columns; any other value falls
	 * through to a no-op.
	 */
	public static void upgradeTable(SQLiteDatabase database, int oldVersion) {
		switch (oldVersion) {
		case 3:
			try {
				// All five ALTERs share one try, so the first one that fails stops the rest from
				// running and the error is swallowed.
				database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_DIRTY + " INTEGER DEFAULT 1");
				database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_GUID + " TEXT");
				database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_IS_DELETED + " INTEGER DEFAULT 0");
				database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_USER_ID + " TEXT");
				database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_BABY_GUID + " TEXT");
			} catch(SQLException e) {}	// ignored, e.g. when the column already exists
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds the table on the current schema while keeping its rows: rename the live table, read
	 * its column names, create a fresh table, copy the rows across, then drop the renamed copy.
	 */
	public static void upgradeTable(SQLiteDatabase database) {
		// temporary table name
		String tempTableName = TABLE_NAME + "_old";

		// columns (comma delimited and already ordered)
		String columnList = null;

		// set once the live table has been renamed
		boolean renamed = false;

		try {
			// rename current state table
			database.execSQL(String.format("ALTER TABLE \"%s\" RENAME TO \"%s\";", TABLE_NAME, tempTableName));
			renamed = true;

			// stuff the old column names in a string
			Cursor cursor = database.rawQuery(
				String.format("PRAGMA table_info(\"%s\");", tempTableName), null);

			try {
				// Builds a quoted, comma separated list; columns idNum and month give "idNum",
				// "month".
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						// get the column name from the current row
						String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));

						if (columnList == null) {
							// The first column starts the list with no leading separator; later
							// ones get ", " first.
							columnList = new String();
						} else {
							columnList += ", ";
						}

						columnList += "\"" + columnName + "\"";

						// next row
						cursor.moveToNext();
					}
				}
			} finally {
				// Closed before createTable so the cursor on the renamed table is released before
				// the schema changes.
				cursor.close();
			}

			// now create table
			BaseMemories.createTable(database);

			// copy old table to new one
			if (columnList != null) {
				// copy current data
				database.execSQL(String.format(
					"INSERT INTO \"%s\" (%s) SELECT %s FROM \"%s\";",
						TABLE_NAME, columnList, columnList, tempTableName));

				// drop temporary table if successful
				database.execSQL(String.format("DROP TABLE IF EXISTS \"%s\";", tempTableName));
			}
		} catch (Exception e) {
			// on any failure keep the existing rows
			e.printStackTrace();

			// If the live table had been renamed, the partly built new table is dropped and
			// memories_old is renamed back, so the table keeps its earlier rows and columns.
			// Otherwise the live table was never touched.
			if (renamed) {
				// Removes the partly built table before the rename back, which would otherwise
				// clash with its name.
				database.execSQL(DROP_TABLE_STATEMENT);
				database.execSQL(String.format("ALTER TABLE \"%s\" RENAME TO \"%s\";", tempTableName, TABLE_NAME));
			}
		}
	}

	/**
	 * Messages used by both hydrate overloads when a field cannot be read and skipNullCheck is
	 * false.
	 */
	private static final String ERROR_MSG_HYDRATE_NO__ID =
		"Error fetching column '_id' from table 'memories'";

	private static final String ERROR_MSG_HYDRATE_NO_MONTH =
		"Error fetching column 'month' from table 'memories'";

	private static final String ERROR_MSG_HYDRATE_NO_DESCRIPTION =
		"Error fetching column 'description' from table 'memories'";

	private static final String ERROR_MSG_HYDRATE_NO_ACTIVE =
		"Error fetching column 'active' from table 'memories'";

	private static final String ERROR_MSG_HYDRATE_NO_TYPE =
		"Error fetching column 'type' from table 'memories'";

	private static final String ERROR_MSG_HYDRATE_NO_TITLE =
		"Error fetching column 'title' from table 'memories'";

	private static final String ERROR_MSG_HYDRATE_NO_CATEGORY =
		"Error fetching column 'category' from table 'memories'";

	private static final String ERROR_MSG_HYDRATE_NO_WEEK =
		"Error fetching column 'week' from table 'memories'";

	private static final String ERROR_MSG_HYDRATE_NO_USER_CREATED =
		"Error fetching column 'user_created' from table 'memories'";

	private static final String ERROR_MSG_HYDRATE_NO_DISPLAY_ORDER =
		"Error fetching column 'displayorder' from table 'memories'";

	private static final String ERROR_MSG_HYDRATE_NO_UNIVERSAL_MEMORY_ID =
		"Error fetching column 'universalmemoryid' from table 'memories'";

	private static final String ERROR_MSG_HYDRATE_NO_DIRTY = "Error fetching column 'dirty' from table 'memories'";
	private static final String ERROR_MSG_HYDRATE_NO_GUID = "Error fetching column 'guid' from table 'memories'";
	private static final String ERROR_MSG_HYDRATE_NO_IS_DELETED = "Error fetching column 'is_deleted' from table 'memories'";
	private static final String ERROR_MSG_HYDRATE_NO_USER_ID = "Error fetching column 'user_id' from table 'memories'";
	private static final String ERROR_MSG_HYDRATE_NO_BABY_GUID = "Error fetching column 'baby_guid' from table 'memories'";

	private static final String ERROR_MSG_CLOSED_CURSOR =
		"Tried to hydrate Memories from closed cursor.";

	/**
	 * Each constructor forwards its arguments unchanged to PersistentPapiObject.
	 */
	public BaseMemories(SQLiteOpenHelper sqLiteOpenHelper, Cursor cursor, boolean skipNullCheck) {
		super(sqLiteOpenHelper, cursor, skipNullCheck);
	}

	public BaseMemories(SQLiteOpenHelper sqLiteOpenHelper, String guid, boolean skipNullCheck) {
		super(sqLiteOpenHelper, guid, skipNullCheck);
	}

	public BaseMemories(SQLiteOpenHelper sqLiteOpenHelper, long idToLoad, boolean skipNullCheck) {
		super(sqLiteOpenHelper, idToLoad, skipNullCheck);
	}

	public BaseMemories(SQLiteOpenHelper sqLiteOpenHelper, JSONObject jsonObject, boolean skipNullCheck) {
		super(sqLiteOpenHelper, jsonObject, skipNullCheck);
	}

	public BaseMemories(SQLiteOpenHelper sqLiteOpenHelper) {
		super(sqLiteOpenHelper);
	}

	@Override
	protected void initNewObject() {
		// Defaults for a new object: numbers 0, text fields empty, universal memory id the string
		// "0", dirty 1 to match the column default, and guid, user id and baby guid null.
		super.initNewObject();
		mMonth = 0;
		mDescription = EMPTY_STRING;
		mActive = 0;
		mType = EMPTY_STRING;
		mTitle = EMPTY_STRING;
		mCategory = EMPTY_STRING;
		mWeek = 0;
		mUserCreated = 0;
		mDisplayOrder = 0;
		mUniversalMemoryId = "0";
		mDirty = 1;
		mGuid = null;
		mIsDeleted = 0;
		mUserId = null;
		mBabyGuid = null;
	}

	@Override
	public String[] getAllColumnNames() {
		return ALL_COLUMN_NAMES;
	}

	/**
	 * Reads the current row field by field. getColumnIndexOrThrow throws when a column is missing
	 * from the cursor; with skipNullCheck false that is wrapped and rethrown at the first missing
	 * field, leaving earlier fields already set, and with true the object is marked incomplete and
	 * reading goes on.
	 */
	@Override
	public void hydrate(Cursor cursor, boolean skipNullCheck) {
		// Checked first so a closed cursor gives one clear error instead of a failure on every
		// field.
		if(cursor.isClosed() == true) {
			throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		}

		try {
			// The cursor must already be positioned on a row; this reads idNum from that row.
			setId(cursor.getLong(cursor.getColumnIndexOrThrow(F__ID)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			}
			setIsComplete(false);
		}

		try {
			setMonth(cursor.getInt(cursor.getColumnIndexOrThrow(F_MONTH)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MONTH, e);
			}
			setIsComplete(false);
		}

		try {
			setDescription(cursor.getString(cursor.getColumnIndexOrThrow(F_DESCRIPTION)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DESCRIPTION, e);
			}
			setIsComplete(false);
		}

		try {
			setActive(cursor.getInt(cursor.getColumnIndexOrThrow(F_ACTIVE)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ACTIVE, e);
			}
			setIsComplete(false);
		}

		try {
			setType(cursor.getString(cursor.getColumnIndexOrThrow(F_TYPE)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TYPE, e);
			}
			setIsComplete(false);
		}

		try {
			setTitle(cursor.getString(cursor.getColumnIndexOrThrow(F_TITLE)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TITLE, e);
			}
			setIsComplete(false);
		}

		try {
			setCategory(cursor.getString(cursor.getColumnIndexOrThrow(F_CATEGORY)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_CATEGORY, e);
			}
			setIsComplete(false);
		}

		try {
			setWeek(cursor.getInt(cursor.getColumnIndexOrThrow(F_WEEK)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_WEEK, e);
			}
			setIsComplete(false);
		}

		try {
			setUserCreated(cursor.getInt(cursor.getColumnIndexOrThrow(F_USER_CREATED)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_CREATED, e);
			}
			setIsComplete(false);
		}

		try {
			setDisplayOrder(cursor.getInt(cursor.getColumnIndexOrThrow(F_DISPLAY_ORDER)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DISPLAY_ORDER, e);
			}
			setIsComplete(false);
		}

		try {
			setUniversalMemoryId(cursor.getString(cursor.getColumnIndexOrThrow(F_UNIVERSAL_MEMORY_ID)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_UNIVERSAL_MEMORY_ID, e);
			}
			setIsComplete(false);
		}

		try {
			setDirty(cursor.getInt(cursor.getColumnIndexOrThrow(F_DIRTY)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			}
			setIsComplete(false);
		}

		try {
			setGuid(cursor.getString(cursor.getColumnIndexOrThrow(F_GUID)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			}
			setIsComplete(false);
		}

		try {
			setIsDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(F_IS_DELETED)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
			}
			setIsComplete(false);
		}

		try {
			setUserId(cursor.getString(cursor.getColumnIndexOrThrow(F_USER_ID)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
			}
			setIsComplete(false);
		}

		try {
			setBabyGuid(cursor.getString(cursor.getColumnIndexOrThrow(F_BABY_GUID)));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_GUID, e);
			}
			setIsComplete(false);
		}

		// Each setter above raised the dirty flag; it is cleared here because the values now match
		// the stored row.
		setIsDirty(false);
	}

	/**
	 * Same per-field pattern as the cursor version, but JSONObject getters throw when a key is
	 * absent. Fields other than the id are assigned directly, bypassing the setters.
	 */
	@Override
	public void hydrate(JSONObject json, boolean skipNullCheck) {
		try {
			// Only the id goes through a setter here; every other field is written to its member
			// directly.
			setId(json.getLong(F__ID));
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			}
			setIsComplete(false);
		}

		try {
			mMonth = json.getInt(F_MONTH);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MONTH, e);
			}
			setIsComplete(false);
		}

		try {
			mDescription = json.getString(F_DESCRIPTION);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DESCRIPTION, e);
			}
			setIsComplete(false);
		}

		try {
			mActive = json.getInt(F_ACTIVE);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ACTIVE, e);
			}
			setIsComplete(false);
		}

		try {
			mType = json.getString(F_TYPE);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TYPE, e);
			}
			setIsComplete(false);
		}

		try {
			mTitle = json.getString(F_TITLE);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TITLE, e);
			}
			setIsComplete(false);
		}

		try {
			mCategory = json.getString(F_CATEGORY);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_CATEGORY, e);
			}
			setIsComplete(false);
		}

		try {
			mWeek = json.getInt(F_WEEK);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_WEEK, e);
			}
			setIsComplete(false);
		}

		try {
			mUserCreated = json.getInt(F_USER_CREATED);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_CREATED, e);
			}
			setIsComplete(false);
		}

		try {
			mDisplayOrder = json.getInt(F_DISPLAY_ORDER);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DISPLAY_ORDER, e);
			}
			setIsComplete(false);
		}

		try {
			mUniversalMemoryId = json.getString(F_UNIVERSAL_MEMORY_ID);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_UNIVERSAL_MEMORY_ID, e);
			}
			setIsComplete(false);
		}

		try {
			mDirty = json.getInt(F_DIRTY);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			}
			setIsComplete(false);
		}

		try {
			mGuid = json.getString(F_GUID);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			}
			setIsComplete(false);
		}

		try {
			mIsDeleted = json.getInt(F_IS_DELETED);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
			}
			setIsComplete(false);
		}

		try {
			mUserId = json.getString(F_USER_ID);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
			}
			setIsComplete(false);
		}

		try {
			mBabyGuid = json.getString(F_BABY_GUID);
		} catch (Exception e) {
			if(skipNullCheck == false) {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_GUID, e);
			}
			setIsComplete(false);
		}

		// Unlike the cursor version, the result is marked dirty and new, so the object is treated
		// as not yet stored even when the JSON carried an id.
		setIsDirty(true);
		setIsNew(true);
	}

	/**
	 * Keys are the column names, so the output can be read back by hydrate(JSONObject).
	 * JSONObject.put with a null value removes the key, so a null guid, user id or baby guid is
	 * simply absent from the output.
	 */
	@Override
	public JSONObject getJSONObject() {
		try {
			JSONObject json = new JSONObject();
			json.put(F__ID, getId());
			json.put(F_MONTH, mMonth);
			json.put(F_DESCRIPTION, mDescription);
			json.put(F_ACTIVE, mActive);
			json.put(F_TYPE, mType);
			json.put(F_TITLE, mTitle);
			json.put(F_CATEGORY, mCategory);
			json.put(F_WEEK, mWeek);
			json.put(F_USER_CREATED, mUserCreated);
			json.put(F_DISPLAY_ORDER, mDisplayOrder);
			json.put(F_UNIVERSAL_MEMORY_ID, mUniversalMemoryId);
			json.put(F_DIRTY, mDirty);
			json.put(F_GUID, mGuid);
			json.put(F_IS_DELETED, mIsDeleted);
			json.put(F_USER_ID, mUserId);
			json.put(F_BABY_GUID, mBabyGuid);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
			// A JSONException from put is rethrown unchecked so callers need not declare it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Holds every column except idNum, so an update built from these values never changes the key,
	 * and an insert lets SQLite choose it. The 8 is only an initial capacity hint; the 15 entries
	 * still fit.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues(8);
		values.put(F_MONTH, mMonth);
		values.put(F_DESCRIPTION, mDescription);
		values.put(F_ACTIVE, mActive);
		values.put(F_TYPE, mType);
		values.put(F_TITLE, mTitle);
		values.put(F_CATEGORY, mCategory);
		values.put(F_WEEK, mWeek);
		values.put(F_USER_CREATED, mUserCreated);
		values.put(F_DISPLAY_ORDER, mDisplayOrder);
		values.put(F_UNIVERSAL_MEMORY_ID, mUniversalMemoryId);
		values.put(F_DIRTY, mDirty);
		values.put(F_GUID, mGuid);
		values.put(F_IS_DELETED, mIsDeleted);
		values.put(F_USER_ID, mUserId);
		values.put(F_BABY_GUID, mBabyGuid);
		return values;
	}

	// generic queries
	public static long getCount(SQLiteOpenHelper sqLiteOpenHelper) {
		// A null where counts every row.
		return getCount(sqLiteOpenHelper, null);
	}

	/**
	 * where is appended as raw SQL with nothing bound, so it must be a complete condition; with
	 * where "month = 3" the statement is the count query followed by " WHERE month = 3".
	 */
	public static long getCount(SQLiteOpenHelper sqLiteOpenHelper, String where) {
		SQLiteStatement queryStatement = null;
		if (where == null) {
			queryStatement = sqLiteOpenHelper.getReadableDatabase().compileStatement(
				COUNT_STATEMENT);
		} else {
			queryStatement = sqLiteOpenHelper.getReadableDatabase().compileStatement(
				COUNT_STATEMENT + " WHERE " + where);
		}

		// simpleQueryForLong returns the single value of the count query's one result row.
		long rowCount = queryStatement.simpleQueryForLong();
		queryStatement.close();

		return rowCount;
	}

	public static boolean isTableEmpty(SQLiteOpenHelper sqLiteOpenHelper) {
		return getCount(sqLiteOpenHelper, null) == 0;
	}

	/**
	 * Despite its name, this runs any caller supplied condition, not only one on the title; a null
	 * where becomes "where null", which matches no rows in SQLite.
	 */
	public static java.util.List<Memories> getByMemoryTitle(SQLiteOpenHelper sqLiteOpenHelper,
			String where) {
		ArrayList<Memories> memories = new ArrayList<Memories>();

		// generate sql statement
		String selectStatement =
			"SELECT * FROM " + TABLE_NAME
			+ " where " + where;

		// execute the query
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().rawQuery(selectStatement, null);

		try {
			// check there were rows returned
			if (cursor.moveToFirst()) {
				// Each row becomes a Memories built from the cursor while it sits on that row,
				// before moveToNext.
				while (cursor.isAfterLast() == false) {
					// add to list (hydrate)
					memories.add(new Memories(sqLiteOpenHelper, cursor, false));

					// move to next cursor
					cursor.moveToNext();
				}
			}
		} finally {
			// clean up the cursor
			cursor.close();
		}

		// return the list
		return memories;
	}

	/**
	 * params alternate column name and value; ("month", "3", "type", "x") gives selection "month =
	 * ?" followed by "AND type = ?" with args {"3", "x"}. Column names go into the SQL as written
	 * and values are bound as strings. An odd count throws before any query runs.
	 */
	public static Memories findOneBy(
		SQLiteOpenHelper sqLiteOpenHelper, String orderBy, String... params) {
		if (params.length % 2 != 0) {
			throw new RuntimeException("Invalid findOneBy method call on Memories");
		}

		StringBuilder selection = new StringBuilder();
		String[] selectionArgs = new String[params.length / 2];
		for (int i = 0; i < selectionArgs.length; i++) {
			// Index i * 2 is the column name and i * 2 + 1 its value.
			selection.append(String.format(i == 0 ? "%s = ?" : "AND %s = ?", params[i * 2]));
			selectionArgs[i] = params[i * 2 + 1];
		}

		// The limit "1" makes the query return at most one row; orderBy decides which row that is.
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, selection.toString(), selectionArgs,
				null, null, orderBy, new String("1"));

		try {
			if (cursor.moveToFirst()) {
				return new Memories(sqLiteOpenHelper, cursor, false);
			}
		} finally {
			cursor.close();
		}

		return null;
	}

	/**
	 * Same selection building as findOneBy, but with no limit, returning every match in orderBy
	 * order or an empty list.
	 */
	public static java.util.List<Memories> findManyBy(
		SQLiteOpenHelper sqLiteOpenHelper, String orderBy, String... params) {
		if (params.length % 2 != 0) {
			throw new RuntimeException("Invalid findManyBy method call on Memories");
		}

		List<Memories> list = new ArrayList<Memories>();

		StringBuilder selection = new StringBuilder();
		String[] selectionArgs = new String[params.length / 2];
		for (int i = 0; i < selectionArgs.length; i++) {
			selection.append(String.format(i == 0 ? "%s = ?" : "AND %s = ?", params[i * 2]));
			selectionArgs[i] = params[i * 2 + 1];
		}

		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, selection.toString(), selectionArgs,
				null, null, orderBy);

		try {
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					list.add(new Memories(sqLiteOpenHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}

		return list;
	}

	/**
	 * With not false this deletes the one row with that id; with not true it deletes every other
	 * row. Returns the number of rows removed.
	 */
	public static int deleteById(SQLiteOpenHelper sqLiteOpenHelper, long idToDelete, boolean not) {
		return sqLiteOpenHelper.getWritableDatabase().delete(
			TABLE_NAME, F__ID + (not ? " <> " : " = ") + idToDelete, null);
	}

	/**
	 * Ids [4, 7] give "idNum IN (4, 7)", or "idNum NOT IN (4, 7)" with not. An empty list gives
	 * "IN ()", which SQLite treats as matching nothing, so with not every row is deleted.
	 */
	public static int deleteByIds(
		SQLiteOpenHelper sqLiteOpenHelper, java.util.List<Long> idsToDelete, boolean not) {
		String idSetString = "";
		for (int i = 0; i < idsToDelete.size(); i++) {
			// The empty string test marks the first id, which gets no separator in front.
			if (!idSetString.equals("")) {
				idSetString += ", ";
			}
			idSetString += idsToDelete.get(i);
		}

		return sqLiteOpenHelper.getWritableDatabase().delete(
			TABLE_NAME, F__ID + (not ? " NOT" : "") + " IN (" + idSetString + ")", null);
	}

	public static int deleteWhere(SQLiteOpenHelper sqLiteOpenHelper, String where) {
		return deleteWhere(sqLiteOpenHelper, where, null);
	}

	/**
	 * SQLiteDatabase.delete removes every row when where is null.
	 */
	public static int deleteWhere(SQLiteOpenHelper sqLiteOpenHelper, String where,
			String[] selectionArgs) {
		return sqLiteOpenHelper.getWritableDatabase().delete(TABLE_NAME, where, selectionArgs);
	}

	/**
	 * Returns every row in orderBy order; null orderBy leaves the order to SQLite.
	 */
	public static java.util.List<Memories> findAllObjects(
		SQLiteOpenHelper sqLiteOpenHelper, String orderBy) {
		List<Memories> list = new ArrayList<Memories>();
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, orderBy);

		try {
			// On an empty result moveToFirst leaves the cursor after the last row, so the early
			// return yields an empty list.
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				return list;
			}

			while (cursor.isAfterLast() == false) {
				list.add(new Memories(sqLiteOpenHelper, cursor, false));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}

		return list;
	}

	private int mMonth;

	public int getMonth() {
		return mMonth;
	} 

	/**
	 * Every setter in this class raises the inherited dirty flag in the same way.
	 */
	public void setMonth(int month) {
		mMonth = month;
		setIsDirty(true);
	}

	/**
	 * Integer finders put the value into the SQL as a literal instead of binding it; month 3 gives
	 * "month = 3". With no orderBy, which matching row comes first is up to SQLite.
	 */
	public static Memories findOneByMonth(SQLiteOpenHelper sqLiteOpenHelper, int month) {
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_MONTH + " = " + month, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return new Memories(sqLiteOpenHelper, cursor, false);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public static java.util.List<Memories> findManyByMonth(
			SQLiteOpenHelper sqLiteOpenHelper, int month) {
		// A null orderBy leaves the row order to SQLite.
		return findManyByMonth(sqLiteOpenHelper, month, null);
	}

	public static java.util.List<Memories> findManyByMonth(
		SQLiteOpenHelper sqLiteOpenHelper, int month, String orderBy) {
		List<Memories> list = new ArrayList<Memories>();
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_MONTH + " = " + month, null, null, null, orderBy);
		try {
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					list.add(new Memories(sqLiteOpenHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Removes every row with that month and returns how many were removed.
	 */
	public static int deleteByMonth(SQLiteOpenHelper sqLiteOpenHelper, int month) {
		return sqLiteOpenHelper.getWritableDatabase().delete(
			TABLE_NAME, F_MONTH + " = " + month, null);
	}

	private String mDescription;

	public String getDescription() {
		return mDescription;
	} 

	public void setDescription(String description) {
		mDescription = description;
		setIsDirty(true);
	}

	/**
	 * Text finders bind the value as a selection argument rather than putting it into the SQL, so
	 * quotes in the text cannot change the statement.
	 */
	public static Memories findOneByDescription(
		SQLiteOpenHelper sqLiteOpenHelper, String description) {
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_DESCRIPTION + " = ?", 
				new String[] {description}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return new Memories(sqLiteOpenHelper, cursor, false);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public static java.util.List<Memories> findManyByDescription(
			SQLiteOpenHelper sqLiteOpenHelper, String description) {
		return findManyByDescription(sqLiteOpenHelper, description, null);
	}

	public static java.util.List<Memories> findManyByDescription(
		SQLiteOpenHelper sqLiteOpenHelper, String description, String orderBy) {
		List<Memories> list = new ArrayList<Memories>();
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_DESCRIPTION + " = ?",
				new String[] {description}, null, null, orderBy);
		try {
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					list.add(new Memories(sqLiteOpenHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Deletes every row whose description equals the argument exactly; the comparison is case
	 * sensitive.
	 */
	public static int deleteByDescription(SQLiteOpenHelper sqLiteOpenHelper, String description) {
		return sqLiteOpenHelper.getWritableDatabase().delete(
			TABLE_NAME, F_DESCRIPTION + " = ?", new String[] {description});
	}

	private int mActive;

	public int getActive() {
		return mActive;
	} 

	public void setActive(int active) {
		mActive = active;
		setIsDirty(true);
	}

	/**
	 * As with month, the value is put into the SQL as a literal and only the first matching row is
	 * returned.
	 */
	public static Memories findOneByActive(SQLiteOpenHelper sqLiteOpenHelper, int active) {
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_ACTIVE + " = " + active, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return new Memories(sqLiteOpenHelper, cursor, false);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public static java.util.List<Memories> findManyByActive(
			SQLiteOpenHelper sqLiteOpenHelper, int active) {
		return findManyByActive(sqLiteOpenHelper, active, null);
	}

	public static java.util.List<Memories> findManyByActive(
		SQLiteOpenHelper sqLiteOpenHelper, int active, String orderBy) {
		List<Memories> list = new ArrayList<Memories>();
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_ACTIVE + " = " + active, null, null, null, orderBy);
		try {
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					list.add(new Memories(sqLiteOpenHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Removes all rows holding that active value and returns the count.
	 */
	public static int deleteByActive(SQLiteOpenHelper sqLiteOpenHelper, int active) {
		return sqLiteOpenHelper.getWritableDatabase().delete(
			TABLE_NAME, F_ACTIVE + " = " + active, null);
	}

	private String mType;

	public String getType() {
		return mType;
	} 

	public void setType(String type) {
		mType = type;
		setIsDirty(true);
	}

	/**
	 * First row whose type matches exactly, or null when none does.
	 */
	public static Memories findOneByType(SQLiteOpenHelper sqLiteOpenHelper, String type) {
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_TYPE + " = ?", 
				new String[] {type}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return new Memories(sqLiteOpenHelper, cursor, false);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public static java.util.List<Memories> findManyByType(
			SQLiteOpenHelper sqLiteOpenHelper, String type) {
		return findManyByType(sqLiteOpenHelper, type, null);
	}

	public static java.util.List<Memories> findManyByType(
		SQLiteOpenHelper sqLiteOpenHelper, String type, String orderBy) {
		List<Memories> list = new ArrayList<Memories>();
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_TYPE + " = ?",
				new String[] {type}, null, null, orderBy);
		try {
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					list.add(new Memories(sqLiteOpenHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static int deleteByType(SQLiteOpenHelper sqLiteOpenHelper, String type) {
		return sqLiteOpenHelper.getWritableDatabase().delete(
			TABLE_NAME, F_TYPE + " = ?", new String[] {type});
	}

	private String mTitle;

	public String getTitle() {
		return mTitle;
	} 

	public void setTitle(String title) {
		mTitle = title;
		setIsDirty(true);
	}

	/**
	 * Exact match on title through a bound argument; which of several matches comes back is up to
	 * SQLite.
	 */
	public static Memories findOneByTitle(SQLiteOpenHelper sqLiteOpenHelper, String title) {
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_TITLE + " = ?", 
				new String[] {title}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return new Memories(sqLiteOpenHelper, cursor, false);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public static java.util.List<Memories> findManyByTitle(
			SQLiteOpenHelper sqLiteOpenHelper, String title) {
		return findManyByTitle(sqLiteOpenHelper, title, null);
	}

	public static java.util.List<Memories> findManyByTitle(
		SQLiteOpenHelper sqLiteOpenHelper, String title, String orderBy) {
		List<Memories> list = new ArrayList<Memories>();
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_TITLE + " = ?",
				new String[] {title}, null, null, orderBy);
		try {
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					list.add(new Memories(sqLiteOpenHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static int deleteByTitle(SQLiteOpenHelper sqLiteOpenHelper, String title) {
		return sqLiteOpenHelper.getWritableDatabase().delete(
			TABLE_NAME, F_TITLE + " = ?", new String[] {title});
	}

	private String mCategory;

	public String getCategory() {
		return mCategory;
	} 

	public void setCategory(String category) {
		mCategory = category;
		setIsDirty(true);
	}

	/**
	 * First row with that category, or null.
	 */
	public static Memories findOneByCategory(SQLiteOpenHelper sqLiteOpenHelper, String category) {
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_CATEGORY + " = ?", 
				new String[] {category}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return new Memories(sqLiteOpenHelper, cursor, false);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public static java.util.List<Memories> findManyByCategory(
			SQLiteOpenHelper sqLiteOpenHelper, String category) {
		return findManyByCategory(sqLiteOpenHelper, category, null);
	}

	public static java.util.List<Memories> findManyByCategory(
		SQLiteOpenHelper sqLiteOpenHelper, String category, String orderBy) {
		List<Memories> list = new ArrayList<Memories>();
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_CATEGORY + " = ?",
				new String[] {category}, null, null, orderBy);
		try {
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					list.add(new Memories(sqLiteOpenHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static int deleteByCategory(SQLiteOpenHelper sqLiteOpenHelper, String category) {
		return sqLiteOpenHelper.getWritableDatabase().delete(
			TABLE_NAME, F_CATEGORY + " = ?", new String[] {category});
	}

	private int mWeek;

	public int getWeek() {
		return mWeek;
	} 

	public void setWeek(int week) {
		mWeek = week;
		setIsDirty(true);
	}

	/**
	 * Week, like month, is embedded as an integer literal.
	 */
	public static Memories findOneByWeek(SQLiteOpenHelper sqLiteOpenHelper, int week) {
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_WEEK + " = " + week, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return new Memories(sqLiteOpenHelper, cursor, false);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public static java.util.List<Memories> findManyByWeek(
			SQLiteOpenHelper sqLiteOpenHelper, int week) {
		return findManyByWeek(sqLiteOpenHelper, week, null);
	}

	public static java.util.List<Memories> findManyByWeek(
		SQLiteOpenHelper sqLiteOpenHelper, int week, String orderBy) {
		List<Memories> list = new ArrayList<Memories>();
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_WEEK + " = " + week, null, null, null, orderBy);
		try {
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					list.add(new Memories(sqLiteOpenHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static int deleteByWeek(SQLiteOpenHelper sqLiteOpenHelper, int week) {
		return sqLiteOpenHelper.getWritableDatabase().delete(
			TABLE_NAME, F_WEEK + " = " + week, null);
	}

	private int mUserCreated;

	public int getUserCreated() {
		return mUserCreated;
	} 

	public void setUserCreated(int userCreated) {
		mUserCreated = userCreated;
		setIsDirty(true);
	}

	/**
	 * userCreated is compared as an integer literal, in the same way as the other integer finders.
	 */
	public static Memories findOneByUserCreated(SQLiteOpenHelper sqLiteOpenHelper, int userCreated) {
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_USER_CREATED + " = " + userCreated, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return new Memories(sqLiteOpenHelper, cursor, false);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public static java.util.List<Memories> findManyByUserCreated(
			SQLiteOpenHelper sqLiteOpenHelper, int userCreated) {
		return findManyByUserCreated(sqLiteOpenHelper, userCreated, null);
	}

	public static java.util.List<Memories> findManyByUserCreated(
		SQLiteOpenHelper sqLiteOpenHelper, int userCreated, String orderBy) {
		List<Memories> list = new ArrayList<Memories>();
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_USER_CREATED + " = " + userCreated, null, null, null, orderBy);
		try {
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					list.add(new Memories(sqLiteOpenHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static int deleteByUserCreated(SQLiteOpenHelper sqLiteOpenHelper, int userCreated) {
		return sqLiteOpenHelper.getWritableDatabase().delete(
			TABLE_NAME, F_USER_CREATED + " = " + userCreated, null);
	}

	/**
	 * Display order has no finder or delete helpers; ordering by it is done by passing
	 * F_DISPLAY_ORDER as an orderBy string to the list finders.
	 */
	private int mDisplayOrder;

	public int getDisplayOrder() {
		return mDisplayOrder;
	} 

	public void setDisplayOrder(int displayOrder) {
		mDisplayOrder = displayOrder;
		setIsDirty(true);
	}

	private String mUniversalMemoryId;

	public String getUniversalMemoryId() {
		return mUniversalMemoryId;
	} 

	public void setUniversalMemoryId(String universalMemoryId) {
		mUniversalMemoryId = universalMemoryId;
		setIsDirty(true);
	}

	public static Memories findOneByUniversalMemoryId(
		SQLiteOpenHelper sqLiteOpenHelper, String universalMemoryId) {
		// null or empty input returns null without running a query; the default "0" from
		// initNewObject is not empty, so it is looked up.
		if (universalMemoryId == null || universalMemoryId.isEmpty()) { return null; }
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_UNIVERSAL_MEMORY_ID + " = ?", 
				new String[] {universalMemoryId}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return new Memories(sqLiteOpenHelper, cursor, false);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * mDirty is the value stored in the dirty column and is separate from the flag that setIsDirty
	 * raises; this setter changes both.
	 */
	public void setDirty(int dirty) {
		mDirty = dirty;
		setIsDirty(true);
	}
	public int getDirty() {
		return mDirty;
	}
	private int mDirty;

	/**
	 * Guid, deletion flag and user id setters override PersistentPapiObject versions and, like the
	 * others, raise the dirty flag.
	 */
	@Override
	public void setGuid(String guid) {
		mGuid = guid;
		setIsDirty(true);
	}
	@Override
	public String getGuid() {
		return mGuid;
	}
	private String mGuid;

	/**
	 * is_deleted is an ordinary column; setting it changes the stored flag and does not remove the
	 * row.
	 */
	@Override
	public void setIsDeleted(int isDeleted) {
		mIsDeleted = isDeleted;
		setIsDirty(true);
	}
	@Override
	public int getIsDeleted() {
		return mIsDeleted;
	}
	private int mIsDeleted;

	@Override
	public void setUserId(String userId) {
		mUserId = userId;
		setIsDirty(true);
	}

	@Override
	public String getUserId() {
		return mUserId;
	}
	private String mUserId;

	/**
	 * Baby guid has no finder or delete helpers in this class.
	 */
	private String mBabyGuid;
	public String getBabyGuid() {
		return mBabyGuid;
	}
	public void setBabyGuid(String babyGuid) {
		mBabyGuid = babyGuid;
		setIsDirty(true);
	}

	public static Memories findOneByGuid(SQLiteOpenHelper sqLiteOpenHelper, String guid) {
		// Like the universal memory id lookup, an empty or null guid returns null without a query.
		if (guid == null || guid.isEmpty()) { return null; }
		Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(
			TABLE_NAME, ALL_COLUMN_NAMES, F_GUID + " = ?", 
				new String[] {guid}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return new Memories(sqLiteOpenHelper, cursor, false);
			}
		} finally {
			cursor.close();
		}
		return null;
	}


	// table name
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	// id column name
	@Override
	public String getIdColumnName() {
		return F__ID;
	}

	// create table statement
	@Override
	public String getCreateTableStatement() {
		// Only the CREATE statement is returned; the drop that createTable issues first is not
		// part of it.
		return CREATE_TABLE_STATEMENT;
	}
}
