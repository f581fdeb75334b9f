/*
 * Maps rows of the sleep_tracker table to SleepTracker objects and adds display helpers for sleep
 * length and place, day-bounded queries and conversion to and from the server JSON form. Times are
 * held on the object as epoch milliseconds. getSleepFromJson turns second-based strings into
 * milliseconds, and getPapiJson divides by 1000 on the way out. The day queries clip a timestamp
 * to its local calendar day and select rows whose sleep_start falls inside it.
 */
package com.beltenex.baby.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.base.BaseSleepTracker;
import com.beltenex.baby.papix.WBPapiXDataParser;
import com.beltenex.baby.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database Object for the sleep_tracker table.
 */
public class SleepTracker extends BaseSleepTracker {

    /**
     * Sent as the Type field of every object that getPapiJson builds.
     */
    public static final String SLEEP_TRACKER_TYPE = "sleeptracker";

    /**
     * Set only from info.serverEntryDate in getSleepFromJson; getPapiJson does not read it and
     * derives its own serverEntryDate from sleepStart.
     */
    private double serverEntryDate;

    public SleepTracker(SQLiteOpenHelper helper, Cursor cursor, boolean useCache) {
        super(helper, cursor, useCache);
    }

    /**
     * @param helper
     * @param guidRowId
     * @param createIfNotExist
     */
    public SleepTracker(SQLiteOpenHelper helper, String guidRowId, boolean createIfNotExist) {
        super(helper, guidRowId, createIfNotExist);
    }

    /**
     * @param helper
     * @param jsonObj
     * @param createIfNotExist
     */
    public SleepTracker(SQLiteOpenHelper helper, JSONObject jsonObj, boolean createIfNotExist) {
        super(helper, jsonObj, createIfNotExist);
    }

    /**
     * @param helper
     * @param id
     * @param createIfNotExist
     */
    public SleepTracker(SQLiteOpenHelper helper, long id, boolean createIfNotExist) {
        super(helper, id, createIfNotExist);

    }

    /**
     * @param helper
     */
    public SleepTracker(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * Passes a null helper to the base class; getSleepFromJson builds its trackers this way, so
     * they start with no database helper.
     */
    public SleepTracker() {
        super(null);
    }

    @Override
    protected void onBeforeDelete() {
        // Do nothing
    }

    /**
     * Uses getElapsedTime, so pauses are excluded. For example, 9,000,000 ms becomes 9000 s and
     * then 2.5 h, giving "Slept"; exactly 2 h (7,200,000 ms) is not above 2.0 and gives "Napped".
     */
    public String getSleepLengthType() {
        // whole seconds first, then hours
        float tmpDur = getElapsedTime() / 1000L / 3600.0f;
        return (tmpDur > 2.0f ? "Slept" : "Napped");
    }

    /**
     * Ids 1 to 5 map to fixed English phrases; 0, negative and unknown ids give an empty string.
     */
    public String getSleepWhereFromId() {
        int whereId = getWhereId();
        switch (whereId) {
            case 1:
                return "in Crib";
            case 2:
                return "in Bassinet";
            case 3:
                return "in Bed";
            case 4:
                return "in Stroller";
            case 5:
                return "in Car Seat";
            default:
                return "";
        }
    }

    /**
     * Same id mapping as getSleepWhereFromId, but with localized resource strings read through the
     * database manager's Context.
     */
    private String getSleepLocation() {
        int whereId = getWhereId();

        switch (whereId) {
            case 1:
                return Application.get().getDatabaseManager().getContext().getString(R.string.loc_crib);
            case 2:
                return Application.get().getDatabaseManager().getContext().getString(R.string.loc_bassinet);
            case 3:
                return Application.get().getDatabaseManager().getContext().getString(R.string.loc_bed);
            case 4:
                return Application.get().getDatabaseManager().getContext().getString(R.string.loc_stroller);
            case 5:
                return Application.get().getDatabaseManager().getContext().getString(R.string.loc_carseat);
            default:
                return "";
        }
    }

    /**
     * Raw span from start to end in milliseconds; unlike getElapsedTime, it does not subtract
     * pause time.
     */
    private long getSleepDuration() {
        return getSleepEnd() - getSleepStart();
    }

    /**
     * Returns every row of the baby whose sleep_start lies in the local calendar day of day,
     * deleted rows included, ordered by sleep_start.
     */
    public static List<SleepTracker> findSelectedDayByBabyId(SQLiteOpenHelper helper,
                                                             int selectedBabyId,
                                                             long day) {

        ArrayList<SleepTracker> sleepEvents = new ArrayList<SleepTracker>();
        // Calendar uses the default time zone: a day value at 15:30 local gives bounds of
        // 00:00:00.000 and 23:59:59.999 on that date, both inclusive. A sleep that began before
        // midnight is left out even if it ends inside the day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayStart = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        long todayEnd = cal.getTimeInMillis();

        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query("sleep_tracker",
                    ALL_COLUMN_NAMES,
                    "baby_id = " + selectedBabyId +
                            " AND sleep_start >= " + todayStart +
                            " AND sleep_start <= " + todayEnd,
                    null,
                    null,
                    null,
                    "sleep_start");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        sleepEvents.add(new SleepTracker(helper, cursor, false));
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sleepEvents;
    }

    /**
     * Sums sleep_end minus sleep_start, in milliseconds, over non-deleted rows that start in the
     * local day of day, without subtracting pauses. Two rows of 1 h and 30 min give 5,400,000, and
     * no rows give 0.
     */
    public static long getTotalDurationNoDeleted(SQLiteOpenHelper helper,
                                                 int selectedBabyId,
                                                 long day) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayStart = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        long todayEnd = cal.getTimeInMillis();

        long totalDuration = 0;
        // Ordering by entry_date has no effect on the sum.
        Cursor cursor = helper.getReadableDatabase().query("sleep_tracker",
                ALL_COLUMN_NAMES,
                "baby_id = " + selectedBabyId +
                        " AND sleep_start >= " + todayStart +
                        " AND sleep_start <= " + todayEnd
                        + " AND is_deleted = 0",
                null,
                null,
                null,
                "entry_date");

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        totalDuration = totalDuration
                                + cursor.getLong(cursor.getColumnIndex("sleep_end"))
                                - cursor.getLong(cursor.getColumnIndex("sleep_start"));
                        cursor.moveToNext();
                    }
                }

            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return totalDuration;
    }

    /**
     * End minus start minus total pause: start 0, end 3,600,000 and 600,000 ms of pause give
     * 3,000,000. The pause double is truncated to long before subtracting.
     */
    public long getElapsedTime() {
        long sleepStart = this.getSleepStart();
        long sleepEnt = this.getSleepEnd();
        long elapsedTime = sleepEnt - sleepStart - (long) this.getTotalPauseTime();
        return elapsedTime;
    }

    public void setServerEntryDate(double entryDate) {
        serverEntryDate = entryDate;
    }


    /**
     * Treats sleepStart as epoch milliseconds in the default time zone and formats its time of day
     * through DateUtil.
     */
    public String getStartTime() {
        Calendar cal = Calendar.getInstance();

        long sleepStart = this.getSleepStart();
        cal.setTimeInMillis(sleepStart);

        return DateUtil.getTimeFromCalendar(cal);
    }

    /**
     * Resolve from JSONObject to DB Object
     *
     * @param jsonObject
     * @return
     */
    public static SleepTracker getSleepFromJson(JSONObject jsonObject) {
        // Starts from a helper-less tracker; a null jsonObject returns it with only its
        // constructed values.
        SleepTracker tracker = new SleepTracker();

        if (jsonObject != null) {

            // Setting Guid
            String tmpValue;
            tmpValue = jsonObject.optString("_id", null);
            if (tmpValue != null) {
                tracker.setGuid(tmpValue);
            }

            // Setting User Id
            tmpValue = jsonObject.optString("UserId", null);
            if (tmpValue != null) {
                tracker.setUserId(tmpValue);
            }

            // Setting Server Created Date
            tmpValue = jsonObject.optString("CreateDate", null);
            if (tmpValue != null) {
                tracker.setServerCreateDate(tmpValue);
            }

            // Setting Server Updated Date
            tmpValue = jsonObject.optString("UpdateDate", null);
            if (tmpValue != null) {
                tracker.setServerUpdateDate(tmpValue);
            }

            JSONObject jsonInfo;
            jsonInfo = jsonObject.optJSONObject("info");
            if (jsonInfo != null) {
                long longValue = 0;
                int intValue = -1;
                double doubleValue = -1;

                // Setting Sleep Start
                tmpValue = jsonInfo.optString("sleepStart", null);
                if (tmpValue != null) {
                    longValue = WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong(tmpValue);
                    tracker.setSleepStart(longValue);
                }

                // Setting Sleep End
                tmpValue = jsonInfo.optString("sleepEnd", null);
                if (tmpValue != null) {
                    longValue = WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong(tmpValue);
                    tracker.setSleepEnd(longValue);
                }

                // Setting Alarm Time
                tmpValue = jsonInfo.optString("alarmTime", null);
                if (tmpValue != null) {
                    // alarmTime is parsed as a double and truncated to long with no unit scaling;
                    // getPapiJson sends the stored value back unchanged.
                    longValue = Double.valueOf(tmpValue).longValue();
                    tracker.setAlarmTime(longValue);
                }

                // Setting Where Id
                tmpValue = jsonInfo.optString("whereId", null);
                if (tmpValue != null) {
                    // A non-numeric whereId is logged and skipped, so the setter is not called.
                    try {
                        intValue = Integer.parseInt(tmpValue);
                        tracker.setWhereId(intValue);
                    } catch (NumberFormatException numberFormatException) {
                        numberFormatException.printStackTrace();
                    }
                }

                // Setting Server Entry Date
                doubleValue = jsonInfo.optDouble("serverEntryDate", -1);
                if (doubleValue >= 0) {
                    tracker.setServerEntryDate(doubleValue);
                }

                // Setting Entry Date
                tmpValue = jsonInfo.optString("entryDate", null);
                if (tmpValue != null) {
                    longValue = WBPapiXDataParser.convertSecondsDoubleStringToMillisecondsLong(tmpValue);
                    tracker.setEntryDate(longValue);
                }

                // Setting Note
                tmpValue = jsonInfo.optString("notes", null);
                if (tmpValue != null) {
                    tracker.setNotes(tmpValue);
                }

                // Setting Pause Time
                tmpValue = jsonInfo.optString("totalPauseTime", null);
                if (tmpValue != null) {
                    // Converts seconds to milliseconds, so "90" becomes 90000.0.
                    doubleValue = Double.valueOf(tmpValue) * 1000;
                    tracker.setTotalPauseTime(doubleValue);
                }

                // Deleted marker
                boolean boolValue = jsonInfo.optBoolean("isDeleted", false);
                if (boolValue) {
                    tracker.setIsDeleted(1);
                } else {
                    tracker.setIsDeleted(0);
                }
            }
        }
        return tracker;
    }

    /**
     * Resolve from Dataobject to json
     *
     * @return
     */
    @Override
    public JSONObject getPapiJson() {
        // Each field is added only when it is set (positive or non-empty); isDeleted, Type and _id
        // are always attempted, and each put has its own try so one failure does not stop the
        // rest.
        JSONObject info = new JSONObject();
        JSONObject dict = new JSONObject();

        // Zero or negative alarm times are omitted, and the stored value is sent as a string.
        if (getAlarmTime() > 0) {
            try {
                info.put("alarmTime", getAlarmTime() + "");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (getWhereId() > 0) {
            try {
                info.put("whereId", getWhereId() + "");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (getNotes() != null && !getNotes().isEmpty()) {
            try {
                info.put("notes", getNotes());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (getTotalPauseTime() > 0) {
            try {
                // Milliseconds are truncated to whole seconds, so 90,500 ms is sent as "90".
                info.put("totalPauseTime", (int) (getTotalPauseTime() / 1000) + "");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (getSleepStart() > 0) {
            try {
                // Integer division drops the milliseconds: 1,234,567 ms gives sleepStart "1234"
                // and serverEntryDate 1234.0, so serverEntryDate always mirrors sleepStart here.
                info.put("sleepStart", (getSleepStart() / 1000) + "");
                info.put("serverEntryDate", (double) (getSleepStart() / 1000));
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (getSleepEnd() > 0) {
            try {
                info.put("sleepEnd", (getSleepEnd() / 1000) + "");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (getEntryDate() > 0) {
            try {
                // entryDate is sent as whole seconds, in the same way as sleepStart.
                info.put("entryDate", (getEntryDate() / 1000) + "");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        try {
            // Any is_deleted value above 0 is sent as true.
            info.put("isDeleted", getIsDeleted() > 0);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        try {
            dict.put("info", info);
            dict.put("Type", SLEEP_TRACKER_TYPE);
            // A null guid leaves _id out, because JSONObject.put with a null value removes the
            // key.
            dict.put("_id", getGuid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dict;
    }


    @Override
    protected void onAfterDelete() {
        // Do nothing
    }

}
