/*
 * Reads video rows of the videos table and converts them to and from the server's JSON form. Most
 * queries scope by baby_id, often also by memory_id, and skip soft-deleted rows through is_deleted
 * = 0. Helpers returning a List walk the cursor into Videos objects and close it in a finally
 * block, while helpers returning a Cursor leave closing to the caller. getPapiJson and
 * getVideoFromJson mirror each other: an info object with note, timestamp, memoryId, location and
 * flags, wrapped together with Type and _id.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.base.BaseVideos;
import com.beltenex.baby.papix.WBPapiXDataParser;
import com.beltenex.baby.utils.Trace;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Videos extends BaseVideos
{
	private static final String TAG = "Videos";
	
	/**
	 * Value put under "Type" in the JSON from getPapiJson.
	 */
	public static final String VIDEO_TRACKER_TYPE = "videotracker";
	/**
	 * Month/day/four-digit-year pattern used by formatMediaSQLDate; the one static instance is
	 * shared by every caller.
	 */
	public static final DateFormat NEW_MEDIA_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
	
	public Videos(SQLiteOpenHelper databaseManager, Cursor cursor, boolean isInflated) {
		super(databaseManager, cursor, isInflated);
	}

	public Videos(SQLiteOpenHelper databaseManager, String guid, boolean includeAllFields) {
		super(databaseManager, guid, includeAllFields);
	}

	public Videos(SQLiteOpenHelper databaseManager, JSONObject jsonObject, boolean isInflated) {
		super(databaseManager, jsonObject, isInflated);
	}

	public Videos(SQLiteOpenHelper databaseManager, long id, boolean includeAllFields) {
		super(databaseManager, id, includeAllFields);
	}

	public Videos(SQLiteOpenHelper databaseManager) {
		super(databaseManager);
	}

	/**
	 * Cursor over all columns of the baby's non-deleted videos attached to one memory, not yet
	 * positioned; the caller moves and closes it.
	 */
	public static Cursor getVideosWMemoryId(SQLiteOpenHelper sqLiteOpenHelper, int memoryId, int babyId)
	{
		SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
		return db.query("videos", ALL_COLUMN_NAMES, "baby_id = " + babyId + " AND memory_id = " + memoryId + " AND is_deleted = 0", null, null, null, null);
	}
	
	/**
	 * Same filter as getVideosWMemoryId, but materialised: a null helper or no match gives an
	 * empty list rather than null, and the cursor is closed before returning.
	 */
	public static List<Videos> getVideoListWMemoryId(SQLiteOpenHelper sqLiteOpenHelper, int memoryId, int babyId)
	{
		List<Videos> videos = new ArrayList<Videos>();
		
		if(sqLiteOpenHelper != null)
		{
			SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
			Cursor cursor = db.query("videos", ALL_COLUMN_NAMES, "baby_id = " + babyId + " AND memory_id = " + memoryId + " AND is_deleted = 0", null, null, null, null);
			
			try
			{
				if(cursor.moveToFirst())
				{
					while(!cursor.isAfterLast())
					{
						videos.add(new Videos(sqLiteOpenHelper, cursor, false));
						cursor.moveToNext();
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}
		
		return videos;
	}
	
	
	public static Cursor getVideosWithBabyId(SQLiteOpenHelper sqLiteOpenHelper, int babyId)
	{
		SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
		return db.query("videos", ALL_COLUMN_NAMES, "baby_id = " + babyId + " AND is_deleted = 0", null, null, null, null);
	}
	
	/**
	 * Unlike the other baby-scoped helpers, this where clause has no is_deleted test, so
	 * soft-deleted videos are included; a null helper yields an empty list.
	 */
	public static List<Videos> getVideoListWithBabyId(SQLiteOpenHelper sqLiteOpenHelper, int babyId)
	{
		List<Videos> videos = new ArrayList<Videos>();
		
		if(sqLiteOpenHelper != null)
		{
			SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
			Cursor cursor = db.query("videos", ALL_COLUMN_NAMES, "baby_id = " + babyId, null, null, null, null);
			
			try
			{
				if(cursor.moveToFirst())
				{
					while(!cursor.isAfterLast())
					{
						videos.add(new Videos(sqLiteOpenHelper, cursor, false));
						cursor.moveToNext();
					}
				}
				
			}
			finally
			{
				cursor.close();
			}
		}
		
		return videos;
	}

	/**
	 * True when at least one non-deleted video of the baby points at the memory; only the row
	 * count is read.
	 */
	public static boolean doesVideoWithMemoryIdExist(SQLiteOpenHelper sqLiteOpenHelper, int memoryId, int babyId)
	{
		SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
		Cursor cursor = db.query("videos", ALL_COLUMN_NAMES, "memory_id = " + memoryId + " AND baby_id = " + babyId + " AND is_deleted = 0", null, null, null, null);
		
		try
		{
			return cursor.getCount() > 0;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Looks up a row by local _id and returns null when no row matches. Otherwise it builds the
	 * object from the first row while the cursor is still open, because the finally block closes
	 * it only after construction.
	 */
	public static Videos getVideoWithId(SQLiteOpenHelper sqLiteOpenHelper, int _id) {
		SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		
		try  {
			cursor = db.query("videos", ALL_COLUMN_NAMES,"_id = " + _id, null, null, null, null);
			if(cursor != null) {
				Trace.d(TAG, "Test Videos Count ids::" + cursor.getCount());
				cursor.moveToFirst();
				if(cursor.getCount() == 0) {
					return null;
				} 
			}
			
			return new Videos(sqLiteOpenHelper, cursor, false);
		}
		finally  {
			if(cursor != null)
				cursor.close();
		}

	}

	/**
	 * Joins videos to memories on memory_id = idNum, keeping rows of the given memory type where
	 * neither side is deleted. SELECT * returns the columns of both tables, and the caller closes
	 * the cursor.
	 */
	public static Cursor getVideosByMemoryType(SQLiteOpenHelper sqLiteOpenHelper, String type, int babyId) {

		SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
		
		String query = "SELECT  * FROM videos v, memories m where v.memory_id = m.idNum and m.type = ?  and v.baby_id = ? and v.is_deleted = 0 and m.is_deleted = 0";
		
		return db.rawQuery(query, new String[]{  type, ""+ babyId });
	}
	/**
	 * The subquery picks the highest video _id among the baby's non-deleted videos whose memory
	 * has the given type. The result is therefore the most recently inserted such video, or null
	 * when there is none.
	 */
	public static Videos getLastVideoByMemoryType(SQLiteOpenHelper sqLiteOpenHelper, String type, int babyId) {

		SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
		
		String query = "SELECT  * FROM videos v where _id = (select max(_id) from videos , memories where memory_id = idNum and type =?  and baby_id =? and videos.is_deleted = 0)";
		
		Cursor videoByTypeCursor = db.rawQuery(query, new String[]{  type, ""+ babyId });
		try{
			Videos video = null;
			if(videoByTypeCursor.moveToFirst())
			{
				video = new Videos(sqLiteOpenHelper, videoByTypeCursor, false);
			}
			return video;
		}finally{
			videoByTypeCursor.close();
		}
	}
	/**
	 * Counts, through the base getCount, the baby's non-deleted videos whose memory has type
	 * 'other'.
	 */
	public static long getCountWithMemoryOther(SQLiteOpenHelper dbHelper, int babyId) {
		return getCount(dbHelper, "is_deleted = 0 AND baby_id = " + babyId + " AND memory_id in (select idNum from memories where type = 'other')");

	}
	
	/**
	 * deleteAndRemoveVideos : Removes the videos from the app's local storage.
	 * 
	 * @param sqLiteOpenHelper : database manager
	 * @param babyId : ID of the baby whose videos will be deleted.
	 */
	public static void deleteAndRemoveVideos(SQLiteOpenHelper sqLiteOpenHelper, long babyId)
	{
		// babyId is narrowed to int for the base lookup. Only the thumbnail and video files are
		// deleted here; the database rows are left untouched.
		List<Videos> videos = Videos.findManyByBabyId(sqLiteOpenHelper, (int)babyId);
		for(int i = 0; i < videos.size(); i++)
		{
			Videos video = videos.get(i);
			// Each video has its own try, so a failure on one file is printed and the loop moves
			// on to the next video.
			try
			{
				if(video.getThumbnailLocalUrl() != null) new File(video.getThumbnailLocalUrl()).delete();
				if(video.getLocalUrl() != null) new File(video.getLocalUrl()).delete();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Formats the stored timestamp, which Date reads as epoch milliseconds, with
	 * NEW_MEDIA_DATE_FORMAT.
	 */
	public String getNewMediaTimestampAsString()
	{
		return formatMediaSQLDate(getTimestamp());
	}
	
	public static String formatMediaSQLDate(long timestamp)
	{
		return formatMediaSQLDate(new Date(timestamp));
	}
	
	public static String formatMediaSQLDate(Date date)
	{
		if(date == null) return null;
		
		return NEW_MEDIA_DATE_FORMAT.format(date);
	}


	/**
	 * orderBy is passed straight to the query as the ORDER BY text; null keeps the database's own
	 * order.
	 */
	public static List<Videos> findNonDeletedManyByBabyId(SQLiteOpenHelper databaseManager, int parentId, String orderBy)
	{
		Cursor result = databaseManager.getReadableDatabase().query("videos", ALL_COLUMN_NAMES, "baby_id = " + parentId + " AND is_deleted = 0", null, null, null, orderBy);

		try
		{

                List<Videos> videos = new ArrayList<Videos>();

                if(result.moveToFirst())
                {
                    while(!result.isAfterLast())
                    {
                        videos.add(new Videos(databaseManager, result, false));
                        result.moveToNext();
                    }
                }

                return videos;

		}
		finally
		{
			result.close();
		}
	}


    @Override
    public JSONObject getPapiJson()
    {
        JSONObject info = new JSONObject();
        // Each put is wrapped on its own, so a JSONException drops only that field; is_deleted
        // above 0 is sent as true.
        try { info.put("isDeleted", getIsDeleted() > 0 ? true : false); } catch (JSONException e) { e.printStackTrace(); }
        if(getNote() != null) try { info.put("note", getNote()); } catch (JSONException e1) { e1.printStackTrace(); }
        // The timestamp is sent only when positive, and it is converted from epoch to the server's
        // reference-date form.
        if(getTimestamp() > 0) try { info.put("timestamp", WBPapiXDataParser.convertEpochToReferenceDate(getTimestamp())); } catch (JSONException e1) { e1.printStackTrace(); }
        if(getMemoryGuid() != null) {
            try {
                // A memory guid of "0" is sent as-is. Any other guid is resolved to the memory's
                // universal id, and memoryId is left out when the memory or that id is missing.
                if(!getMemoryGuid().equals("0")){//When the ID is not 0
                    Memories memory = Memories.getMemoryByGuid(Application.get().getDatabaseManager(), getMemoryGuid());
                    if(memory != null && memory.getUniversalMemoryId() != null){//When the memory is not null and the memory has a universal Memory ID
                        info.put("memoryId", memory.getUniversalMemoryId());
                    }
                }
                else{
                    info.put("memoryId", getMemoryGuid());
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // Latitude and longitude go out as one "lat,lon" string, skipped only when both are zero,
        // so a video at exactly 0,0 sends no location.
        if(getLat() != 0 || getLon() != 0) try { info.put("location", getLat() + "," + getLon()); } catch (JSONException e) { e.printStackTrace(); }
        if(getLocationStr() != null) try { info.put("locationStr", getLocationStr()); } catch (JSONException e) { e.printStackTrace(); }
        if(getFacebookId() != null) try { info.put("facebookId", getFacebookId()); } catch (JSONException e1) { e1.printStackTrace(); }
        try { info.put("associationMask", getAssociationMask()); } catch (JSONException e) { e.printStackTrace(); }

        // The outer object carries info, the fixed video type and the guid as _id.
        JSONObject json = new JSONObject();
        try {
            json.put("info", info);
            json.put("Type", VIDEO_TRACKER_TYPE);
            json.put("_id", getGuid());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * Builds an unsaved Videos from a server record. Keys absent from the JSON leave fields at
     * their defaults, and a null argument gives an empty object.
     */
    public static Videos getVideoFromJson(JSONObject videoJson){
        Videos video = new Videos(Application.get().getDatabaseManager());
        if(videoJson != null){
            String guid =  videoJson.optString("_id", null);
            if (guid != null){
                video.setGuid(guid);
            }
            String userId = videoJson.optString("UserId", null);
            if(userId != null){
                video.setUserId(userId);
            }
            String serverCreateDate = videoJson.optString("CreateDate", null);
            if(serverCreateDate != null){
                video.setServerCreateDate(serverCreateDate);
            }
            String serverUpdateDate = videoJson.optString("UpdateDate", null);
            if(serverUpdateDate != null){
                video.setServerUpdateDate(serverUpdateDate);
            }
            JSONObject info = videoJson.optJSONObject("info");
            if(info != null){
                // A missing timestamp falls back to -1 and is skipped; present values are
                // reference-based seconds converted to epoch.
                int timeStampSeconds = info.optInt("timestamp", -1);
                if(timeStampSeconds >= 0){
                    video.setTimestamp(WBPapiXDataParser.convertReferenceSecondsToEpoch(timeStampSeconds));
                }
                int associationMask = info.optInt("associationMask", -1);
                if(associationMask >= 0){
                    video.setAssociationMask(associationMask);
                }
                // The server's memoryId is kept as the memory guid, with no lookup back to a local
                // memory.
                String memoryGuid = info.optString("memoryId", null);
                if(memoryGuid != null){
                    video.setMemoryGuid(memoryGuid);
                }
                String location = info.optString("location", null);
                if(location != null){
                    // Only a value that splits into exactly two parts is used, e.g. "40.7,-74.0"
                    // gives lat 40.7 and lon -74.0. If the second part fails to parse, the
                    // latitude already set stays.
                    String[] temp = location.split(",");
                    if(temp.length == 2){
                        String lat = temp[0];
                        String lon = temp[1];
                        try{
                            video.setLat(Double.parseDouble(lat));
                            video.setLon(Double.parseDouble(lon));
                        }
                        catch(NumberFormatException nfe){
                            nfe.printStackTrace();
                        }
                    }
                }

                String locationStr = info.optString("locationStr", null);
                if(locationStr != null){
                    video.setLocationStr(locationStr);
                }
                String facebookId = info.optString("facebookId", null);
                if(facebookId != null){
                    video.setFacebookId(facebookId);
                }
                String note = info.optString("note", null);
                if(note != null){
                    video.setNote(note);
                }
                // A missing isDeleted counts as false, so whenever info is present, is_deleted is
                // set to 0 or 1.
                boolean isDeleted = info.optBoolean("isDeleted", false);
                if(isDeleted){
                    video.setIsDeleted(1);
                }
                else{
                    video.setIsDeleted(0);
                }
            }
        }
        return video;
    }

    /**
     * Returns the videos whose guid matches any entry of the array. One OR-joined "guid = ?" term
     * is built per entry and bound in order, e.g. three guids give three terms. A null or empty
     * array returns an empty list without querying.
     */
    public static List<Videos> findManyByGuid(SQLiteOpenHelper databaseManager, String orderBy, String[] guid) {
        List<Videos> videos = new ArrayList<Videos>();

        if(guid != null && guid.length != 0){
            Cursor result = null;
            StringBuilder whereClause = new StringBuilder();
            for(int i = 0; i < guid.length; i++)
                whereClause.append(String.format(i == 0 ? "%s = ?" : "OR %s = ?", "guid"));

            result = databaseManager.getReadableDatabase().query("videos", ALL_COLUMN_NAMES, whereClause.toString(), guid, null, null, orderBy);

            try
            {
                if(result.moveToFirst())
                {
                    while(!result.isAfterLast())
                    {
                        videos.add(new Videos(databaseManager, result, false));
                        result.moveToNext();
                    }
                }
            }
            finally
            {
                result.close();
            }
        }
        return videos;
    }

	@Override
	protected void onBeforeDelete() {

	}

	@Override
	protected void onAfterDelete() {

	}
}
