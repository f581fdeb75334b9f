/*
 * Wraps a row of the babies table with lookups, access checks and conversions to the forms other
 * code needs. Most static finders query the babies table through the given SQLiteOpenHelper, build
 * one object per cursor row and close the cursor in a finally block; findAllBabies instead hands
 * its open cursor to the caller. Username lookups match either the plain name or its
 * SimpleCrypto-encrypted form. The calendar helpers read the feeding, diaper and sleep tracker
 * tables and turn entry times into newest-first day rows, some with month headers and a Today row.
 * getPapiJson and getBabyFromJson convert to and from a JSON document keyed by the guid plus a
 * suffix.
 */
package com.beltenex.baby.database.objects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.base.BaseBabies;
import com.beltenex.baby.papix.WBPapiXDataParser;
import com.beltenex.baby.tracker.CalendarRow;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.core.SimpleCrypto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Babies extends BaseBabies {
	
	/**
	 * Suffix added to the guid to form the JSON "_id" in getPapiJson, and removed again by
	 * getBabyFromJson.
	 */
	public static final String BABY_GUID_DISAMBIGUATION = "collab_use";
	/**
	 * Value written under the "Type" key of the JSON built by getPapiJson.
	 */
	public static final String BABY_DATA_TYPE = "babyprofile";
	/**
	 * Only the getter and setter below touch this field, and getPapiJson does not include it.
	 */
	private long serverEntryTime;
	
	/**
	 * Each constructor that takes a database manager ends by ensuring a guid exists, so objects
	 * built from a database row, from JSON or new all carry one.
	 */
	public Babies(SQLiteOpenHelper databaseManager) {
        super(databaseManager);
        generateUUIDIfNullOrEmpty();
    }
    /**
     * Keeps an existing guid and creates a random UUID only when the guid is null or empty, so
     * loading a row that already has a guid never replaces it.
     */
    public void generateUUIDIfNullOrEmpty() {
		String uuid = getGuid();
		if (uuid == null || uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString();
			setGuid(uuid);
		}
	}
    /**
     * Empty overrides: no work is done here before or after a delete.
     */
    @Override
    protected void onBeforeDelete() {}
    @Override
    protected void onAfterDelete() {}
    
	public Babies(SQLiteOpenHelper databaseManager, String jsonString, boolean ignoreFieldErrors) {
		super(databaseManager, jsonString, ignoreFieldErrors);
		generateUUIDIfNullOrEmpty();
	}
	
	public Babies(SQLiteOpenHelper databaseManager, JSONObject jsonObject, boolean ignoreFieldErrors) {
		super(databaseManager, jsonObject, ignoreFieldErrors);
		generateUUIDIfNullOrEmpty();
	}

	public Babies(SQLiteOpenHelper databaseManager, long rowId, boolean ignoreFieldErrors) {
		super(databaseManager, rowId, ignoreFieldErrors);
		generateUUIDIfNullOrEmpty();
	}

	/**
	 * Database manager constructor
	 * used to populate data from database
	 */
	public Babies(SQLiteOpenHelper databaseManager, Cursor cursor, boolean ignoreFieldErrors) {
		super(databaseManager, cursor, ignoreFieldErrors);
		generateUUIDIfNullOrEmpty();
	}
	
	/**
	 * Unlike the other constructors, this one passes no database manager and does not call
	 * generateUUIDIfNullOrEmpty, so the guid may stay unset.
	 */
	public Babies() {
		super(null);
	}
	
	/**
	 * Returns the color of baby in android format #FFFFFF
	 */
	public String getAndroidColor() {
		String color = getColor();
		
		// Null, empty or already prefixed values come back unchanged; for example "FF0000" becomes
		// "#FF0000" while "#FF0000" is returned as is.
		if (color == null || color.isEmpty() || color.startsWith("#")) return color;
		else return "#"+color;
	}
	
	/**
	 * Returns the color of baby in papix format FFFFFF
	 */
	public String getPapiXColor() {
		String color = getColor();
		
		// The reverse of getAndroidColor: "#FF0000" becomes "FF0000", and values without a leading
		// '#' are returned unchanged.
		if (color == null || color.isEmpty() || !color.startsWith("#")) return color;
		else return color.replaceFirst("#", "");
	}
	/**
	 * Returns a list of all the babies for this user
	 */
	public static List<Babies> findAllDistinctBabiesForUser(SQLiteOpenHelper db, String username) {
		List<Babies> babyList = new ArrayList<Babies>();
		String encryptedUsername = "";
		// If encryption throws, the trace is printed and the query still runs, with the second
		// placeholder left empty.
		try {
			encryptedUsername = SimpleCrypto.encrypt("CRYPTO_KEY_PLACEHOLDER", username);
		} catch (Exception e) { e.printStackTrace(); }
		// DISTINCT over only username, screen_name and dob collapses rows that differ only in
		// other columns into one object.
		String query =  "SELECT distinct username,screen_name,dob from babies WHERE username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE";
		// = with COLLATE NOCASE matches the username exactly, ignoring ASCII case.
		Cursor cursor = db.getReadableDatabase().rawQuery(query, new String[]{username,encryptedUsername});
		try{
			// moveToFirst returns false on an empty result, which leaves the list empty; the
			// finally block closes the cursor on every path.
			if (cursor != null && cursor.moveToFirst()) {
			    while (!cursor.isAfterLast()) {
			    	babyList.add(new Babies(db, cursor, false));
			        cursor.moveToNext();
			    }
			}
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return babyList;
	}
	
	/**
	 * Only a strictly positive stored value counts as opted in; zero and negatives give false.
	 */
	public boolean getMediaOptInBool() {
		return (getMediaOptIn() > 0);
	}
	
		/***
		* Returns user friendly time stamp
		*/
		public String getDobAsMMddYYYY() {
			Calendar cal = Calendar.getInstance();
			cal.setTime(getDobAsDate());
			// Month, day and four-digit year separated by slashes; isSameAsRemoteBaby compares the
			// remote dob string against this form.
			CharSequence dob = DateFormat.format(   "MM/dd/yyyy", cal);
			return (String) dob;
		}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Babies) {
			Babies aBaby = (Babies) o;
			// Equality depends only on the row id, so two objects loaded from the same row are
			// equal even if their other fields differ.
			return aBaby.getId() == getId();
		} else return false;
	}
	
	/**
	 * The cursor is returned open and already at its first row; the caller must close it.
	 */
	public static Cursor findAllBabies(SQLiteOpenHelper db, String where, String order) {
		Cursor cursor = db.getReadableDatabase().query("babies", Babies.ALL_COLUMN_NAMES, where, null, null, null,
		        order);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * The where string is used as given, with no bound arguments, and every matching row becomes
	 * one object.
	 */
	public static List<Babies> findAllBabiesAsList(SQLiteOpenHelper db, String where, String order) {
		List<Babies> list = new ArrayList<Babies>();

		Cursor cursor = db.getReadableDatabase().query("babies", Babies.ALL_COLUMN_NAMES, where, null, null, null,
		        order);
		try{
			if (cursor != null && cursor.moveToFirst()) {
			    while (!cursor.isAfterLast()) {
			    	list.add(new Babies(db, cursor, false));
			        cursor.moveToNext();
			    }
			}
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return list;
	}
	
	public static int getBabyCountForUser(SQLiteOpenHelper db, String username, String order) {
		String encryptedUsername = "";
		try {
			encryptedUsername = SimpleCrypto.encrypt("CRYPTO_KEY_PLACEHOLDER", username);
		} catch (Exception e) { e.printStackTrace(); }
		// Counts every matching row, deleted or not; the order argument has no effect on the
		// count.
		String where = "username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE";
		String[] args = new String[]{String.valueOf(username), String.valueOf(encryptedUsername)};
		Cursor cursor = db.getReadableDatabase().query("babies", Babies.ALL_COLUMN_NAMES, where, args, null, null, order);
		try{
			// getCount is read before the finally block closes the cursor; a null cursor falls
			// through to 0.
			if (cursor != null) return cursor.getCount(); 
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return 0;
	}
	
	public static int getBabyCountForUserNotDeleted(SQLiteOpenHelper db, String username, String order) {
		String encryptedUsername = "";
		try {
			encryptedUsername = SimpleCrypto.encrypt("CRYPTO_KEY_PLACEHOLDER", username);
		} catch (Exception e) { e.printStackTrace(); }
		// The parentheses matter: without them AND would bind to the encrypted-name test alone,
		// and deleted rows matching the plain name would be counted.
		String where = "(username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE) AND is_deleted = 0";
		String[] args = new String[]{String.valueOf(username), String.valueOf(encryptedUsername)};
		Cursor cursor = db.getReadableDatabase().query("babies", Babies.ALL_COLUMN_NAMES, where, args, null, null, order);
		try{
			if (cursor != null) return cursor.getCount();
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return 0;
	}
	
	/**
	 * Only the first row under the given order is built; null when nothing matches.
	 */
	public static Babies findFirstBabyInList(SQLiteOpenHelper db, String where, String order) {
		Cursor cursor = db.getReadableDatabase().query("babies", Babies.ALL_COLUMN_NAMES, where, null, null, null, order);
		try{
			if (cursor != null && cursor.moveToFirst()) return new Babies(db, cursor, false);
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Unlike the other list finders, the caller's where may use '?' placeholders filled from args,
	 * and no order is applied.
	 */
	public static List<Babies> findBabies(SQLiteOpenHelper db, String where, String[] args) {
		List<Babies> babyList = new ArrayList<Babies>();
		Cursor cursor = db.getReadableDatabase().query("babies", Babies.ALL_COLUMN_NAMES, where, args, null, null, null);
		try{
			if (cursor != null && cursor.moveToFirst()) {
			    while (!cursor.isAfterLast()) {
			    	babyList.add(new Babies(db, cursor, false));
			        cursor.moveToNext();
			    }
			}
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return babyList;
	}
	
	
	public static Babies getBabyWithId(String dependentId) {
		// Looks up by the _id column with the application-wide database manager.
		return findOneBy(Application.get().getDatabaseManager(), null , "_id", dependentId);
	}
	
	public static Babies getBabyWithDependentId(String dependentId) {
		// Null or empty ids return null without querying.
		if(dependentId==null || dependentId.isEmpty()) return null;
		return findOneBy(Application.get().getDatabaseManager(), null , "dependent_id", dependentId);
	}
	
	public static Babies getBabyWithGuid(String guid) {
		return findOneBy(Application.get().getDatabaseManager(), null , "guid", guid);
	}
	
	public String getGenderAdMapping() {
		// 1=male, 2=female
		String gender = getGender();
		// Compared after lower-casing, so "Male" and "MALE" also give "1"; any other value, null
		// or empty gives null.
		if(gender!=null && !gender.isEmpty()) {
			if(gender.toLowerCase().equals("male")) return "1";
			if(gender.toLowerCase().equals("female")) return "2";
		}
		return null;
	}
	
	/**
	 * Reads only the dob column of the first matching row; null when the where matches nothing.
	 */
	public static Long findDobById(SQLiteOpenHelper db, String where, String order) {
		Cursor cursor = db.getReadableDatabase().query("babies", new String[]{"dob"}, where, null, null, null, order);
		try{
			if (cursor != null && cursor.moveToFirst()) return cursor.getLong(cursor.getColumnIndex("dob"));
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return null;
	}
	
	public static Long findDobByIdAndUsername(SQLiteOpenHelper db, int id, String username) {
		String encryptedUsername = "";
		try {
			encryptedUsername = SimpleCrypto.encrypt("CRYPTO_KEY_PLACEHOLDER", username);
		} catch (Exception e) { e.printStackTrace(); }
		// The id is concatenated into the SQL as an int, while both forms of the username are
		// bound as arguments.
		String where = "_id = "+id+" AND (username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE)";
		String[] args = new String[]{String.valueOf(username), String.valueOf(encryptedUsername)};
		Cursor cursor = db.getReadableDatabase().query("babies", new String[]{"dob"}, where, args, null, null, null);
		try{
			if (cursor != null && cursor.moveToFirst()) return cursor.getLong(cursor.getColumnIndex("dob"));
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Same filter as findDobByIdAndUsername but returns the whole row as an object, or null when
	 * none matches.
	 */
	public static Babies findOneByBabyIdAndUsername(SQLiteOpenHelper db, int id, String username) {
		String encryptedUsername = "";
		try {
			encryptedUsername = SimpleCrypto.encrypt("CRYPTO_KEY_PLACEHOLDER", username);
		} catch (Exception e) { e.printStackTrace(); }
		String where = "_id = "+id+" AND (username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE)";
		String[] args = new String[]{String.valueOf(username), String.valueOf(encryptedUsername)};
		Cursor cursor = db.getReadableDatabase().query("babies", Babies.ALL_COLUMN_NAMES, where, args, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) 
				return new Babies(db, cursor, false);
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Gets all the calendar days with feeding tracker entries.
	 */
	public static List<CalendarRow> getFeedingTrackerDaysWithDataByBabyId(SQLiteOpenHelper db, int billie) {
		// Passes bottleOnly true, keeping rows whose source_id is "0" or "3" or null.
		return getFeedingTrackerDaysWithDataByBabyId(db, billie, true);
	}
	public static List<CalendarRow> getNursingDaysWithDataByBabyId(SQLiteOpenHelper db, int billie) {
		// Passes bottleOnly false, keeping rows whose source_id is null or anything other than "0"
		// and "3".
		return getFeedingTrackerDaysWithDataByBabyId(db, billie, false);
	}
	public static List<CalendarRow> getFeedingTrackerDaysWithDataByBabyId(SQLiteOpenHelper db, int billie, boolean bottleOnly) {
		List<CalendarRow> results = new ArrayList<CalendarRow>();
		// The baby id is concatenated into the SQL; deleted entries are excluded.
		String where = "baby_id = " + billie +" AND is_deleted = 0";
		String order = "feeding_start DESC";
		
		HashSet<String> dateGroup = new HashSet<String>();
		Cursor cursor = db.getReadableDatabase().query("feeding_tracker", new String[]{"feeding_start","source_id"}, 
				where, null, null, null, order);
		try{
			if (cursor != null && cursor.moveToFirst()) {
			    while (!cursor.isAfterLast()) {	
			    	String sourceId = cursor.getString(cursor.getColumnIndexOrThrow("source_id"));
					// A null source_id is accepted in both modes; otherwise the row is kept only
					// when "is 0 or 3" equals bottleOnly, so with bottleOnly false a source of "3"
					// is skipped and "5" is kept.
					if (sourceId==null || bottleOnly==(sourceId.equals("0") || sourceId.equals("3"))) {
						// Times are read as strings and parsed, so a non-numeric value throws
						// NumberFormatException out of the loop after the cursor is closed.
						long epoch = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("feeding_start")));
						String day = (DateFormat.format("MMMM dd, yyyy", epoch)).toString();
				    	// Rows come newest first, so the first row seen for a day sets that day's
				    	// epoch; later rows on the same day are skipped and the list stays newest
				    	// first with one row per day.
				    	if (!dateGroup.contains(day)) {
				    		dateGroup.add(day);
				    		results.add(new CalendarRow(day, false, epoch));
				    	}
					}
			        cursor.moveToNext();
			    }
			}
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return results;
	}
	
	/**
	 * Same one-row-per-day grouping as the feeding lists, over diaper_time with deleted entries
	 * excluded.
	 */
	public static List<CalendarRow> getDiaperEntriesOnlyByBabyId(SQLiteOpenHelper db, int billie) {
		List<CalendarRow> results = new ArrayList<CalendarRow>();
		String order = "diaper_time DESC";
		
		HashSet<String> dateGroup = new HashSet<String>();
		Cursor cursor = db.getReadableDatabase().query("diaper_tracker", new String[]{"diaper_time"}, "baby_id = " + billie + " AND is_deleted = 0", null, null, null, order);
		try{
			if (cursor != null && cursor.moveToFirst()) {
			    while (!cursor.isAfterLast()) {			        
			    	long epoch = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("diaper_time")));
			    	String day = (String) DateFormat.format("MMMM dd, yyyy", epoch);
			    	if (!dateGroup.contains(day)) {
			    		dateGroup.add(day);
			    		results.add(new CalendarRow(day, false, epoch));
			    	}
			        cursor.moveToNext();
			    }
			}
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return results;
	}
	
	/**
	 * Same one-row-per-day grouping over sleep_start, with deleted entries excluded.
	 */
	public static List<CalendarRow> getSleepEntriesOnlyByBabyId(SQLiteOpenHelper db, int billie) {
		List<CalendarRow> results = new ArrayList<CalendarRow>();
		String order = "sleep_start DESC";
		
		HashSet<String> dateGroup = new HashSet<String>();
		Cursor cursor = db.getReadableDatabase().query("sleep_tracker", new String[]{"sleep_start"}, 
				"baby_id = " + billie + " AND is_deleted = 0", null, null, null, order);
		try{
			if (cursor != null && cursor.moveToFirst()) {
			    while (!cursor.isAfterLast()) {			        
			    	long epoch = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("sleep_start")));
			    	String day = (String) DateFormat.format("MMMM dd, yyyy", epoch);
			    	if (!dateGroup.contains(day)) {
			    		dateGroup.add(day);
			    		results.add(new CalendarRow(day, false, epoch));
			    	}
			        cursor.moveToNext();
			    }
			}
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return results;
	}
	
	/**
	 * Generic form of the day lists for any table and time column; unlike the fixed-table
	 * versions, its where has no is_deleted test, so deleted rows are counted too.
	 */
	public static List<CalendarRow> getCalendarEntriesOnlyByBabyId(SQLiteOpenHelper db, int billie, String table, String columnName, String columnIdName) {
		List<CalendarRow> results = new ArrayList<CalendarRow>();
		String order = columnName+" DESC";
		
		HashSet<String> dateGroup = new HashSet<String>();
		// Table, column and id column names are concatenated into the SQL as given.
		Cursor cursor = db.getReadableDatabase().query(table, new String[]{columnName}, columnIdName + " = " + billie, null, null, null, order);
		try{
			if (cursor != null && cursor.moveToFirst()) {
			    while (!cursor.isAfterLast()) {			        
			    	long epoch = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(columnName)));
			    	String day = (String) DateFormat.format("MMMM dd, yyyy", epoch);
			    	if (!dateGroup.contains(day)) {
			    		dateGroup.add(day);
			    		results.add(new CalendarRow(day, false, epoch));
			    	}
			        cursor.moveToNext();
			    }
			}
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return results;
	}
	
	/**
	 * Gets all the calendar days with nursing entries 
	 * and adds the month to seperate the dates.
	 */
	public static List<CalendarRow> getCalendarNursingEntriesByBabyId(SQLiteOpenHelper db, int billie) {
		// Passes bottleOnly false, so only rows whose source_id is null or not "0" or "3" are
		// listed.
		return getCalendarEntriesByBabyId(db, billie, false);
		
	}
	public static List<CalendarRow> getCalendarFeedEntriesByBabyId(SQLiteOpenHelper db, int billie) {
		// Passes bottleOnly true, so only rows whose source_id is null, "0" or "3" are listed.
		return getCalendarEntriesByBabyId(db, billie, true);
		
	}
	/**
	 * Builds a newest-first list of month header rows and day rows; the current day is shown as
	 * "Today" instead of its date and is always present, even with no entries.
	 */
	private static List<CalendarRow> getCalendarEntriesByBabyId(SQLiteOpenHelper db, int billie, boolean bottleOnly) {
		
		String COLUMN = "feeding_start";
		String TABLE = "feeding_tracker";
		String BABY_ID = "baby_id";
		
		
		// Like the day lists above, deleted entries are excluded.
		String where = BABY_ID + " = " + billie + " AND is_deleted = 0";
		
		String order = COLUMN+" DESC";
		
		HashSet<String> dateGroup = new HashSet<String>();
		HashSet<String> monthGroup = new HashSet<String>();
		boolean hasToday = false;
		Calendar cal = Calendar.getInstance();
		// Today's label uses the same format as each row's day, so the two can be compared as
		// strings.
		String today = DateFormat.format("MMMM dd, yyyy", cal.getTimeInMillis()).toString();
		long epoch = Calendar.getInstance().getTimeInMillis();
		
		Cursor cursor = db.getReadableDatabase().query(TABLE, new String[]{COLUMN,"source_id"}, where, null, null, null, order);
		try{
			if (cursor != null) {
				List<CalendarRow> entries = new ArrayList<CalendarRow>();
				if(cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String sourceId = cursor.getString(cursor.getColumnIndexOrThrow("source_id"));
						// Same source_id filter as getFeedingTrackerDaysWithDataByBabyId.
						if (sourceId==null || bottleOnly==(sourceId.equals("0") || sourceId.equals("3"))) {
							epoch = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN)));
							String day = (String) DateFormat.format("MMMM dd, yyyy", epoch);
							String month = (String) DateFormat.format("MMMM, yyyy", epoch);
							// A month header is added before the first day of each new month; with
							// DESC order, rows in the same month follow it, so each month appears
							// once.
							if (!monthGroup.contains(month)) {
					    		monthGroup.add(month);
					    		entries.add(new CalendarRow(month, true, epoch));
					    	}
							// The first row dated today yields "Today"; later rows on today fail
							// both branches, because hasToday is set and the else-if excludes
							// today, so no dated duplicate appears.
							if (!hasToday && day.equalsIgnoreCase(today)) {
								entries.add(new CalendarRow("Today", false, epoch));
								hasToday = true;
							} else if (!dateGroup.contains(day) && !day.equalsIgnoreCase(today)) {
					    		dateGroup.add(day);
					    		entries.add(new CalendarRow(day, false, epoch));
					    	}
				    	}
				        cursor.moveToNext();
				    }
				}
				// At this point epoch holds the time of the last accepted row, which is the oldest
				// because of the DESC order. If no row was accepted it holds the time taken before
				// the query. The synthetic "Today" row and month header carry the current time.
				if (!hasToday) {
					// The current month's header is added only if no accepted row belonged to this
					// month.
					String month = (String) DateFormat.format("MMMM, yyyy", cal.getTimeInMillis());
					if (!monthGroup.contains(month)) {
			    		entries.add(0, new CalendarRow(month, true, cal.getTimeInMillis()));
			    	}
					// Index 1 places "Today" straight after the first row, the current month's
					// header: either the newest accepted row added it, or it was just put first.
					// With no accepted rows the result is the current month header, then "Today".
					entries.add(1, new CalendarRow("Today", false, cal.getTimeInMillis()));
				}
				// Returned whenever the cursor is non-null; null only when the query gave no
				// cursor.
				return entries;
			}
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		return null;
	}
	/**
	 * Public form of the month-and-day list for any table, time column and id column; deleted rows
	 * are excluded and there is no source_id filter.
	 */
	public static List<CalendarRow> getCalendarEntriesByBabyId(SQLiteOpenHelper db, int billie, String table, String columnName, String columnIdName) {
		
		String COLUMN = columnName;
		String TABLE = table;
		String BABY_ID = columnIdName;
		
		
		// The caller's table and column names are concatenated into the SQL as given.
		String where = BABY_ID + " = " + billie + " AND is_deleted = 0";
		
		String order = COLUMN+" DESC";
		
		HashSet<String> dateGroup = new HashSet<String>();
		HashSet<String> monthGroup = new HashSet<String>();
		boolean hasToday = false;
		Calendar cal = Calendar.getInstance();
		String today = DateFormat.format("MMMM dd, yyyy", cal.getTimeInMillis()).toString();
		long epoch = Calendar.getInstance().getTimeInMillis();
		
		Cursor cursor = db.getReadableDatabase().query(TABLE, new String[]{COLUMN}, where, null, null, null, order);
		try{
			if (cursor != null) {
				List<CalendarRow> entries = new ArrayList<CalendarRow>();
				if(cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						epoch = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN)));
						String day = (String) DateFormat.format("MMMM dd, yyyy", epoch);
						String month = (String) DateFormat.format("MMMM, yyyy", epoch);
						if (!monthGroup.contains(month)) {
				    		monthGroup.add(month);
				    		entries.add(new CalendarRow(month, true, epoch));
				    	}
						// As in the private version: the first row of today becomes "Today" and
						// later rows of today are dropped.
						if (!hasToday && day.equalsIgnoreCase(today)) {
							entries.add(new CalendarRow("Today", false, epoch));
							hasToday = true;
						} else if (!dateGroup.contains(day) && !day.equalsIgnoreCase(today)) {
				    		dateGroup.add(day);
				    		entries.add(new CalendarRow(day, false, epoch));
				    	}
				        cursor.moveToNext();
				    }
				}
				// With no row of today, the current month header is added if needed and "Today" is
				// placed after it at index 1.
				if (!hasToday) {
					String month = (String) DateFormat.format("MMMM, yyyy", cal.getTimeInMillis());
					if (!monthGroup.contains(month)) {
			    		entries.add(0, new CalendarRow(month, true, cal.getTimeInMillis()));
			    	}
					entries.add(1, new CalendarRow("Today", false, cal.getTimeInMillis()));
				}
				return entries;
			}
		} finally {
			if(cursor!=null)
			cursor.close();
		}
		// Reached only when the query returned a null cursor.
		return null;
	}
	
	public int getRelationshipServerMapping() {
		// The match ignores case; null or any unlisted value, including ones only the ad mapping
		// knows, such as "nanny", gives 11.
		if(getRelationship()!=null) {
			if(getRelationship().toLowerCase().equals("spouse")) return 1;
			if(getRelationship().toLowerCase().equals("son")) return 2;
			if(getRelationship().toLowerCase().equals("daughter")) return 3;
			if(getRelationship().toLowerCase().equals("mother")) return 4;
			if(getRelationship().toLowerCase().equals("father")) return 5;
			if(getRelationship().toLowerCase().equals("grandmother")) return 6;
			if(getRelationship().toLowerCase().equals("grandfather")) return 7;
			if(getRelationship().toLowerCase().equals("relative")) return 8;
			if(getRelationship().toLowerCase().equals("friend")) return 9;
		} 
		return 11;
	}
	
	public int getRelationshipAdMapping() {
		// 1=mother, 2=father, 3=nanny, 4=babysitter, 5=relative, 6=nurse, 7=caregiver
		if(getRelationship()!=null) {
			if(getRelationship().toLowerCase().equals("mother")) return 1;
			if(getRelationship().toLowerCase().equals("father")) return 2;
			if(getRelationship().toLowerCase().equals("nanny")) return 3;
			if(getRelationship().toLowerCase().equals("babysitter")) return 4;
			if(getRelationship().toLowerCase().equals("relative")) return 5;
			if(getRelationship().toLowerCase().equals("nurse")) return 6;
			if(getRelationship().toLowerCase().equals("caregiver")) return 7;
		} 
		return -1;
	}
	
	public boolean isSameAsRemoteBaby(String screenName, String dob) {
		// compare name and dob
		if(getDisplayScreenName()!=null && screenName != null && !getDisplayScreenName().toLowerCase().equals(screenName.toLowerCase())) {
			return false;
		}
		// The dob check passes when the local dob is not positive, when no remote dob is given, or
		// when the local dob formatted as MM/dd/yyyy equals the remote string.
		return getDob()<=0 || dob == null || getDobAsMMddYYYY().equals(dob);
	}
	
	public boolean hasWriteAccess() {
		// True for access levels -1, 0 and 1.
		return (getAccessLevel()==0 || getAccessLevel()==1 || getAccessLevel()==-1);
	}
	
	public boolean canEditBaby() {
		// False only for access levels 1 and 2, so level 1 has write access but cannot edit the
		// baby.
		return !(getAccessLevel()==1 || getAccessLevel()==2);
	}
	
	public boolean hasDeleteAccess() {
		// True only for access levels -1 and 0.
		return (getAccessLevel()==-1 || getAccessLevel()==0);
	}
	
	public long getServerEntryTime() {
		return serverEntryTime;
	}
	public void setServerEntryTime(long serverEntryTime) {
		this.serverEntryTime = serverEntryTime;
	}
	
	/**
	 * Each field sits in its own try so a failure on one key does not stop the others from being
	 * written.
	 */
	public JSONObject getPapiJson() {
		JSONObject json = new JSONObject();
		
		
		try {
			if(getRelationship()!=null) json.put("relationship", getRelationship());
		} catch (JSONException e) { e.printStackTrace(); }
		try {
			// The color is written without a leading '#'.
			if(getPapiXColor()!=null) json.put("color", getPapiXColor());
		} catch (JSONException e) { e.printStackTrace(); }
		try {
			if(getDependentId()!=null) json.put("dependentId", getDependentId());
		} catch (JSONException e) { e.printStackTrace(); }
		try {
			if(getDisplayScreenName()!=null) json.put("screenName", getDisplayScreenName());
		} catch (JSONException e) { e.printStackTrace(); }
		try {
			// The dob is converted by WBPapiXDataParser and written only when the result is not
			// negative.
			long dob = WBPapiXDataParser.convertEpochToReferenceDate(getDob());
			if (dob>=0) json.put("dob", dob);
		} catch (JSONException e) { e.printStackTrace(); }
		try {
			if(getPhotoGuid()!=null) json.put("photoGuid", getPhotoGuid());
		} catch (JSONException e) { e.printStackTrace(); }
		try {
			// The deleted flag is always written, with no null check.
			json.put("deleted", getDeleted());
		} catch (JSONException e) { e.printStackTrace(); }
		try {
			if(getGender()!=null) json.put("gender", getGender());
		} catch (JSONException e) { e.printStackTrace(); }
		
		
		// Wraps the fields under "info", next to the type tag and an _id made from the guid and
		// BABY_GUID_DISAMBIGUATION.
		JSONObject papi = new JSONObject();
		try {
			papi.put("info", json);
			papi.put("Type", Babies.BABY_DATA_TYPE);
			papi.put("_id", getGuid()+Babies.BABY_GUID_DISAMBIGUATION);//_id = guid+"collab_use";
		} catch (JSONException e) { e.printStackTrace(); }
		
		return papi;

	}


	public static Babies getBabyFromJson(JSONObject json) {
		// The constructor already gives the object a random guid, which the JSON "_id" replaces
		// when present.
		Babies baby = new Babies(Application.get().getDatabaseManager());
		if(json!=null) {

			// optString returns an empty string for a missing key, so each isEmpty check below
			// skips absent fields and leaves the object's defaults.
			String uuid = json.optString("_id");
			// Removes the suffix added by getPapiJson: "_id" "abccollab_use" gives guid "abc"; an
			// id without the suffix is used whole.
			if(uuid.endsWith(Babies.BABY_GUID_DISAMBIGUATION)) uuid = uuid.substring(0, uuid.length() - Babies.BABY_GUID_DISAMBIGUATION.length());
			if(!uuid.isEmpty()) baby.setGuid(uuid);

			JSONObject entry = json.optJSONObject("info");
			if(entry!=null) {

				String screenName = entry.optString("screenName");
				if(!screenName.isEmpty()) {
					baby.setScreenName(screenName);
				}
				
				String relationship = entry.optString("relationship");
				if(!relationship.isEmpty()) baby.setRelationship(relationship);

				String color = entry.optString("color");
				if(!color.isEmpty()) baby.setColor(color);

				String dependentId = entry.optString("dependentId");
				if(!dependentId.isEmpty()) baby.setDependentId(dependentId);

				String photoGuid = entry.optString("photoGuid");
				if(!photoGuid.isEmpty()) baby.setPhotoGuid(photoGuid);

				// optInt returns 0 for a missing key, so an absent flag sets deleted to 0.
				baby.setDeleted(entry.optInt("deleted"));

				long dob = entry.optLong("dob");
				// optLong returns 0 when the key is missing, so only a positive value is converted
				// back to epoch and stored.
				if(dob>0) baby.setDob(WBPapiXDataParser.convertReferenceSecondsToEpoch(dob));

				String gender = entry.optString("gender");
				if(!gender.isEmpty()) baby.setGender(gender);
			}

		}
		return baby;
	}
	
	public boolean isOwner() {
        // Only an owner value of "Y", ignoring case and surrounding whitespace, counts as owner.
        if(getOwner()!=null && getOwner().trim().equalsIgnoreCase("Y")) return true;
        return false;
    }
	
	/**
	 * True when the dob is at or after the current moment; any exception during the check gives
	 * null rather than false.
	 */
	public Boolean isPrebirthUsingNow() {
		try{
		Calendar calNow = Calendar.getInstance();
		Calendar calDue = Calendar.getInstance();
		calDue.setTime(getDobAsDate());

		return calDue.compareTo(calNow) >= 0;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Owners use the server id from BabyUtils for the given context; otherwise the stored
	 * collaborator owner id is returned.
	 */
	public String getOwnerId(Context context){
		if(isOwner()){
			return BabyUtils.getServerId(context);
		}else{
			return getCollaboratorOwnerId();
		}
	}
}
