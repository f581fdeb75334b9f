/*
 * Shows one day's diaper entries for the current baby in a list, with a calendar header for
 * picking the day and a button that emails a daily report. The shared selectedDate drives
 * everything: onCreate starts it at now, and calendar picks, returns from child screens and helper
 * callbacks change it, then updateEntries reloads the list from the local store for that day.
 * TrackerTotalUIHelper owns the header and calendar and calls back through the event and delegate
 * interfaces. A server fetch for a date range only refreshes the calendar's per-day markers.
 * Analytics page views and beacons are sent on resume, calendar use, scrolling, editing and
 * emailing.
 */
package com.beltenex.baby.tracker.diaper;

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
import com.beltenex.baby.calendar.DiaperHasEntryForDay;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.managers.TrackingDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DiaperTracker;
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

public class DiaperDailyTotalActivity  extends BaseAdsActivity
                                       implements     DailyTotalFragment.DailyTotalEvents<DiaperTracker>,
                                                      TrackerTotalUIHelper.TrackerTotalUIEvents,
                                                      TrackerTotalUIHelper.TrackerTotalUIDelegate
{
    /**
     * Created in onCreate before configureUIHelper, because the helper is given this fragment and
     * later callbacks push reloaded entries into it.
     */
    private DailyTotalFragment      listFragment;
    /**
     * The entries for selectedDate; both the list and the email report read this list, so it is
     * replaced on every reload.
     */
    private List<DiaperTracker>     entries;
    private Babies                  currentBaby;
    private TrackerTotalUIHelper    trackerTotalUIHelper;
    /**
     * One toast is kept and reused so that repeated messages update the visible toast rather than
     * queueing new ones.
     */
    private Toast                   lastToast;

    /**
     * Milliseconds, the same unit the data manager and date utilities are given.
     */
    private long                    selectedDate;

    /**
     * The "%" is filled in the first time onCalendarShown runs.
     */
    private String                  mPageName = "beltenex.com/app-bby-%/sesngrid";
    private String                  mSection  = "app-bby-%";

    private static final String   AD_SECTION     = "25";

    private AdContainerHeightKeeper adContainerHeightKeeper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes this screen's ad settings to the base ad activity before any layout is set.
        super.onCreate(savedInstanceState,
                "609",
                AD_SECTION,
                "0",
                "1006",
                AdType.BANNER_AD,
                "252319",
                0,
                0);
        setContentView(R.layout.total_root);
        currentBaby = BabyDataManager.getCurrentBaby(this);

        selectedDate = DateUtil.getNowInMillis();

        entries     = TrackingDataManager.getCurrentBabyDiaperEntries(this, selectedDate);

        listFragment = new DiaperDailyTotalFragment();
        listFragment.setEntries(entries);
        listFragment.setHasWriteAccess(currentBaby.hasWriteAccess());
        listFragment.setEvents(this);
        listFragment.setTotalString("Diaper Total", getDiaperCount());

        // Must follow creation of listFragment, which the helper is given, and must precede
        // updateDate, which calls into the helper.
        configureUIHelper();
        updateDate();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.total_root_fragment_root, listFragment)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a child screen also records a page view.
        firePageView();
        // Rebuilt on each resume; the ad callbacks skip it while it is still null before the first
        // resume.
        adContainerHeightKeeper = new AdContainerHeightKeeper(findViewById(R.id.total_root_ad_root), findViewById(R.id.ad));
    }

    private String getDiaperCount() {
        // A null list counts as "0" so the fragment's total label always gets a number.
        return (entries != null) ? "" + entries.size() : "0";
    }

    private void updateEntries() {
        // The baby is reloaded too, so write access reflects any change made on another screen.
        currentBaby = BabyDataManager.getCurrentBaby(this);
        entries = TrackingDataManager.getCurrentBabyDiaperEntries(this, selectedDate);
        listFragment.setEntries(entries);
        listFragment.setHasWriteAccess(currentBaby.hasWriteAccess());
        listFragment.setTotalString("Diaper Total", getDiaperCount());
    }

    private void configureUIHelper() {
        trackerTotalUIHelper = new TrackerTotalUIHelper(this, currentBaby, R.id.total_root_header, R.id.total_root_fragment_root, getSupportFragmentManager());
        trackerTotalUIHelper.setTrackerTotalEvents(this);
        trackerTotalUIHelper.setTrackerDelegate(this);
        trackerTotalUIHelper.setFragment(listFragment);
        trackerTotalUIHelper.configureRightUtilitySlot(this,
                (RelativeLayout) findViewById(R.id.total_root_header),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEmailClicked();
                    }
                });
        trackerTotalUIHelper.configureTitle((TextView) findViewById(R.id.total_root_title), "Diaper Entries");
        trackerTotalUIHelper.configureCalendarRow(this, (RelativeLayout) findViewById(R.id.total_root_header_calendar_row));
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The helper sees every result first, then this screen handles its own request codes.
		trackerTotalUIHelper.onActivityResult(this, requestCode, resultCode, data);
		// 1007: returned from the add/edit entry screen
		if (requestCode == 1007) {
            if (data != null) {
                // A missing extra gives -1, so the current date is kept unless a non-negative date
                // came back.
                long selectedDate = data.getLongExtra("SelectedDate", -1);
                if (selectedDate >= 0) {
                    this.selectedDate = selectedDate;
                }
            }
            // The header and list refresh even when no data came back, so an edit made on the same
            // day still shows.
            updateDate();
            updateEntries();
            lastToast = TrackerUtil.handleEntryAdded(this, data, lastToast);
        } else if (requestCode == 1006) {
            if (data != null && data.getExtras() != null) {
            	// This key differs from the one in the 1007 branch; zero means no date was
            	// returned, and then nothing is refreshed.
            	long selectedDate = data.getExtras().getLong("Selected Date");
            	if (selectedDate != 0) {
            		this.selectedDate = selectedDate;
            		updateDate();
            		updateEntries();
            	}
            }
        } else if (requestCode == 1014) {
        	// Only the entries are reloaded here; the selected date and header stay as they are.
        	updateEntries();
        }
	}

    private void updateDate() {
        trackerTotalUIHelper.updateDate(selectedDate);
    }

    private void onEmailClicked() {
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-diaper/dailyrept_bby-dp-email_email");
        final Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("pageName", "beltenex.com/app-bby-diaper/reportemail");
        params.put("prop37", "app-bby-diaper");
        Tracking.getInstance(this).OmnitureTrackingPage(params);
        // The subject is the formatted selected day followed by ": Diaper Report", and the body is
        // the HTML built from the current entries.
        BabyUtils.launchEmailChooser(this, "", DateUtil.getStringFromDay(selectedDate) + ": Diaper Report", getDiaperEmail(entries));
    }

    /**
     * Builds the HTML body: a heading with the day, the total count of entries, then one bullet
     * per entry with its type and time, followed by its notes or blank lines.
     */
    private String getDiaperEmail(List<DiaperTracker> entries) {

        StringBuilder sbUrine = new StringBuilder();

        // The counter advances for every entry, including those skipped for an empty type, so
        // numbers can jump; types "Wet", "", "Dirty" give Session #1 and Session #3.
        int i = 1;
        for (DiaperTracker entry : entries) {
            String diaperType = entry.getDiaperType();
            if (!diaperType.equals("")) {
                sbUrine.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Session #").append(i).append(": ")
                        .append(diaperType).append(" diaper at ")
                        .append(DateUtil.getDateTimeFromDate(entry.getDiaperTime()))
                        .append("<br>");
            }
            // Each entry still adds line breaks or a notes line, even when its type line was
            // skipped.
            if (entry.getNotes() == null || entry.getNotes().trim().equals("")) {
                sbUrine.append("<br><br>");
            } else {
                sbUrine.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Notes: ").append(entry.getNotes()).append("<br><br>");
            }
            i++;
        }

        return "<html><body>"
                + "<table border=\"0\" align=\"left\">"
                + "<font color=\"Black\"><b>" + "Daily Report for " + DateUtil.getStringFromDay(selectedDate) + "</font></b>"
                + "<br><br></br> "
                + currentBaby.getDisplayScreenName() + " had a total of " + entries.size() + " diaper changes.<br><br>"
                + "<td>"
                + "<ul>"
                + sbUrine.toString()
                + "</ul></td>"
                + "</table>"
                + "</body></html>";
    }

    @Override
    public void requestEdit(DiaperTracker entry) {
        // Opens the editor only when the baby's access rules allow editing this entry; otherwise a
        // denial message is shown.
        if (TrackerUtil.hasPermissionToEdit(this, currentBaby, entry)) {
            Intent editIntent = new Intent(this, AddOrEditTrackerEntryActivity.class);

            Hashtable<String, String> beacon = new Hashtable<String, String>();
            beacon.put("prop20", "beltenex.com/app-bby-diaper/profile_bby-dt-edt");
            Application.get().setmBeacon(beacon);
            AddOrEditTrackerEntryActivity.passExistingDiaperEntryData(editIntent, entry);
            // Request code 1007 routes the result to the branch in onActivityResult that takes the
            // returned date and shows the added-entry toast.
            startActivityForResult(editIntent, 1007);
        } else {
            String message = TrackerUtil.getEditAccessDeniedString(this, currentBaby, entry);
            if (lastToast != null) {
                lastToast.setText(message);
            } else {
                lastToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            }
            lastToast.show();
        }
    }

	@Override
	public void requestPageView(int position) {
		// The list position is sent as prop9 so swipes through the list are recorded as page
		// views.
		fireScrollPageView(position);
	}

    private void firePageView() {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("pageName", "beltenex.com/app-bby-diaper/dailyrept");
        params.put("prop37", "app-bby-diaper");
        Tracking.getInstance(this).OmnitureTrackingPage(params);
    }

    private void fireScrollPageView(int position) {
        // The beacon tags this view as a swipe by adding "_pg-n-swipe" to the last page name
        // recorded by the application.
        Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_pg-n-swipe");
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("pageName", "beltenex.com/app-bby-diaper/dailyrept");
        params.put("prop37", "app-bby-diaper");
        params.put("prop9", "" + position);
        Tracking.getInstance(this).OmnitureTrackingPage(params);
    }

    @Override
    protected void onChildScroll(AbsListView absListView, int i, int i2, int i3) {

    }

    @Override
    protected void onAdsVisible() {
        // Both ad callbacks switch to the UI thread before touching the height keeper, which works
        // on views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adContainerHeightKeeper != null) {
                    adContainerHeightKeeper.onAdsVisible();
                }
            }
        });
    }

    @Override
    protected void onAdsGone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adContainerHeightKeeper != null) {
                    adContainerHeightKeeper.onAdsGone();
                }
            }
        });
    }

    @Override
    public CalendarView.CalendarViewHasEntryForDay getNewEntryForDay() {
        // A new instance each time, which handleServerUpdate installs after a fetch so that the
        // calendar markers reflect newly stored data.
        return new DiaperHasEntryForDay(this);
    }

    @Override
    public void requestDataUpdate(long selectedDate) {
        // Unlike the calendar-result branch, this reloads the list without calling updateDate on
        // the helper.
        this.selectedDate = selectedDate;
        updateEntries();
    }

    @Override
    public void onDayClicked(long selectDate) {
        final Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("pageName", "beltenex.com/app-bby-diaper/dailyrept");
        params.put("prop37", "app-bby-diaper");
        final Hashtable<String, String> beacon = new Hashtable<String, String>();
        // This produces "beltenex.com/app-bby-daiper/sesngrid_bby-dt-entlst".
        beacon.put("prop20", String.format("beltenex.com/app-bby-%s/sesngrid_bby-%s-entlst", "daiper", "dt"));
        Application.get().setmBeacon(beacon);
        Tracking.getInstance(this).OmnitureTrackingPage(params);
    }

    @Override
    public void onCalendarShown() {
        // An ad-hoc event for opening the calendar is sent first, followed by a separate page
        // view.
        final Hashtable<String, String> adHocParams = new Hashtable<String, String>();
        adHocParams.put("prop20", "beltenex.com/app-bby-diaper/dailyrept_bby-dp-cal");
        Tracking.getInstance(this).OmnitureTrackingAdHoc(adHocParams);

        final Hashtable<String, String> params = new Hashtable<String, String>();
        // The first call replaces every "%", giving "beltenex.com/app-bby-diaper/sesngrid" and
        // "app-bby-diaper". Later calls find no "%" and change nothing.
        mPageName = mPageName.replace("%", "diaper");
        mSection = mSection.replace("%", "diaper");

        params.put("pageName", mPageName);
        params.put("prop37", mSection);
        Tracking.getInstance(this).OmnitureTrackingPage(params);
    }
	@Override
	public void requestDataFetchWithRange(long startDate, long endDate) {
        final Babies babyProfile = BabyDataManager.getCurrentBaby(this);
        final WBPapiXManager manager = WBPapiXManager.getInstance(this);

        // Dates arrive in milliseconds and are sent in seconds; 86,400,000 ms becomes 86,400. The
        // callback ignores the data and status code and only passes the success flag on.
        manager.getDiaperTrackerData(babyProfile, startDate / 1000, endDate / 1000, new BabyPapiXCallback() {
            @Override
            public void onResult(boolean success, Object data, int statusCode) {
                handleServerUpdate(success);
            }
        });
	}
    /**
     * On success the calendar gets a fresh entry checker and redraws; on failure the shared toast
     * shows the no-network message.
     */
    private void handleServerUpdate(boolean success) {
        if (success) {
            trackerTotalUIHelper.getCalendarFragment().setCalendarViewHasEntryForDay(getNewEntryForDay());
            trackerTotalUIHelper.getCalendarFragment().refreshUI();
        } else {
            String message = getString(R.string.no_network);
            if (lastToast == null) {
                lastToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            }
            lastToast.setText(message);
            lastToast.show();
        }
    }
}
