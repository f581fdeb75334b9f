/*
 * Builds a daily-totals screen. onCreate queries the current baby's nursing, feeding, sleep and
 * diaper entries using the current time and turns each list into a display string. FeedingTracker
 * computes the nursing time and food amount, while this class computes the sleep time and diaper
 * count. Lists and strings are handed to a TrackerSummaryFragment placed in the root container.
 * onResume reports a page view and records a prop20 value in the application-wide beacon map,
 * which ScheduleFeedingActivity also writes.
 */
package com.beltenex.baby.tracker;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.database.managers.TrackingDataManager;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.core.Tracking;

import java.util.Hashtable;
import java.util.List;

public class TrackerSummaryActivity extends BaseAdsActivity implements TrackerSummaryFragment.TrackerSummaryEvents {

	private static final String PAGE_NAME = "beltenex.com/app-bby-journal/dailyrept";
	private static final String AD_SECTION = "26";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "609", AD_SECTION, "0", "1006", AdType.BANNER_AD, "252319", 0, 0);
		setContentView(R.layout.tracker_summary);

		long dateStart = DateUtil.getNowInMillis();
		
		List<FeedingTracker> nursingList = TrackingDataManager.getCurrentBabyNursingFeedEntries(this, dateStart);
		long currentNursing = FeedingTracker.getTotalElapsedTime(nursingList);
		String currentNursingString = DateUtil.convertMillisecondsToDisplayString(currentNursing);
		
		List<FeedingTracker> feedingList = TrackingDataManager.getCurrentBabyFeedingEntries(this, dateStart);
		String currentFeeding = FeedingTracker.getTotalFoodAmount(feedingList);
		
		List<SleepTracker> sleepList = TrackingDataManager.getCurrentBabySleepingEntries(this, dateStart);
		long currentSleep = getTotalElapsedTime(sleepList);
		String currentSleepString = DateUtil.convertMillisecondsToDisplayString(currentSleep);
		
		List<DiaperTracker> diaperList = TrackingDataManager.getCurrentBabyDiaperEntries(this, dateStart);
		String diaperCount = getDiaperCount(diaperList);
		
		configureHeaders();

		TrackerSummaryFragment fragment = new TrackerSummaryFragment();
		// The fragment receives its data through setters before the transaction commits, and
		// setEvents registers this activity as its TrackerSummaryEvents listener.
		fragment.setNursing(nursingList);
		fragment.setNursingString(currentNursingString);
		fragment.setFeeding(feedingList);
		fragment.setFeedingString(currentFeeding);
		fragment.setSleeping(sleepList);
		fragment.setSleepingString(currentSleepString);
		fragment.setDiaper(diaperList);
		fragment.setDiaperString(diaperCount);
		fragment.setEvents(this);
	
		// replace removes any fragment already in the container before adding this one.
		getSupportFragmentManager().beginTransaction().replace(R.id.tracker_summary_root_fragment_root, fragment).commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Creates the shared map on first use so the put below has a target.
		if(Application.get().getmBeacon() == null) {
			Hashtable<String, String> eventBeacon = new Hashtable<String, String>();
			Application.get().setmBeacon(eventBeacon);
		}
		
		Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby/journal_trksum");
		
		Hashtable<String, String> eventBeacon = new Hashtable<String, String>();
		eventBeacon.put("pageName", PAGE_NAME);
		eventBeacon.put("prop37", "app-bby-journal");
		Tracking.getInstance(this).OmnitureTrackingPage(eventBeacon);
		
	}

	private String getDiaperCount(List<DiaperTracker> diaperList) {
		// A null list reads as "0"; otherwise the string is the entry count, so three entries give
		// "3".
		String string = "0";
		if (diaperList != null) {
			string = "" + diaperList.size();
		}
		return string;
	}

	/**
	 * Sums getElapsedTime over the list and skips null entries; a null or empty list gives 0.
	 */
	private long getTotalElapsedTime(List<SleepTracker> sleepList) {
		long value = 0;
		if (sleepList != null) {
			for (SleepTracker curr : sleepList) {
				if (curr != null) {
					value += curr.getElapsedTime();
				}
			}
		}
		return value;
	}

	private void configureHeaders() {
		TextView headerTitle = (TextView) findViewById(R.id.tracker_summary_root_title);
		// The null check keeps a layout without this title view from crashing here.
		if (headerTitle != null) {
			headerTitle.setText("Daily Totals");
		}
	}

	/**
	 * These three overrides are left empty, so child scrolling and ad visibility changes trigger
	 * nothing on this screen.
	 */
	@Override
	protected void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	@Override
	protected void onAdsVisible() {}

	@Override
	protected void onAdsGone() {}

	@Override
	public void onScrolledPage(int mPreviousPageVisitedCount) {
		// Forwards the fragment's page count to scroll tracking.
		Tracking.getInstance(this).scrollPageTrackingWithCount(mPreviousPageVisitedCount);
	}

}
