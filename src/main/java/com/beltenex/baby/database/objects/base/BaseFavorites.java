/*
 * Maps rows of the SQLite favorites table to in-memory objects and back, and offers static helpers
 * to create, upgrade, count, query, update and delete that table. Column names are held once as F_
 * constants and shared by the schema text, the ALL_COLUMN_NAMES projection, both hydrate methods,
 * getJSONObject and getContentValues. Rows become objects through the cursor constructor, which
 * the finders call with allowPartial false, so a missing column throws instead of leaving a field
 * at its default. Each field setter raises the inherited in-memory dirty flag; cursor hydration
 * clears it at the end, while JSON hydration leaves the object flagged dirty and new.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.objects.Favorites;
import com.beltenex.baby.database.objects.PersistentPapiObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract base holding the favorites columns; every static finder here builds instances of the
 * concrete Favorites subclass from cursor rows.
 */
public abstract class BaseFavorites extends PersistentPapiObject {
	
	/**
	 * Used by the schema statements, every query and delete here, and getTableName.
	 */
	public static final String TABLE_NAME = "favorites";
	
	/**
	 * Primary key column; getContentValues never writes it, so the row id comes from setId or from
	 * SQLite on insert.
	 */
	public static final String F__ID = "_id";
	public static final String F_BABY_ID = "baby_id";
	public static final String F_TYPE = "type";
	public static final String F_DATE = "date";
	public static final String F_TITLE = "title";
	public static final String F_PHOTO_ID = "photo_id";
	public static final String F_VIDEO_ID = "video_id";
	public static final String F_NOTE = "note";
	public static final String F_DIRTY = "dirty";
	public static final String F_GUID = "guid";
	public static final String F_IS_DELETED = "is_deleted";
	public static final String F_USER_ID = "user_id";
    public static final String F_PHOTO_GUID = "photo_guid";
    public static final String F_VIDEO_GUID = "video_guid";
	
	/**
	 * Projection used by every finder; hydrate looks columns up by name, so the order here does
	 * not have to match the schema.
	 */
	public static final String[] ALL_COLUMN_NAMES = new String[] { F__ID, F_BABY_ID,
			F_TYPE, F_DATE, F_TITLE, F_PHOTO_ID, F_VIDEO_ID,
			F_NOTE, F_DIRTY, F_GUID, F_IS_DELETED, F_USER_ID, F_PHOTO_GUID, F_VIDEO_GUID
			};

	/**
	 * Each field mirrors one column of the same name; the row id is kept by the superclass through
	 * setId and getId.
	 */
	private int mBabyId;
	private int mType;
	/**
	 * Held as a long and read by getDateAsDate as milliseconds since the epoch.
	 */
	private long mDate;
	private String mTitle;
	private int mPhotoId;
	private int mVideoId;
	private String mNote;
	/**
	 * Value of the persisted dirty column, separate from the in-memory flag set through
	 * setIsDirty.
	 */
	private int mDirty;
	private String mGuid;
	/**
	 * Stored as an int flag; the schema defaults it to 0.
	 */
	private int mIsDeleted;
	private String mUserId;
    private String mPhotoGuid;
    private String mVideoGuid;

    /**
     * Default for title and note on new objects, and the "nothing appended yet" marker in
     * deleteByIds.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Thrown by hydrate(Cursor) whatever allowPartial is, because no column can be read from a
     * closed cursor.
     */
    private static final String ERROR_MSG_CLOSED_CURSOR             = "Tried to hydrate Favorites from closed cursor.";
	/**
	 * Each message below names one column and is wrapped with the underlying exception when that
	 * field fails to hydrate and partial objects are not allowed.
	 */
	private static final String ERROR_MSG_HYDRATE_NO__ID            = "Error fetching column '_id' from table 'favorites'";
	private static final String ERROR_MSG_HYDRATE_NO_BABY_ID        = "Error fetching column 'baby_id' from table 'favorites'";
	private static final String ERROR_MSG_HYDRATE_NO_TYPE           = "Error fetching column 'type' from table 'favorites'";
	private static final String ERROR_MSG_HYDRATE_NO_DATE           = "Error fetching column 'date' from table 'favorites'";
	private static final String ERROR_MSG_HYDRATE_NO_TITLE          = "Error fetching column 'title' from table 'favorites'";
	private static final String ERROR_MSG_HYDRATE_NO_PHOTO_ID       = "Error fetching column 'photo_id' from table 'favorites'";
	private static final String ERROR_MSG_HYDRATE_NO_VIDEO_ID       = "Error fetching column 'video_id' from table 'favorites'";
	private static final String ERROR_MSG_HYDRATE_NO_NOTE           = "Error fetching column 'note' from table 'favorites'";
	private static final String ERROR_MSG_HYDRATE_NO_DIRTY          = "Error fetching column 'dirty' from table 'favorites'";
	private static final String ERROR_MSG_HYDRATE_NO_GUID           = "Error fetching column 'guid' from table 'favorites'";
	private static final String ERROR_MSG_HYDRATE_NO_IS_DELETED     = "Error fetching column 'is_deleted' from table 'favorites'";
	private static final String ERROR_MSG_HYDRATE_NO_USER_ID        = "Error fetching column 'user_id' from table 'favorites'";
    private static final String ERROR_MSG_HYDRATE_NO_PHOTO_GUID     = "Error fetching column 'photo_guid' from table 'favorites'";
    private static final String ERROR_MSG_HYDRATE_NO_VIDEO_GUID     = "Error fetching column 'video_guid' from table 'favorites'";


	/**
	 * dirty defaults to 1 and is_deleted to 0, matching the values initNewObject gives a fresh
	 * object.
	 */
	private static final String CREATE_TABLE_STATEMENT =
              "CREATE TABLE " + TABLE_NAME + " (" +
                     F__ID + " INTEGER PRIMARY KEY, " +
                     F_BABY_ID + " INTEGER, " +
                     F_TYPE + " INTEGER, " +
                     F_DATE + " DATETIME, " +
                     F_TITLE + " TEXT, " +
                     F_PHOTO_ID + " INTEGER, " +
                     F_VIDEO_ID + " INTEGER, " +
                     F_NOTE + " TEXT, " +
                     F_DIRTY + " INTEGER DEFAULT 1, " +
                     F_GUID + " TEXT, " +
                     F_IS_DELETED + " INTEGER DEFAULT 0, " +
                     F_USER_ID + " TEXT, " +
                     F_PHOTO_GUID + " TEXT, " +
                     F_VIDEO_GUID + " TEXT" +
              ")";
	/**
	 * Run before every create, so creating the table also wipes any rows already there.
	 */
	private static final String DROP_TABLE_STATEMENT  = "DROP TABLE IF EXISTS '" + TABLE_NAME + "';";
	/**
	 * Because _id is an INTEGER PRIMARY KEY it is never NULL, so counting it counts every row that
	 * matches.
	 */
	private static final String COUNT_STATEMENT       = "SELECT COUNT(" + F__ID + ") FROM " + TABLE_NAME;

	
	
	/**
	 * Any existing favorites table and its rows are lost, since the drop always runs first.
	 */
	public static void createTable(SQLiteDatabase db) {
		/* If there was a previous version of this table, drop it */
		db.execSQL(DROP_TABLE_STATEMENT);
		db.execSQL(CREATE_TABLE_STATEMENT);
	}

	/**
	 * Only version 3 has steps; any other version value leaves the table as it is. SQLite rejects
	 * adding a column that already exists, so these statements must only run against a table that
	 * lacks all six columns.
	 */
	public static void upgradeTable(SQLiteDatabase db, int version) {
        switch(version) {
            case 3:
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_DIRTY + " INTEGER DEFAULT 1" );
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_GUID + " TEXT" );
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_IS_DELETED + " INTEGER DEFAULT 0" );
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_USER_ID + " TEXT" );
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_PHOTO_GUID + " TEXT" );
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + F_VIDEO_GUID + " TEXT" );
        }
    }

    /**
     * Rebuilds the table under the current schema while keeping its rows: renames it to
     * favorites_old, reads that table's column names, creates a fresh favorites table and copies
     * the named columns across.
     */
    private static void upgradeTable(SQLiteDatabase db) {
        try {
            // Rename the current table as a backup
            db.execSQL(String.format("ALTER TABLE \"%s\" RENAME TO \"%s_old\";", TABLE_NAME, TABLE_NAME));

            // Get the columns out of the old table
            StringBuilder columns = null;

            String getTableInfoQuery = String.format("PRAGMA table_info(\"%s_old\");", TABLE_NAME);
            Cursor cursor = db.rawQuery(getTableInfoQuery,null);

            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Grab the name of the column
                        String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        // Builds a quoted, comma-separated list; for old columns _id and baby_id
                        // it yields "_id", "baby_id".
                        if (columns == null) {
                            columns = new StringBuilder();
                        } else {
                            columns.append(", ");
                        }
                        columns.append("\"");
                        columns.append(columnName);
                        columns.append("\"");

                        cursor.moveToNext();
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a column name fails.
                cursor.close();
            }

            // Now actually create the new table
            createTable(db);

            // Now restore the data
            if (columns != null) {
                String columnNames = columns.toString();
                // The same list is used for the insert target and the select source, so each value
                // lands in the column of the same name.
                db.execSQL(String.format("INSERT INTO \"%s\" (%s) SELECT %s FROM \"%s_old\";", TABLE_NAME, columnNames, columnNames, TABLE_NAME));

                // Get rid of the backup table
                db.execSQL(String.format("DROP TABLE IF EXISTS \"%s_old\";", TABLE_NAME));
            }
        } catch (Exception e) {
            // If anything goes wrong, just delete table and recreate empty
            e.printStackTrace();

            // The catch only recreates an empty favorites table from the current schema.
            createTable(db);
        }
    }


	
	// constructor
	public BaseFavorites (SQLiteOpenHelper dbHelper, Cursor cursor, boolean allowPartial) {		
		// Each constructor only forwards its arguments to the superclass; the finders here always
		// use the cursor form with allowPartial false.
		super(dbHelper, cursor, allowPartial);
	}

	// constructor
	public BaseFavorites (SQLiteOpenHelper dbHelper, String guid, boolean allowPartial) {		
		super(dbHelper, guid, allowPartial);
	}	

	// constructor
	public BaseFavorites (SQLiteOpenHelper dbHelper, JSONObject object, boolean allowPartial) {		
		super(dbHelper, object, allowPartial);
	}	
	
	// constructor
	public BaseFavorites (SQLiteOpenHelper dbHelper, long id, boolean allowPartial) {		
		super(dbHelper, id, allowPartial);
	}	

	// constructor
	public BaseFavorites (SQLiteOpenHelper dbHelper) {		
		super(dbHelper);
	}

			
	/**
	 * Sets the defaults of an object that has no row yet: numbers 0, title and note empty, GUID
	 * fields and user id null, and dirty 1 to match the column default.
	 */
	protected void initNewObject() {
		super.initNewObject();
		
		mBabyId         = 0;
		mType           = 0;
		mDate           = 0;
		mTitle          = EMPTY_STRING;
		mPhotoId        = 0;
		mVideoId        = 0;
		mNote           = EMPTY_STRING;
		mDirty          = 1;
		mGuid           = null;
		mIsDeleted      = 0;
		mUserId         = null;
        mPhotoGuid      = null;
        mVideoGuid      = null;
	}

	public String[] getAllColumnNames() {
		return ALL_COLUMN_NAMES;
	}

	/**
	 * Reads the cursor's current row into the fields through the setters. Each column has its own
	 * try, so with allowPartial a missing or unreadable column only marks the object incomplete
	 * and leaves that field unchanged; without it the first failure throws.
	 */
	public void hydrate(Cursor cursor, boolean allowPartial) {
		
		// the cursor must still be open
		if (cursor.isClosed()) {
			// A closed cursor is rejected before any field is touched.
			throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		} else {
			
			try {
				// getColumnIndexOrThrow throws IllegalArgumentException when the column is not in
				// the cursor's projection, which routes to the catch below.
				setId(cursor.getLong(cursor.getColumnIndexOrThrow(F__ID)));
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
				}
			}
			
			try {
				setBabyId(cursor.getInt(cursor.getColumnIndexOrThrow(F_BABY_ID)));
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
				}
			}
			
			try {
				setType(cursor.getInt(cursor.getColumnIndexOrThrow(F_TYPE)));
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TYPE, e);
				}
			}
			
			try {
				// The date may be stored either as a number or as formatted text. "12345" parses
				// as a long and is used directly; text that is not a number is passed to
				// SQLITE_DATE_FORMAT. If both fail, the stack trace is printed and mDate keeps its
				// value without marking the object incomplete. A NULL column also leaves mDate
				// unchanged.
				String dateString = cursor.getString(cursor.getColumnIndexOrThrow(F_DATE));
				if ( dateString != null ) {
					try {
						setDate(Long.parseLong(dateString));
					} catch (Exception e) {
						try {
							setDate(SQLITE_DATE_FORMAT.parse(dateString));
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}				
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DATE, e);
				}
			}
			
			try {
				setTitle(cursor.getString(cursor.getColumnIndexOrThrow(F_TITLE)));
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TITLE, e);
				}
			}
			
			try {
				setPhotoId(cursor.getInt(cursor.getColumnIndexOrThrow(F_PHOTO_ID)));
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_ID, e);
				}
			}
			
			try {
				setVideoId(cursor.getInt(cursor.getColumnIndexOrThrow(F_VIDEO_ID)));
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_VIDEO_ID, e);
				}
			}
			
			try {
				setNote(cursor.getString(cursor.getColumnIndexOrThrow(F_NOTE)));
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE, e);
				}
			}
			
			try {
				// Copies the persisted dirty column into mDirty; this is not the in-memory flag
				// cleared at the end.
				setDirty(cursor.getInt(cursor.getColumnIndexOrThrow(F_DIRTY)));
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
				}
			}
			
			try {
				setGuid(cursor.getString(cursor.getColumnIndexOrThrow(F_GUID)));
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
				}
			}
			
			try {
				setIsDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(F_IS_DELETED)));
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
				}
			}
			
			try {
				setUserId(cursor.getString(cursor.getColumnIndexOrThrow(F_USER_ID)));
			} catch (Exception e) {
				if (allowPartial) {
					setIsComplete(false);
				} else {
					throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
				}
			}

            try {
                setPhotoGuid(cursor.getString(cursor.getColumnIndexOrThrow(F_PHOTO_GUID)));
            } catch (Exception e) {
                if (allowPartial) {
                    setIsComplete(false);
                } else {
                    throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_GUID, e);
                }
            }

            try {
                setVideoGuid(cursor.getString(cursor.getColumnIndexOrThrow(F_VIDEO_GUID)));
            } catch (Exception e) {
                if (allowPartial) {
                    setIsComplete(false);
                } else {
                    throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_VIDEO_GUID, e);
                }
            }

			// Every setter above raised the in-memory dirty flag, so it is cleared last because
			// the fields now equal the stored row.
			setIsDirty(false);
		}		
	}

	/**
	 * Fills the fields from a JSON object using the keys that getJSONObject writes. Apart from the
	 * id, fields are assigned directly instead of through the setters. A key that is missing or
	 * cannot be converted either marks the object incomplete or, without allowPartial, throws.
	 */
	public void hydrate(JSONObject object, boolean allowPartial) {
		
		try {
			setId(object.getLong(F__ID));
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO__ID, e);
			}
		}
		
		try {
			mBabyId = object.getInt(F_BABY_ID);
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BABY_ID, e);
			}
		}
		
		try {
			mType = object.getInt(F_TYPE);
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TYPE, e);
			}
		}
		
		try {
			// Expects the epoch-millisecond number that getJSONObject writes, not a formatted date
			// string.
			mDate = object.getLong(F_DATE);	
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DATE, e);
			}
		}
		
		try {
			mTitle = object.getString(F_TITLE);
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_TITLE, e);
			}
		}
		
		try {
			mPhotoId = object.getInt(F_PHOTO_ID);
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_ID, e);
			}
		}
		
		try {
			mVideoId = object.getInt(F_VIDEO_ID);
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_VIDEO_ID, e);
			}
		}
		
		try {
			mNote = object.getString(F_NOTE);
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_NOTE, e);
			}
		}
		
		try {
			mDirty = object.getInt(F_DIRTY);
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_DIRTY, e);
			}
		}
		
		// getJSONObject drops keys whose value is null, so a JSON made from an object with a null
		// GUID has no guid key and this read fails.
		try {
			mGuid = object.getString(F_GUID);
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GUID, e);
			}
		}
		
		try {
			mIsDeleted = object.getInt(F_IS_DELETED);
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IS_DELETED, e);
			}
		}
		
		try {
			mUserId = object.getString(F_USER_ID);
		} catch (Exception e) {
			if (allowPartial) {
				setIsComplete(false);
			} else {
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_USER_ID, e);
			}
		}
        try {
            mPhotoGuid = object.getString(F_PHOTO_GUID);
        } catch (Exception e) {
            if (allowPartial) {
                setIsComplete(false);
            } else {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHOTO_GUID, e);
            }
        }

        try {
            mVideoGuid = object.getString(F_VIDEO_GUID);
        } catch (Exception e) {
            if (allowPartial) {
                setIsComplete(false);
            } else {
                throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_VIDEO_GUID, e);
            }
        }

		// Unlike cursor hydration, an object built from JSON is flagged both dirty and new, since
		// it does not correspond to a loaded row.
		setIsDirty(true);
		setIsNew(true);
	}


	/**
	 * Serializes every column including _id, under the same key names hydrate(JSONObject) reads.
	 * JSONObject.put removes the key when the value is null, so null GUIDs and user ids are absent
	 * from the result. Any JSONException is printed and rethrown unchecked.
	 */
	public JSONObject getJSONObject() {
		
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(F__ID, this.getId());
			jsonObject.put(F_BABY_ID, mBabyId);
			jsonObject.put(F_TYPE, mType);
			jsonObject.put(F_DATE, mDate);
			jsonObject.put(F_TITLE, mTitle);
			jsonObject.put(F_PHOTO_ID, mPhotoId);
			jsonObject.put(F_VIDEO_ID, mVideoId);
			jsonObject.put(F_NOTE, mNote);
			jsonObject.put(F_DIRTY, mDirty);
			jsonObject.put(F_GUID, mGuid);
			jsonObject.put(F_IS_DELETED, mIsDeleted);
			jsonObject.put(F_USER_ID, mUserId);
            jsonObject.put(F_PHOTO_GUID, mPhotoGuid);
            jsonObject.put(F_VIDEO_GUID, mVideoGuid);
			
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the column values for an insert or update; _id is left out so the row key is never
	 * written from here. The 7 is only an initial capacity and the map grows to hold all thirteen
	 * entries. The date is written as a long.
	 */
	public ContentValues getContentValues() {

		ContentValues contentValues = new ContentValues(7);
		contentValues.put(F_BABY_ID, mBabyId);
		contentValues.put(F_TYPE, mType);
		contentValues.put(F_DATE, mDate);
		contentValues.put(F_TITLE, mTitle);
		contentValues.put(F_PHOTO_ID, mPhotoId);
		contentValues.put(F_VIDEO_ID, mVideoId);
		contentValues.put(F_NOTE, mNote);
		contentValues.put(F_DIRTY, mDirty);
		contentValues.put(F_GUID, mGuid);
		contentValues.put(F_IS_DELETED, mIsDeleted);
		contentValues.put(F_USER_ID, mUserId);
        contentValues.put(F_PHOTO_GUID, mPhotoGuid);
        contentValues.put(F_VIDEO_GUID, mVideoGuid);
		
		return contentValues;
	}


	
	/**
	 * Sets the persisted dirty column value and also raises the in-memory dirty flag.
	 */
	public void setDirty(int dirty) {
		mDirty = dirty;
		setIsDirty(true);
	}
	public int getDirty() {
		return mDirty;
	}
	
    public void setPhotoGuid(String photoGuid) {
        mPhotoGuid = photoGuid;
        setIsDirty(true);
    }
    public String getPhotoGuid() {
        return mPhotoGuid;
    }

    public void setVideoGuid(String videoGuid) {
        mVideoGuid = videoGuid;
        setIsDirty(true);
    }
    public String getVideoGuid() {
        return mVideoGuid;
    }

	/**
	 * Each of the overridden accessors below keeps its value in this class and raises the
	 * in-memory dirty flag on change.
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
	
	@Override
	public void setIsDeleted(int isDeleted) {
		mIsDeleted = isDeleted;
		setIsDirty(true);
	}
	@Override
	public int getIsDeleted() {
		return mIsDeleted;
	}
	
	@Override
	public void setUserId(String userId) {
		mUserId = userId;
		setIsDirty(true);
	}
	@Override
	public String getUserId() {
		return mUserId;
	}


	/**
	 * Counts every row, since a null clause adds no WHERE.
	 */
	public static long getCount(SQLiteOpenHelper dbHelper) {		
		return getCount (dbHelper, null);
	}

	/**
	 * whereClause is appended to the SQL text as written, with no bound arguments, so it must
	 * already be a complete SQL condition. The compiled statement returns the single count value
	 * and is then closed.
	 */
	public static long getCount(SQLiteOpenHelper dbHelper, String whereClause) {	
		long count;
		SQLiteStatement sqLiteStatement;

		if (whereClause == null) {
			sqLiteStatement = dbHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
		} else {
			sqLiteStatement = dbHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + whereClause);
		}
		
		count = sqLiteStatement.simpleQueryForLong();
		sqLiteStatement.close();
		
		return count;
	}

	/**
	 * True only when the table has no rows at all.
	 */
	public static boolean isTableEmpty(SQLiteOpenHelper dbHelper) {
		return (getCount(dbHelper, null) == 0);
	}

	/**
	 * keyValuePairs alternates column name and value, e.g. ("baby_id", "3", "type", "1") gives the
	 * condition baby_id = ? followed by AND type = ? with arguments {"3", "1"}. An odd count
	 * throws before any query. Column names go into the SQL text, while values are bound. With no
	 * pairs the selection is empty, so SQLite matches all rows and the first one by orderBy is
	 * returned. The limit "1" fetches at most one row, and null is returned when none match.
	 */
	public static Favorites findOneBy(SQLiteOpenHelper dbHelper, String orderBy, String... keyValuePairs) {

		boolean valid = (keyValuePairs.length % 2) == 0;
		if (!valid) { throw new RuntimeException("Invalid findOneBy method call on Favorites"); }

		Cursor cursor = null;
		Favorites object = null;

		StringBuilder sb = new StringBuilder();
		String[] whereArgs = new String[keyValuePairs.length / 2];
		for (int i = 0; i < whereArgs.length; i++) {
			sb.append(String.format((i == 0 ? "%s = ?" : "AND %s = ?"), keyValuePairs[i*2]));
			whereArgs[i] = keyValuePairs[i*2 + 1];
		}

		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, sb.toString(), whereArgs, null, null, orderBy, "1");

			if (cursor.moveToFirst()) {
				object = new Favorites(dbHelper, cursor, false);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return object;
	}

	/**
	 * Same pair rules as findOneBy but without a limit; every matching row becomes a Favorites in
	 * cursor order. The list is empty, not null, when nothing matches.
	 */
	public static List<Favorites> findManyBy(SQLiteOpenHelper dbHelper, String orderBy, String... keyValuePairs) {

		boolean valid = (keyValuePairs.length % 2) == 0;
		if (!valid) { throw new RuntimeException("Invalid findManyBy method call on Favorites"); }

		Cursor cursor = null;
		List<Favorites> objectList = new ArrayList<Favorites>();

		StringBuilder sb = new StringBuilder();
		String[] whereArgs = new String[keyValuePairs.length / 2];
		int index = 0;
		for (int i = 0; i < whereArgs.length; i++) {
			sb.append(String.format((i == 0 ? "%s = ?" : "AND %s = ?"), keyValuePairs[i*2]));
			// index advances in step with i, so each bound value sits at the same position as its
			// placeholder.
			whereArgs[index++] = keyValuePairs[i*2 + 1];
		}

		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, sb.toString(), whereArgs, null, null, orderBy);

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					objectList.add(new Favorites(dbHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return objectList;
	}

	/**
	 * The id is concatenated as a number; with not true every row except that id is deleted.
	 * Returns the number of rows removed.
	 */
	public static int deleteById(SQLiteOpenHelper dbHelper, long id, boolean not) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F__ID + (not ? " <> " : " = ") + id, null);
	}
	
	/**
	 * Builds a literal IN list, e.g. ids [4, 7] give "_id IN (4, 7)", or "_id NOT IN (4, 7)" when
	 * not is true.
	 */
	public static int deleteByIds(SQLiteOpenHelper dbHelper, List<Long> ids, boolean not) {
		
		String inList = EMPTY_STRING;
		for (int i = 0; i < ids.size(); i++) {			
			if (!inList.equals(EMPTY_STRING)) {
				inList += ", ";
			}			
			inList += String.valueOf(ids.get(i));
		}
		
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, F__ID + (not ? " NOT" : EMPTY_STRING) + " IN (" + inList + ")", null);
	}

	/**
	 * A null where clause makes SQLiteDatabase.delete remove every row in the table.
	 */
	public static int deleteWhere(SQLiteOpenHelper dbHelper, String where) {	
		return deleteWhere(dbHelper, where, null);
	}
	
	public static int deleteWhere(SQLiteOpenHelper dbHelper, String where, String[] whereArgs) {
		
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, 
		where,
		whereArgs);
	}

	/**
	 * Returns every row ordered by orderBy, or an empty list when the table is empty. The early
	 * return still runs the finally block, so the cursor is closed on both paths.
	 */
	public static List<Favorites> findAllObjects(SQLiteOpenHelper dbHelper, String orderBy) {
		
		List<Favorites> objectList = new ArrayList<Favorites>();
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, orderBy);

		try {
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				return objectList;

			while (!cursor.isAfterLast()) {
				objectList.add(new Favorites(dbHelper, cursor, false));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return objectList;
	}

	public int getBabyId() { return mBabyId; }
	public void setBabyId(int babyId) {
		mBabyId = babyId;
		setIsDirty(true);
	}
	/**
	 * The int is concatenated into the condition. No ordering is given, so when several rows share
	 * the baby id, which one is returned is up to SQLite.
	 */
	public static Favorites findOneByBabyId(SQLiteOpenHelper dbHelper, int babyId) {
		Cursor cursor = null;
		Favorites object = null;
		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_BABY_ID + " = " + String.valueOf(babyId), null, null, null, null);
			
			if (cursor.moveToFirst()) {
				object = new Favorites(dbHelper, cursor, false);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return object;
	}
	/**
	 * Same as the three-argument form with no ordering.
	 */
	public static List<Favorites> findManyByBabyId(SQLiteOpenHelper dbHelper, int babyId) {
		return findManyByBabyId(dbHelper , babyId, null);
	}

	public static List<Favorites> findManyByBabyId(SQLiteOpenHelper dbHelper, int babyId, String orderBy) {
		Cursor cursor = null;
		List<Favorites> objectList = new ArrayList<Favorites>();

		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_BABY_ID + " = " + String.valueOf(babyId), null, null, null, orderBy);
			
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					objectList.add(new Favorites(dbHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return objectList;
	}
	/**
	 * Returns how many rows were removed; 0 when none had that baby id.
	 */
	public static int deleteByBabyId(SQLiteOpenHelper dbHelper, int babyId) {
		
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, 
		F_BABY_ID + " = " + String.valueOf(babyId), // int restriction
		null);
	}
	public int getType() { return mType; }
	public void setType(int type) {
		mType = type;
		setIsDirty(true);
	}
	public static Favorites findOneByType(SQLiteOpenHelper dbHelper, int type) {
		Cursor cursor = null;
		Favorites object = null;
		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_TYPE + " = " + String.valueOf(type), null, null, null, null);

			if (cursor.moveToFirst()) {
				object = new Favorites(dbHelper, cursor, false);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return object;
	}
	public static List<Favorites> findManyByType(SQLiteOpenHelper dbHelper, int type) {
		return findManyByType(dbHelper , type, null);
	}

	/**
	 * COUNT(*) always yields exactly one row, so ret is true only when that count is above 0. The
	 * type is bound as text, and SQLite compares it to the INTEGER column numerically.
	 */
	public static boolean hasType(SQLiteOpenHelper dbHelper, int type){


		boolean ret = false;
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		String type_query = "Select count(*) from "+TABLE_NAME+" where "+F_TYPE+" = ?";
		String [] selectionArgs = {type+""};
		Cursor cursor = database.rawQuery(type_query,selectionArgs);
		try {
			if(cursor!=null) {
				if ((cursor.getCount() > 0)) {
					cursor.moveToFirst();
					int rows = cursor.getInt(0);
					if (rows > 0) {
						ret = true;
					}
				}
			}
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return ret;
	}

	
	/**
	 * Collects every row of the given type in orderBy order, with an empty list when none match.
	 */
	public static List<Favorites> findManyByType(SQLiteOpenHelper dbHelper, int type, String orderBy) {
		Cursor cursor = null;
		List<Favorites> objectList = new ArrayList<Favorites>();

		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_TYPE + " = " + String.valueOf(type), null, null, null, orderBy);
			
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					objectList.add(new Favorites(dbHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return objectList;
	}
	public static int deleteByType(SQLiteOpenHelper dbHelper, int type) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, 
		F_TYPE + " = " + String.valueOf(type), // int restriction
		null);
	}
	/**
	 * getDateAsDate reads mDate as epoch milliseconds, and getDateAsString formats the same value
	 * through the superclass.
	 */
	public long getDate() { return mDate; }
	public Date getDateAsDate() { return new Date(mDate); }
	public String getDateAsString() { return formatSQLDate(mDate); }
	public void setDate(long date) {
		mDate = date;
		setIsDirty(true);			
	}
	/**
	 * Stores the Date's getTime() value through the long setter, so the dirty flag is raised the
	 * same way.
	 */
	public void setDate(Date date) {
		setDate(date.getTime());			
	}
	public String getTitle() { return mTitle; }
	public void setTitle(String title) {
		mTitle = title;
		setIsDirty(true);
	}
	/**
	 * The title is bound as a parameter, so quotes in it need no escaping. An = ? test never
	 * matches a NULL column, so rows with no title are not found this way.
	 */
	public static Favorites findOneByTitle(SQLiteOpenHelper dbHelper, String title) {
		Cursor cursor = null;
		Favorites object = null;
		try {
			String sqlQuery = F_TITLE + " = ?";
			String[] whereArgs = new String[] {title};
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, sqlQuery, whereArgs, null, null, null);
			
			if (cursor.moveToFirst()) {
				object = new Favorites(dbHelper, cursor, false);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return object;
	}
	public static List<Favorites> findManyByTitle(SQLiteOpenHelper dbHelper, String title) {
		return findManyByTitle(dbHelper , title, null);
	}
	/**
	 * Same bound-parameter matching as findOneByTitle, returning every match in orderBy order.
	 */
	public static List<Favorites> findManyByTitle(SQLiteOpenHelper dbHelper, String title, String orderBy) {
		Cursor cursor = null;
		List<Favorites> objectList = new ArrayList<Favorites>();

		try {
			String sqlQuery = F_TITLE + " = ?";
			String[] whereArgs = new String[] {title};
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, sqlQuery, whereArgs, null, null, orderBy);
			
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					objectList.add(new Favorites(dbHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return objectList;
	}
	/**
	 * Title is bound like in the finders; returns the number of rows deleted.
	 */
	public static int deleteByTitle(SQLiteOpenHelper dbHelper, String title) {
		
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, 
		F_TITLE + " = ?",
		new String[] {title});
	}
	public int getPhotoId() { return mPhotoId; }
	public void setPhotoId(int photoId) {
		mPhotoId = photoId;
		setIsDirty(true);
	}
	public static Favorites findOneByPhotoId(SQLiteOpenHelper dbHelper, int photoId) {
		Cursor cursor = null;
		Favorites object = null;
		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_PHOTO_ID + " = " + String.valueOf(photoId), null, null, null, null);
			
			if (cursor.moveToFirst()) {
				object = new Favorites(dbHelper, cursor, false);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return object;
	}
	public static List<Favorites> findManyByPhotoId(SQLiteOpenHelper dbHelper, int photoId) {
		return findManyByPhotoId(dbHelper , photoId, null);
	}
	public static List<Favorites> findManyByPhotoId(SQLiteOpenHelper dbHelper, int photoId, String orderBy) {
		Cursor cursor = null;
		List<Favorites> objectList = new ArrayList<Favorites>();

		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_PHOTO_ID + " = " + String.valueOf(photoId), null, null, null, orderBy);
			
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					objectList.add(new Favorites(dbHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return objectList;
	}
	public static int deleteByPhotoId(SQLiteOpenHelper dbHelper, int photoId) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, 
		F_PHOTO_ID + " = " + String.valueOf(photoId), // int restriction
		null);
	}
	public int getVideoId() { return mVideoId; }
	public void setVideoId(int videoId) {
		mVideoId = videoId;
		setIsDirty(true);
	}
	public static Favorites findOneByVideoId(SQLiteOpenHelper dbHelper, int videoId) {
		Cursor cursor = null;
		Favorites object = null;
		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_VIDEO_ID + " = " + String.valueOf(videoId), null, null, null, null);
			
			if (cursor.moveToFirst()) {
				object = new Favorites(dbHelper, cursor, false);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return object;
	}
	public static List<Favorites> findManyByVideoId(SQLiteOpenHelper dbHelper, int videoId) {
		return findManyByVideoId(dbHelper , videoId, null);
	}
	public static List<Favorites> findManyByVideoId(SQLiteOpenHelper dbHelper, int videoId, String orderBy) {
		Cursor cursor = null;
		List<Favorites> objectList = new ArrayList<Favorites>();

		try {
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_VIDEO_ID + " = " + String.valueOf(videoId), null, null, null, orderBy);
			
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					objectList.add(new Favorites(dbHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return objectList;
	}
	public static int deleteByVideoId(SQLiteOpenHelper dbHelper, int videoId) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, 
		F_VIDEO_ID + " = " + String.valueOf(videoId), // int restriction
		null);
	}
	public String getNote() { return mNote; }
	public void setNote(String note) {
		mNote = note;
		setIsDirty(true);
	}
	/**
	 * Matches the note exactly through a bound parameter and returns the first row SQLite yields.
	 */
	public static Favorites findOneByNote(SQLiteOpenHelper dbHelper, String note) {
		Cursor cursor = null;
		Favorites object = null;
		try {
			String sqlQuery = F_NOTE + " = ?";
			String[] whereArgs = new String[] {note};
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, sqlQuery, whereArgs, null, null, null);
			
			if (cursor.moveToFirst()) {
				object = new Favorites(dbHelper, cursor, false);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return object;
	}
	public static List<Favorites> findManyByNote(SQLiteOpenHelper dbHelper, String note) {
		return findManyByNote(dbHelper , note, null);
	}
	/**
	 * Every row whose note equals the argument, in orderBy order.
	 */
	public static List<Favorites> findManyByNote(SQLiteOpenHelper dbHelper, String note, String orderBy) {
		Cursor cursor = null;
		List<Favorites> objectList = new ArrayList<Favorites>();

		try {
			String sqlQuery = F_NOTE + " = ?";
			String[] whereArgs = new String[] {note};
			cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, sqlQuery, whereArgs, null, null, orderBy);
			
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					objectList.add(new Favorites(dbHelper, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		return objectList;
	}
	public static int deleteByNote(SQLiteOpenHelper dbHelper, String note) {
		
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, 
		F_NOTE + " = ?",
		new String[] {note});
	}
	
	/**
	 * Moves every row from the old baby id to the new one in one UPDATE. Only baby_id is written,
	 * so dirty and the other columns keep their stored values. Both ids are concatenated into the
	 * condition.
	 */
	public static void updateBabyId(SQLiteOpenHelper dbHelper, int newBabyId, int oldBabyId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(F_BABY_ID, newBabyId);
        dbHelper.getWritableDatabase().update(TABLE_NAME, contentValues, F_BABY_ID + " = " + oldBabyId, null);
	}

	/**
	 * Instance accessors that expose the static schema, table and key names to code holding only a
	 * base-class reference.
	 */
	public String getCreateTableStatement() {
		return CREATE_TABLE_STATEMENT;
	}
	
	public String getTableName() {
		return TABLE_NAME;
	}

	public String getIdColumnName() {
		return F__ID;
	}
}
