/*
 * Maps rows of the photos table to Photos objects and converts them to and from the JSON form used
 * for server sync. The static query helpers build where clauses from ids and run them on the
 * helper's readable database. Some return an open Cursor that the caller must close; others walk
 * the cursor into a list or a single Photos and close it themselves. getPhotoFromJson and
 * getPapiJson use the same info keys, such as location as a "lat,lon" string.
 * deleteAndRemovePhotos removes the image files stored on disk for a baby's photos.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.base.BasePhotos;
import com.beltenex.baby.papix.WBPapiXDataParser;
import com.beltenex.baby.utils.Trace;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database Object for the photos table.
 */
public class Photos extends BasePhotos {

    /**
     * Written as the Type field of every JSON object that getPapiJson builds.
     */
    public static final String PHOTO_TRACKER_TYPE = "phototracker";

    private static final String TAG = "Photos";

    /**
     * Month/day/year pattern with two-digit month and day and a four-digit year, used by
     * formatMediaSQLDate; a SimpleDateFormat built this way uses the default locale and time zone.
     */
    public static final DateFormat NEW_MEDIA_DATE_FORMAT =  new SimpleDateFormat("MM/dd/yyyy");


    @Override
    protected void onBeforeDelete() {
    }


    @Override
    protected void onAfterDelete() {
        //nothing to do here
    }


    /**
     * Base Constructor to convert BasePhotos cursor result to Photos object
     *
     * @param helper
     * @param cursor
     * @param useCache
     */
    public Photos(SQLiteOpenHelper helper, Cursor cursor, boolean useCache) {
        // Callers in this class move the cursor onto a row before calling this and close the
        // cursor themselves afterwards.
        super(helper, cursor, useCache);
    }


    /**
     * Base Constructor to convert a string representing a selection guid param and produce a Photos
     * object based on that param
     *
     * @param helper
     * @param guidVal
     * @param createIfNotExist
     */
    public Photos(SQLiteOpenHelper helper, String guidVal, boolean createIfNotExist) {
        super(helper, guidVal, createIfNotExist);
    }


    /**
    * Base Constructor to convert a JSONObject representing a selection primary key param and produce a Photos
    * object based on that param
    *
    * @param helper
    * @param jsonObj
    * @param createIfNotExist
    */
    public Photos(SQLiteOpenHelper helper, JSONObject jsonObj, boolean createIfNotExist) {
        super(helper, jsonObj, createIfNotExist);
    }


    /**
     * Base Constructor to convert a long representing a table row id param and produce a Photos
     * object based on that param
     *
     * @param helper
     * @param id
     * @param createIfNotExist
     */
    public Photos(SQLiteOpenHelper helper, long id, boolean createIfNotExist) {
        super(helper, id, createIfNotExist);
    }

    /**
     * Base Constructor
     *
     * @param helper
     */
    public Photos(SQLiteOpenHelper helper) {
        super(helper);
    }


    /**
     * Cursor over the non-deleted photos of a memory for a baby
     *
     * @param helper
     * @param memoryId
     * @param babyId
     * @return
     */
    public static Cursor getPhotosWMemoryId(SQLiteOpenHelper helper, int memoryId, int babyId) {
        // Ids are concatenated straight into the clause, and only rows whose is_deleted is 0
        // match, so soft-deleted photos are left out.
        String whereClause = "baby_id = " + babyId
                + " AND memory_id = " + memoryId
                + " AND is_deleted = 0";
        // The returned cursor is open and owned by the caller, who must close it; no ordering is
        // given, so row order is left to SQLite.
        return helper.getReadableDatabase().query(
                "photos",
                ALL_COLUMN_NAMES,
                whereClause,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Same filter as getPhotosWMemoryId, but each row becomes a Photos and the cursor is closed
     * before returning; a null helper yields an empty list rather than an exception.
     */
    public static List<Photos> getPhotoListWMemoryId(SQLiteOpenHelper helper, int memoryId, int babyId) {
        String whereClause = "baby_id = " + babyId
                + " AND memory_id = " + memoryId
                + " AND is_deleted = 0";
        List<Photos> photoList = new ArrayList<Photos>();
        if (helper != null) {
            Cursor cursor = helper.getReadableDatabase().query(
                    "photos",
                    ALL_COLUMN_NAMES,
                    whereClause,
                    null,
                    null,
                    null,
                    null
            );

            try {
                // moveToFirst returns false on an empty result, so no row is read; each pass
                // builds one Photos from the current row before advancing.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        photoList.add(new Photos(helper, cursor, false));
                        cursor.moveToNext();
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if building a Photos throws.
                cursor.close();
            }
        }
        return photoList;
    }

    /**
     * Matches association_mask by equality, not bitwise: a mask of 3 finds rows stored as 3 but
     * not rows stored as 1. Deleted rows are not filtered out.
     */
    public static List<Photos> getPhotosByAssociation(SQLiteOpenHelper helper, int associationMask) {
        String whereClause = "association_mask = " + associationMask;
        List<Photos> photoList = new ArrayList<Photos>();
        if (helper != null) {
            Cursor cursor = helper.getReadableDatabase().query(
                    "photos",
                    ALL_COLUMN_NAMES, whereClause, null, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        photoList.add(new Photos(helper, cursor, false));
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return photoList;
    }

    /**
     * Cursor over the non-deleted photos of non-deleted memories of a given type for a baby
     *
     * @param databaseOpenHelper
     * @param type
     * @param babyId
     * @return
     */
    public static Cursor getPhotosByMemoryType(SQLiteOpenHelper databaseOpenHelper,
                                               String type,
                                               int babyId) {
        // Implicit join of photos with memories on memory_id = idNum; SELECT * returns the columns
        // of both tables, and both the photo and its memory must have is_deleted 0.
        String sql = "SELECT  * FROM photos p, memories m "
                + "where p.memory_id = m.idNum and "
                + "m.type =?  and p.baby_id =? "
                + "and p.is_deleted = 0 and m.is_deleted = 0";

        String[] args = new String[2];
        args[0] = type;
        // rawQuery takes only string arguments, so the baby id is converted to text before
        // binding.
        args[1] = "" + babyId;
        return databaseOpenHelper.getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * Same join and filters as getPhotosByMemoryType, but ORDER BY RANDOM() with LIMIT 1 yields at
     * most one row, chosen afresh on each call; the tab before LIMIT is only whitespace in the
     * SQL. The caller must close the cursor.
     */
    public static Cursor getRandomPhotosByMemoryType(SQLiteOpenHelper databaseOpenHelper,
                                                     String type,
                                                     int babyId) {
        String sql = "SELECT  * FROM photos p, memories "
                + "m where p.memory_id = m.idNum and "
                + "m.type =?  and p.baby_id =? "
                + "and p.is_deleted = 0 and m.is_deleted = 0 ORDER BY RANDOM()"
                + "\tLIMIT 1";

        String[] args = new String[2];
        args[0] = type;
        args[1] = "" + babyId;
        return databaseOpenHelper.getReadableDatabase().rawQuery(sql, args);
    }

    public static Photos getLastPhotoByMemoryType(SQLiteOpenHelper databaseOpenHelper,
                                                  String type,
                                                  int babyId) {
        // The subquery finds the largest _id among non-deleted photos of that memory type and
        // baby, and the outer query fetches that row. If nothing matches, max() is NULL, no row
        // comes back and the method returns null.
        String sql = "SELECT  * FROM photos p "
                + "where _id = (select max(_id) from photos , memories where memory_id = idNum "
                + "and type =?  and baby_id =? and photos.is_deleted = 0)";

        String[] args = new String[2];
        args[0] = type;
        args[1] = "" + babyId;
        Cursor cursor = databaseOpenHelper.getReadableDatabase().rawQuery(sql, args);
        Photos photo = null;
        try {
            if (cursor.moveToFirst()) {
                photo = new Photos(databaseOpenHelper, cursor, false);
            }
        } finally {
            cursor.close();
        }

        return photo;
    }

    /**
     * Non-deleted photos of the baby across all memories; the returned cursor stays open for the
     * caller to close.
     */
    public static Cursor getPhotosWithBabyId(SQLiteOpenHelper helper, int babyId) {
        String whereClause = "baby_id = " + babyId
                + " AND is_deleted = 0";
        return helper.getReadableDatabase().query(
                "photos",
                ALL_COLUMN_NAMES,
                whereClause,
                null,
                null,
                null,
                null
        );
    }

    /**
     * All photos of a baby, including deleted ones
     *
     * @param helper
     * @param babyId
     * @return
     */
    public static List<Photos> getPhotoListWithBabyId(SQLiteOpenHelper helper, int babyId) {
        // Differs from getPhotosWithBabyId in keeping soft-deleted rows and in returning a list,
        // with the cursor closed here.
        String whereClause = "baby_id = " + babyId;
        List<Photos> photoList = new ArrayList<Photos>();
        if (helper != null) {
            Cursor cursor = helper.getReadableDatabase().query(
                    "photos",
                    ALL_COLUMN_NAMES,
                    whereClause,
                    null,
                    null,
                    null,
                    null
            );

            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        photoList.add(new Photos(helper, cursor, false));
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return photoList;
    }

    /**
     * get Photo Object
     *
     * @param helper
     * @return
     */
    public static Photos getPhotoWithGuid(SQLiteOpenHelper helper, String guid) {
        Cursor cursor = null;
        try {
            // A null helper, a null guid or an empty guid skips the query and falls through to
            // return null; the guid is bound as a parameter.
            if (helper != null && guid != null && !guid.isEmpty()) {
                cursor = helper.getReadableDatabase().query(
                        "photos",
                        ALL_COLUMN_NAMES,
                        "guid = ?",
                        new String[]{guid},
                        null,
                        null,
                        null
                );

                if (cursor != null) {
                    Trace.d(TAG, "Test Phots Count ids::" + cursor.getCount());
                    // The cursor must be on a row before the constructor reads it; if several rows
                    // share the guid, only the first is used.
                    cursor.moveToFirst();
                    if (cursor.getCount() == 0)
                        return null;
                }

                // The Photos is built before the finally block closes the cursor, so the row is
                // read while the cursor is still open.
                return new Photos(helper, cursor, false);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Unlike getPhotoWithGuid, helper is not null-checked. Returns null when no row has that _id;
     * otherwise it builds a Photos from the first row and then closes the cursor.
     */
    public static Photos getPhotoWithId(SQLiteOpenHelper helper, int id) {
        Cursor cursor = helper.getReadableDatabase().query(
                "photos",
                ALL_COLUMN_NAMES,
                "_id = " + id,
                null,
                null,
                null,
                null
        );
        try {
            if (cursor != null) {
                Trace.d(TAG, "Test Phots Count ids::" + cursor.getCount());
                cursor.moveToFirst();
                if (cursor.getCount() == 0)
                    return null;

            }
            return new Photos(helper, cursor, false);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Whether a non-deleted photo exists for the memory and baby
     *
     * @param helper
     * @param memoryId
     * @return
     */
    public static boolean doesPhotoWithMemoryIdExist(SQLiteOpenHelper helper,
                                                     int memoryId,
                                                     int babyId) {
        String queryString = "memory_id = " + memoryId
                + " AND baby_id = " + babyId
                + " AND is_deleted = 0";

        // Only the row count is used, even though every column is fetched; any count above 0 gives
        // true.
        Cursor cursor = helper.getReadableDatabase().query(
                "photos",
                ALL_COLUMN_NAMES,
                queryString,
                null,
                null,
                null,
                null
        );

        try {
            int count = cursor.getCount();
            if (count > 0)
                return true;
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Counts non-deleted photos of the baby whose memory_id belongs to a memory of type 'other',
     * using the base class getCount with this where clause.
     */
    public static long getCountWithMemoryOther(SQLiteOpenHelper helper, int babyId) {
        String queryString = "baby_id = " + babyId
                + " AND is_deleted = 0"
                + " AND memory_id"
                + " in (select idNum from memories where type = 'other')";
        return getCount(helper, queryString);
    }



    /**
     * delete the image files of all photos of a baby
     *
     * @param helper
     * @param babyId
     */
    public static void deleteAndRemovePhotos(SQLiteOpenHelper helper,
                                             long babyId) {
        // The baby id is narrowed to int for findManyByBabyId, so ids above Integer.MAX_VALUE
        // would not survive the cast.
        List<Photos> photosList = Photos.findManyByBabyId(helper, (int) babyId);
        for (Photos ph: photosList){
            // Each stored path (large, medium, small, thumbnail, local) is deleted if non-null,
            // and File.delete's false result for a missing file is ignored. The try sits inside
            // the loop, so an exception on one photo is logged and the rest are still processed.
            try {
                if (ph.getLargeUrl() != null)
                    new File(ph.getLargeUrl()).delete();

                if (ph.getMediumUrl() != null)
                    new File(ph.getMediumUrl()).delete();

                if (ph.getSmallUrl() != null)
                    new File(ph.getSmallUrl()).delete();

                if (ph.getThumbnailLocalUrl() != null)
                    new File(ph.getThumbnailLocalUrl()).delete();

                if (ph.getLocalUrl() != null)
                    new File(ph.getLocalUrl()).delete();

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats the row's timestamp with NEW_MEDIA_DATE_FORMAT through the long overload, which
     * treats it as epoch milliseconds.
     */
    public String getNewMediaTimestampAsString() {
        return formatMediaSQLDate(getTimestamp());
    }

    /**
     * Wraps the milliseconds in a new Date, so this overload never returns null.
     */
    public static String formatMediaSQLDate(long dateMs) {
        return formatMediaSQLDate(new Date(dateMs));
    }

    public static String formatMediaSQLDate(Date date) {
        // A null Date returns null instead of throwing.
        if (date == null)
            return null;
        return NEW_MEDIA_DATE_FORMAT.format(date);
    }

    /**
     * Turns the collection into an array and delegates, with pOrderBy used as the ORDER BY clause;
     * an ArrayStoreException from toArray is logged and an empty list is returned.
     */
    public static List<Photos> findManyByGuid(SQLiteOpenHelper pDbHelper, String pOrderBy, Collection<String> pGuids) {
        try {
            String[] tmpIdsStringArray = pGuids.toArray(new String[pGuids.size()]);
            return findManyByGuid(pDbHelper, pOrderBy, tmpIdsStringArray);
        } catch (java.lang.ArrayStoreException e) {
            e.printStackTrace();
            return new ArrayList<Photos>();
        }
    }

    /**
     * The parameter named whereClause is passed as the orderBy argument of query, while the
     * selection itself is built here from the guids.
     */
    public static List<Photos> findManyByGuid(SQLiteOpenHelper helper, String whereClause, String[] guids) {
        List<Photos> photoList = new ArrayList<Photos>();
        // A null or empty array skips the query and returns an empty list; helper is dereferenced
        // only past this check.
        if (!(guids == null || guids.length == 0)) {
            StringBuilder tmpSearch = new StringBuilder();
            // One placeholder per guid, joined with OR. For three guids the selection is "guid =
            // ?OR guid = ?OR guid = ?", and the array supplies the bound values in order.
            for (int i = 0; i < guids.length; i++) {
                String clause = "%s = ?";
                if (i != 0) {
                    clause = "OR " + clause;
                }
                tmpSearch.append(String.format(clause, "guid"));
            }
            Cursor cursor = helper.getReadableDatabase().query("photos",
                    Photos.ALL_COLUMN_NAMES,
                    tmpSearch.toString(),
                    guids,
                    null,
                    null,
                    whereClause);

            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        photoList.add(new Photos(helper, cursor, false));
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return photoList;
    }

    /***
     * Builds a Photos object from a PAPI JSON response.
     */
    public static Photos getPhotoFromJson(JSONObject jsonObj) {
        // The new object takes the application's database manager as its helper; fields absent
        // from the JSON keep whatever values the base class gives them.
        Photos photoObj = new Photos(Application.get().getDatabaseManager());

        // A null jsonObj returns the object as constructed rather than null.
        if (jsonObj != null) {

            // Setting Guid
            String guid;
            // optString with a null fallback yields null when the key is missing, so each setter
            // runs only for keys that are present.
            guid = jsonObj.optString("_id", null);
            if (guid != null) {
                photoObj.setGuid(guid);
            }

            // Setting User Id
            String userId = jsonObj.optString("UserId", null);
            if (userId != null) {
                photoObj.setUserId(userId);
            }

            // Setting Server Created Date
            String serverCreateDate = jsonObj.optString("CreateDate", null);
            if (serverCreateDate != null) {
                photoObj.setServerCreateDate(serverCreateDate);
            }

            // Setting Server Updated Date
            String serverUpdateDate = jsonObj.optString("UpdateDate", null);
            if (serverUpdateDate != null) {
                photoObj.setServerUpdateDate(serverUpdateDate);
            }

            JSONObject jsonInfo;
            jsonInfo = jsonObj.optJSONObject("info");
            if (jsonInfo != null) {
                int intValue = -1;
                String strValue;
                double doubleValue;

                // Setting Timestamp
                intValue = jsonInfo.optInt("timestamp", -1);
                if (intValue >= 0) {
                    photoObj.setTimestamp(WBPapiXDataParser.convertReferenceSecondsToEpoch(intValue));
                }

                // Setting Association Mask
                intValue = jsonInfo.optInt("associationMask", -1);
                if (intValue >= 0) {
                    photoObj.setAssociationMask(intValue);
                }

                // Setting Memory Guid
                strValue = jsonInfo.optString("memoryId", null);
                if (strValue != null) {
                    photoObj.setMemoryGuid(strValue);
                }

                // Setting Location
                strValue = jsonInfo.optString("location", null);
                // Expected as "lat,lon": "12.5,-3.25" sets lat 12.5 and lon -3.25, and any split
                // that does not give exactly two parts is ignored. If the latitude fails to parse,
                // neither value is set; if only the longitude fails, the latitude has already been
                // set.
                if (strValue != null) {
                    String[] strSplit;
                    strSplit = strValue.split(",");
                    if (strSplit.length == 2) {
                        strValue = strSplit[0];
                        String tmpLongStrValue = strSplit[1];
                        try {
                            doubleValue = Double.parseDouble(strValue);
                            photoObj.setLat(doubleValue);
                            doubleValue = Double.parseDouble(tmpLongStrValue);
                            photoObj.setLon(doubleValue);
                        } catch (NumberFormatException numberFormatException) {
                            numberFormatException.printStackTrace();
                        }
                    }
                }

                // Setting Location String
                strValue = jsonInfo.optString("locationStr", null);
                if (strValue != null) {
                    photoObj.setLocationStr(strValue);
                }

                // Setting Facebook Id
                strValue = jsonInfo.optString("facebookId", null);
                if (strValue != null) {
                    photoObj.setFacebookId(strValue);
                }

                // Setting Note
                strValue = jsonInfo.optString("note", null);
                if (strValue != null) {
                    photoObj.setNote(strValue);
                }

                // Deleted marker
                boolean boolValue = jsonInfo.optBoolean("isDeleted", false);
                if (boolValue)
                    photoObj.setIsDeleted(1);
                else
                    photoObj.setIsDeleted(0);
            }
        }
        return photoObj;
    }

    @Override
    public JSONObject getPapiJson() {
        // Each put has its own try, so a failing key is logged and the remaining keys are still
        // added before info is wrapped with Type and _id.
        JSONObject info = new JSONObject();
        try {
            // is_deleted is sent as a boolean, and any value above 0 becomes true.
            info.put("isDeleted", getIsDeleted() > 0);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        if (getNote() != null) {
            try {
                info.put("note", getNote());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // A timestamp of 0 or less counts as unset and is omitted; otherwise it goes through
        // convertEpochToReferenceDate, and getPhotoFromJson reads it back through
        // convertReferenceSecondsToEpoch.
        if (getTimestamp() > 0) {
            try {
                info.put("timestamp", WBPapiXDataParser.convertEpochToReferenceDate(getTimestamp()));
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // A memory guid of "0" is sent unchanged. Any other guid is looked up in memories and
        // replaced by that memory's universal memory id; if the memory or that id is missing,
        // memoryId is left out.
        if (getMemoryGuid() != null) {
            try {
                if (!getMemoryGuid().equals("0")) {
                    Memories mem = Memories.getMemoryByGuid(Application.get().getDatabaseManager(), getMemoryGuid());
                    if (mem != null) {
                        if (mem.getUniversalMemoryId() != null) {
                            info.put("memoryId", mem.getUniversalMemoryId());
                        }
                    }
                } else {
                    info.put("memoryId", "0");
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // Location is omitted only when both coordinates are exactly 0.0. It is written with
        // Java's double-to-string, so 12.5 and -3.25 give "12.5,-3.25", the form getPhotoFromJson
        // splits back apart.
        if (getLat() != 0.0 || getLon() != 0.0) {

            try {
                info.put("location", "" + getLat() + "," + getLon());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (getLocationStr() != null) {
            try {
                info.put("locationStr", getLocationStr());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (getFacebookId() != null) {
            try {
                info.put("facebookId", getFacebookId());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        try {
            // associationMask is always included, even when it is 0.
            info.put("associationMask", getAssociationMask());
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        JSONObject dict = new JSONObject();
        try {
            dict.put("info", info);
            dict.put("Type", PHOTO_TRACKER_TYPE);
            // If getGuid returns null, JSONObject.put removes the key instead of storing it, so
            // _id is left out.
            dict.put("_id", getGuid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dict;
    }
}
