/*
 * Shows one baby's feeding entries for a selected day, with a running total, and lets the user
 * move between days, edit entries, email a report and refresh data from the server. onCreate loads
 * local entries for today into a FeedingDailyTotalFragment, builds the TrackerTotalUIHelper header
 * around it, and may start a server refresh. Later date changes arrive through requestDataUpdate
 * or onActivityResult; each one updates selectedDate and then calls updateEntries to reload the
 * list and total from local storage. Server callbacks either reload entries or refresh the
 * calendar's per-day markers. lastToast is shared so that messages replace one another instead of
 * stacking.
 */
package com.beltenex.baby.tracker.feeding;

import android.content.Context;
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
import com.beltenex.baby.calendar.FeedHasEntryForDay;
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

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Activity that shows the daily total of Feeding Trackers for the current {@link com.beltenex.baby.database.objects.Babies}.
 * It can also refresh the baby's feeding tracker entries from the server when the launching intent asks for it.
 */
public class FeedingDailyTotalActivity extends BaseAdsActivity implements DailyTotalFragment.DailyTotalEvents<FeedingTracker>,
																TrackerTotalUIHelper.TrackerTotalUIEvents,
																TrackerTotalUIHelper.TrackerTotalUIDelegate{

	private static final String AD_SECTION = "27";
	private static final String SUPER_CENTER_NAME = "app-bby-eat";
	private String mPageName = "beltenex.com/app-bby-%/sesngrid";
	private String mSection = "app-bby-%";
	private List<FeedingTracker> entries;
	private DailyTotalFragment listFragment;
	private TrackerTotalUIHelper trackerTotalUIHelper;
	private Babies currentBaby;
	private long selectedDate;
	private Toast lastToast;
	/**
	 * The day shown at launch, so a late server refresh can tell whether the user has since moved
	 * to another day.
	 */
	private long initialSelectedDate;
	private AdContainerHeightKeeper adContainerHeightKeeper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "609", AD_SECTION, "0", "1006", AdType.BANNER_AD, "252319", 0, 0);
		
		setContentView(R.layout.total_root);

		// Each date change reads the baby again in updateEntries, so write access and name reflect
		// the stored state at that time.
		currentBaby = BabyDataManager.getCurrentBaby(this);
		selectedDate = initialSelectedDate = DateUtil.getNowInMillis();
		entries = TrackingDataManager.getCurrentBabyFeedingEntries(this,selectedDate);
		
		// Configure our list fragment
		listFragment = new FeedingDailyTotalFragment();
	    listFragment.setHasWriteAccess(currentBaby.hasWriteAccess());
		listFragment.setEntries(entries);
		listFragment.setEvents(this);
		
		listFragment.setTotalString("Feeding Total", FeedingTracker.getTotalFoodAmount(entries));
		// Must run after listFragment exists, because the helper is handed that fragment, and
		// before updateDate, which calls the helper.
		configureUIHelper();
		updateDate();
		
		// The fetch is asynchronous, so the local entries are shown first and replaced only if the
		// callback succeeds.
		handleRefresh(this, currentBaby, getIntent());
		
		getSupportFragmentManager().beginTransaction()
								   .replace(R.id.total_root_fragment_root, listFragment)
								   .commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		firePageView();
		
		// Adjusts the ad area when ads become visible or gone
		adContainerHeightKeeper = new AdContainerHeightKeeper(findViewById(R.id.total_root_ad_root), findViewById(R.id.ad));
	}
	
	private void handleRefresh(Context context, Babies baby, Intent intent){
		if (context == null || baby == null || intent == null) return;
		
	    if(intent.getBooleanExtra("com.beltenex.baby.EXTRA_REFRESH_TRACKER_DATA_KEY", false)){
	    	Date nowDate = new Date();
			Calendar calFrom = Calendar.getInstance();
			calFrom.setTime(nowDate);
			// The window runs from two days before now to one day after, so a refresh at noon
			// covers from noon two days ago to noon tomorrow.
			calFrom.add(Calendar.DATE, -2);
			Calendar calTo = Calendar.getInstance();
			calTo.setTime(nowDate);
			calTo.add(Calendar.DATE, 1);
			
			// The server takes seconds, so both millisecond bounds are divided by 1000.
			WBPapiXManager.getInstance(context).getFeedingTrackerData(baby, calFrom.getTimeInMillis()/1000, calTo.getTimeInMillis()/1000, new BabyPapiXCallback(){

				@Override
				public void onResult(boolean status, Object payloadOrErrorStr, int resultCode) {
					handleRefreshResult(status);
				}
	    	});
	    }
	}
	
	private void handleRefreshResult(boolean success){
		// The fetch covered only the days around launch, so the list is reloaded only while the
		// user still views the launch day and the activity is not closing.
		if (success && !isFinishing() && selectedDate == initialSelectedDate)
	    {
	    	updateEntries();
	    }
	}
	
	/**
	 * Reloads from local storage for selectedDate; the header date is not changed here, so callers
	 * that change the day also call updateDate.
	 */
	private void updateEntries(){
		currentBaby = BabyDataManager.getCurrentBaby(this);
		entries = TrackingDataManager.getCurrentBabyFeedingEntries(this,selectedDate);
		
		// Configure our list fragment
	    listFragment.setHasWriteAccess(currentBaby.hasWriteAccess());
		listFragment.setEntries(entries);
		listFragment.setTotalString("Feeding Total", FeedingTracker.getTotalFoodAmount(entries));		
	}
	
	private void configureUIHelper(){
		trackerTotalUIHelper = new TrackerTotalUIHelper(this, currentBaby, R.id.total_root_header, R.id.total_root_fragment_root, getSupportFragmentManager());
		trackerTotalUIHelper.setTrackerTotalEvents(this);
		trackerTotalUIHelper.setTrackerDelegate(this);
	    trackerTotalUIHelper.setFragment(listFragment);
	    
	    // Email button in the header right slot
	    trackerTotalUIHelper.configureRightUtilitySlot(this, (RelativeLayout) findViewById(R.id.total_root_header), new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
	    		onEmailClicked();
			}
	    });
	    trackerTotalUIHelper.configureTitle((TextView)findViewById(R.id.total_root_title), "Feeding Entries");
	    trackerTotalUIHelper.configureCalendarRow(this, (RelativeLayout) findViewById( R.id.total_root_header_calendar_row));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	    // The helper sees every result first; the codes below then sync this activity's own date
	    // and list.
	    trackerTotalUIHelper.onActivityResult(this, requestCode, resultCode, data);

		// 1007 is the code requestEdit uses to open the edit screen.
		if(requestCode == 1007){
			if (data != null){
				// A missing or negative date leaves the day unchanged, but the list is still
				// reloaded so edits to the current day show.
				long newSelectedDate = data.getLongExtra("SelectedDate",-1);
				if (newSelectedDate >= 0){
					selectedDate = newSelectedDate;
				}
			}

			updateDate();
			updateEntries();

			// Passing the previous toast lets the helper reuse it rather than showing a second
			// one.
			lastToast = TrackerUtil.handleEntryAdded(this, data, lastToast);
		}
		else if(requestCode == 1006){
			if (data != null && data.getExtras() != null){
				// This code reads a different key, with a space, from the extras; 0 means no date
				// was returned and nothing is reloaded.
				long newSelectedDate = data.getExtras().getLong("Selected Date");
				if(newSelectedDate != 0){
					selectedDate = newSelectedDate;
					updateDate();
					updateEntries();
				}
			}
		}
		else if (requestCode == 1014){
			updateEntries();
		}
	}
	
	private void updateDate(){
		trackerTotalUIHelper.updateDate(selectedDate);
	}
	
	private void onEmailClicked()	{
		Hashtable<String, String> props = new Hashtable<String, String>();
		// The beacon value is set before the page call so that it is sent along with it.
		Application.get().getmBeacon().put("prop20",  "beltenex.com/" + SUPER_CENTER_NAME + "/dailyrept_bby-ft-email_email");
	    props.put("pageName", "beltenex.com/" + SUPER_CENTER_NAME + "/reportemail");
	    props.put("prop37", "app-bby-eat");
	    Tracking.getInstance(this).OmnitureTrackingPage(props);
		
		String emailTitle = "";
		
		// Email subject matches the date header
		String emailSubject = DateUtil.getStringFromDay(selectedDate) + ": Feeding Report";
		
		// Start building the body
		String emailBody = TrackerUtil.getFeedingReportEmail(entries,currentBaby.getDisplayScreenName(),selectedDate);
		
		BabyUtils.launchEmailChooser(this, emailTitle, emailSubject, emailBody);
	}
	
	@Override
	public void requestEdit(FeedingTracker tracker) {
		// Denied edits show a message instead; the text comes from TrackerUtil for this baby and
		// entry.
		if (TrackerUtil.hasPermissionToEdit(this, currentBaby, tracker)) {
			Intent addEntry = new Intent(FeedingDailyTotalActivity.this,AddOrEditTrackerEntryActivity.class);
			Hashtable<String, String> props = new Hashtable<String, String>();
			props.put("prop20",  "beltenex.com/" + SUPER_CENTER_NAME + "/profile_bby-ft-edt");
			Application.get().setmBeacon(props);
			AddOrEditTrackerEntryActivity.passExistingFeedingEntryData(addEntry, tracker);
			startActivityForResult(addEntry, 1007);
		}
		else {
			String msg = TrackerUtil.getEditAccessDeniedString(this, currentBaby, tracker);
			// Reusing the one toast replaces the message when the user taps several rows quickly.
			if (lastToast != null) {
				lastToast.setText(msg);
			}
			else {
				lastToast = Toast.makeText(FeedingDailyTotalActivity.this, msg, Toast.LENGTH_SHORT);
			}
			lastToast.show();
		}
	}

	@Override
	public void requestPageView(int item) {
		fireScrollPageView(item);
	}
	
	private void firePageView() {
		Hashtable<String,String> props = new Hashtable<String,String>();
		props.put("pageName", "beltenex.com/" + SUPER_CENTER_NAME + "/dailyrept");
	    props.put("prop37", "app-bby-feeding");
		Tracking.getInstance(this).OmnitureTrackingPage(props);  
	}

	private void fireScrollPageView(int item) 
	{
		Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_pg-n-swipe");
		Hashtable props = new Hashtable();
	    
	    props.put("pageName", "beltenex.com/" + SUPER_CENTER_NAME + "/dailyrept");
	    props.put("prop37", "app-bby-feeding");
	    // The swiped-to item index is sent as text, e.g. item 3 becomes "3".
	    props.put("prop9", String.format("%s", item));
	    Tracking.getInstance(this).OmnitureTrackingPage(props);
	}

	@Override
	protected void onAdsVisible() {
		// Posted to the UI thread so the ad area is resized there whatever thread reports the ad
		// state.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adContainerHeightKeeper != null)
					adContainerHeightKeeper.onAdsVisible();
			}
		});
	}
	
	@Override
	protected void onAdsGone() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adContainerHeightKeeper != null)
					adContainerHeightKeeper.onAdsGone();
			}
		});

	}

	@Override
	public void requestDataUpdate(long newDateMillis) {
		selectedDate = newDateMillis;
		updateEntries();
	}

	@Override
	protected void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	@Override
	public void onDayClicked(long displayDateInMillis) {
		Hashtable<String,String> props = new Hashtable<String,String>();
		props.put("pageName", "beltenex.com/" + SUPER_CENTER_NAME + "/dailyrept");
	    props.put("prop37", "app-bby-feeding");
		Hashtable<String, String> props2 = new Hashtable<String, String>();
		// This yields "beltenex.com/app-bby-eat/sesngrid_bby-ft-entlst".
		props2.put("prop20", String.format("beltenex.com/app-bby-%s/sesngrid_bby-%s-entlst", "eat", "ft"));
		// Stored so a later tracking call can send it, then the daily report page view is fired.
		Application.get().setmBeacon(props2);
		Tracking.getInstance(this).OmnitureTrackingPage(props);		
	}

	@Override
	public void onCalendarShown() {
		//Adhoc tracking on button click
		Hashtable<String, String> adhoc = new Hashtable<String, String>();
		adhoc.put("prop20", "beltenex.com/" + SUPER_CENTER_NAME + "/dailyrept_bby-ft-cal");
		Tracking.getInstance(this).OmnitureTrackingAdHoc(adhoc);
		
		//Page tracking on calendar opened
		Hashtable<String,String> props = new Hashtable<String,String>();

		// Replaces the fields in place. After the first call no '%' remains, so later calls reuse
		// "beltenex.com/app-bby-eat/sesngrid" and "app-bby-feeding".
		mPageName = mPageName.replace("%", "eat");
		mSection = mSection.replace("%", "feeding");
		props.put("pageName", mPageName);
	    props.put("prop37", mSection);
		
		Tracking.getInstance(this).OmnitureTrackingPage(props);			
	}

	@Override
	public void requestDataFetchWithRange(long rangeStart, long rangeEnd) {
		// The range is given in milliseconds and sent in seconds; the baby is looked up again
		// rather than taken from currentBaby.
		WBPapiXManager.getInstance(FeedingDailyTotalActivity.this).getFeedingTrackerData(BabyDataManager.getCurrentBaby(FeedingDailyTotalActivity.this), rangeStart/1000, rangeEnd/1000, new BabyPapiXCallback()
			{				
				@Override
				public void onResult(boolean status, Object payloadOrErrorStr, int resultCode) {
					handleServerUpdate(status);
			    }
			});
	}

	@Override
	public CalendarView.CalendarViewHasEntryForDay getNewEntryForDay() {
		// A new instance on each call so the calendar rereads which days have entries.
		return new FeedHasEntryForDay(this);
	}
	
	private void handleServerUpdate(boolean success){
		if (success)
		{
			// After a successful fetch the calendar gets a fresh marker source and redraws, so
			// days with new entries show as marked.
			trackerTotalUIHelper.getCalendarFragment().setCalendarViewHasEntryForDay(getNewEntryForDay());
			trackerTotalUIHelper.getCalendarFragment().refreshUI();
		}
		else
		{
			String msg = getString(R.string.no_network);
			// Failure shows the no-network message, reusing lastToast if one exists.
			if (lastToast == null)
				lastToast = Toast.makeText(FeedingDailyTotalActivity.this, msg, Toast.LENGTH_SHORT);
			else
				lastToast.setText(msg);
			lastToast.show();
		}
	}
}
