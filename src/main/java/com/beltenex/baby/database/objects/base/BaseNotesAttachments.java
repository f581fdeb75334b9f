package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.NotesAttachments;
import com.beltenex.baby.database.objects.PersistentPapiObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Contains basic Create Read Update Delete (CRUD) methods for the notes_attachments table.
 */
abstract public class BaseNotesAttachments extends PersistentPapiObject {

    private static final String ERROR_MSG_HYDRATE_NO_IS_DELETED               = 
    		"Error fetching column 'is_deleted' from table 'notes_attachments'";
    private static final String ERROR_MSG_HYDRATE_NO_USER_ID                  = 
    		"Error fetching column 'user_id' from table 'notes_attachments'";
    private static final String ERROR_MSG_HYDRATE_NO__ID                      = 
    		"Error fetching column '_id' from table 'notes_attachments'";
    private static final String ERROR_MSG_HYDRATE_NO_NOTE_ID                  = 
    		"Error fetching column 'note_id' from table 'notes_attachments'";
    private static final String ERROR_MSG_HYDRATE_NO_ATTACHMENT_ID            = 
    		"Error fetching column 'attachment_id' from table 'notes_attachments'";
    private static final String ERROR_MSG_HYDRATE_NO_ATTACHMENT_TYPE          = 
    		"Error fetching column 'attachment_type' from table 'notes_attachments'";
    private static final String ERROR_MSG_HYDRATE_NO_URL                      = 
    		"Error fetching column 'url' from table 'notes_attachments'";
    private static final String ERROR_MSG_HYDRATE_NO_DIRTY                    = 
    		"Error fetching column 'dirty' from table 'notes_attachments'";
    private static final String ERROR_MSG_HYDRATE_NO_GUID                     = 
    		"Error fetching column 'guid' from table 'notes_attachments'";
    private static final String ERROR_MSG_HYDRATE_NO_ATTACHMENT_GUID          = 
    		"Error fetching column 'attachment_guid' from table 'notes_attachments'";
	private static final String ERROR_MSG_HYDRATE_NO_NOTE_GUID                = 
			"Error fetching column 'note_guid' from table 'notes_attachments'";
	private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate NotesAttachments from closed cursor.";
	private static final String EMPTY_STRING 			= "";
	
	// column names
	public static final String    F__ID                               = "_id";
	public static final String    F_NOTE_ID                           = "note_id";
	public static final String    F_ATTACHMENT_ID                     = "attachment_id";
	public static final String    F_ATTACHMENT_TYPE                   = "attachment_type";
	public static final String    F_URL                      			  = "url";
	public static final String    F_DIRTY                       	  = "dirty";
	public static final String    F_GUID                            = "guid";
	public static final String    F_IS_DELETED                      = "is_deleted";
	public static final String    F_USER_ID                         = "user_id";
	public static final String    F_ATTACHMENT_GUID                 = "attachment_guid";
	public static final String    F_NOTE_GUID                       = "note_guid";
	
	public static final  String   TABLE_NAME                           = "notes_attachments";
	/**
	 * Hydration, JSON and ContentValues look columns up by name, so this order only sets the
	 * column order of query results. A new column has to be added to CREATE_TABLE_STATEMENT, this
	 * array, upgradeTable, both hydrate methods, getJSONObject and getContentValues.
	 */
	public static final  String[] ALL_COLUMN_NAMES                     = new String[] {
	    F__ID, F_NOTE_ID, F_ATTACHMENT_ID, F_ATTACHMENT_TYPE,F_URL,
	    F_DIRTY, F_GUID, F_IS_DELETED, F_USER_ID, F_ATTACHMENT_GUID, F_NOTE_GUID  };
	/**
	 * _id is the INTEGER PRIMARY KEY and so is never NULL, which makes COUNT(_id) equal to the row
	 * count.
	 */
	private static final String   COUNT_STATEMENT                      = "SELECT COUNT(_id) FROM notes_attachments";
	private static final String   DROP_TABLE_STATEMENT                 = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";
	private static final String   CREATE_TABLE_STATEMENT               = "CREATE TABLE notes_attachments " +
		    "(_id INTEGER PRIMARY KEY, " +
		    "note_id INTEGER, " +
		    "attachment_id INTEGER, " +
		    "attachment_type INTEGER, " +
		    "url TEXT, " +
		    "dirty INTEGER DEFAULT 1, " +
		    "guid TEXT, " +
		    "is_deleted INTEGER DEFAULT 0, " +
		    "user_id TEXT, " +
			"attachment_guid TEXT, " +
			"note_guid TEXT)";
	
	// Create statement
	public static void createTable(SQLiteDatabase _db) {
	    // Dropping first makes this a reset that loses any existing rows. IF EXISTS keeps it from
	    // failing on a fresh database.
	    _db.execSQL(DROP_TABLE_STATEMENT);
	    _db.execSQL(CREATE_TABLE_STATEMENT);
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
		// Only a database at version 3 gets the columns added; any other old version is left
		// unchanged here. Existing rows receive dirty = 1 and is_deleted = 0 from the column
		// defaults, and NULL for the text columns.
		if (oldVersion == 3) {
			db.execSQL("ALTER TABLE notes_attachments ADD dirty INTEGER DEFAULT 1");
			db.execSQL("ALTER TABLE notes_attachments ADD guid TEXT");
			db.execSQL("ALTER TABLE notes_attachments ADD is_deleted INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE notes_attachments ADD user_id TEXT");
			db.execSQL("ALTER TABLE notes_attachments ADD attachment_guid TEXT");
			db.execSQL("ALTER TABLE notes_attachments ADD note_guid TEXT");
		}
	}
	
	private int mNoteId;
	private int mAttachmentId;
	private int mAttachmentType;
	private String mUrl;
	private int mDirty;
	private String mGuid;
	private int mIsDeleted;
	private String mUserId;
	private String mAttachmentGuid;
	private String mNoteGuid;

	// Constructors	
	/**
	 * Populates this object from a database cursor
	 * 
	 * @param databaseHelper	SQLite database.
	 * @param cursor The cursor to hydrate from.
	 * @param strict If true, errors will be ignored, otherwise an exception will be thrown.
	 */
	public BaseNotesAttachments(SQLiteOpenHelper databaseHelper, Cursor cursor, boolean strict) {
	    super(databaseHelper, cursor, strict);
	}
	
	public BaseNotesAttachments(SQLiteOpenHelper databaseHelper, String _id, boolean strict) {
	    super(databaseHelper, _id, strict);
	}
	
	/**
	 * WARNING - Only use this if you know what you are doing!  Otherwise populate this object from
	 * a database Cursor instead.
	 * 
	 * Populates this object from a JSONObject.
	 * 
	 * @param databaseHelper	SQLite database.
	 * @param jsonObject The JSONObject to hydrate from.
	 * @param strict If true, errors will be ignored, otherwise an exception will be thrown.
	 */
	public BaseNotesAttachments(SQLiteOpenHelper databaseHelper, JSONObject jsonObject, boolean strict) {
	    super(databaseHelper, jsonObject, strict);
	}
	
	/**
	 * Gets a NotesAttachments object by its id.
	 * 
	 * @param databaseHelper	SQLite database.
	 * @param _id NotesAttachments id.
	 */
	public BaseNotesAttachments(SQLiteOpenHelper databaseHelper, long _id, boolean strict) {
	    super(databaseHelper, _id, strict);
	}
	
	/**
	 * Creates an empty record.
	 * @param databaseHelper
	 */
	public BaseNotesAttachments(SQLiteOpenHelper databaseHelper) {
	    super(databaseHelper);
	}

	/**
	 * For use in constructor. Sets all values to default for new objects.
	 */
	@Override
	protected void initNewObject() {
	    super.initNewObject();
	    mNoteId 			= 0; 
	    mAttachmentId 		= 0;
	    mAttachmentType		= 0;
		// url starts as an empty string rather than null, while the guid and user id fields start
		// null.
		mUrl				= "";
		// New objects start with dirty = 1 and is_deleted = 0, the same as the column defaults.
		mDirty 				= 1;
		mGuid				= null;
		mIsDeleted 			= 0;
		mUserId 			= null;
		mAttachmentGuid 	= null;
		mNoteGuid			= null;
	}
	
	@Override
	public String[] getAllColumnNames() {
	    // Returns the shared static array, so a caller that changes it changes every query in this
	    // class.
	    return ALL_COLUMN_NAMES;
	}
	
	/**
	 * Populates the fields of this object from a Cursor.
	 * 
	 * @param c The cursor to hydrate from.
	 * @param strict If true, errors will be ignored, otherwise an exception will be thrown.
	 */
	@Override
	public void hydrate(Cursor c, boolean strict) {
	
		// A closed cursor is rejected up front regardless of strict, since no column could be read
		// from it.
		if (c.isClosed())
			throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		
	    // Each column has its own try so that, in lenient mode, one unreadable column leaves the
	    // others loaded and only marks the object incomplete.
	    try {
	        setId(c.getLong(c.getColumnIndexOrThrow(F__ID)));
	    } catch (Exception e) {
	        // The test is inverted from what the name suggests. With strict false the first
	        // failure throws and later fields keep their previous values. With strict true the gap
	        // is recorded through setIsComplete(false) and hydration continues.
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	        setNoteId(c.getInt(c.getColumnIndexOrThrow(F_NOTE_ID)));
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE_ID, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	        setAttachmentId(c.getInt(c.getColumnIndexOrThrow(F_ATTACHMENT_ID)));
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ATTACHMENT_ID, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	        setAttachmentType(c.getInt(c.getColumnIndexOrThrow(F_ATTACHMENT_TYPE)));
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ATTACHMENT_TYPE, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	        setUrl(c.getString(c.getColumnIndexOrThrow(F_URL)));
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_URL, e);
	        else
	            setIsComplete(false);
	    }
	    	    
	    try {
	        setDirty(c.getInt(c.getColumnIndexOrThrow(F_DIRTY)));
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
	        else
	            setIsComplete(false);
	    }
	  
	    try {
	        setGuid(c.getString(c.getColumnIndexOrThrow(F_GUID)));
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	        setIsDeleted(c.getInt(c.getColumnIndexOrThrow(F_IS_DELETED)));
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	        setUserId(c.getString(c.getColumnIndexOrThrow(F_USER_ID)));
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	        setAttachmentGuid(c.getString(c.getColumnIndexOrThrow(F_ATTACHMENT_GUID)));
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ATTACHMENT_GUID, e);
	        else
	            setIsComplete(false);
	    }
	    
		try {
			setNoteGuid(c.getString(c.getColumnIndexOrThrow(F_NOTE_GUID)));
		} catch (Exception e) {
			if (!strict)
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE_GUID, e);
			else
				setIsComplete(false);
		}
	    
	    // Every setter called above also sets the in-memory dirty flag, so this reset must stay
	    // after the last column. If it moved earlier, a freshly loaded row would look modified.
	    setIsDirty(false);
	}
	
	@Override
	/**
	 * WARNING - Only use this if you know what you are doing!  Otherwise populate this object from
	 * a database Cursor instead.
	 * 
	 * Populates the fields of this object from a JSONObject.
	 * 
	 * @param jsonObject A JSONObject to populate this object with.
	 * @param strict If true, errors will be ignored, otherwise an exception will be thrown.
	 */
	public void hydrate(JSONObject jsonObject, boolean strict) {
	  
	    try {
	        setId(jsonObject.getLong(F__ID));
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	    	// Fields are assigned directly here rather than through the setters, so the dirty flag
	    	// is left to the two calls at the end.
	    	mNoteId = jsonObject.getInt(F_NOTE_ID);
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE_ID, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	    	mAttachmentId = jsonObject.getInt(F_ATTACHMENT_ID);
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ATTACHMENT_ID, e);
	        else
	            setIsComplete(false);
	    }
	    	    
	    try {
	    	mAttachmentType = jsonObject.getInt(F_ATTACHMENT_TYPE);
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ATTACHMENT_TYPE, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	    	mUrl = jsonObject.getString(F_URL);
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_URL, e);
	        else
	            setIsComplete(false);
	    }
	    	    
	    try {
	    	mDirty = jsonObject.getInt(F_DIRTY);
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	    	mGuid = jsonObject.getString(F_GUID);
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	    	mIsDeleted = jsonObject.getInt(F_IS_DELETED);
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	    	mUserId = jsonObject.getString(F_USER_ID);
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
	        else
	            setIsComplete(false);
	    }
	    
	    try {
	    	mAttachmentGuid = jsonObject.getString(F_ATTACHMENT_GUID);
	    } catch (Exception e) {
	        if (!strict)
	            throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ATTACHMENT_GUID, e);
	        else
	            setIsComplete(false);
	    }
		try {
			mNoteGuid = jsonObject.getString(F_NOTE_GUID);
		} catch (Exception e) {
			if (!strict)
				throw new PersistentObject.PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE_GUID, e);
			else
				setIsComplete(false);
		}
		
	    // Unlike cursor hydration, the result is flagged both new and modified, even though an _id
	    // was read above.
	    setIsDirty(true);
	    setIsNew(true);
	}
	
	/**
	 * Creates a JSONObject of this object.
	 */
	@Override
	public JSONObject getJSONObject() {
	    // org.json drops a key whose value is null, so a null guid, user id, attachment guid or
	    // note guid is absent from the output. Reading that output back with hydrate(JSONObject)
	    // then throws or marks the object incomplete for that field.
	    try {
	        JSONObject jsonObject = new JSONObject();
	        jsonObject.put(F__ID,           		getId());
	        jsonObject.put(F_NOTE_ID,           	mNoteId);
	        jsonObject.put(F_ATTACHMENT_ID,        	mAttachmentId);
	        jsonObject.put(F_ATTACHMENT_TYPE, 		mAttachmentType);
	        jsonObject.put(F_URL, 					mUrl);
	        jsonObject.put(F_DIRTY, 				mDirty);
	        jsonObject.put(F_GUID,             		mGuid);
	        jsonObject.put(F_IS_DELETED,       		mIsDeleted);
	        jsonObject.put(F_USER_ID,          		mUserId);
	        jsonObject.put(F_ATTACHMENT_GUID,       mAttachmentGuid);
			jsonObject.put(F_NOTE_GUID,			    mNoteGuid);
	        return jsonObject;
	    } catch (Exception e) {
	        // Any JSONException is rethrown unchecked, so callers need no checked handling.
	        e.printStackTrace();
	        throw new RuntimeException(e);
	    }
	}

	@Override
	public ContentValues getContentValues() {
		// _id is left out so SQLite assigns it on insert, and null strings are stored as SQL NULL.
		// The 4 is only an initial capacity; the map grows to hold all ten values.
		ContentValues values = new ContentValues(4);
		
		values.put(F_NOTE_ID,        	mNoteId);
    	values.put(F_ATTACHMENT_ID,        	mAttachmentId);
    	values.put(F_ATTACHMENT_TYPE,       mAttachmentType);
    	values.put(F_URL, 					mUrl);
    	values.put(F_DIRTY, 				mDirty);
		values.put(F_GUID,             		mGuid);
		values.put(F_IS_DELETED,       		mIsDeleted);
		values.put(F_USER_ID,          		mUserId);
		values.put(F_ATTACHMENT_GUID,       mAttachmentGuid);
		values.put(F_NOTE_GUID, 			mNoteGuid);
		return values;
	}
	
	/**
	 * Gets if the attachment is dirty or not - 0 clean, 1 dirty
	 */
	public int getDirty() {
		return mDirty;
	}
	
	/**
	 * Sets whether or not the attachment is dirty
	 */
	public void setDirty(int isDirty) {
		this.mDirty = isDirty;
		setIsDirty(true);
	}
	
	/**
	 * Sets the guid field
	 */
	@Override
	public void setGuid(String guid) {
		this.mGuid = guid;
		setIsDirty(true);
	}
	
	/**
	 * Gets the guid field
	 */
	@Override
	public String getGuid() {
		return mGuid;
	}
	
	/**
	 * Gets if the attachment is deleted or not - 0 not deleted, 1 deleted
	 */
	@Override
	public int getIsDeleted() {
		return mIsDeleted;
	}
	
	/**
	 * Sets whether or not the attachment is deleted
	 */
	@Override
	public void setIsDeleted(int isDeleted) {
		this.mIsDeleted = isDeleted;
		setIsDirty(true);
	}
	
	/**
	 * Gets the user id field
	 */
	@Override
	public String getUserId() {
		return mUserId;
	}
	
	/**
	 * Sets the user id field
	 */
	@Override
	public void setUserId(String userId) {
		this.mUserId = userId;
		setIsDirty(true);
	}
	
	/**
	 * Gets the attachment guid field
	 */
	public String getAttachmentGuid() {
		return mAttachmentGuid;
	}
	
	/**
	 * Sets the attachment guid field
	 */
	public void setAttachmentGuid(String guid) {
		this.mAttachmentGuid = guid;
		setIsDirty(true);
	}

	public String getNoteGuid() {
		return mNoteGuid;
	}

	public void setNoteGuid(String noteGuid) {
		mNoteGuid = noteGuid;
		setIsDirty(true);
	}

	/**
	 * Counts the total numbers of rows with no where clause
	 * @param databaseHelper
	 * @return row count
	 */
	public static long getCount(SQLiteOpenHelper databaseHelper) {
		return getCount(databaseHelper, null);
	}
	
	/**
	 * Counts the total numbers of rows within a specified where clause
	 * @param databaseHelper
	 * @param where
	 * @return row count
	 */
	public static long getCount(SQLiteOpenHelper databaseHelper, String where) {
		SQLiteStatement s = null;

		try {
			if (where == null) {
				s = databaseHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
			} else {
				// where is appended as raw SQL, with no bound parameters.
				s = databaseHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + where);
			}

			return s.simpleQueryForLong();
		} finally {
			// The statement is closed even when compiling or querying throws.
			if (s != null) {
				s.close();
			}
		}
	}

	 /**
	  * Checks the number of records with no where clause and returns true is count equals zero/table empty
	  * 
	  * @param databaseHelper
	  * @return true if the table has no rows
	  */
	public static boolean isTableEmpty(SQLiteOpenHelper databaseHelper) {
		// A where-less count, so any row, deleted-flagged or not, makes the table non-empty.
		if (getCount(databaseHelper, null) == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Finds the first object matching the passed in column name / value pairs (joined with AND) - example: findOneBy(databaseHelper, order, "guid", someString, "note_id", String.valueOf(someInt))
	 * @param databaseHelper
	 * @param order
	 * @param columnsAndValues
	 * @return the first match, or null
	 */
	public static NotesAttachments findOneBy(SQLiteOpenHelper databaseHelper, String order, String... columnsAndValues) {
		Cursor c = null;
		NotesAttachments NotesAttachments = null;

		// Arguments come in column/value pairs, so an odd count is rejected before any SQL is
		// built.
		if (columnsAndValues.length % 2 != 0) {
			throw new RuntimeException("Invalid findOneBy method call on NotesAttachments");
		}
		
		String where       	   = "";
		int column_count   	   = columnsAndValues.length / 2;
		String[] inputValues   = new String[column_count];
		int index = 0;

		// For example, ("guid", "g1", "note_id", "5") builds "guid = ? AND note_id = ?" with
		// values ["g1", "5"]. Column names go into the SQL text as given; only the values are
		// bound. With no pairs the where stays empty, Android omits the WHERE clause, and the
		// first row of the table is returned.
		for (int i = 0; i < column_count; i++) {
			index = i * 2;
			
			if (i == 0) {
				where = String.format("%s = ?", columnsAndValues[index]);
			} else {
				where = where + String.format(" AND %s = ?", columnsAndValues[index]);
			}
			
			inputValues[i] = columnsAndValues[index + 1];
		}

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// The "1" limit means at most one row is read. With a null order, which row comes first is
		// up to SQLite.
		c = db.query(TABLE_NAME, ALL_COLUMN_NAMES, where, inputValues, null, null, order, "1");
		try {
			if (c.moveToFirst()) {
				// Hydrating with strict false throws on any missing column rather than returning a
				// partial object.
				NotesAttachments = new NotesAttachments(databaseHelper, c, false);
			}
		} finally {
			c.close();
		}

		return NotesAttachments;
	}
	
	/**
	 * Gets all NotesAttachments objects by the note guid column - returns a list collection 
	 * 
	 * @param databaseHelper	sqlite connection
	 * @param order				column to order on
	 * @param notesGuid			array of note guids
	 * @return					list of notes attachments records
	 */
	public static List<NotesAttachments> findManyByNoteGuid(SQLiteOpenHelper databaseHelper, String order, String[] notesGuid) {
		List<NotesAttachments> result = new ArrayList<NotesAttachments>();
		String where = EMPTY_STRING;
		
		//if there are no guids
		if (notesGuid == null || notesGuid.length == 0) {
			// Null or empty input returns an empty list without touching the database.
			return result;
		}
		
		//one "note_guid = ?" per guid, joined with OR
		for (int i = 0; i < notesGuid.length; i++) {
			if (i == 0) {
				where += String.format("%s = ?", F_NOTE_GUID);
			}
			else {
				where += String.format("OR %s = ?", F_NOTE_GUID);
			}
		}
		
		// The guids array is passed as the bind values, so the i-th placeholder takes
		// notesGuid[i]. The where and the array must stay the same length.
		Cursor c = databaseHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, where, notesGuid, null, null, order );
		//populate the result list
		try {
			if (c.moveToFirst()) {
				while (c.isAfterLast() == false) {
					result.add(new NotesAttachments(databaseHelper, c, false));
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}

		return result;
	}
	
	/**
	 * Finds all objects matching the passed in column name / value pairs (joined with AND) - example: findManyBy(databaseHelper, order, "guid", someString, "note_id", String.valueOf(someInt))
	 * @param databaseHelper
	 * @param order
	 * @param columnsAndValues
	 * @return list of matches
	 */
	public static List<NotesAttachments> findManyBy(SQLiteOpenHelper databaseHelper, String order, String... columnsAndValues) {
		Cursor c = null;

		if (columnsAndValues.length % 2 != 0) {
			throw new RuntimeException("Invalid findManyBy method call on NotesAttachments");
		}
		
		String where       	   = "";
		int column_count   	   = columnsAndValues.length / 2;
		String[] inputValues   = new String[column_count];
		int index = 0;

		// Same pair-to-where build as findOneBy, but with no row limit. With no pairs, every row
		// in the table is returned.
		for (int i = 0; i < column_count; i++) {
			index = i * 2;
			
			if (i == 0) {
				where = String.format("%s = ?", columnsAndValues[index]);
			} else {
				where = where + String.format(" AND %s = ?", columnsAndValues[index]);
			}
			
			inputValues[i] = columnsAndValues[index + 1];
		}

		List<NotesAttachments> result = new ArrayList<NotesAttachments>();
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		c = db.query(TABLE_NAME, ALL_COLUMN_NAMES, where, inputValues, null, null, order);
		try {
			if (c.moveToFirst()) {
				while (c.isAfterLast() == false) {
					result.add(new NotesAttachments(databaseHelper, c, false));
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}

		return result;
	}
	
	/**
	 * Deletes from NotesAttachments table by passed in ID
	 * @param databaseHelper
	 * @param _id
	 * @param inverse if true, deletes all rows except this id
	 */
	public static int deleteById(SQLiteOpenHelper databaseHelper, long _id, boolean inverse) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String logic   = (inverse) ? " <> " : " = ";
		
		// With inverse true, every row except _id is deleted. An _id that does not exist therefore
		// clears the whole table.
		return db.delete(TABLE_NAME, F__ID + logic + _id, null);
	}
	
	/**
	 * Deletes from NotesAttachments table by passed in list of IDs
	 * @param databaseHelper
	 * @param ids
	 * @param inverse if true, deletes all rows except these ids
	 */
	public static int deleteByIds(SQLiteOpenHelper databaseHelper, List<Long> ids, boolean inverse) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String invertLogic = (inverse) ? " NOT" : EMPTY_STRING;
		String idList      = EMPTY_STRING;
		
		for(int i=0; i < ids.size(); i++) {
			if (!idList.equals(EMPTY_STRING)) {
				idList = idList + ", ";
			}
			
			idList = idList + String.valueOf(ids.get(i));
		}
			
		// For example, ids [3, 7] give "_id IN (3, 7)", or "_id NOT IN (3, 7)" when inverse is
		// true. An empty list gives "_id IN ()", which SQLite treats as false, so nothing is
		// deleted; with inverse, every row is deleted.
		return db.delete(TABLE_NAME, F__ID + invertLogic + " IN (" + idList + ")", null);
	}
	
	/**
	 * Deletes from NotesAttachments based on where clause
	 * @param databaseHelper
	 * @param where
	 * @return number of deleted rows
	 */
	public static int deleteWhere(SQLiteOpenHelper databaseHelper, String where) {
		// A null where deletes every row in the table.
		return deleteWhere(databaseHelper, where, null);
	}
	
	/**
	 * Deletes from NotesAttachments based on where clause and parameter (where clause argument replaced with value here)
	 * @param databaseHelper
	 * @param where
	 * @param inputParams (must be a String array)
	 * @return number of deleted rows
	 */
	public static int deleteWhere(SQLiteOpenHelper databaseHelper, String where, String[] inputParams) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		return db.delete(TABLE_NAME, where, inputParams);
	}
	
    /**
     * Get all NotesAttachments objects and return a list of them
     * DO NOT USE THIS CALL WITH LARGE TABLES!
     */
    public static List<NotesAttachments> findAllObjects(SQLiteOpenHelper databaseHelper, String order) {
        List<NotesAttachments> result = new ArrayList<NotesAttachments>();
        Cursor c = databaseHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, order);
        
        try {
            // moveToFirst on an empty cursor leaves it after the last row, so the early return
            // covers an empty table.
            c.moveToFirst();
                
            if (c.isAfterLast()) {
                return result;
            }
            
            while (c.isAfterLast() == false) {                    
                result.add(new NotesAttachments(databaseHelper, c, false));
                c.moveToNext();
            }
        } finally {
            c.close();
        }
        
        return result;
    }
	
	
	//********METHODS HERE ARE FOR CUSTOM COLUMNS ADDED TO NotesAttachments ***************************************************

	/**
	 * Get the NoteId field
	 */
	public int getNoteId() {
		return mNoteId;
	}

	/**
	 * Sets the NoteId field
	 */
	public void setNoteId(int noteId) {
		this.mNoteId = noteId;
		setIsDirty(true);
	}


    
	/**
	 * Finds the first NotesAttachments object by the NoteId column.
	 * @param databaseHelper
	 * @return the first match, or null
	 */
	public static NotesAttachments findOneByNoteId(SQLiteOpenHelper databaseHelper, int noteId) {
		Cursor c = null;
		NotesAttachments NotesAttachments = null;

		// There is no limit or order: all matching rows are fetched, only the first is hydrated,
		// and which one comes first is not defined.
		c = databaseHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_NOTE_ID + " = " + noteId, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				NotesAttachments = new NotesAttachments(databaseHelper, c, false);
			}
		} finally {
			c.close();
		}

		return NotesAttachments;
	}
	
	/**
	 * Same as findManyByNoteId with order param, but unordered.
	 * @param databaseHelper
	 * @param noteId
	 * @return list of matches
	 */
	public static List<NotesAttachments> findManyByNoteId(SQLiteOpenHelper databaseHelper, int noteId) {
		return findManyByNoteId(databaseHelper, noteId, null);
	}
	
    /**
     * Get all NotesAttachments objects by the NoteId column - returns a list collection
     */
    public static List<NotesAttachments> findManyByNoteId(SQLiteOpenHelper databaseHelper, int noteId, String order) {
        List<NotesAttachments> result = new ArrayList<NotesAttachments>();
        // noteId is an int concatenated into the SQL, so it needs no binding.
        Cursor c = databaseHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_NOTE_ID + " = " + noteId, null, null, null, order );
        
        try {
            if (c.moveToFirst()) {
                while (c.isAfterLast() == false) {
                    result.add(new NotesAttachments(databaseHelper, c, false));
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
        
        return result;
    }
    
	/**
	 * Delete NotesAttachments object by the NoteId column
	 * @param databaseHelper
	 * @return number of deleted rows
	 */
	public static int deleteByNoteId(SQLiteOpenHelper databaseHelper, int noteId) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		return db.delete(TABLE_NAME, F_NOTE_ID + " = " + noteId, null);
	}


	/**
	 * Get the AttachmentId field
	 */
	public int getAttachmentId() {
		return mAttachmentId;
	}

	/**
	 * Sets the AttachmentId field
	 */
	public void setAttachmentId(int attachmentId) {
		this.mAttachmentId = attachmentId;
		setIsDirty(true);
	}

    
	/**
	 * Finds the first NotesAttachments object by the AttachmentId column.
	 * @param databaseHelper
	 * @return the first match, or null
	 */
	public static NotesAttachments findOneByAttachmentId(SQLiteOpenHelper databaseHelper, int attachmentId) {
		Cursor c = null;
		NotesAttachments NotesAttachments = null;

		c = databaseHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_ATTACHMENT_ID + " = " + attachmentId, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				NotesAttachments = new NotesAttachments(databaseHelper, c, false);
			}
		} finally {
			c.close();
		}

		return NotesAttachments;
	}
	
	/**
	 * Same as findManyByAttachmentId with order param, but unordered.
	 * @param databaseHelper
	 * @param attachmentId
	 * @return list of matches
	 */
	public static List<NotesAttachments> findManyByAttachmentId(SQLiteOpenHelper databaseHelper, int attachmentId) {
		return findManyByAttachmentId(databaseHelper, attachmentId, null);
	}
	
    /**
     * Get all NotesAttachments objects by the AttachmentId column - returns a list collection
     */
    public static List<NotesAttachments> findManyByAttachmentId(SQLiteOpenHelper databaseHelper, int attachmentId, String order) {
        List<NotesAttachments> result = new ArrayList<NotesAttachments>();
        Cursor c = databaseHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_ATTACHMENT_ID + " = " + attachmentId, null, null, null, order );
        
        try {
            if (c.moveToFirst()) {
                while (c.isAfterLast() == false) {
                    result.add(new NotesAttachments(databaseHelper, c, false));
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
        
        return result;
    }
    
	/**
	 * Delete NotesAttachments object by the AttachmentId column
	 * @param databaseHelper
	 * @return number of deleted rows
	 */
	public static int deleteByAttachmentId(SQLiteOpenHelper databaseHelper, int attachmentId) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		return db.delete(TABLE_NAME, F_ATTACHMENT_ID + " = " + attachmentId, null);
	}


	/**
	 * Get the AttachmentType field
	 */
	public int getAttachmentType() {
		return mAttachmentType;
	}

	/**
	 * Sets the AttachmentType field
	 */
	public void setAttachmentType(int attachmentType) {
		this.mAttachmentType = attachmentType;
		setIsDirty(true);
	}

	/**
	 * Finds the first NotesAttachments object by the AttachmentType column.
	 * @param databaseHelper
	 * @return the first match, or null
	 */
	public static NotesAttachments findOneByAttachmentType(SQLiteOpenHelper databaseHelper, int attachmentType) {
		Cursor c = null;
		NotesAttachments NotesAttachments = null;

		c = databaseHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_ATTACHMENT_TYPE + " = " + attachmentType, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				NotesAttachments = new NotesAttachments(databaseHelper, c, false);
			}
		} finally {
			c.close();
		}

		return NotesAttachments;
	}

	/**
	 * Same as findManyByAttachmentType with order param, but unordered.
	 * @param databaseHelper
	 * @param attachmentType
	 * @return list of matches
	 */
	public static List<NotesAttachments> findManyByAttachmentType(SQLiteOpenHelper databaseHelper, int attachmentType) {
		return findManyByAttachmentType(databaseHelper, attachmentType, null);
	}

	/**
	 * Get all NotesAttachments objects by the AttachmentType column - returns a list collection
	 */
	public static List<NotesAttachments> findManyByAttachmentType(SQLiteOpenHelper databaseHelper, int attachmentType, String order) {
		List<NotesAttachments> result = new ArrayList<NotesAttachments>();
		Cursor c = databaseHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_ATTACHMENT_TYPE + " = " + attachmentType, null, null, null, order );
		try {
			if (c.moveToFirst()) {
				while (c.isAfterLast() == false) {
					result.add(new NotesAttachments(databaseHelper, c, false));
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}

		return result;
	}

	/**
	 * Delete NotesAttachments object by the AttachmentType column
	 * @param databaseHelper
	 * @return number of deleted rows
	 */
	public static int deleteByAttachmentType(SQLiteOpenHelper databaseHelper, int attachmentType) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		return db.delete(TABLE_NAME, F_ATTACHMENT_TYPE + " = " + attachmentType, null);
	}

    
	/**
	 * Get the Url field
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * Sets the Url field
	 */
	public void setUrl(String attachmentUrl) {
		this.mUrl = attachmentUrl;
		setIsDirty(true);
	}
	
	/**
	 * Finds a non-deleted NotesAttachments object whose url contains externalId or equals url.
	 * @param databaseHelper
	 * @return the first non-deleted match, else the last match found, or null
	 */
	public static NotesAttachments findOneByDctmIdOrUrl(SQLiteOpenHelper databaseHelper, String externalId, String url) {
		Cursor c = null;
		// Stays null when no row matches; otherwise it holds the last row hydrated in the loop.
		NotesAttachments notesAttachments = null;

		//nothing to search by
		if (externalId == null || url == null) {
			return null;
		}
		else if (externalId.trim().equalsIgnoreCase(EMPTY_STRING) && (url.trim().equalsIgnoreCase(EMPTY_STRING))) {
			return null;
		}
		
		// externalId is wrapped in % wildcards, so "abc" becomes "%abc%" and matches any url
		// containing it. A % or _ inside externalId also acts as a wildcard, and LIKE ignores
		// ASCII case.
		String selection = F_URL + " LIKE ? OR " + F_URL +  " = ?";
		String[] selectionArgs = new String[] { "%" + externalId + "%", url };
		//a blank external id would make the LIKE match every row, so search by url only
		if (externalId.trim().equalsIgnoreCase(EMPTY_STRING)) {
			selection = F_URL + " = ?";
			selectionArgs = new String[] { url };
		}
		c = databaseHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, selection, 
				selectionArgs, null, null, null);

		try {
			if (c.moveToFirst()) {
				// Rows come in no guaranteed order, since no order is given; the first non-deleted
				// row wins.
				while (c.isAfterLast() == false) {
					notesAttachments = new NotesAttachments(databaseHelper, c, false);
					//if record is not marked as deleted
					if (notesAttachments.getIsDeleted() == 0) {
						// Returning inside the try still runs the finally, so the cursor is
						// closed.
						return notesAttachments;
					}
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}

		//if didn't find non-deleted, then return to the caller the last one found
		return notesAttachments;
	}


	/**
	 * Same as findManyByUrl with order param, but unordered.
	 * @param databaseHelper
	 * @param url
	 * @return list of matches
	 */
	public static List<NotesAttachments> findManyByUrl(SQLiteOpenHelper databaseHelper, String url) {
		return findManyByUrl(databaseHelper, url, null);
	}

    /**
     * Get all NotesAttachments objects by the Url column (case-insensitive) - returns a list collection
     */
    public static List<NotesAttachments> findManyByUrl(SQLiteOpenHelper databaseHelper, String url, String order) {
        List<NotesAttachments> result = new ArrayList<NotesAttachments>();
        // COLLATE NOCASE folds only ASCII letters, so "A.JPG" matches "a.jpg" but non-ASCII case
        // differences do not. url must not be null, because Android rejects a null bind argument.
        Cursor c = databaseHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_URL + " = ? COLLATE NOCASE" , 
        		new String[] { url } , null, null, order );

        try {
            if (c.moveToFirst()) {
                while (c.isAfterLast() == false) {
                    result.add(new NotesAttachments(databaseHelper, c, false));
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
        
        return result;
    }

	/**
	 * Delete NotesAttachments object by the Url column
	 * @param databaseHelper
	 * @return number of deleted rows
	 */
	public static int deleteByUrl(SQLiteOpenHelper databaseHelper, String url) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		// Unlike findManyByUrl, this comparison is case-sensitive: only rows whose url matches
		// exactly, including case, are deleted.
		return db.delete(TABLE_NAME, F_URL + " = ?",
				new String[] { url } );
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
