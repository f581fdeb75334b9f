/*
 * Shows one day of the current baby's sleep entries in a list fragment, with a total, an email
 * report and analytics page views. onCreate loads today's entries, builds SleepDailyTotalFragment,
 * and wires TrackerTotalUIHelper for the header, title, email slot and calendar row. Dates change
 * through editor results in onActivityResult and through helper callbacks. Each change calls
 * updateEntries, which reloads the list for selectedDate and recomputes the total from the entries
 * field. requestDataFetchWithRange pulls sleep data from the server and, on success, refreshes the
 * calendar's per-day markers. On failure it shows a no-network toast.
 */
package com.beltenex.baby.tracker.sleep;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.calendar.SleepHasEntryForDay;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.managers.TrackingDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.papix.BabyPapiXCallback;
import com.beltenex.baby.papix.WBPapiXManager;
import com.beltenex.baby.tracker.AddOrEditTrackerEntryActivity;
import com.beltenex.baby.tracker.DailyTotalFragment;
import com.beltenex.baby.tracker.AdContainerHeightKeeper;
import com.beltenex.baby.tracker.TrackerTotalUIHelper;
import com.beltenex.baby.tracker.TrackerUtil;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.views.CalendarView;
import com.beltenex.core.Tracking;

import java.util.Hashtable;
import java.util.List;

/**
 * A view that shows a typical list-based, daily (24-hour) total for
 * {@link com.beltenex.baby.database.objects.SleepTracker}.  This activity
 * shows a datepicker with left/right selection and displays each
 * sleep timed-activity in the day with clickable entries to invoke
 * additional handling.
 */
public class SleepDailyTotalActivity extends BaseAdsActivity
        implements DailyTotalFragment.DailyTotalEvents<SleepTracker>,
        TrackerTotalUIHelper.TrackerTotalUIEvents,
        TrackerTotalUIHelper.TrackerTotalUIDelegate {

    /**
     * Ad settings handed to BaseAdsActivity in onCreate.
     */
    private static final String AD_SECTION = "26";
    private static final String LTOPST_AD_UNIT =  "609";


    private static final String AD_PROP =  "252319";
    private static final String AD_SIZE = "1006";
    private static final String AD_SUPER_CENTER = "0";

    private static final String SLEEP_SUPER_CENTER_NAME = "app-bby-sleep";



    private Babies currentBaby;
    private SleepDailyTotalFragment listFragment;
    private TrackerTotalUIHelper trackerTotalUIHelper;

    /**
     * The day being shown, in milliseconds. It starts at the current time and is replaced by
     * editor results and by requestDataUpdate.
     */
    private long selectedDate;
    /**
     * The entries for selectedDate. getTotalElapsedTime and getEmailMessage both read this field,
     * so it must be reloaded whenever selectedDate changes.
     */
    private List<SleepTracker> entries;
    private AdContainerHeightKeeper adContainerHeightKeeper;
    /**
     * Kept so that a later message can replace the text of the toast already shown instead of
     * stacking a new one.
     */
    private Toast lastToast;

    /**
     * These templates hold a "%" that onCalendarShown replaces and writes back. After the first
     * call no "%" remains, and later calls reuse the filled-in strings.
     */
    private String mPageName = "beltenex.com/app-bby-%/sesngrid";
    private String mSection = "app-bby-%";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ad setup goes through the base class before any layout is set.
        super.onCreate(savedInstanceState, LTOPST_AD_UNIT, AD_SECTION, AD_SUPER_CENTER, AD_SIZE, AdType.BANNER_AD, AD_PROP, 0, 0);
        setContentView(R.layout.total_root);

        // A current baby is assumed here, since its write access is read on the next lines without
        // a null check.
        currentBaby = BabyDataManager.getCurrentBaby(this);
        selectedDate = DateUtil.getNowInMillis();
        entries = TrackingDataManager.getCurrentBabySleepingEntries(this, selectedDate);

        listFragment = new SleepDailyTotalFragment();
        listFragment.setHasWriteAccess(currentBaby.hasWriteAccess());
        listFragment.setEntries(entries);
        listFragment.setEvents(this);
        // The total is summed from the entries loaded above, so entries must be assigned before
        // this call.
        listFragment.setTotalString("Sleep Total", DateUtil.convertMillisecondsToDisplayString(getTotalElapsedTime()));

        // configureUIHelper must run after listFragment exists, because it passes the fragment to
        // the helper. It must also run before updateDate, which calls into the helper.
        configureUIHelper();
        updateDate();


        getSupportFragmentManager().beginTransaction()
                .replace(R.id.total_root_fragment_root, listFragment)
                .commit();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The height keeper is rebuilt from the current views on each resume. The ad callbacks
        // check it for null because it does not exist before the first resume.
        adContainerHeightKeeper = new AdContainerHeightKeeper(findViewById(R.id.total_root_ad_root), findViewById(R.id.ad));
        firePageView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper sees every result before the branches below.
        trackerTotalUIHelper.onActivityResult(this, requestCode, resultCode, data);

        // 1007 is the request code requestEdit uses to open the editor.
        if(requestCode == 1007)
        {
            if (data != null)
            {
                // A missing extra reads as -1 and fails the >= 0 test, so the current date is
                // kept.
                long selectedDateTemp = data.getLongExtra("SelectedDate", -1L);
                if (selectedDateTemp >= 0)
                {
                    selectedDate = selectedDateTemp;
                }
            }

            // The header and list refresh even when data is null, so an edit made without a date
            // still shows up. handleEntryAdded receives data as is, including null.
            updateDate();
            updateEntries();

            lastToast = TrackerUtil.handleEntryAdded(this, data, lastToast);
        }
        else if(1006 == requestCode)
        {
            if(data != null && data.getExtras() != null)
            {
                // This branch reads a different key, "Selected Date" with a space. getLong returns
                // 0 when the key is absent, so the date-unchanged case is the zero check below.
                long date = data.getExtras().getLong("Selected Date");

                if(date != 0)
                {
                    //set the date
                    this.selectedDate = date;

                    //refresh the view
                    updateDate();
                    updateEntries();
                }
            }
        }
        else if(requestCode == 1014)
        {
            // Reloads the list for the same date and leaves selectedDate unchanged.
            updateEntries();
        }
    }

    private void updateDate()
    {
        // Only the helper's date display changes here; the list is reloaded separately by
        // updateEntries.
        trackerTotalUIHelper.updateDate(selectedDate);
    }

    private void configureUIHelper()
    {
        // The helper is registered as both events listener and delegate to this activity, and is
        // given the list fragment and the ids of the header and fragment containers.
        trackerTotalUIHelper = new TrackerTotalUIHelper(this,
                currentBaby,
                R.id.total_root_header,
                R.id.total_root_fragment_root,
                getSupportFragmentManager());
        trackerTotalUIHelper.setTrackerTotalEvents(this);
        trackerTotalUIHelper.setTrackerDelegate(this);
        trackerTotalUIHelper.setFragment(listFragment);

        // The right-hand header slot opens the email report.
        trackerTotalUIHelper.configureRightUtilitySlot(this,
                (RelativeLayout) findViewById(R.id.total_root_header),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEmailClicked();
                    }
                });
        trackerTotalUIHelper.configureTitle((TextView)findViewById(R.id.total_root_title),
                "Sleep Entries");

        trackerTotalUIHelper.configureCalendarRow(this,
                (RelativeLayout)findViewById(R.id.total_root_header_calendar_row));
    }

    private void updateEntries()
    {
        // The current baby is re-read as well, so both the write access and the name used in the
        // email follow any change of baby.
        currentBaby = BabyDataManager.getCurrentBaby(this);
        entries = TrackingDataManager.getCurrentBabySleepingEntries(this, selectedDate);
        // entries is assigned before getTotalElapsedTime runs, because that method sums this
        // field.
        listFragment.setEntries(entries);
        listFragment.setHasWriteAccess(currentBaby.hasWriteAccess());
        listFragment.setTotalString("Sleep Total", DateUtil.convertMillisecondsToDisplayString(getTotalElapsedTime()));
    }

    private long getTotalElapsedTime()
    {
        // Sums each entry's getElapsedTime, and an empty day gives 0. For example, entries of
        // 1,800,000 ms and 5,400,000 ms total 7,200,000 ms, which is two hours.
        long time = 0;
        for(SleepTracker tracker : entries)
        {
            time = time + tracker.getElapsedTime();
        }

        return time;
    }

    /**
     * Click method supplied to the email icon above the list.
     */
    private void onEmailClicked()
    {
        // The prop20 value goes into the application-wide beacon, then a page view is tracked.
        // After that the chooser opens with an empty recipient, a subject of the form "<day>:
        // Sleep Report" and the HTML body from getEmailMessage.
        Hashtable<String, String> chPropsHash = new Hashtable<String,String>(); // empty hashtable for user data
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-sleep/dailyrept_bby-st-email_email");
        chPropsHash.put("pageName", "beltenex.com/app-bby-sleep/reportemail"); // set dynamic page name
        chPropsHash.put("prop37", "app-bby-sleep");

        Tracking.getInstance(this).OmnitureTrackingPage(chPropsHash);

        BabyUtils.launchEmailChooser(this, "", DateUtil.getStringFromDay(selectedDate) + ": Sleep Report", getEmailMessage());
    }

    /**
     * Obtains the email message to send
     */
    private String getEmailMessage()
    {
        // mid collects one bulleted HTML item per entry, and out wraps those items with the title
        // and the day's total.
        StringBuilder mid = new StringBuilder();
        StringBuilder out = new StringBuilder();

        int count = 1;
        for(SleepTracker tracker : entries)
        {

            // get total sleep time in x hr x min format
            long totalTimeElapsedInMs = tracker.getSleepEnd() - tracker.getSleepStart() - (long) tracker.getTotalPauseTime();
            // Each entry's duration is end minus start minus pause time. For example, 10:00 to
            // 13:00 with a 30-minute pause gives 9,000,000 ms, which exceeds 7,200,000 and reads
            // "Slept". Exactly two hours reads "Napped", because the test is strict.
            String totalTimeElapsedStr = TrackerUtil.getDurationString(totalTimeElapsedInMs);

            // determine if nap or slept based on 2 hours
            String sleptStr = totalTimeElapsedInMs> 7200000L ? "Slept" : "Napped";

            // if a where from given, add it in for report email
            String whereFrom = tracker.getSleepWhereFromId();
            // getSleepWhereFromId must not return null here, because equals is called on it. An
            // empty value leaves the where-from word out of the line.
            if(!whereFrom.equals(""))
            {
                // add html space here: &nbsp;
                // add in bullet point with decimal representation: &#8226;
                mid.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Entry #" + count + ": " + sleptStr + " " + totalTimeElapsedStr + " " +
                        whereFrom + " from: " +  DateUtil.getDateTimeFromDate(tracker.getSleepStart()) + " to " +
                        DateUtil.getDateTimeFromDate(tracker.getSleepEnd()) + "<br>");
            }
            else
            {
                mid.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Entry #" + count + ": " + sleptStr + " " + totalTimeElapsedStr +
                        " from: " +  DateUtil.getDateTimeFromDate(tracker.getSleepStart()) + " to " +
                        DateUtil.getDateTimeFromDate(tracker.getSleepEnd()) + "<br>");
            }

            // print out note if there is one
            if(tracker.getNotes() == null || tracker.getNotes().trim().equals("")) {
                // The double break separates entries whether or not there is a note. Notes are
                // trimmed only for the emptiness test and are appended untrimmed.
                mid.append("<br><br>");
            }
            else
            {
                mid.append("Notes: " + tracker.getNotes() + "<br><br>");
            }

            // Entries are numbered from 1 in list order.
            count++;
        }

        // header below includes summary line with total sleep time for the day
        out.append("<html><body><table border=\"0\" align=\"left\">" +
                "<font color=\"Black\"><b>Sleep Report for " + DateUtil.getStringFromDay(selectedDate) + "</font><br></b> " +
                currentBaby.getDisplayScreenName() + " slept for a total of " + TrackerUtil.getDurationString(getTotalElapsedTime()) + "</b><br><br>" +
                "<td><ul>" + mid.toString() + "</ul></td></table></body></html>");

        // trimToSize only shrinks the builders' capacity and leaves the returned text unchanged.
        mid.trimToSize();
        out.trimToSize();

        return out.toString();
    }

    @Override
    public void requestEdit(SleepTracker item) {
        // The editor receives the baby id as a string plus the existing entry. It is started with
        // request code 1007, so onActivityResult reloads the day when it returns.
        if(TrackerUtil.hasPermissionToEdit(this, currentBaby, item))
        {
            Intent intent = new Intent(this, AddOrEditTrackerEntryActivity.class);

            Hashtable<String, String> chPropsHash = new Hashtable<String,String>(); // empty hashtable for user data
            chPropsHash.put("prop20", "beltenex.com/app-bby-sleep/profile_bby-st-edt");
            Application.get().setmBeacon(chPropsHash);

            AddOrEditTrackerEntryActivity.passExistingSleepEntryData(intent, "" + currentBaby.getId(), item);

            startActivityForResult(intent, 1007);
        }
        else
        {
            // When editing is refused, the denial text is shown through the reused toast.
            String msg = TrackerUtil.getEditAccessDeniedString(this, currentBaby, item);
            if (lastToast != null) {
                lastToast.setText(msg);
            }
            else {
                lastToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            }
            lastToast.show();
        }
    }

    @Override
    public void requestPageView(int index) {
        // The fragment's page index is forwarded and sent as prop9.
        fireScrollPageView(index);
    }

    private void firePageView()
    {
        Hashtable<String,String> chPropsHash = new Hashtable<String,String>(); // empty hashtable for user data
        chPropsHash.put("pageName", "beltenex.com/app-bby-sleep/dailyrept"); // set dynamic page name
        chPropsHash.put("prop37", "app-bby-sleep");
        // This page view fires on every onResume, not only when the activity is first created.
        Tracking.getInstance(this).OmnitureTrackingPage(chPropsHash);
    }

    private void fireScrollPageView(int intCount)
    {
        // prop20 becomes the last page viewed with "_pg-n-swipe" appended, and is written into the
        // shared beacon before the page view is tracked.
        String mLastViewed = Application.get().getLastPageViewed();
        Application.get().getmBeacon().put("prop20", mLastViewed+"_pg-n-swipe");
        Hashtable<String,String> chPropsHash = new Hashtable<String,String>(); // empty hashtable for user data
        chPropsHash.put("pageName", "beltenex.com/app-bby-sleep/dailyrept"); // set dynamic page name
        chPropsHash.put("prop37", "app-bby-sleep");
        chPropsHash.put("prop9",intCount+"");
        Tracking.getInstance(this).OmnitureTrackingPage(chPropsHash);
    }


    @Override
    protected void onAdsVisible()
    {
        // View changes are posted to the UI thread. adContainerHeightKeeper is null until the first onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adContainerHeightKeeper != null)
                {
                    adContainerHeightKeeper.onAdsVisible();
                }
            }
        });
    }

    @Override
    protected void onAdsGone()
    {
        // Like onAdsVisible, this posts to the UI thread and skips the call until onResume has
        // created the keeper.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adContainerHeightKeeper != null)
                {
                    adContainerHeightKeeper.onAdsGone();
                }
            }
        });
    }

    @Override
    protected void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }

    @Override
    public void requestDataUpdate(long date) {
        // This reloads the list and the total for the new date. The header is not updated here.
        selectedDate = date;
        updateEntries();
    }

    @Override
    public void onDayClicked(long date) {
        // set dynamic page name
        Hashtable<String,String> chPropsHash2 = new Hashtable<String,String>();
        chPropsHash2.put("pageName", "beltenex.com/app-bby-sleep/dailyrept");
        chPropsHash2.put("prop37", "app-bby-sleep");

        // set omniture info
        Hashtable<String, String> chPropsHash1 = new Hashtable<String, String>();
        // This produces "beltenex.com/app-bby-sleep/sesngrid_bby-st-entlst".
        String prop20 = String.format("beltenex.com/app-bby-%s/sesngrid_bby-%s-entlst", "sleep", "st");
        chPropsHash1.put("prop20", prop20);
        // The entry-list prop20 is stored in the beacon, then the daily report page view is
        // tracked.
        Application.get().setmBeacon(chPropsHash1);

        Tracking.getInstance(this).OmnitureTrackingPage(chPropsHash2);
    }

    @Override
    public void onCalendarShown() {
        // An ad-hoc event records that the calendar was opened, then a page view is sent with the
        // filled-in page name and section.
        Hashtable<String, String> chPropsHash2 = new Hashtable<String, String>();
        String prop20err = "beltenex.com/app-bby-sleep/dailyrept_bby-st-cal";
        chPropsHash2.put("prop20", prop20err);
        Tracking.getInstance(this).OmnitureTrackingAdHoc(chPropsHash2);

        // set dynamic page name
        Hashtable<String,String> chPropsHash1 = new Hashtable<String,String>();

        mPageName = mPageName.replace("%", "sleep");
        mSection = mSection.replace("%", "sleep");

        chPropsHash1.put("pageName", mPageName);
        chPropsHash1.put("prop37", mSection);

        Tracking.getInstance(this).OmnitureTrackingPage(chPropsHash1);
    }

    @Override
    public void requestDataFetchWithRange(long fromDate, long toDate) {
        WBPapiXManager manager = WBPapiXManager.getInstance(this);
        // The server call takes seconds, so both bounds are divided by 1000 with integer division.
        // For example, 1,500 ms becomes 1. Whatever comes back, the callback passes only the
        // success flag on.
        manager.getSleepTrackerData(BabyDataManager.getCurrentBaby(this), fromDate / 1000L, toDate / 1000, new BabyPapiXCallback () {

            @Override
            public void onResult(boolean success, Object response, int code) {
                handleServerUpdate(success);
            }
        });
    }

    private void handleServerUpdate(boolean success)
    {
        // On success, a new SleepHasEntryForDay is handed to the calendar and the calendar is
        // redrawn, so its day markers include the fetched data.
        if(success)
        {
            trackerTotalUIHelper.getCalendarFragment().setCalendarViewHasEntryForDay(getNewEntryForDay());
            trackerTotalUIHelper.getCalendarFragment().refreshUI();
        }
        else
        {
            // On failure, the no-network text goes through the same reuse-or-create toast logic as
            // requestEdit.
            String msg = getString(R.string.no_network);
            if(lastToast != null)
            {
                lastToast.setText(msg);
            }
            else
            {
                lastToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            }
            lastToast.show();
        }
    }


    @Override
    public CalendarView.CalendarViewHasEntryForDay getNewEntryForDay() {
        // Each call returns a new instance bound to this activity.
        return new SleepHasEntryForDay(this);
    }
}
