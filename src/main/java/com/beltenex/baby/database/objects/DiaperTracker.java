/*
 * Models a diaper-change entry for one baby, typed wet, dirty or both, and connects it to local
 * storage and to PAPI. Static finders query diaper_tracker by baby, either for one calendar day in
 * the device time zone or over all time, and a counter applies the same day range while skipping
 * deleted entries. getDiaperFromJson parses a PAPI object whose times are seconds, while
 * getPapiJson and getTypeIdForPapix write one back, shifting type ids between the app's 1 to 3 and
 * PAPI's 0 to 2.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.database.objects.base.BaseDiaperTracker;
import com.beltenex.baby.papix.WBPapiXDataParser;
import com.beltenex.baby.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diaper tracker entries
 */
public class DiaperTracker extends BaseDiaperTracker {
    // Data type of this object when communicating with PAPI
    public static final String PAPI_DIAPER_TRACKER_TYPE = "diapertracker";
    // Display text of the "wet" type
    public static String WET_TYPE = "Wet";
    // Display text of the "dirty" type
    public static String DIRTY_TYPE = "Dirty";
    // Display text of the "both" type
    public static String BOTH_TYPE = "Both";
    // These values refer to the typeId field
    public static final int WET_TYPE_INT = 1;
    public static final int DIRTY_TYPE_INT = 2;
    public static final int BOTH_TYPE_INT =3;
    // What server returns for entry date
    private double serverEntryDate;


    public DiaperTracker(SQLiteOpenHelper openHelper, Cursor fromCursor, boolean getReferences) {
        super(openHelper, fromCursor, getReferences);
    }

    public DiaperTracker(SQLiteOpenHelper openHelper, String withGuid, boolean getReferences) {
        super(openHelper, withGuid, getReferences);
    }

    public DiaperTracker(SQLiteOpenHelper openHelper, JSONObject json, boolean getReferences) {
        super(openHelper, json, getReferences);
    }

    public DiaperTracker(SQLiteOpenHelper openHelper, long withId, boolean getReferences) {
        super(openHelper, withId, getReferences);
    }

    public DiaperTracker(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    @Override
    protected void onBeforeDelete() {

    }

    @Override
    protected void onAfterDelete() {

    }

    /**
     * Passes a null helper to the base class; getDiaperFromJson builds entries this way.
     */
    public DiaperTracker(){
        super(null);
    }

    // Get time of the diaper entry as a string
    public String getTime(){
        // The diaper time is read as epoch milliseconds and placed in the device's default time
        // zone before DateUtil formats it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDiaperTime());
        return DateUtil.getTimeFromCalendar(calendar);
    }

    // Get the type of the entry as a string
    public String getDiaperType(){
        // A type id outside 1 to 3 gives an empty string.
        String type = "";
        final int typeInt = getTypeId();
        switch (typeInt){
            case WET_TYPE_INT:
                type = WET_TYPE;
                break;
            case DIRTY_TYPE_INT:
                type = DIRTY_TYPE;
                break;
            case BOTH_TYPE_INT:
                type = BOTH_TYPE;
                break;
        }
        return type;
    }

    public static List<DiaperTracker> findSelectedDayByBabyId(final SQLiteOpenHelper openHelper, final int babyId, long selectedDate){
        List<DiaperTracker> diaperTrackerList = new ArrayList<DiaperTracker>();
        Cursor cursor = null;
        // Day bounds are local: for a selectedDate at 15:30, startTime is that day's 00:00:00.000
        // and endTime its 23:59:59.999, and both ends are inclusive in the query.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTime = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long endTime = calendar.getTimeInMillis();
        try {
            // babyId and the bounds are numbers joined into the selection text. Deleted entries
            // are included, unlike in getTotalCountByBabyIdAndDayNoDeleted, and rows come back by
            // entry_date ascending, not by diaper_time.
            cursor = openHelper.getReadableDatabase().query(
                    "diaper_tracker",
                    ALL_COLUMN_NAMES,
                    "baby_id = " + babyId +
                            " AND diaper_time >= " + startTime +
                            " AND diaper_time <= " + endTime,
                    null,
                    null,
                    null,
                    "entry_date"
            );
            // moveToFirst returns false when there are no rows, leaving the list empty.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    diaperTrackerList.add(
                            new DiaperTracker(
                                    openHelper,
                                    cursor,
                                    false
                            )
                    );
                    cursor.moveToNext();
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return diaperTrackerList;
    }

    public static List<DiaperTracker> findEntriesByBabyId(final SQLiteOpenHelper openHelper, final int babyId) {
        List<DiaperTracker> diaperTrackerList = new ArrayList<DiaperTracker>();
        Cursor cursor  = null;
        try {
            // Returns every entry for the baby, deleted ones too, newest diaper_time first.
            cursor = openHelper.getReadableDatabase().query(
                    "diaper_tracker",
                    ALL_COLUMN_NAMES,
                    "baby_id = " + babyId,
                    null,
                    null,
                    null,
                    "diaper_time DESC"
            );
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    diaperTrackerList.add(
                            new DiaperTracker(
                                    openHelper,
                                    cursor,
                                    false
                            )
                    );
                    cursor.moveToNext();
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return diaperTrackerList;
    }

    /**
     * Get number of diaper changes on the selected day, excluding deleted entries.
     * @param openHelper
     * @param babyId
     * @param selectedDate
     * @return amount of diaper changes
     */
    public static int getTotalCountByBabyIdAndDayNoDeleted(final SQLiteOpenHelper openHelper, final int babyId, long selectedDate) {

        // Same local day range as findSelectedDayByBabyId, so the count equals that list's size
        // minus its deleted rows.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTime = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long endTime = calendar.getTimeInMillis();
        
        Cursor cursor = null;
        try {
            cursor = openHelper.getReadableDatabase().query(
                    "diaper_tracker",
                    ALL_COLUMN_NAMES,
                    "baby_id = " + babyId +
                            " AND diaper_time >= " + startTime +
                            " AND diaper_time <= " + endTime +
                            " AND is_deleted = " + 0, // Not deleted
                    null,
                    null,
                    null,
                    "entry_date"
            );
            if (cursor != null) {
                // Only the row count is used, so the ordering has no effect; the value is read
                // before finally closes the cursor.
                return cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    public void setServerEntryDate(double entryDate) {
        this.serverEntryDate = entryDate;
    }

    public double getServerEntryDate() {
        return serverEntryDate;
    }

    public static DiaperTracker getDiaperFromJson(JSONObject jsonObject){
        // Fields absent from the JSON keep whatever the null-helper constructor gives them.
        DiaperTracker diaper = new DiaperTracker();
        if (jsonObject != null) {
            String guid = jsonObject.optString("_id", null);
            if (guid != null) {
                diaper.setGuid(guid);
            }
            final String userId = jsonObject.optString("UserId", null);
            if (userId != null) {
                diaper.setUserId(userId);
            }
            String serverCreated = jsonObject.optString(
                    "CreateDate", null);
            if (serverCreated != null) {
                diaper.setServerCreateDate(serverCreated);
            }
            String serverUpdated = jsonObject.optString("UpdateDate",
                    null);
            if (serverUpdated != null) {
                diaper.setServerUpdateDate(serverUpdated);
            }
            JSONObject info = jsonObject.optJSONObject("info");
            if (info != null) {
                String diaperTime = info.optString("diaperTime", null);
                if (diaperTime != null) {
                    // diaperTime and entryDate arrive as seconds strings and are turned into
                    // milliseconds by WBPapiXDataParser.
                    diaper.setDiaperTime(WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong
                            (diaperTime));
                }
                // Only a non-negative value is stored; a missing key yields -1 and leaves the
                // field at 0.0.
                double serverEntryDate = info.optDouble("serverEntryDate", -1);
                if (serverEntryDate >= 0) {
                    diaper.setServerEntryDate(serverEntryDate);
                }
                // A PAPI typeId matching none of the branches, such as 3, leaves the type id
                // unset; the app constants here are compared as raw PAPI numbers.
                int typeId = info.optInt("typeId", -1);
                // PAPI type ids are one lower than the app's; a missing type means wet
                if (typeId == -1 || typeId == 0) {
                    diaper.setTypeId(WET_TYPE_INT);
                } else if (typeId == WET_TYPE_INT){
                    diaper.setTypeId(DIRTY_TYPE_INT);
                } else if (typeId == DIRTY_TYPE_INT) {
                    diaper.setTypeId(BOTH_TYPE_INT);
                }
                String notes = info.optString("notes", null);
                if (notes != null) {
                    diaper.setNotes(notes);
                }
                String entryDate = info.optString("entryDate", null);
                if (entryDate != null) {
                    diaper.setEntryDate(WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong
                            (entryDate));
                }
                // A missing isDeleted counts as not deleted, stored as 0; true is stored as 1.
                boolean isDeleted = info.optBoolean("isDeleted", false);
                // If deleted
                if (isDeleted) {
                    diaper.setIsDeleted(1);
                } else {
                    diaper.setIsDeleted(0);
                }
            }

        }
        return diaper;
    }

    @Override
    public JSONObject getPapiJson() {
        // Each put has its own try, so one failure does not skip the rest; an unknown type or a
        // non-positive date leaves that key out, and org.json drops the notes key when getNotes
        // returns null.
        JSONObject objectToReturn = new JSONObject();
        JSONObject subObject = new JSONObject();
        try {
            final String typeIdForPapix = getTypeIdForPapix();
            if (typeIdForPapix != null) {
                subObject.put("typeId", typeIdForPapix);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            subObject.put("notes", getNotes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (getEntryDate() > 0) {
                // Milliseconds are divided in long arithmetic and sent as a string of whole
                // seconds, e.g. 1234567 becomes "1234".
                subObject.put("entryDate", "" + getEntryDate() / 1000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (getDiaperTime() > 0) {
                subObject.put("diaperTime", "" + getDiaperTime() / 1000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Derived from the diaper time, not from the serverEntryDate field; the long division
            // happens before boxing, so 1500 ms becomes 1.0.
            subObject.put("serverEntryDate", Double.valueOf(getDiaperTime() / 1000));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            subObject.put("isDeleted", getIsDeleted() > 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            objectToReturn.put("info", subObject);
            objectToReturn.put("Type", PAPI_DIAPER_TRACKER_TYPE);
            objectToReturn.put("_id", getGuid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objectToReturn;
    }

    // Maps the app's type id to the type id used on PAPI
    public String getTypeIdForPapix() {
        // Inverse of the mapping in getDiaperFromJson; any other type id returns null, which
        // getPapiJson treats as no typeId.
        String typeIdString = null;
        final int typeInt = getTypeId();
        switch (typeInt){
            case WET_TYPE_INT:
                // 0 on Papix == Wet on app
                typeIdString = "0";
                break;
            case DIRTY_TYPE_INT:
                // 1 on Papix == Dirty on app
                typeIdString = "1";
                break;
            case BOTH_TYPE_INT:
                // 2 on Papix == Both on app
                typeIdString = "2";
                break;
        }
        return typeIdString;
    }
}
