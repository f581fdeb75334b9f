/*
 * Maps rows of the babies SQLite table to an in-memory record and back, and offers static helpers
 * that create, upgrade, count, query and delete those rows. An instance is filled from a Cursor or
 * a JSONObject by the two hydrate methods, and written out through getContentValues for the
 * database or getJSONObject for JSON. The column-name constants tie all four of those together.
 * Setters raise the inherited dirty flag, so the cursor hydrate clears it as its last step, while
 * the JSON hydrate leaves the object dirty and new. The static finders query with ALL_COLUMN_NAMES
 * as the projection, wrap each matching row in a Babies, and close the cursor in a finally block.
 */
package com.beltenex.baby.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.beltenex.baby.database.PersistentObject;
import com.beltenex.baby.database.objects.Babies;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds one row's column values in private fields. The constructors hand their source (a cursor,
 * JSON text, a JSON object, a row id, or nothing) to PersistentObject. The overrides below supply
 * the table name, id column, column list and conversions.
 */
public abstract class BaseBabies extends PersistentObject {
	// Constants
	private static final String	EMPTY_STRING= "";
	/**
	 * Thrown by the cursor hydrate before any column is read, whatever ignoreErrors says.
	 */
	private static final String	ERROR_MSG_CLOSED_CURSOR							= "Tried to hydrate Babies from closed cursor.";
	
	
	
	
	/**
	 * Each message names the column whose read failed; hydrate wraps it with the cause and throws
	 * only when ignoreErrors is false.
	 */
	private static final String	ERROR_MSG_HYDRATE_NO__ID					                  = "Error fetching column '_id' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_USERNAME					            = "Error fetching column 'username' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_SCREEN_NAME					          = "Error fetching column 'screen_name' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_DOB					                  = "Error fetching column 'dob' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_GENDER					                = "Error fetching column 'gender' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_RELATIONSHIP				          = "Error fetching column 'relationship' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_COLOR					                = "Error fetching column 'color' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_PHOTO_ID					            = "Error fetching column 'photo_id' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_PREBIRTH					            = "Error fetching column 'prebirth' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_DEPENDENT_ID					          = "Error fetching column 'dependent_id' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_OWNER_ID					              = "Error fetching column 'owner' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_ACCESS_LEVEL_ID					      = "Error fetching column 'access_level' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_COLLABORATOR_OWNER_ID					  = "Error fetching column 'collaborator_owner_id' from table 'babies'";

	private static final String	ERROR_MSG_HYDRATE_NO_DIRTY					                = "Error fetching column 'dirty' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_GUID					  						= "Error fetching column 'guid' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_AUTHCODE					  					= "Error fetching column 'auth_code' from table 'babies'";
	private static final String	ERROR_MSG_HYDRATE_NO_DELETED					  					= "Error fetching column 'is_deleted' from table 'babies'";

  private static final String ERROR_MSG_HYDRATE_NO_PHOTO_GUID                 = "Error fetching column 'photo_guid' from table 'babies'";
  private static final String ERROR_MSG_HYDRATE_NO_MEDIA_OPT_IN               = "Error fetching column 'media_opt_in' from table 'babies'";
  private static final String ERROR_MSG_HYDRATE_NO_OPT_IN_DATE                = "Error fetching column 'opt_in_date' from table 'babies'";
	
	// General Constants
	public static final String	TABLE_NAME	                                              	= "babies";
	
	
	// Field Constants
	public static final String	F__ID                                                 	  = "_id";
	/**
	 * These names serve as SQL column names, ContentValues keys and JSON keys alike, so renaming
	 * one changes the JSON format as well as the schema.
	 */
	public static final String	F_USERNAME					                                    = "username";
	public static final String	F_SCREEN_NAME					                                  = "screen_name";
	public static final String	F_DOB					                                          = "dob";
	public static final String	F_GENDER					                                      = "gender";
	public static final String	F_RELATIONSHIP					                                = "relationship";
	public static final String	F_COLOR					                                        = "color";
	public static final String	F_PHOTO_ID					                                    = "photo_id";
	public static final String	F_PREBIRTH					                                    = "prebirth";
	public static final String	F_DEPENDENT_ID					                                = "dependent_id";
	public static final String	F_OWNER					                                        = "owner";
	public static final String	F_ACCESS_LEVEL					                                = "access_level";
	public static final String	F_COLLABORATOR_OWNER_ID					                        = "collaborator_owner_id";

	public static final String	F_DIRTY					                                        = "dirty";
	public static final String	F_GUID					  																= "guid";
	public static final String	F_AUTHCODE					  														= "auth_code";
	public static final String	F_DELETED					  															= "is_deleted";

  public static final String F_PHOTO_GUID                                 = "photo_guid";
  public static final String F_MEDIA_OPT_IN                               = "media_opt_in";
  public static final String F_OPT_IN_DATE                                = "opt_in_date";

	/**
	 * Listed in the same order as the CREATE TABLE columns. Every finder here uses this array as
	 * its projection, and getAllColumnNames returns it. A column missing from this list is not
	 * selected, and the cursor hydrate then fails on it unless errors are ignored.
	 */
	public static final String[] ALL_COLUMN_NAMES	= new String[] { F__ID, F_USERNAME, F_SCREEN_NAME, F_DOB, F_GENDER, F_RELATIONSHIP, F_COLOR, F_PHOTO_ID, F_PREBIRTH, F_DEPENDENT_ID, F_OWNER, F_ACCESS_LEVEL, F_COLLABORATOR_OWNER_ID, F_DIRTY, F_GUID, F_AUTHCODE, F_DELETED, F_PHOTO_GUID, F_MEDIA_OPT_IN, F_OPT_IN_DATE };
	
	//Create Table Statement Constant
	private static final String	CREATE_TABLE_STATEMENT	= "CREATE TABLE IF NOT EXISTS babies " + "(_id INTEGER PRIMARY KEY, " + "username TEXT, " + "screen_name TEXT, " + "dob DATETIME, " + "gender TEXT, " + "relationship TEXT, " + "color TEXT, " + "photo_id INTEGER, " + "prebirth INTEGER, " + "dependent_id TEXT, " + "owner TEXT, " + "access_level INTEGER, " + "collaborator_owner_id TEXT, " + "dirty INTEGER DEFAULT 1, " + "guid TEXT, " + "auth_code TEXT, " + "is_deleted INTEGER DEFAULT 0, " + "photo_guid TEXT, " + "media_opt_in INTEGER DEFAULT -1, " + "opt_in_date DATETIME)";

	/**
	 * getCount appends " WHERE " and a caller's clause to this text. COUNT(_id) equals the row
	 * count because an INTEGER PRIMARY KEY is never null.
	 */
	private static final String	COUNT_STATEMENT	                                      	= "SELECT COUNT(_id) FROM babies";

	/**
	 * IF NOT EXISTS makes a repeat call on an existing database a no-op rather than an error.
	 */
	public static void createTable(final SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_STATEMENT);
	}

	/**
	 * Each block runs only when oldVersion equals its starting version, and the first and third
	 * assign their result back to oldVersion. For example, oldVersion 1 becomes 2, so
	 * upgradeFromTwoToThree runs in the same call. Starting from 3, only the last block runs and
	 * adds the three newest columns.
	 */
	public static void upgradeTable(final SQLiteDatabase db, int oldVersion) {
		if (oldVersion == 1) {
			oldVersion = upgradeFromOneToTwo(db);
		}

		if (oldVersion == 2) {
			upgradeFromTwoToThree(db);
		}

		if (oldVersion == 3){
			oldVersion = upgradeFromThreeToFour(db);
		}

	}

	/**
	 * Adds no columns; it only returns 2 so that the following version-2 block runs.
	 */
	private static int upgradeFromOneToTwo(SQLiteDatabase db) {
		return 2;
	}

	/**
	 * Existing rows read the new columns as NULL, or as the declared default where one is given,
	 * for example dirty 1 and is_deleted 0.
	 */
	private static int upgradeFromTwoToThree(SQLiteDatabase db) {

		db.execSQL("ALTER TABLE babies ADD dependent_id TEXT");
		db.execSQL("ALTER TABLE babies ADD access_level INTEGER");
		db.execSQL("ALTER TABLE babies ADD owner TEXT DEFAULT Y");
		db.execSQL("ALTER TABLE babies ADD collaborator_owner_id TEXT");

		db.execSQL("ALTER TABLE babies ADD dirty INTEGER DEFAULT 1");
		db.execSQL("ALTER TABLE babies ADD guid TEXT");
		db.execSQL("ALTER TABLE babies ADD auth_code TEXT");
		db.execSQL("ALTER TABLE babies ADD is_deleted INTEGER DEFAULT 0");

		return 3;
	}

  /**
   * The -1 default for media_opt_in matches the -1 that initNewObject gives new objects, so old
   * rows and fresh objects start alike.
   */
  private static int upgradeFromThreeToFour(SQLiteDatabase db){
    db.execSQL("ALTER TABLE babies ADD photo_guid TEXT");
    db.execSQL("ALTER TABLE babies ADD media_opt_in INTEGER DEFAULT -1");
    db.execSQL("ALTER TABLE babies ADD opt_in_date DATETIME");
    return 4;
  }

	// Class Members & Constructors
	private String	mUsername;
	/**
	 * An empty string means "no screen name yet" for isScreenNameSet and getDisplayScreenName.
	 */
	private String	mScreenName;
	/**
	 * Milliseconds since the epoch, as getDobAsDate and setDob(Date) treat it; 0 for a new object.
	 */
	private long	mDob;
	private String	mGender;
	private String	mRelationship;
	private String	mColor;
	private int		mPhotoId;
	/**
	 * Stored in the table as an integer; the cursor hydrate treats only 1 as true.
	 */
	private boolean	mPrebirth;
	private String	mDependentId;
	private String	mOwner;
	/**
	 * -1 for a new object, the value initNewObject sets.
	 */
	private int		mAccessLevel;
	private String	mCollaboratorOwnerId;

	/**
	 * Integer copy of the is_deleted column; setting it changes a flag and removes no row.
	 */
	private int		mDeleted;
	private String	mAuthCode;
	private String	mGuid;
	/**
	 * The stored dirty column value, separate from the inherited in-memory flag that setIsDirty
	 * controls.
	 */
	private int		mDirty;

  private String  mPhotoGuid;
  /**
   * -1 for a new object and for rows added by the 3-to-4 upgrade, via the column default.
   */
  private int     mMediaOptIn;
  /**
   * Read and written as a raw long; unlike dob, no text date form is accepted when reading from a
   * cursor.
   */
  private long    mOptInDate;
	
	/**
	 * Each constructor only forwards its arguments to PersistentObject; no field is set here.
	 */
	public BaseBabies(final SQLiteOpenHelper databaseHandler, final Cursor cursor, final boolean ignoreFieldErrors) {
		super(databaseHandler, cursor, ignoreFieldErrors);
	}
	
	public BaseBabies(final SQLiteOpenHelper databaseHandler, final String jsonString, final boolean ignoreFieldErrors) {
		super(databaseHandler, jsonString, ignoreFieldErrors);
	}
	
	public BaseBabies(final SQLiteOpenHelper databaseHandler, final JSONObject jsonObject, final boolean ignoreFieldErrors) {
		super(databaseHandler, jsonObject, ignoreFieldErrors);
	}
	
	public BaseBabies(final SQLiteOpenHelper databaseHandler, final long id, final boolean ignoreFieldErrors) {
		super(databaseHandler, id, ignoreFieldErrors);
	}
	
	public BaseBabies(final SQLiteOpenHelper databaseHandler) {
		super(databaseHandler);
	}
	
	/**
	 * The parent's initialisation runs first, then every field gets its starting value. Text
	 * fields are empty, ids and guids are null, dirty is 1, deleted is 0, and access level and
	 * media opt-in are -1. Where CREATE TABLE declares a default (dirty, is_deleted,
	 * media_opt_in), these values match it.
	 */
	@Override
	protected void initNewObject() {
		super.initNewObject();
		mUsername = EMPTY_STRING;
		mScreenName = EMPTY_STRING;
		mDob = 0;
		mGender = EMPTY_STRING;
		mRelationship = EMPTY_STRING;
		mColor = EMPTY_STRING;
		mPhotoId = 0;
		mPrebirth = false;
		mDependentId = null;
		mOwner = null;
		mAccessLevel = -1;
		mCollaboratorOwnerId = null;
		mDirty = 1;
		mGuid = null;
		mAuthCode = null;
		mDeleted = 0;

    mPhotoGuid = null;
    mMediaOptIn = -1;
    mOptInDate = 0;
	}
	
	@Override
	public String[] getAllColumnNames() {
		return BaseBabies.ALL_COLUMN_NAMES;
	}

	
	/**
	 * Reads the cursor's current row column by column. getColumnIndexOrThrow throws when a column
	 * is absent from the cursor, for example from a query that did not select photo_guid. With
	 * ignoreErrors false that throws a PersistentObjectHydrateException naming the column. With
	 * ignoreErrors true the object is marked incomplete and reading goes on with the next column.
	 */
	@Override
	public void hydrate(final Cursor cursor, final boolean ignoreErrors) {
		
		if (cursor.isClosed()) {
			throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_CLOSED_CURSOR);
		}
		// Going through setters here sets the dirty flag on each call; the final setIsDirty(false)
		// undoes that.
		try {
			setId(cursor.getLong(cursor.getColumnIndexOrThrow(BaseBabies.F__ID)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO__ID, e);
			}
			setIsComplete(false);
		}
		try {
			setUsername(cursor.getString(cursor.getColumnIndexOrThrow(BaseBabies.F_USERNAME)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_USERNAME, e);
			}
			setIsComplete(false);
		}
		try {
			setScreenName(cursor.getString(cursor.getColumnIndexOrThrow(BaseBabies.F_SCREEN_NAME)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_SCREEN_NAME, e);
			}
			setIsComplete(false);
		}
		
		try {
			// Read as text so both storage forms of dob, a number or an SQLite date string, can be
			// handled below.
			final String dateStr = cursor.getString(cursor.getColumnIndexOrThrow(BaseBabies.F_DOB));
			// A NULL dob leaves mDob unchanged (0 for a new object) and does not mark the object
			// incomplete.
			if (dateStr != null) {
				// Stored either as epoch millis or as an SQLite date string
				try {
					// A numeric string such as "86400000" is taken as milliseconds and stored as
					// mDob 86400000.
					final long dob = Long.parseLong(dateStr);
					setDob(dob);
				} catch (final Exception e) {
					try {
						
						// SQLITE_DATE_FORMAT is inherited; a text date is parsed to a Date and
						// then stored through setDob(Date) as its getTime milliseconds.
						final Date date = SQLITE_DATE_FORMAT.parse(dateStr);

						setDob(date);
						
					} catch (final Exception e2) {
						// If neither form parses, the trace is printed and mDob keeps its previous
						// value. The object is not marked incomplete and nothing is thrown.
						e2.printStackTrace();
					}
				}
			}
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_DOB, e);
			}
			setIsComplete(false);
		}

		try {
			setGender(cursor.getString(cursor.getColumnIndexOrThrow(BaseBabies.F_GENDER)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_GENDER, e);
			}
			setIsComplete(false);
		}
		try {
			setRelationship(cursor.getString(cursor.getColumnIndexOrThrow(BaseBabies.F_RELATIONSHIP)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_RELATIONSHIP, e);
			}
			setIsComplete(false);
		}
		try {
			setColor(cursor.getString(cursor.getColumnIndexOrThrow(BaseBabies.F_COLOR)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_COLOR, e);
			}
			setIsComplete(false);
		}
		try {
			setPhotoId(cursor.getInt(cursor.getColumnIndexOrThrow(BaseBabies.F_PHOTO_ID)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_PHOTO_ID, e);
			}
			setIsComplete(false);
		}
		try {
			// Only a stored 1 yields true; 0 or any other integer yields false.
			setPrebirth(cursor.getInt(cursor.getColumnIndexOrThrow(BaseBabies.F_PREBIRTH)) == 1);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_PREBIRTH, e);
			}
			setIsComplete(false);
		}
		try {
			setDependentId(cursor.getString(cursor
					.getColumnIndexOrThrow(BaseBabies.F_DEPENDENT_ID)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_DEPENDENT_ID, e);
			}
			setIsComplete(false);
		}
		try {
			setOwner(cursor.getString(cursor
              .getColumnIndexOrThrow(BaseBabies.F_OWNER)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_OWNER_ID, e);
			}
			setIsComplete(false);
		}
		
		try {
			setAccessLevel(cursor.getInt(cursor
					.getColumnIndexOrThrow(BaseBabies.F_ACCESS_LEVEL)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_ACCESS_LEVEL_ID, e);
			}
			setIsComplete(false);
		}
		
		try {
			setCollaboratorOwnerId(cursor.getString(cursor
					.getColumnIndexOrThrow(BaseBabies.F_COLLABORATOR_OWNER_ID)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_COLLABORATOR_OWNER_ID, e);
			}
			setIsComplete(false);
		}
		

		
		try {
			// Sets the stored dirty column value; the in-memory dirty flag is cleared at the end
			// of this method.
			setDirty(cursor.getInt(cursor
					.getColumnIndexOrThrow(BaseBabies.F_DIRTY)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_DIRTY, e);
			}
			setIsComplete(false);
		}
		
		try {
			setGuid(cursor.getString(cursor
					.getColumnIndexOrThrow(BaseBabies.F_GUID)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_GUID, e);
			}
			setIsComplete(false);
		}
		
		try {
			setAuthCode(cursor.getString(cursor
					.getColumnIndexOrThrow(BaseBabies.F_AUTHCODE)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_AUTHCODE, e);
			}
			setIsComplete(false);
		}
		
		try {
			setDeleted(cursor.getInt(cursor
					.getColumnIndexOrThrow(BaseBabies.F_DELETED)));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_DELETED, e);
			}
			setIsComplete(false);
		}

    try {
      setPhotoGuid(cursor.getString(cursor
          .getColumnIndexOrThrow(BaseBabies.F_PHOTO_GUID)));
    } catch (final Exception e) {
      if (!ignoreErrors) {
        throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_PHOTO_GUID, e);
      }
      setIsComplete(false);
    }

    try {
      setMediaOptIn(cursor.getInt(cursor
          .getColumnIndexOrThrow(BaseBabies.F_MEDIA_OPT_IN)));
    } catch (final Exception e) {
      if (!ignoreErrors) {
        throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_MEDIA_OPT_IN, e);
      }
      setIsComplete(false);
    }
    
    try {
      // Read with getLong, so a text date in this column is not converted the way dob is.
      setOptInDate(cursor.getLong(cursor
          .getColumnIndexOrThrow(BaseBabies.F_OPT_IN_DATE)));
    } catch (final Exception e) {
      if (!ignoreErrors) {
        throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_OPT_IN_DATE, e);
      }
      setIsComplete(false);
    }
		
		// Must remain the last step. Each setter above raised the dirty flag, and clearing it here
		// marks a freshly loaded row as matching the database.
		setIsDirty(false);
	}
	
	/**
	 * Reads the same keys that getJSONObject writes, so its output round-trips. Unlike the cursor
	 * hydrate, this assigns fields directly instead of calling setters. A missing key or a value
	 * of the wrong type makes the JSONObject getter throw. That exception is rethrown wrapped, or,
	 * with ignoreErrors true, the object is marked incomplete and reading continues.
	 */
	@Override
	public void hydrate(final JSONObject json, final boolean ignoreErrors) {
		try {
			setId(json.getLong(BaseBabies.F__ID));
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO__ID, e);
			}
			setIsComplete(false);
		}
		try {
			mUsername = json.getString(BaseBabies.F_USERNAME);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_USERNAME, e);
			}
			setIsComplete(false);
		}
		try {
			mScreenName = json.getString(BaseBabies.F_SCREEN_NAME);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_SCREEN_NAME, e);
			}
			setIsComplete(false);
		}
		try {
			// dob must be a JSON number of milliseconds here; a date string fails this read.
			mDob = json.getLong(BaseBabies.F_DOB);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_DOB, e);
			}
			setIsComplete(false);
		}
		try {
			mGender = json.getString(BaseBabies.F_GENDER);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_GENDER, e);
			}
			setIsComplete(false);
		}
		try {
			mRelationship = json.getString(BaseBabies.F_RELATIONSHIP);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_RELATIONSHIP, e);
			}
			setIsComplete(false);
		}
		try {
			mColor = json.getString(BaseBabies.F_COLOR);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_COLOR, e);
			}
			setIsComplete(false);
		}
		try {
			mPhotoId = json.getInt(BaseBabies.F_PHOTO_ID);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_PHOTO_ID, e);
			}
			setIsComplete(false);
		}
		try {
			// Expects a JSON boolean, which is how getJSONObject writes prebirth.
			mPrebirth = json.getBoolean(BaseBabies.F_PREBIRTH);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_PREBIRTH, e);
			}
			setIsComplete(false);
		}
		try {
			mDependentId = json.getString(BaseBabies.F_DEPENDENT_ID);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_DEPENDENT_ID, e);
			}
			setIsComplete(false);
		}
		try {
			mOwner = json.getString(BaseBabies.F_OWNER);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_OWNER_ID, e);
			}
			setIsComplete(false);
		}
		try {
			mAccessLevel = json.getInt(BaseBabies.F_ACCESS_LEVEL);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_ACCESS_LEVEL_ID, e);
			}
			setIsComplete(false);
		}
		try {
			mCollaboratorOwnerId = json.getString(BaseBabies.F_COLLABORATOR_OWNER_ID);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_COLLABORATOR_OWNER_ID, e);
			}
			setIsComplete(false);
		}
		
		try {
			mDirty = json.getInt(BaseBabies.F_DIRTY);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_DIRTY, e);
			}
			setIsComplete(false);
		}
		try {
			mGuid = json.getString(BaseBabies.F_GUID);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_GUID, e);
			}
			setIsComplete(false);
		}
		try {
			mAuthCode = json.getString(BaseBabies.F_AUTHCODE);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_AUTHCODE, e);
			}
			setIsComplete(false);
		}
		try {
			mDeleted = json.getInt(BaseBabies.F_DELETED);
		} catch (final Exception e) {
			if (!ignoreErrors) {
				throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_DELETED, e);
			}
			setIsComplete(false);
		}

    try {
      mPhotoGuid = json.getString(BaseBabies.F_PHOTO_GUID);
    } catch (final Exception e) {
      if (!ignoreErrors) {
        throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_PHOTO_GUID, e);
      }
      setIsComplete(false);
    }
    
    try {
      mMediaOptIn = json.getInt(BaseBabies.F_MEDIA_OPT_IN);
    } catch (final Exception e) {
      if (!ignoreErrors) {
        throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_MEDIA_OPT_IN, e);
      }
      setIsComplete(false);
    }
    
    try {
      mOptInDate = json.getLong(BaseBabies.F_OPT_IN_DATE);
    } catch (final Exception e) {
      if (!ignoreErrors) {
        throw new PersistentObjectHydrateException(BaseBabies.ERROR_MSG_HYDRATE_NO_OPT_IN_DATE, e);
      }
      setIsComplete(false);
    }
		
		// Leaves the object dirty and flagged new, unlike the cursor hydrate, since this data did
		// not come from a database row.
		setIsDirty(true);
		setIsNew(true);
	}
	
	/**
	 * Writes every field under its column name, with dob and opt_in_date as raw longs and prebirth
	 * as a boolean. A field holding null is absent from the result, because JSONObject.put with a
	 * null value removes the key. hydrate(JSONObject) then treats such a field as missing.
	 */
	@Override
	public JSONObject getJSONObject() {
		try {
			final JSONObject jsonObj = new JSONObject();
			jsonObj.put(BaseBabies.F__ID, getId());
			jsonObj.put(BaseBabies.F_USERNAME, mUsername);
			jsonObj.put(BaseBabies.F_SCREEN_NAME, mScreenName);
			jsonObj.put(BaseBabies.F_DOB, mDob);
			jsonObj.put(BaseBabies.F_GENDER, mGender);
			jsonObj.put(BaseBabies.F_RELATIONSHIP, mRelationship);
			jsonObj.put(BaseBabies.F_COLOR, mColor);
			jsonObj.put(BaseBabies.F_PHOTO_ID, mPhotoId);
			jsonObj.put(BaseBabies.F_PREBIRTH, mPrebirth);
			jsonObj.put(BaseBabies.F_DEPENDENT_ID, mDependentId);
			jsonObj.put(BaseBabies.F_OWNER, mOwner);
			jsonObj.put(BaseBabies.F_ACCESS_LEVEL, mAccessLevel);
			jsonObj.put(BaseBabies.F_COLLABORATOR_OWNER_ID, mCollaboratorOwnerId);
			jsonObj.put(BaseBabies.F_DIRTY, mDirty);
			jsonObj.put(BaseBabies.F_GUID, mGuid);
			jsonObj.put(BaseBabies.F_AUTHCODE, mAuthCode);
			jsonObj.put(BaseBabies.F_DELETED, mDeleted);
      jsonObj.put(BaseBabies.F_PHOTO_GUID, mPhotoGuid);
      jsonObj.put(BaseBabies.F_MEDIA_OPT_IN, mMediaOptIn);
      jsonObj.put(BaseBabies.F_OPT_IN_DATE, mOptInDate);
			return jsonObj;
		} catch (final Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * _id is not among the values put here; only the data columns are written.
	 */
	@Override
	public ContentValues getContentValues() {

		// 7 is only the map's starting size; it grows to hold all 19 entries put below.
		final ContentValues values = new ContentValues(7);

		values.put(BaseBabies.F_USERNAME, mUsername);
		values.put(BaseBabies.F_SCREEN_NAME, mScreenName);
		// dob is always written as a long of milliseconds, one of the two forms the cursor hydrate
		// accepts.
		values.put(BaseBabies.F_DOB, mDob);
		values.put(BaseBabies.F_GENDER, mGender);
		values.put(BaseBabies.F_RELATIONSHIP, mRelationship);
		values.put(BaseBabies.F_COLOR, mColor);
		values.put(BaseBabies.F_PHOTO_ID, mPhotoId);
		// Stored as a Boolean value; the cursor hydrate expects 1 for true.
		values.put(BaseBabies.F_PREBIRTH, mPrebirth);
		values.put(BaseBabies.F_DEPENDENT_ID, mDependentId);
		values.put(BaseBabies.F_OWNER, mOwner);
		values.put(BaseBabies.F_ACCESS_LEVEL, mAccessLevel);
		values.put(BaseBabies.F_COLLABORATOR_OWNER_ID, mCollaboratorOwnerId);
		values.put(BaseBabies.F_DIRTY, mDirty);
		values.put(BaseBabies.F_GUID, mGuid);
		values.put(BaseBabies.F_AUTHCODE, mAuthCode);
		values.put(BaseBabies.F_DELETED, mDeleted);
    values.put(BaseBabies.F_PHOTO_GUID, mPhotoGuid);
    values.put(BaseBabies.F_MEDIA_OPT_IN, mMediaOptIn);
    values.put(BaseBabies.F_OPT_IN_DATE, mOptInDate);
		return values;

	}

	@Override
	public String getTableName() {
		return BaseBabies.TABLE_NAME;
	}

	@Override
	public String getIdColumnName() {
		return BaseBabies.F__ID;
	}
	
	@Override
	public String getCreateTableStatement() {
		
		return BaseBabies.CREATE_TABLE_STATEMENT;
	}

	/**
	 * Counts every row, because a null clause leaves the WHERE off.
	 */
	public static long getCount(final SQLiteOpenHelper databaseHandler) {
		return BaseBabies.getCount(databaseHandler, null);
	}
	
	/**
	 * whereClause is appended as raw SQL with no bound arguments. For example, "dirty = 1" gives
	 * "SELECT COUNT(_id) FROM babies WHERE dirty = 1". The compiled statement is closed after its
	 * single result is read.
	 */
	public static long getCount(final SQLiteOpenHelper databaseHandler, final String whereClause) {
		final SQLiteDatabase myDb = databaseHandler.getReadableDatabase();
		final SQLiteStatement stmt = (whereClause == null) ? myDb.compileStatement(BaseBabies.COUNT_STATEMENT) : myDb.compileStatement(BaseBabies.COUNT_STATEMENT + " WHERE " + whereClause);
		final long count = stmt.simpleQueryForLong();
		stmt.close();
		return count;
	}
	
	/**
	 * True only when the unfiltered count is 0.
	 */
	public static boolean isTableEmpty(final SQLiteOpenHelper databaseHandler) {
		return BaseBabies.getCount(databaseHandler, null) == 0;
	}

	/**
	 * Matches rows where every key equals its value, with the keys placed in even positions and
	 * the values in odd ones. For example, ("username", "amy", "gender", "f") gives numPairs 2,
	 * two "= ?" terms joined by AND, and values {"amy", "f"}. Keys go into the SQL text; values
	 * are bound. The limit "1" returns at most one row, chosen by orderBy. The result is null when
	 * nothing matches.
	 */
	public static Babies findOneBy(final SQLiteOpenHelper databaseHandler,
							   final String orderBy, final String... keyValuePairs) {
		
		// An odd argument count throws before any query runs, because each key needs a value.
		if (keyValuePairs.length % 2 != 0) {
			throw new RuntimeException("Invalid findOneBy method call on Babies");
		}
		final StringBuilder whereBuilder = new StringBuilder();
		final int numPairs = keyValuePairs.length / 2;
		final String[] values = new String[numPairs];
		for (int i = 0; i < numPairs; i++) {
			final String format = (i == 0) ? "%s = ?" : "AND %s = ?";
			whereBuilder.append(String.format(format, keyValuePairs[i * 2]));
			values[i] = keyValuePairs[i * 2 + 1];
		}
		
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES,
				whereBuilder.toString(), values, null, null, orderBy, "1");
		
		// The finally block closes the cursor even when the return inside try fires.
		try {
			if (cursor.moveToFirst()) {
				return new Babies(databaseHandler, cursor, false);
			}
		} finally {
			cursor.close();
		}
		
		return null;
	}

	/**
	 * Uses the same key/value pairing as findOneBy, but joins the terms with OR, so a row matching
	 * any pair is returned. It has no limit, and the result is an empty list when nothing matches.
	 */
	public static List<Babies> findManyOr(
			final SQLiteOpenHelper databaseHandler, final String orderBy,
			final String... keyValuePairs) {
		
		if (keyValuePairs.length % 2 != 0) {
			throw new RuntimeException("Invalid findManyBy method call on Babies");
		}
		
		final List<Babies> objects = new ArrayList<Babies>();
		
		final StringBuilder whereBuilder = new StringBuilder();
		final int numPairs = keyValuePairs.length / 2;
		final String[] values = new String[numPairs];
		for (int i = 0; i < numPairs; i++) {
			final String format = (i == 0) ? "%s = ?" : " OR %s = ?";
			whereBuilder.append(String.format(format, keyValuePairs[i * 2]));
			values[i] = keyValuePairs[i * 2 + 1];
		}
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES,
				whereBuilder.toString(), values, null, null, orderBy);
		
		try {
			// moveToFirst returns false for an empty result, which leaves the list empty.
			if (cursor.moveToFirst()) {
				
				while (!cursor.isAfterLast()) {
					// Each row becomes a Babies built from the cursor at its current position,
					// with field errors not ignored.
					objects.add(new Babies(databaseHandler, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return objects;
	}

	/**
	 * Same pairing as findOneBy, with all pairs required to match (AND), and every matching row
	 * returned in orderBy order.
	 */
	public static List<Babies> findManyBy(
			final SQLiteOpenHelper databaseHandler, final String orderBy, final String... keyValuePairs) {
		
		if (keyValuePairs.length % 2 != 0) {
			throw new RuntimeException("Invalid findManyBy method call on Babies");
		}
		
		final List<Babies> objects = new ArrayList<Babies>();
		
		final StringBuilder whereBuilder = new StringBuilder();
		final int numPairs = keyValuePairs.length / 2;
		final String[] values = new String[numPairs];
		for (int i = 0; i < numPairs; i++) {
			final String format = (i == 0) ? "%s = ?" : "AND %s = ?";
			whereBuilder.append(String.format(format, keyValuePairs[i * 2]));
			values[i] = keyValuePairs[i * 2 + 1];
		}
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES,
				whereBuilder.toString(), values, null, null, orderBy);
		
		try {
			if (cursor.moveToFirst()) {
				
				while (!cursor.isAfterLast()) {
					objects.add(new Babies(databaseHandler, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return objects;
	}

	/**
	 * id is concatenated into the clause as a number. invert true deletes every row except that
	 * id. The return value is the count of deleted rows.
	 */
	public static int deleteById(final SQLiteOpenHelper databaseHandler,
			final long id, final boolean invert) {
		return databaseHandler.getWritableDatabase().delete(
				BaseBabies.TABLE_NAME, BaseBabies.F__ID + (invert ? " <> " : " = ") + id, null);
	}

	/**
	 * Builds a comma-separated id list: [3, 7] gives "_id IN (3, 7)", and with invert true "_id
	 * NOT IN (3, 7)". The separator is added only once sIds is non-empty, so no leading comma
	 * appears.
	 */
	public static int deleteByIds(final SQLiteOpenHelper databaseHandler,
			final List<Long> ids, final boolean invert) {
		String sIds = EMPTY_STRING;

		for (int i = 0; i < ids.size(); i++) {
			if (!sIds.equals(EMPTY_STRING)) {
				sIds += ", ";
			}
			sIds += String.valueOf(ids.get(i));
		}

		return databaseHandler.getWritableDatabase().delete(
				BaseBabies.TABLE_NAME,
				BaseBabies.F__ID + (invert ? " NOT" : EMPTY_STRING) + " IN (" + sIds + ")", null);
	}

	/**
	 * Passes no bound arguments, so where must be complete SQL; a null where makes
	 * SQLiteDatabase.delete remove all rows.
	 */
	public static int deleteWhere(final SQLiteOpenHelper databaseHandler,
			final String where) {

		return BaseBabies.deleteWhere(databaseHandler, where, null);
	}

	/**
	 * Returns the number of rows SQLiteDatabase.delete reports as removed.
	 */
	public static int deleteWhere(final SQLiteOpenHelper databaseHandler,
			final String where, final String[] values) {

		return databaseHandler.getWritableDatabase().delete(
				BaseBabies.TABLE_NAME, where, values);
	}

	/**
	 * Loads every row of the table in orderBy order; a null orderBy leaves the order to SQLite.
	 */
	public static List<Babies> findAllObjects(final SQLiteOpenHelper databaseHandler, final String orderBy) {
		final List<Babies> objects = new ArrayList<Babies>();
		
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES,
				null, null, null, null, orderBy);
		
		try {
			cursor.moveToFirst();
			// An empty table leaves the cursor after the last row at once, so the empty list
			// returns early; the finally block still closes the cursor.
			if (cursor.isAfterLast()) {
				return objects;
			}
			
			while (!cursor.isAfterLast()) {
				objects.add(new Babies(databaseHandler, cursor, false));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		
		return objects;
	}

	// Table column querying/deleting methods
	public static Babies findOneByUsername(final SQLiteOpenHelper databaseHandler, final String value) {
		// No limit is set, so with several matches the first row of the unordered result is
		// returned and the rest are skipped.
		final String whereClause = BaseBabies.F_USERNAME + " = ?";
		final String[] whereArgs = { value };
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES, whereClause, whereArgs, null, null, null);
		
		try {
			if (cursor.moveToFirst()) {
				return new Babies(databaseHandler, cursor, false);
			}
		} finally {
			cursor.close();
		}
		
		return null;
	}

	public static List<Babies> findManyByUsername(final SQLiteOpenHelper databaseHandler, final String value) {
		// A null orderBy leaves row order to SQLite.
		return BaseBabies.findManyByUsername(databaseHandler, value, null);
	}
	
	/**
	 * The value is bound as an argument, so it is never parsed as SQL.
	 */
	public static List<Babies> findManyByUsername(final SQLiteOpenHelper databaseHandler, final String value, final String orderBy) {
		final List<Babies> objects = new ArrayList<Babies>();
		final String whereClause = BaseBabies.F_USERNAME + " = ?";
		final String[] whereArgs = { value };
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES, whereClause, whereArgs, null, null, orderBy);
		
		try {
			if (cursor.moveToFirst()) {
				
				while (!cursor.isAfterLast()) {
					objects.add(new Babies(databaseHandler, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return objects;
	}

	public static int deleteByUsername(final SQLiteOpenHelper databaseHandler,
									   final String value) {
		
		// Returns the number of rows removed whose username equals the bound value.
		return databaseHandler.getWritableDatabase().delete(BaseBabies.TABLE_NAME, F_USERNAME + " = ?", new String[] { value });
	}

	/**
	 * Works like findOneByUsername on screen_name: the first matching row, or null.
	 */
	public static Babies findOneByScreenName(final SQLiteOpenHelper databaseHandler, final String value) {
		final String whereClause = BaseBabies.F_SCREEN_NAME + " = ?";
		final String[] whereArgs = { value };
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES, whereClause, whereArgs, null, null, null);
		
		try {
			if (cursor.moveToFirst()) {
				return new Babies(databaseHandler, cursor, false);
			}
		} finally {
			cursor.close();
		}
		
		return null;
	}

	/**
	 * Forwards with a null orderBy, so SQLite decides the row order.
	 */
	public static List<Babies> findManyByScreenName(
			final SQLiteOpenHelper databaseHandler, final String value) {
		return BaseBabies.findManyByScreenName(databaseHandler, value, null);
	}
	
	/**
	 * Returns all rows whose screen_name equals the bound value, as an empty list when none match.
	 */
	public static List<Babies> findManyByScreenName(
			final SQLiteOpenHelper databaseHandler, final String value,
			final String orderBy) {
		final List<Babies> objects = new ArrayList<Babies>();
		final String whereClause = BaseBabies.F_SCREEN_NAME + " = ?";
		final String[] whereArgs = { value };
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES, whereClause, whereArgs, null, null, orderBy);
		
		try {
			if (cursor.moveToFirst()) {
				
				while (!cursor.isAfterLast()) {
					objects.add(new Babies(databaseHandler, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return objects;
	}

	/**
	 * Deletes all rows whose screen_name equals the value and returns how many were removed.
	 */
	public static int deleteByScreenName(
			final SQLiteOpenHelper databaseHandler, final String value) {
		
		return databaseHandler.getWritableDatabase().delete(BaseBabies.TABLE_NAME,
				F_SCREEN_NAME + " = ?", new String[] { value });
	}

	/**
	 * Returns the first row with the given gender, or null; which row comes first is not fixed
	 * because no ordering is given.
	 */
	public static Babies findOneByGender(final SQLiteOpenHelper databaseHandler, final String value) {
		final String whereClause = BaseBabies.F_GENDER + " = ?";
		final String[] whereArgs = { value };
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES,
				whereClause, whereArgs, null, null, null);
		
		try {
			if (cursor.moveToFirst()) {
				return new Babies(databaseHandler, cursor, false);
			}
		} finally {
			cursor.close();
		}
		
		return null;
	}

	public static List<Babies> findManyByGender(
			final SQLiteOpenHelper databaseHandler, final String value) {
		return BaseBabies.findManyByGender(databaseHandler, value, null);
	}
	
	/**
	 * Collects all rows with the given gender in orderBy order.
	 */
	public static List<Babies> findManyByGender(
			final SQLiteOpenHelper databaseHandler, final String value,
			final String orderBy) {
		final List<Babies> objects = new ArrayList<Babies>();
		final String whereClause = BaseBabies.F_GENDER + " = ?";
		final String[] whereArgs = { value };
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES, whereClause, whereArgs, null, null, orderBy);
		
		try {
			if (cursor.moveToFirst()) {
				
				while (!cursor.isAfterLast()) {
					objects.add(new Babies(databaseHandler, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return objects;
	}

	public static int deleteByGender(final SQLiteOpenHelper databaseHandler,
			final String value) {
		
		return databaseHandler.getWritableDatabase().delete(BaseBabies.TABLE_NAME,
				F_GENDER + " = ?", new String[] { value });
	}

	/**
	 * Returns the first row with this relationship value, or null when none match.
	 */
	public static Babies findOneByRelationship(
			final SQLiteOpenHelper databaseHandler, final String value) {
		final String whereClause = BaseBabies.F_RELATIONSHIP + " = ?";
		final String[] whereArgs = { value };
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES,
				whereClause, whereArgs, null, null, null);
		
		try {
			if (cursor.moveToFirst()) {
				return new Babies(databaseHandler, cursor, false);
			}
		} finally {
			cursor.close();
		}
		
		return null;
	}

	public static List<Babies> findManyByRelationship(
			final SQLiteOpenHelper databaseHandler, final String value) {
		return BaseBabies.findManyByRelationship(databaseHandler, value, null);
	}
	
	/**
	 * Collects all rows with this relationship value in orderBy order.
	 */
	public static List<Babies> findManyByRelationship(
			final SQLiteOpenHelper databaseHandler, final String value,
			final String orderBy) {
		final List<Babies> objects = new ArrayList<Babies>();
		final String whereClause = BaseBabies.F_RELATIONSHIP + " = ?";
		final String[] whereArgs = { value };
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES, whereClause, whereArgs, null, null, orderBy);
		
		try {
			if (cursor.moveToFirst()) {
				
				while (!cursor.isAfterLast()) {
					objects.add(new Babies(databaseHandler, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return objects;
	}

	/**
	 * Deletes every row whose relationship equals the bound value and returns the count.
	 */
	public static int deleteByRelationship(
			final SQLiteOpenHelper databaseHandler, final String value) {
		return databaseHandler.getWritableDatabase().delete(BaseBabies.TABLE_NAME,
				F_RELATIONSHIP + " = ?", new String[] { value });
	}

	/**
	 * Returns the first row with this color, or null when none match.
	 */
	public static Babies findOneByColor(final SQLiteOpenHelper databaseHandler, final String value) {
		final String whereClause = BaseBabies.F_COLOR + " = ?";
		final String[] whereArgs = { value };
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES,
				whereClause, whereArgs, null, null, null);
		
		try {
			if (cursor.moveToFirst()) {
				return new Babies(databaseHandler, cursor, false);
			}
		} finally {
			cursor.close();
		}
		
		return null;
	}

	public static List<Babies> findManyByColor(
			final SQLiteOpenHelper databaseHandler, final String value) {
		return BaseBabies.findManyByColor(databaseHandler, value, null);
	}
	
	/**
	 * Collects all rows with this color in orderBy order.
	 */
	public static List<Babies> findManyByColor(
			final SQLiteOpenHelper databaseHandler, final String value,
			final String orderBy) {
		final List<Babies> objects = new ArrayList<Babies>();
		final String whereClause = BaseBabies.F_COLOR + " = ?";
		final String[] whereArgs = { value };
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES, whereClause, whereArgs, null, null, orderBy);
		
		try {
			if (cursor.moveToFirst()) {
				
				while (!cursor.isAfterLast()) {
					objects.add(new Babies(databaseHandler, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return objects;
	}

	/**
	 * Deletes every row with this color and returns the count.
	 */
	public static int deleteByColor(
			final SQLiteOpenHelper databaseHandler, final String value) {
		return databaseHandler.getWritableDatabase().delete(BaseBabies.TABLE_NAME,
				F_COLOR + " = ?", new String[] { value });
	}

	/**
	 * The int value is concatenated into the clause instead of bound. This gives a plain numeric
	 * comparison, such as "photo_id = 5".
	 */
	public static Babies findOneByPhotoId(
			final SQLiteOpenHelper databaseHandler, final int value) {
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES,
				BaseBabies.F_PHOTO_ID + " = " + value, null, null, null, null);
		
		try {
			if (cursor.moveToFirst()) {
				return new Babies(databaseHandler, cursor, false);
			}
		} finally {
			cursor.close();
		}
		
		return null;
	}

	/**
	 * Returns the first row whose dependent_id equals the bound value, or null when none match.
	 */
	public static Babies findOneByDependentId(
			final SQLiteOpenHelper databaseHandler, final String value) {
		final String whereClause = BaseBabies.F_DEPENDENT_ID + " = ?";
		final String[] whereArgs = { value };
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES, whereClause, whereArgs, null, null, null);

		try {
			if (cursor.moveToFirst()) {
				return new Babies(databaseHandler, cursor, false);
			}
		} finally {
			cursor.close();
		}

		return null;
	}
	public static List<Babies> findManyByPhotoId(
			final SQLiteOpenHelper databaseHandler, final int value) {
		return BaseBabies.findManyByPhotoId(databaseHandler, value, null);
	}
	
	/**
	 * Collects all rows with this photo id in orderBy order, with the number placed directly in
	 * the clause.
	 */
	public static List<Babies> findManyByPhotoId(
			final SQLiteOpenHelper databaseHandler, final int value,
			final String orderBy) {
		final List<Babies> objects = new ArrayList<Babies>();
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES,
				BaseBabies.F_PHOTO_ID + " = " + value, null, null, null, orderBy);
		
		try {
			if (cursor.moveToFirst()) {
				
				while (!cursor.isAfterLast()) {
					objects.add(new Babies(databaseHandler, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return objects;
	}

	/**
	 * Deletes every row with this photo id and returns the count.
	 */
	public static int deleteByPhotoId(
			final SQLiteOpenHelper databaseHandler, final int value) {
		return databaseHandler.getWritableDatabase().delete(BaseBabies.TABLE_NAME,
				F_PHOTO_ID + " = " + value, null);
	}

	public static List<Babies> findManyByPrebirth(
			final SQLiteOpenHelper databaseHandler, final boolean value) {
		return BaseBabies.findManyByPrebirth(databaseHandler, value, null);
	}
	
	/**
	 * The boolean becomes 1 or 0 in the clause, matching how the cursor hydrate reads prebirth.
	 */
	public static List<Babies> findManyByPrebirth(
			final SQLiteOpenHelper databaseHandler, final boolean value,
			final String orderBy) {
		final List<Babies> objects = new ArrayList<Babies>();
		final Cursor cursor = databaseHandler.getReadableDatabase().query(BaseBabies.TABLE_NAME, BaseBabies.ALL_COLUMN_NAMES,
				BaseBabies.F_PREBIRTH + " = " + (value ? 1 : 0), null, null, null, orderBy);
		
		try {
			if (cursor.moveToFirst()) {
				
				while (!cursor.isAfterLast()) {
					objects.add(new Babies(databaseHandler, cursor, false));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return objects;
	}

	public static int deleteByPrebirth(
			final SQLiteOpenHelper databaseHandler, final boolean value) {
		// true deletes rows stored as 1, false deletes rows stored as 0.
		return databaseHandler.getWritableDatabase().delete(BaseBabies.TABLE_NAME,
				F_PREBIRTH + " = " + (value ? 1 : 0), null);
	}

	/**
	 * Same as deleteById with invert false, but it takes an int id.
	 */
	public static int deleteByBabyId(final SQLiteOpenHelper databaseHandler,
			final int id) {
		return databaseHandler.getWritableDatabase().delete(
				BaseBabies.TABLE_NAME, BaseBabies.F__ID + " = " + id, null);
	}

	// Getters/Setters
	public void setDirty(final int value) {
		// Sets both the stored dirty column value and the inherited in-memory dirty flag.
		mDirty = value;
		setIsDirty(true);
	}

	public int getDirty() {
		return mDirty;
	}
	
	public void setCollaboratorOwnerId(final String value) {
		mCollaboratorOwnerId = value;
		setIsDirty(true);
	}

	public String getCollaboratorOwnerId() {
		return mCollaboratorOwnerId;
	}
	
	/**
	 * An unset dob of 0 gives a Date at the start of the epoch.
	 */
	public Date getDobAsDate() {
		return new Date(mDob);
	}

	public String getDobAsString() {

		// Uses the inherited formatSQLDate to turn the millisecond value into text.
		return formatSQLDate(mDob);
	}

	public void setDob(final long dob) {
		this.mDob = dob;
		setIsDirty(true);
	}

	public void setDob(final Date dob) {

		// Stores the Date's getTime milliseconds through setDob(long), which also sets the dirty
		// flag.
		setDob(dob.getTime());

	}
	
	public void setAccessLevel(final int value) {
		mAccessLevel = value;
		setIsDirty(true);
	}

	public int getAccessLevel() {
		return mAccessLevel;
	}

  public void setMediaOptIn(final int value) {
    mMediaOptIn = value;
    setIsDirty(true);
  }

  public int getMediaOptIn() {
    return mMediaOptIn;
  }
	
	public void setAuthCode(final String value) {
		mAuthCode = value;
		setIsDirty(true);
	}

	public String getAuthCode() {
		return mAuthCode;
	}

  public void setPhotoGuid(final String value) {
    mPhotoGuid = value;
    setIsDirty(true);
  }
  
	public void setGuid(final String value) {
		mGuid = value;
		setIsDirty(true);
	}

	public String getGender() {
		return mGender;
	}

	public void setGender(final String value) {
		mGender = value;
		setIsDirty(true);
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(final String value) {
		mUsername = value;
		setIsDirty(true);
	}

	/**
	 * Returns {@link #mScreenName} unless it has not yet been set and it is a pregnancy, in which case returns "My Baby".
	 */
	public String getDisplayScreenName() {

	    return getPrebirth() && !isScreenNameSet() ? "My Baby" : mScreenName;
	}

	public String getScreenName() {
		return mScreenName;
	}

	public void setScreenName(final String value) {
		mScreenName = value;
		setIsDirty(true);
	}

	public boolean isScreenNameSet(){
		// An empty string counts as not set, which is the state initNewObject leaves a new object
		// in.
		return mScreenName.length() > 0;
	}
	
	public String getColor() {
		return mColor;
	}

	public void setColor(final String value) {
		mColor = value;
		setIsDirty(true);
	}

	public int getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(final int value) {
		mPhotoId = value;
		setIsDirty(true);
	}

	public long getDob() {
		return mDob;
	}
	
	public void setOptInDate(final long value) {
    // The value is stored unchanged as a raw long and marks the object dirty.
    mOptInDate = value;
	  setIsDirty(true);
	}

  public long getOptInDate() {
    return mOptInDate;
  }

	public String getRelationship() {
		return mRelationship;
	}

	public void setRelationship(final String value) {
		mRelationship = value;
		setIsDirty(true);
	}

	public boolean getPrebirth() {
		return mPrebirth;
	}

    public String getDependentId() {
        return mDependentId;
    }

	public void setPrebirth(final boolean value) {
		mPrebirth = value;
		setIsDirty(true);
	}

	public void setDependentId(final String value) {
		mDependentId = value;
		setIsDirty(true);
	}

	public void setOwner(final String value) {
        mOwner = value;
		setIsDirty(true);
	}

    public String getOwner() {
        return mOwner;
    }

  public String getPhotoGuid() {
    return mPhotoGuid;
  }

	public String getGuid() {
		return mGuid;
	}
	
	public int getDeleted() {
		return mDeleted;
	}
	
	public void setDeleted(final int value) {
		// Changes only the is_deleted flag value; no row is removed until a delete method runs.
		mDeleted = value;
		setIsDirty(true);
	}

	
}
