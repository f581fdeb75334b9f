/*
 * Wraps rows of the "favorites" table, each tied to a baby and pointing at a photo or a video by
 * local id and by guid. Static finders open a readable database from the given SQLiteOpenHelper,
 * build Favorites from cursor rows and close their cursors, except the two photo queries, which
 * hand their cursor to the caller. getPapiJson and getFavoriteFromJson turn a favorite into and
 * out of a JSON envelope whose "info" object carries the fields and whose "_id" carries the guid.
 * mapLocal fills the local photo or video id from guid-to-id maps.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.base.BaseFavorites;
import com.beltenex.baby.papix.WBPapiXDataParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the JSON conversion and the guid mapping are defined here; delete hooks are empty.
 */
public class Favorites extends BaseFavorites {

	/**
	 * Written as the "Type" value of every envelope built by getPapiJson.
	 */
	public static final String FAVORITES_TRACKER_TYPE = "favoritestracker";

	public Favorites(SQLiteOpenHelper ref, Cursor cur, boolean createTracker) {
		super(ref, cur, createTracker);
	}

	public Favorites(SQLiteOpenHelper ref, String guid, boolean createTracker) {
		super(ref, guid, createTracker);
	}

	public Favorites(SQLiteOpenHelper ref, JSONObject jsonObj, boolean createTracker) {
		super(ref, jsonObj, createTracker);
	}
	
	public Favorites(SQLiteOpenHelper ref, long id, boolean createTracker) {
		super(ref, id, createTracker);
	}

	public Favorites(SQLiteOpenHelper ref) {
		super(ref);
	}


    /**** STATIC FINDER FUNCTIONS - don't belong to either cur or papixJSON ***/

	public static Favorites findEntryById(SQLiteOpenHelper ref, int favoriteId, int babyId) {
		// Unlike most finders here, this one does not exclude rows with is_deleted set, so a
		// deleted favorite is still returned; null when no row matches.
		SQLiteDatabase db = ref.getReadableDatabase();
		Cursor cur = db.query("favorites", ALL_COLUMN_NAMES
				, "baby_id = " +babyId+" AND _id = " + favoriteId, null, null, null,null);
		Favorites points = null;
		try {
			if (cur != null) {
				if (cur.moveToFirst()) {
					points = new Favorites(ref, cur, false);
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return points;
	}

	public static Favorites findEntryByGuid(SQLiteOpenHelper ref, String guid) {
		// A null helper or an empty guid returns null before any query runs.
		if (ref == null || guid == null || guid.isEmpty()) {
			return null;
		}
		SQLiteDatabase db = ref.getReadableDatabase();
		Cursor cur = db.query("favorites", ALL_COLUMN_NAMES
				, "guid = ?", new String[] {guid}, null, null,null);
		Favorites points = null;
		try {
			if (cur != null) {
				if (cur.moveToFirst()) {
					points = new Favorites(ref, cur, false);
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return points;
	}
	
	public static List<Favorites> findMissingLocalPhotoMapping(SQLiteOpenHelper ref){
		List<Favorites> favorites = new ArrayList<Favorites>();
		SQLiteDatabase db = ref.getReadableDatabase();
		Cursor cur = db.query("favorites", ALL_COLUMN_NAMES
				, "photo_id = 0 AND photo_guid IS NOT NULL", null, null, null,null);
		try {
			if (cur.moveToFirst()) {
				while (!cur.isAfterLast()) {
					Favorites favorite = new Favorites(ref, cur, false);
					if(favorite.getPhotoGuid()!= null && !favorite.getPhotoGuid().isEmpty()){
						favorites.add(favorite);
					}
					cur.moveToNext();
				}
			}
		} finally {
			cur.close();
		}
		return favorites;
	}

	public static List<Favorites> findMissingLocalVideoMapping(SQLiteOpenHelper ref){
		List<Favorites> favorites = new ArrayList<Favorites>();
		SQLiteDatabase db = ref.getReadableDatabase();
		Cursor cur = db.query("favorites", ALL_COLUMN_NAMES
				, "video_id = 0 AND video_guid IS NOT NULL", null, null, null,null);
		try {
			if (cur.moveToFirst()) {
				while (!cur.isAfterLast()) {
					Favorites favorite = new Favorites(ref, cur, false);
					if(favorite.getVideoGuid()!= null && !favorite.getVideoGuid().isEmpty()){
						favorites.add(favorite);
					}
					cur.moveToNext();
				}
			}
		} finally {
			cur.close();
		}
		return favorites;
	}

	public static boolean hasType(SQLiteOpenHelper ref,int type, int babyId) {
		SQLiteDatabase db = ref.getReadableDatabase();
		// Counts only rows that are not deleted; the two ints are bound as strings.
		Cursor cursor = db.rawQuery("Select count(*) from favorites where type = ? AND baby_id = ? AND is_deleted = 0", new String[]{""+type, ""+babyId});
		int count = 0;
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return count > 0;
	}
	
	public static Cursor getRandomPhotosForFavorites(SQLiteOpenHelper ref, int babyId){
		// Joins each favorite to its photo and returns at most one random non-deleted row with
		// columns from both tables; the cursor stays open and the caller must close it.
		String selectQuery = "SELECT  * FROM favorites a "
				+ ", photos p where a.photo_id = p._id and a."
				+"baby_id =?"+" and a.is_deleted = 0"
				+" ORDER BY RANDOM()\tLIMIT 1";
		return ref.getReadableDatabase().rawQuery(selectQuery, new String[] { ""+babyId });
	}
	
	public static Cursor getLastPhotosForFavorites(SQLiteOpenHelper ref, int babyId){
		// Picks the photo with the highest _id among those linked from this baby's favorites,
		// deleted ones included; with no match, max() yields NULL, the outer comparison matches
		// nothing and the cursor is empty.
		String selectQuery = "SELECT  * FROM photos where _id = (select max(p._id) from favorites a "
				+ ", photos p "
				+" where a.photo_id = p._id and a."
				+"baby_id =? )";
		Cursor cursor = ref.getReadableDatabase().rawQuery(selectQuery, new String[] { ""+babyId });
		
		return cursor;
	}
	
	public static List<Favorites> findManyByTypeAndBabyId(SQLiteOpenHelper ref, int type, int babyId, String orderBy) {
		
		List<Favorites> list = new ArrayList<Favorites>();
		SQLiteDatabase db = ref.getReadableDatabase();
		// A null orderBy leaves the row order to SQLite.
		Cursor cur = db.query("favorites", ALL_COLUMN_NAMES, "type = " + type + 
							  " AND baby_id = " + babyId +
							  " AND is_deleted = 0",
							  null, null, null, orderBy);
		try {
			if (cur.moveToFirst()) {
				while (!cur.isAfterLast()) {
					Favorites favorite = new Favorites(ref, cur, false);
					list.add(favorite);
					cur.moveToNext();
				}
			}
		} finally {
			cur.close();
		}
		return list;
	}

	public static boolean doFavoritesExist(SQLiteOpenHelper ref, int type) {
		// True when findOneByType returns any row for the type, whatever the baby.
		return findOneByType(ref, type) != null;
	}
	
	@Override
	protected void onBeforeDelete() {
	}
	
	@Override
	protected void onAfterDelete() {
	}

	@Override
	public JSONObject getPapiJson() {
		
		JSONObject infoJson = new JSONObject();
		
		// Each put has its own try, so a failure on one key is printed and the remaining keys are
		// still written.
		try {
			infoJson.put("type", getType());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if (getPhotoGuid() != null) {
			try {
				infoJson.put("photoGuid", getPhotoGuid());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (getVideoGuid() != null) {
			try {
				infoJson.put("videoGuid", getVideoGuid());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A date of 0 or less is left out of the payload; e.g. 90000 ms is sent as 90 seconds.
		if (getDate() > 0) {
			try {
				// NOTE: THIS DATE SHOULD ALWAYS BE SAVED/DISPLAYED
				// BY MILLISECONDS WITHIN THE APPLICATION, BUT PAPIX
				// SENDS AND EXPECTS BACK SECONDS, THEREFORE WE CONVERT
				// AT THE LAST MINUTE (HERE) BEFORE CONVERSION.
				infoJson.put("date", ""+(getDate()/1000));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (getTitle() != null) {
			try {
				infoJson.put("title", getTitle());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (getNote() != null) {
			try {
				infoJson.put("note", getNote());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// Any positive flag is sent as true.
			infoJson.put("isDeleted", getIsDeleted() > 0 ? true : false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject rootJson = new JSONObject();
    	
    	try {
			rootJson.put("info", infoJson);
			rootJson.put("Type", FAVORITES_TRACKER_TYPE);
			rootJson.put("_id", getGuid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rootJson;
	}
	
	public static Favorites getFavoriteFromJson(JSONObject rootJson) {
		
		// Built against the application's database manager, so the result can be saved without a
		// helper from the caller; a null rootJson yields this empty favorite.
		Favorites favorite = new Favorites(Application.get()
                .getDatabaseManager());
		
		if (rootJson != null) {
			
			String rawGuid = rootJson.optString("_id", null);
			
			if (rawGuid != null) {
				favorite.setGuid(rawGuid);
			}
			
			// The variable is reused for the user id and both server dates; each is set only when
			// the key is present.
			String rawDateTime = rootJson.optString("UserId", null);
			
			if (rawDateTime != null) {
				favorite.setUserId(rawDateTime);
			}
			
			rawDateTime = rootJson.optString("CreateDate", null);
			
			if (rawDateTime != null) {
				favorite.setServerCreateDate(rawDateTime);
			}
			
			rawDateTime = rootJson.optString("UpdateDate", null);
			
			if (rawDateTime != null) {
				favorite.setServerUpdateDate(rawDateTime);
			}
			
			JSONObject jsonObj = rootJson.optJSONObject("info");
			
			if (jsonObj != null) {
				// -1 marks a missing type, so a missing or negative type keeps the default.
				int rawType = jsonObj.optInt("type", -1);
				if (rawType >= 0) {
					favorite.setType(rawType);
				}
				String rawVideoGuid = jsonObj.optString("videoGuid", null);
				
				if (rawVideoGuid != null) {
					favorite.setVideoGuid(rawVideoGuid);
				}
				String rawPhotoGuid = jsonObj.optString("photoGuid", null);
				if (rawPhotoGuid != null) {
					favorite.setPhotoGuid(rawPhotoGuid);
				}
				
				String rawDate = jsonObj.optString("date", null);
				
				if (rawDate != null) {
					// NOTE: THIS DATE SHOULD ALWAYS BE SAVED/DISPLAYED
					// BY MILLISECONDS WITHIN THE APPLICATION, BUT PAPIX
					// SENDS AND EXPECTS BACK SECONDS, THEREFORE WE CONVERT
					// AT THE LAST MINUTE (HERE) BEFORE CONVERSION.
					favorite.setDate(WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong(rawDate));
				}
				String rawTitle = jsonObj.optString("title", null);
				if (rawTitle != null) {
					favorite.setTitle(rawTitle);
				}
				String rawNote = jsonObj.optString("note", null);
				if (rawNote != null) {
					favorite.setNote(rawNote);
				}
				
				// A missing key counts as false, so whenever "info" is present the flag is always
				// reset to 0 or 1.
				boolean rawIsDeleted = jsonObj.optBoolean("isDeleted", false);
				
				if (rawIsDeleted) {
					favorite.setIsDeleted(1);
				}
				else {
					favorite.setIsDeleted(0);
				}
			}
		}
		
		return favorite;
	}
	
	public void mapLocal(Map<String, Integer> photoIdMap, Map<String, Integer> videoIdMap) {
		// A photo guid wins over a video guid: when both are present, the video link is cleared.
		// With neither, nothing changes.
		boolean hasPhotoGuid = getPhotoGuid() != null && !getPhotoGuid().isEmpty();
		boolean hasVideoGuid = getVideoGuid() != null && !getVideoGuid().isEmpty();

		if (hasPhotoGuid) {
			// A guid absent from the map, or a null map, gives id 0, which
			// findMissingLocalPhotoMapping matches again; e.g. guid "a" with map {a=5} gives
			// photoId 5, videoId 0 and videoGuid null.
			if (photoIdMap != null && photoIdMap.get(getPhotoGuid()) != null) {
				setPhotoId(photoIdMap.get(getPhotoGuid()));
			} else {
				setPhotoId(0);
			}
			setVideoId(0);
			setVideoGuid(null);
		} else if (hasVideoGuid) {
			// Mirrors the photo branch: unmapped video guids get id 0 and the photo link is
			// cleared.
			if (videoIdMap != null && videoIdMap.get(getVideoGuid()) != null) {
				setVideoId(videoIdMap.get(getVideoGuid()));
			} else {
				setVideoId(0);
			}
			setPhotoId(0);
			setPhotoGuid(null);
		}
	}
}
