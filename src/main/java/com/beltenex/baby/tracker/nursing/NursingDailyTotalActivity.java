/*
 * Shows one day's nursing feed entries for the current baby in a list fragment with a formatted
 * total, under a header with a title, a calendar row and an email button, and fires analytics page
 * views for the screen's actions. onCreate loads today's entries, builds the fragment, and hands
 * it to a TrackerTotalUIHelper that configures the header and calendar. selectedDate is the shared
 * state: onActivityResult, requestDataUpdate and the helper's callbacks change it, then call
 * updateDate and updateEntries to redraw. Edits launch AddOrEditTrackerEntryActivity with request
 * code 1007 and return through onActivityResult. A server fetch for a date range either refreshes
 * the calendar's day markers or shows a no-network toast.
 */
package com.beltenex.baby.tracker.nursing;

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
import com.beltenex.baby.calendar.NursingHasEntryForDay;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.managers.TrackingDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.FeedingTracker;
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

public class NursingDailyTotalActivity extends BaseAdsActivity
        implements DailyTotalFragment.DailyTotalEvents<FeedingTracker>, TrackerTotalUIHelper.TrackerTotalUIEvents,
        TrackerTotalUIHelper.TrackerTotalUIDelegate {
    /**
     * Entries for selectedDate, reloaded by updateEntries; the email report is built from this
     * same list.
     */
    private List<FeedingTracker> entries;
    private DailyTotalFragment<FeedingTracker> listFragment;
    /**
     * Day being shown, in milliseconds; it starts at the current time.
     */
    private long selectedDate;
    private Babies currentBaby;
    /**
     * One toast is reused for access-denied, entry-added and no-network messages, so a new message
     * replaces the previous text instead of stacking a second toast.
     */
    private Toast lastToast;

    private TrackerTotalUIHelper trackerTotalUIHelper;
    private AdContainerHeightKeeper adContainerHeightKeeper;

    private static final String AD_SECTION = "27";
    /**
     * Template whose '%' is replaced in onCalendarShown; the replacement is stored back, so after
     * the first call no '%' is left and later calls leave it unchanged.
     */
    private String mPageName = "beltenex.com/app-bby-%/sesngrid";
    private String mSection = "app-bby-%";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "609", AD_SECTION, "0", "1006", AdType.BANNER_AD, "252319", 0, 0);
        setContentView(R.layout.total_root);
        // currentBaby must be set before hasWriteAccess is read here and before configureUIHelper
        // passes it to the helper.
        currentBaby = BabyDataManager.getCurrentBaby(this);
        selectedDate = DateUtil.getNowInMillis();

        // Same loading steps as updateEntries; listFragment has to exist before configureUIHelper,
        // which gives it to the helper.
        entries = TrackingDataManager.getCurrentBabyNursingFeedEntries(this, selectedDate);
        listFragment = new NursingDailyTotalFragment();
        listFragment.setHasWriteAccess(currentBaby.hasWriteAccess());
        listFragment.setEntries(entries);
        listFragment.setEvents(this);
        listFragment.setTotalString("Nursing Total",
                DateUtil.convertMillisecondsToDisplayString(FeedingTracker.getTotalElapsedTime(entries)));

        // Must run before updateDate, which dereferences trackerTotalUIHelper.
        configureUIHelper();
        updateDate();
        getSupportFragmentManager().beginTransaction().replace(R.id.total_root_fragment_root, listFragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        firePageView();
        // The height keeper is rebuilt on every resume from the ad root and ad views; until the
        // first resume it is null and the ad callbacks skip it.
        adContainerHeightKeeper = new AdContainerHeightKeeper(findViewById(R.id.total_root_ad_root), findViewById(R.id.ad));
    }

    /**
     * Re-reads the current baby and the entries for selectedDate, then pushes the write-access
     * flag, the list and the formatted total of elapsed times into the fragment.
     */
    private void updateEntries() {
        currentBaby = BabyDataManager.getCurrentBaby(this);
        entries = TrackingDataManager.getCurrentBabyNursingFeedEntries(this, selectedDate);
        listFragment.setHasWriteAccess(currentBaby.hasWriteAccess());
        listFragment.setEntries(entries);
        listFragment.setTotalString("Nursing Total",
                DateUtil.convertMillisecondsToDisplayString(FeedingTracker.getTotalElapsedTime(entries)));
    }

    /**
     * Wires the helper to this activity as both event listener and delegate, gives it the list
     * fragment, and sets up the email button, the title and the calendar row.
     */
    private void configureUIHelper() {
        trackerTotalUIHelper = new TrackerTotalUIHelper(this, currentBaby, R.id.total_root_header,
                R.id.total_root_fragment_root, getSupportFragmentManager());
        trackerTotalUIHelper.setTrackerTotalEvents(this);
        trackerTotalUIHelper.setTrackerDelegate(this);
        trackerTotalUIHelper.setFragment(listFragment);
        trackerTotalUIHelper.configureRightUtilitySlot(this, (RelativeLayout) findViewById(R.id.total_root_header),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onEmailClicked();
                    }
                });

        trackerTotalUIHelper.configureTitle(((TextView) findViewById(R.id.total_root_title)), "Nursing Entries");
        trackerTotalUIHelper.configureCalendarRow(this, (RelativeLayout) findViewById(R.id.total_root_header_calendar_row));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper sees every result first; the branches below only handle this screen's own
        // request codes.
        trackerTotalUIHelper.onActivityResult(this, requestCode, resultCode, data);

        // Result of an add or edit (requestEdit uses 1007). A missing "SelectedDate" extra gives
        // -1, which keeps the current day; the screen is redrawn even when data is null.
        if (requestCode == 1007) {
            if (data != null) {
                long date = data.getLongExtra("SelectedDate", -1);
                if (date >= 0) {
                    selectedDate = date;
                }
            }
            updateDate();
            updateEntries();
            lastToast = TrackerUtil.handleEntryAdded(this, data, lastToast);
        } else if (requestCode == 1006) {
            if (data != null && data.getExtras() != null) {
                long date = data.getExtras().getLong("Selected Date");
                if (date != 0) {
                    selectedDate = date;
                    updateDate();
                    updateEntries();
                }
            }
        } else if (requestCode == 1014) {
            updateEntries();
        }
    }

    private void updateDate() {
        trackerTotalUIHelper.updateDate(selectedDate);
    }

    /**
     * Adds prop20 to the existing beacon, fires the report-email page view, then opens an email
     * chooser with an empty first argument, a subject such as "<day>: Nursing Report" and a body
     * built from the current entries.
     */
    private void onEmailClicked() {
        Hashtable<String, String> props = new Hashtable<String, String>();
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-nursing/dailyrept_bby-nt-email");

        props.put("pageName", "beltenex.com/app-bby-nursing/reportemail");
        props.put("prop37", "app-bby-nursing");
        Tracking.getInstance(this).OmnitureTrackingPage(props);

        BabyUtils.launchEmailChooser(this, "",
                DateUtil.getStringFromDay(selectedDate) + ": Nursing Report",
                TrackerUtil.getNursingReportEmail(entries, currentBaby.getDisplayScreenName(), selectedDate));
    }

    @Override
    public void requestEdit(FeedingTracker entry) {
        // With permission, sets the beacon and opens the editor prefilled with the entry under
        // request code 1007; otherwise shows the denial text through the reused toast.
        if(TrackerUtil.hasPermissionToEdit(this, currentBaby, entry)) {
            Intent intent = new Intent(this, AddOrEditTrackerEntryActivity.class);
            Hashtable<String, String> props = new Hashtable<String, String>();
            props.put("prop20", "beltenex.com/app-bby-nursing/profile_bby-ft-edt");
            Application.get().setmBeacon(props);
            AddOrEditTrackerEntryActivity.passExistingNursingEntryData(intent, entry);
            startActivityForResult(intent, 1007);
        } else {
            String text = TrackerUtil.getEditAccessDeniedString(this, currentBaby, entry);
            if(lastToast != null) {
                lastToast.setText(text);
            } else {
                lastToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            }
            lastToast.show();
        }
    }

    @Override
    public void requestPageView(int position) {
        fireScrollPageView(position);
    }

    private void firePageView() {
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("pageName", "beltenex.com/app-bby-nursing/dailyrept");
        props.put("prop37", "app-bby-nursing");
        Tracking.getInstance(this).OmnitureTrackingPage(props);
    }

    private void fireScrollPageView(int position) {
        // prop20 is the last page viewed with "_pg-n-swipe" appended, and the position is sent as
        // text in prop9.
        Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_pg-n-swipe");
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("pageName", "beltenex.com/app-bby-nursing/dailyrept");
        props.put("prop37", "app-bby-nursing");
        props.put("prop9", "" + position);
        Tracking.getInstance(this).OmnitureTrackingPage(props);
    }

    @Override
    protected void onChildScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

    }

    @Override
    protected void onAdsVisible() {
        // Posted to the UI thread because the keeper was built from views; the null check covers
        // callbacks that arrive before the first onResume.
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

    /**
     * Unlike onActivityResult, this reloads the entries without calling updateDate.
     */
    @Override
    public void requestDataUpdate(long date) {
        selectedDate = date;
        updateEntries();
    }

    @Override
    public void onDayClicked(long date) {
        // Sets the beacon below first, then fires the daily-report page view with these props.
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("pageName", "beltenex.com/app-bby-nursing/dailyrept");
        props.put("prop37", "app-bby-nursing");


        Hashtable<String, String> tagProps = new Hashtable<String, String>();
        // Formats to "beltenex.com/app-bby-nursing/sesngrid_bby-nt-entlst". It is set as the beacon
        // before the page view fires.
        tagProps.put("prop20", String.format("beltenex.com/app-bby-%s/sesngrid_bby-%s-entlst", "nursing", "nt"));
        Application.get().setmBeacon(tagProps);

        Tracking.getInstance(this).OmnitureTrackingPage(props);
    }

    @Override
    public void onCalendarShown() {
        Hashtable<String, String> mExtra = new Hashtable<String, String>();
        mExtra.put("prop20", "beltenex.com/app-bby-nursing/dailyrept_bby-nt-cal");
        // Sends an ad-hoc event first, then a page view whose name is the template with '%' filled
        // in, e.g. "beltenex.com/app-bby-%/sesngrid" becomes
        // "beltenex.com/app-bby-nursing/sesngrid".
        Tracking.getInstance(this).OmnitureTrackingAdHoc(mExtra);

        Hashtable<String, String> props = new Hashtable<String, String>();
        mPageName = mPageName.replace("%", "nursing");
        mSection = mSection.replace("%", "nursing");
        props.put("pageName", mPageName);
        props.put("prop37", mSection);
        Tracking.getInstance(this).OmnitureTrackingPage(props);
    }

    @Override
    public void requestDataFetchWithRange(long startDate, long endDate) {
        // Dates are converted from milliseconds to seconds, e.g. 1,700,000,000,000 becomes
        // 1,700,000,000; only the success flag of the callback is used.
        WBPapiXManager.getInstance(this).getFeedingTrackerData(BabyDataManager.getCurrentBaby(this), startDate / 1000, endDate / 1000,
                new BabyPapiXCallback() {
                    @Override
                    public void onResult(boolean isSuccessful, Object result, int requestId) {
                        handleServerUpdate(isSuccessful);
                    }
                });
    }

    @Override
    public CalendarView.CalendarViewHasEntryForDay getNewEntryForDay() {
        // A new instance is returned on each call.
        return new NursingHasEntryForDay(this);
    }

    private void handleServerUpdate(boolean result) {
        if (result) {
            // Giving the calendar a fresh has-entry checker and refreshing it lets newly fetched
            // days show their markers.
            trackerTotalUIHelper.getCalendarFragment().setCalendarViewHasEntryForDay(getNewEntryForDay());
            trackerTotalUIHelper.getCalendarFragment().refreshUI();
        } else {
            String str = getString(R.string.no_network);
            if (lastToast == null) {
                lastToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
            } else {
                lastToast.setText(str);
            }
            lastToast.show();
        }
    }
}
