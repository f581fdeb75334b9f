/*
 * Saves nursing and diaper rows for baby 1 through the app's database manager and checks the day
 * totals computed from them, then checks the diaper-type and weight conversions used when trackers
 * are sent to and read from the PapiX server. The two helpers write rows straight to the database,
 * so each assertion rests only on the rows saved earlier in the same test.
 */
package com.beltenex.baby.tracker;

import static org.junit.Assert.assertEquals;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.managers.TrackingDataManager;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.GrowthTracker;
import com.beltenex.baby.papix.WBPapiXDataParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The rules the tracker totals and the tracker sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {

    /**
     * One minute in milliseconds, the unit of every timestamp and duration saved here.
     */
    private static final long MINUTE = 60000L;

    /**
     * Saves a right-side nursing row whose end is start plus length; the pause is stored
     * separately and subtracted by the total, and deleted is the 0/1 flag the totals filter on.
     */
    private static void nursing(long start, long length, long pause, int deleted) {
        FeedingTracker entry = new FeedingTracker(Application.get().getDatabaseManager());
        entry.setBabyId(1);
        entry.setSourceId(FeedingTracker.NURSING_RIGHT);
        entry.setFeedingStart(start);
        entry.setFeedingEnd(start + length);
        entry.setTotalPauseTime(pause);
        entry.setIsDeleted(deleted);
        entry.save();
    }

    /**
     * Saves one wet diaper for baby 1 at the given time, leaving the deleted flag at its default.
     */
    private static void diaper(long time) {
        DiaperTracker entry = new DiaperTracker(Application.get().getDatabaseManager());
        entry.setBabyId(1);
        entry.setTypeId(DiaperTracker.WET_TYPE_INT);
        entry.setDiaperTime(time);
        entry.save();
    }

    /** Today runs from 00:00:00.000 to 23:59:59.999; pauses, deleted rows and negative spans do not count. */
    @Test
    public void dayTotalsKeepTheDayBoundsAndLeaveOutPausesAndDeletedRows() {
        long midnight = TrackerUtil.getMidnight(System.currentTimeMillis()).getTime();
        // The next midnight is found by adding a calendar day rather than 24 hours, so the bound
        // stays right on days that are 23 or 25 hours long.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(midnight);
        next.add(Calendar.DAY_OF_YEAR, 1);
        long tomorrow = next.getTimeInMillis();

        // Only this row counts: 10 min minus a 2 min pause gives 8 min. The next row starts 1 ms
        // before midnight, the third is deleted, and the fourth gives 5 − 9 = −4 min, which is
        // left out rather than subtracted.
        nursing(midnight, 10 * MINUTE, 2 * MINUTE, 0);
        nursing(midnight - 1, 30 * MINUTE, 0, 0);
        nursing(midnight + 60 * MINUTE, 30 * MINUTE, 0, 1);
        nursing(midnight + 120 * MINUTE, 5 * MINUTE, 9 * MINUTE, 0);
        assertEquals(8 * MINUTE, TrackingDataManager.getTotalNursingTimeForCurrentBaby(RuntimeEnvironment.getApplication()));

        // 23:59:59.999 today counts, while exactly the next midnight and 1 ms before today's
        // midnight fall outside, so the count is 1.
        diaper(tomorrow - 1);
        diaper(tomorrow);
        diaper(midnight - 1);
        assertEquals(1, DiaperTracker.getTotalCountByBabyIdAndDayNoDeleted(
                Application.get().getDatabaseManager(), 1, System.currentTimeMillis()));
    }

    /** Diaper types are 1/2/3 in the app and "0"/"1"/"2" on the server; weights go as lbs.oz. */
    @Test
    public void papixMappingsRoundTrip() throws Exception {
        // BOTH goes out as "2", and "1" written into the same JSON comes back as DIRTY, checking
        // both directions of the mapping.
        DiaperTracker both = new DiaperTracker();
        both.setTypeId(DiaperTracker.BOTH_TYPE_INT);
        JSONObject json = both.getPapiJson();
        assertEquals("2", json.getJSONObject("info").getString("typeId"));
        json.getJSONObject("info").put("typeId", "1");
        assertEquals(DiaperTracker.DIRTY_TYPE_INT, DiaperTracker.getDiaperFromJson(json).getTypeId());

        // 7.25 lb is 7 lb 4 oz (0.25 × 16), written with the ounces as two decimal digits: 7.04.
        assertEquals(7.04, GrowthTracker.convertLbsToFractionalForm(7.25), 0.0001);
        assertEquals(7.25, WBPapiXDataParser.convertFractionalFormToLbs("7.04"), 0.0001);
        // 7.5 lb becomes 7.08 (8 oz) and parses back to 7.5, after passing through String.valueOf
        // as it would in JSON.
        assertEquals(7.5, WBPapiXDataParser.convertFractionalFormToLbs(
                String.valueOf(GrowthTracker.convertLbsToFractionalForm(7.5))), 0.0001);
    }
}
