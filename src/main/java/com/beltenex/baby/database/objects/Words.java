/*
 * Reads rows of the words table into Words objects and converts them to and from a JSON envelope
 * tagged with the tracker type. Each finder opens a readable database, queries with
 * ALL_COLUMN_NAMES, builds one Words per cursor row with soft failure off, and closes the cursor
 * in a finally block. getPapiJson builds the outgoing envelope and getWordFromJson reads an
 * incoming one. Dates are sent as seconds and stored as the long kept by the base class. mapLocal
 * and the two findMissingLocal finders deal with rows whose photo or video guid has no local id
 * yet.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.base.BaseWords;
import com.beltenex.baby.papix.WBPapiXDataParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Words extends BaseWords {
	/**
	 * Sent as the "Type" value of the envelope built by getPapiJson.
	 */
	public static final String WORDS_TRACKER_TYPE = "wordstracker";

	public Words(SQLiteOpenHelper dbh) {
		super(dbh);
	}

	public Words(SQLiteOpenHelper dbh, JSONObject jsonObject, boolean softFailOnHydrate) {
		super(dbh, jsonObject, softFailOnHydrate);
	}

	public Words(SQLiteOpenHelper dbh, Cursor cursor, boolean softFailOnHydrate) {
		super(dbh, cursor, softFailOnHydrate);
	}

	public Words(SQLiteOpenHelper dbh, String guid, boolean softFail) {
		super(dbh, guid, softFail);
	}

	public Words(SQLiteOpenHelper dbh, long id, boolean softFail) {
		super(dbh, id, softFail);
	}

	/**
	 * Returns the first row whose guid matches, or null when dbh or guid is null or empty or no
	 * row matches; the guid goes in as a bound argument, and rows marked deleted are not filtered
	 * out.
	 */
	public static Words findEntryByGuid(SQLiteOpenHelper dbh, String guid) {
		if (dbh == null || guid == null || guid.isEmpty()) return null;
		Words words = null;
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor = null;
		try {
			String where = "guid = ?";
			String[] whereArgs = {guid};

			cursor = db.query(
					"words",
					ALL_COLUMN_NAMES,
					where,
					whereArgs,
					null,
					null,
					null);

			if (cursor != null && cursor.moveToFirst()) {
				words = new Words(dbh, cursor, false);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return words;
	}

	/**
	 * Returns the row only when both its _id and baby_id match, otherwise null; rows marked
	 * deleted are still returned.
	 */
	public static Words findEntryById(SQLiteOpenHelper dbh, int wordsId, int babyId) {
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor = null;
		Words words = null;
		try {
			cursor = db.query(
					"words",
					ALL_COLUMN_NAMES,
					"baby_id = " + babyId + " AND " +
							"_id = " + wordsId,
					null,
					null,
					null,
					null
			);
			if (cursor != null && cursor.moveToFirst()) {
				words = new Words(dbh, cursor, false);
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		return words;
	}

	/**
	 * Returns every row of one baby whose is_deleted is 0, sorted by date ascending, or an empty
	 * list when none match.
	 */
	public static List<Words> findManyByBaby(SQLiteOpenHelper dbh, String babyId) {
		List<Words> wordsList;
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.query(
					"words",
					ALL_COLUMN_NAMES,
					"baby_id = " + babyId + " AND is_deleted = 0",
					null,
					null,
					null,
					"date");

			wordsList = new ArrayList<>();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Words words = new Words(dbh, cursor, false);
					wordsList.add(words);
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		return wordsList;
	}

	/**
	 * With mJustDate set, returns every non-deleted row of the baby dated at or after calendar's
	 * instant; otherwise the rows are also capped below the start of the following month, so the
	 * range starts at calendar's exact instant, not at the start of its month. Both branches sort
	 * by date ascending.
	 */
	public static List<Words> findManyByDate(SQLiteOpenHelper dbh, String babyId, Calendar calendar, boolean mJustDate) {
		List<Words> wordsList;
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor = null;
		try {
			if(mJustDate)
			{
				cursor = db.query("words", ALL_COLUMN_NAMES, "is_deleted = 0 AND baby_id = " + babyId + " AND "
								+ "date >= " + calendar.getTimeInMillis(), null,
						null, null, "date");
			}
			else
			{
				// Upper bound: start of the month following the given date
				Calendar cal = new GregorianCalendar();
				// Formatting to "MM/yyyy" and parsing back drops the day and time, so any instant
				// in month M becomes midnight on the first of M in the default time zone.
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");
					Date date = sdf.parse(sdf.format(calendar.getTime()));
					cal.setTime(date);
				} catch (Exception e) {
					// If parsing fails, cal keeps the current time, so the upper bound becomes one
					// month after now instead.
					e.printStackTrace();
				}

				// Adding one to month 11 (December) rolls into January of the next year, because
				// GregorianCalendar is lenient by default.
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);

				cursor = db.query(
						"words",
						ALL_COLUMN_NAMES,
						"is_deleted = 0 AND " +
								"baby_id = " + babyId + " AND " +
								"date >= " + calendar.getTimeInMillis() + " AND date < " + cal.getTimeInMillis(),
						null,
						null,
						null,
						"date");
			}
			wordsList =  new ArrayList<>();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Words words = new Words(dbh, cursor, false);
					wordsList.add(words);
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		return wordsList;
	}

	@Override
	public JSONObject getPapiJson() {
		// info holds the payload fields; null guids, title or note, and a date of zero or less,
		// are left out rather than written.
		JSONObject info = new JSONObject();

		boolean isDeleted = getIsDeleted() > 0;
		// Each put has its own try, so one failure does not drop the fields after it.
		try {
			info.put("isDeleted", isDeleted);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (this.getVideoGuid() != null) {
			try {
				info.put("videoGuid", this.getVideoGuid());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (this.getPhotoGuid() != null) {
			try {
				info.put("photoGuid", this.getPhotoGuid());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (this.getDate() > 0) {
			try {
				// The stored value is divided by 1000 and sent as text, so 1,500 becomes "1" and
				// the remainder is dropped.
				info.put("date", "" + this.getDate() / 1000);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (this.getTitle() != null) {
			try {
				info.put("title", this.getTitle());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (this.getNote() != null) {
			try {
				info.put("note", this.getNote());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The envelope wraps info together with the tracker type and this entry's guid as "_id".
		JSONObject words = new JSONObject();
		try {
			words.put("info", info);
			words.put("Type", WORDS_TRACKER_TYPE);
			words.put("_id", this.getGuid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return words;
	}

	/**
	 * Builds an unsaved Words from an incoming envelope; each key overwrites the one-argument
	 * constructor's defaults only when present, and a null jsonObject returns that default object.
	 */
	public static Words getWordFromJson(JSONObject jsonObject) {

		Words words = new Words(Application.get().getDatabaseManager());

		if (jsonObject != null) {
			String _id = jsonObject.optString("_id", null);
			if (_id != null) {
				words.setGuid(_id);
			}

			String UserId = jsonObject.optString("UserId", null);
			if (UserId != null) {
				words.setUserId(UserId);
			}

			String CreateDate = jsonObject.optString("CreateDate", null);
			if (CreateDate != null) {
				words.setServerCreateDate(CreateDate);
			}

			String UpdateDate = jsonObject.optString("UpdateDate", null);
			if (UpdateDate != null) {
				words.setServerUpdateDate(UpdateDate);
			}

			// All tracker fields live under info; without it, only the envelope ids and server
			// dates are copied and the deleted flag is left untouched.
			JSONObject info = jsonObject.optJSONObject("info");
			if (info != null) {
				String videoGuid = info.optString("videoGuid", null);
				if (videoGuid != null) {
					words.setVideoGuid(videoGuid);
				}

				String photoGuid = info.optString("photoGuid", null);
				if (photoGuid != null) {
					words.setPhotoGuid(photoGuid);
				}

				String date = info.optString("date", null);
				if (date != null) {
					// The text goes through the parser before being stored; getPapiJson sends this
					// same field divided by 1000.
					words.setDate(WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong(date));
				}

				String title = info.optString("title", null);
				if (title != null) {
					words.setTitle(title);
				}

				String note = info.optString("note", null);
				if (note != null) {
					words.setNote(note);
				}

				// A missing isDeleted counts as false, so any present info sets the deleted flag
				// to exactly 0 or 1.
				Boolean isDeleted = info.optBoolean("isDeleted", false);
				if (isDeleted) {
					words.setIsDeleted(1);
				} else {
					words.setIsDeleted(0);
				}
			}
		}

		return words;
	}

	/**
	 * Keeps at most one media link. A non-empty photo guid wins and clears the video id and guid;
	 * otherwise a non-empty video guid clears the photo id and guid. With neither, nothing
	 * changes. The kept id is set to 0 when a map is null or has no entry for the guid.
	 */
	public void mapLocal(Map<String, Integer> videoGuidToVideoIdMap, Map<String, Integer> photoGuidToPhotoIdMap) {
		boolean hasPhotoGuid = this.getPhotoGuid() != null && !this.getPhotoGuid().isEmpty();
		boolean hasVideoGuid = this.getVideoGuid() != null && !this.getVideoGuid().isEmpty();
		if (hasPhotoGuid) {
			if (videoGuidToVideoIdMap != null && videoGuidToVideoIdMap.get(this.getPhotoGuid()) != null) {
				this.setPhotoId(videoGuidToVideoIdMap.get(this.getPhotoGuid()));
			} else {
				this.setPhotoId(0);
			}
			this.setVideoId(0);
			this.setVideoGuid(null);

		} else if (hasVideoGuid) {
			if (photoGuidToPhotoIdMap != null && photoGuidToPhotoIdMap.get(this.getVideoGuid()) != null) {
				this.setVideoId(photoGuidToPhotoIdMap.get(this.getVideoGuid()));
			} else {
				this.setVideoId(0);
			}
			this.setPhotoId(0);
			this.setPhotoGuid(null);
		}
	}

	/**
	 * Returns rows that have a photo guid but whose photo_id is still 0. The SQL still admits
	 * empty-string guids, so the loop drops those.
	 */
	public static List<Words> findMissingLocalPhotoMapping(SQLiteOpenHelper dbh) {
		List<Words> wordsList = new ArrayList<>();
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor = null;
		cursor = db.query("words", ALL_COLUMN_NAMES, "photo_id = 0 AND photo_guid IS NOT NULL", null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Words words = new Words(dbh, cursor, false);
					// Empty guids pass the IS NOT NULL filter, so they are skipped here.
					if (words.getPhotoGuid() != null && !words.getPhotoGuid().isEmpty()) {
						wordsList.add(words);
					}
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}

		return wordsList;
	}

	/**
	 * The video counterpart of findMissingLocalPhotoMapping, with the same empty-guid filtering in
	 * the loop.
	 */
	public static List<Words> findMissingLocalVideoMapping(SQLiteOpenHelper dbh) {
		List<Words> wordsList = new ArrayList<>();
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor = null;
		cursor = db.query("words", ALL_COLUMN_NAMES, "video_id = 0 AND video_guid IS NOT NULL", null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Words words = new Words(dbh, cursor, false);
					if (words.getVideoGuid() != null && !words.getVideoGuid().isEmpty()) {
						wordsList.add(words);
					}
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return wordsList;
	}

	/**
	 * Both delete hooks are empty, so deleting a Words entry does no extra work in this class.
	 */
	@Override
	protected void onBeforeDelete() {
	}

	@Override
	protected void onAfterDelete() {
	}
}
