/*
 * Links a baby's week number to a photo in the watch_me_grow table. Lookups join watch_me_grow to
 * photos on photo_id = photos._id and mostly skip soft-deleted rows on both sides. Records travel
 * to the server as JSON holding weekId, photoGuid and isDeleted. After download, mapLocal fills
 * the local photo_id from a guid-to-id map, and entries left at photo_id 0 are found later by
 * findMissingLocalPhotoMapping.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.DbManager;
import com.beltenex.baby.database.objects.base.BaseWatchMeGrow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchMeGrow extends BaseWatchMeGrow {
    /**
     * Value put under "Type" in the JSON from getPapiJson.
     */
    public static final String WATCH_ME_GROW_TRACKER_TYPE = "watchmegrowtracker";
    /**
     * Suffix appended by generateWeekIdGuid.
     */
    public static final String GUID_END = "_watchmegrowguid";

    public WatchMeGrow(SQLiteOpenHelper databaseManager, Cursor cursor, boolean isInflated) {
        super(databaseManager, cursor, isInflated);
    }

    public WatchMeGrow(SQLiteOpenHelper databaseManager, String guid, boolean includeAllFields) {
        super(databaseManager, guid, includeAllFields);
    }

    public WatchMeGrow(SQLiteOpenHelper databaseManager, JSONObject jsonObject, boolean isInflated) {
        super(databaseManager, jsonObject, isInflated);
    }

    public WatchMeGrow(SQLiteOpenHelper databaseManager, long id, boolean includeAllFields) {
        super(databaseManager, id, includeAllFields);
    }

    public WatchMeGrow(SQLiteOpenHelper databaseManager) {
        super(databaseManager);
    }

    /**
     * Returns the first row for the week and baby, or null. The where clause has no is_deleted
     * test, so a soft-deleted entry is returned too.
     */
    public static WatchMeGrow findOneByWeekIdAndBabyId(
            SQLiteOpenHelper databaseManager, int weekId, int babyId) {
        Cursor result = databaseManager.getReadableDatabase().query(
                "watch_me_grow", ALL_COLUMN_NAMES,
                "week_id = " + weekId + " AND baby_id = " + babyId,
                null, null, null, null);

        try {

            return result.moveToFirst() ? new WatchMeGrow(databaseManager, result, false) : null;
        } finally {
            result.close();
        }
    }

    /**
     * Returns the local _id of the non-deleted photo linked to the week and baby, or -1 when there
     * is none; the cursor is closed in every case.
     */
    public static int findPhotoIdByWeekIdAndBabyId(final SQLiteOpenHelper databaseManager, int weekId, final Long babyId) {
        int photoId = -1;
        Cursor cursor = null;
        try {
            cursor = databaseManager.getReadableDatabase().rawQuery("select p._id from photos"
                    + " p, watch_me_grow"
                    + " w where p._id = w.photo_id"
                    + " and w.week_id = ?"
                    + " and w.baby_id = ?"
                    + " and p.is_deleted = 0"
                    + " and w.is_deleted = 0"
                    + ";",
                    new String[]{weekId + "", babyId + ""});
            if (cursor != null && cursor.moveToFirst()) {
                photoId = cursor.getInt(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return photoId;
    }

    /**
     * The cursor's columns, in order, are week_id, large_url, photo_id, association_mask and guid.
     * It has one row per non-deleted link to a non-deleted photo, sorted by week, and the caller
     * closes it.
     */
    public static Cursor findAllLargeUrlByBabyId(final SQLiteOpenHelper databaseManager,
                                                 final Long babyId) {
        return databaseManager.getReadableDatabase().rawQuery("select w.week_id"
                + ", p.large_url"
                + ", w.photo_id"
                + ", p.association_mask"
                + ",w.guid"
                + " from photos"
                + " p, watch_me_grow"
                + " w where p._id = w.photo_id"
                + " and w.baby_id = ?"
                + " and w.is_deleted = 0"
                + " and p.is_deleted = 0"
                + " ORDER BY week_id" + ";"
        , new String[]{babyId + ""});
    }

    /**
     * Returns {thumbnail_local_url, large_url, photo _id as text} for the week's non-deleted
     * photo, or an empty array when nothing matches, so callers must test the length before
     * indexing.
     */
    public static String[] getThumbnailUrl(final SQLiteOpenHelper databaseManager, int weekId,
                                           int babyId) {
        String[] strArr;
        Cursor cursor = null;
        try {
            cursor = databaseManager.getReadableDatabase().rawQuery("select p.thumbnail_local_url"
                    + ", p.large_url"
                    + ", p._id"
                    + " from photos"
                    + " p, watch_me_grow"
                    + " w where p._id = w.photo_id"
                    + " and w.week_id = ?"
                    + " and w.baby_id = ? "
                    + " and p.is_deleted = 0"
                    + " and w.is_deleted = 0"
                    + ";",
                    new String[]{weekId + "", babyId + ""});

            strArr = new String[3];
            if (cursor != null && cursor.moveToFirst()) {
                strArr[0] = cursor.getString(0);
                strArr[1] = cursor.getString(1);
                strArr[2] = cursor.getInt(2) + "";
            } else {
                strArr = new String[0];
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return strArr;
    }


    /**
     * Picks one random photo linked to the baby, with the columns of both tables. Deletion flags
     * are not checked, and the caller closes the cursor.
     */
    public static Cursor getRandomPhotosForWatchMeGrow(DbManager databaseManager, int babyId) {

        SQLiteDatabase db = databaseManager.getReadableDatabase();

        String query = "SELECT  * FROM watch_me_grow a , photos p where a.photo_id = p._id and a.baby_id =? ORDER BY RANDOM()\tLIMIT 1";

        return db.rawQuery(query, new String[]{babyId + ""});
    }

    /**
     * Returns the photos row with the highest _id among photos linked to the baby, i.e. the most
     * recently inserted one; deletion flags are not checked.
     */
    public static Cursor getLastPhotosForWatchMeGrow(DbManager databaseManager, int babyId) {

        SQLiteDatabase db = databaseManager.getReadableDatabase();

        String query = "SELECT  * FROM photos where _id = " +
                "(select max(p._id) from watch_me_grow a , "
                + "photos p " +
                " where a.photo_id = p._id and a.baby_id =? )";

        return db.rawQuery(query, new String[]{babyId + ""});
    }

    @Override
    public JSONObject getPapiJson() {
        // Each field has its own try, so a failure drops only that field. weekId is always sent,
        // photoGuid only when set, and is_deleted above 0 becomes true.
        JSONObject info = new JSONObject();
        try {
            info.put("weekId", this.getWeekId());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (this.getPhotoGuid() != null) try {
            info.put("photoGuid", this.getPhotoGuid());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            info.put("isDeleted", this.getIsDeleted() > 0 ? true : false);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // The outer object carries info, the fixed tracker type and the guid as _id.
        JSONObject wmgObject = new JSONObject();
        try {
            wmgObject.put("info", info);
            wmgObject.put("Type", WATCH_ME_GROW_TRACKER_TYPE);
            wmgObject.put("_id", this.getGuid());
        } catch (JSONException ex1) {
            ex1.printStackTrace();
        }
        return wmgObject;
    }

    /**
     * Builds an unsaved entry from a server record, with absent keys left at their defaults.
     * photo_id is not set here, so mapLocal must run before the entry points at a local photo.
     */
    public static WatchMeGrow getWatchMeGrowFromJson(JSONObject wmgJson) {

        WatchMeGrow wmg = new WatchMeGrow(Application.get().getDatabaseManager());
        if (wmgJson != null) {
            String guid = wmgJson.optString("_id", null);
            if (guid != null) {
                wmg.setGuid(guid);
            }

            String userId = wmgJson.optString("UserId", null);
            if (userId != null) {
                wmg.setUserId(userId);
            }

            String serverCreateDate = wmgJson.optString("CreateDate", null);
            if (serverCreateDate != null) {
                wmg.setServerCreateDate(serverCreateDate);
            }

            String serverUpdateDate = wmgJson.optString("UpdateDate", null);
            if (serverUpdateDate != null) {
                wmg.setServerUpdateDate(serverUpdateDate);
            }

            JSONObject info = wmgJson.optJSONObject("info");
            if (info != null) {
                // A missing or negative weekId leaves the week at its default.
                int weekId = info.optInt("weekId", -1);
                if (weekId >= 0) {
                    wmg.setWeekId(weekId);
                }
                String photoGuid = info.optString("photoGuid", null);
                if (photoGuid != null) {
                    wmg.setPhotoGuid(photoGuid);
                }

                // A missing isDeleted counts as false, so is_deleted ends up 0 or 1 whenever info
                // is present.
                boolean isDeleted = info.optBoolean("isDeleted", false);
                if (isDeleted) {
                    wmg.setIsDeleted(1);
                } else {
                    wmg.setIsDeleted(0);
                }
            }
        }
        return wmg;
    }

    /**
     * Looks up the photo guid in the map and stores the local id. An unknown guid sets photo_id to
     * 0, which is the marker findMissingLocalPhotoMapping searches for. A null map or null guid
     * leaves photo_id unchanged.
     */
    public void mapLocal(Map<String, Integer> localPhotoUrlMapping) {
        if (localPhotoUrlMapping != null &&
                this.getPhotoGuid() != null) {
            Integer photoId = localPhotoUrlMapping.get(this.getPhotoGuid());
            if (photoId != null) {
                this.setPhotoId(photoId);
            } else {
                this.setPhotoId(0);
            }
        }
    }

    /**
     * Builds "<dependentId>_<weekId>_watchmegrowguid", e.g. dependent id "d1" and week 12 give
     * "d1_12_watchmegrowguid". A null baby gives "_12_watchmegrowguid", and a null dependent id is
     * concatenated as the text "null".
     */
    public String generateWeekIdGuid(final Babies baby) {
        String strBabyId = "";
        if(baby != null){
            strBabyId = baby.getDependentId();
        }
        return strBabyId + "_" + this.getWeekId() + GUID_END;
    }

    /**
     * Collects entries whose photo guid never resolved to a local photo, so they can be passed
     * through mapLocal again once more photos exist locally.
     */
    public static List<WatchMeGrow> findMissingLocalPhotoMapping(SQLiteOpenHelper db) {
        List<WatchMeGrow> result = new ArrayList<WatchMeGrow>();
        Cursor cursor = db.getReadableDatabase().query(
                "watch_me_grow", ALL_COLUMN_NAMES,
                "photo_id = 0 AND photo_guid IS NOT NULL",
                null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    WatchMeGrow newDto = new WatchMeGrow(db, cursor, false);
                    // The query excludes null guids but not empty ones, so empty guids are dropped
                    // here.
                    if (newDto.getPhotoGuid() != null
                            && !newDto.getPhotoGuid().isEmpty()) {
                        result.add(newDto);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

	@Override
	protected void onBeforeDelete() {

	}

	@Override
	protected void onAfterDelete() {

	}
}
