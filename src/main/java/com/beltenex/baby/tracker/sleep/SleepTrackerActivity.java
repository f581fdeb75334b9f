/*
 * Runs a sleep stopwatch screen for the selected baby. A StopWatchSessionManager keyed by a
 * session name holds the timer and reports elapsed time back through elapsedTimeTick. The session
 * is saved after every start or pause toggle and in onPause, then reloaded through loadBabyState
 * on resume or on return from another screen. Ending the timer opens an options dialog that turns
 * the session into a new entry, resets it, or keeps it going. A screen-dim wake lock is taken when
 * a reloaded session is running and released on pause, reset or add, while analytics beacons are
 * sent on resume and on button presses.
 */
package com.beltenex.baby.tracker.sleep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.babyProfile.BabyProfilesActivity;
import com.beltenex.baby.database.managers.TrackingDataManager;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.tracker.AddOrEditTrackerEntryActivity;
import com.beltenex.baby.tracker.BaseTrackerActivity;
import com.beltenex.baby.tracker.AdContainerHeightKeeper;
import com.beltenex.baby.tracker.TrackerTotalActivity;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.StopWatch;
import com.beltenex.baby.utils.StopWatchSessionManager;
import com.beltenex.baby.views.StartEndPauseView;
import com.beltenex.core.Tracking;

import java.util.Calendar;
import java.util.Hashtable;

public class SleepTrackerActivity extends BaseTrackerActivity implements StopWatch.StopWatchEvents {
	
	private static final String SECTION = "26";
	private static final String SUPER_CENTER_NAME	= "app-bby-sleep";
	private static final String PAGE_NAME = "beltenex.com/app-bby-sleep/sleeptracker";
	
	private StopWatchSessionManager sessionHelper;
	private TextView elapsedTimeView;
	private StartEndPauseView startEndPause;
	private PowerManager pm = null;
	private PowerManager.WakeLock mWakeLock = null;
	private TextView totalElapsedTimeView;
	private boolean shouldLoadOnResume = true;
	private Toast lastToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set first because each configure step below looks up its views in it.
		setContentView(R.layout.sleeptracker_layout);
		super.onCreate(savedInstanceState, SECTION);
		
		
		
		configureTitle("Sleep");
		configureCalendarHeader();
        configureStartEndPauseView();
        configureTimerText();
        configureSessionHelper();
        
        // This step uses sessionHelper and the views configured above: for a baby without write
        // access it resets the views and clears the session, discarding any session saved earlier.
        handleNoWriteAccessYetOldPersistedState();
        
        totalElapsedTimeView = (TextView)findViewById(R.id.sleeptracker_layout_total);
        
        // displaySelectedList treats a selectedDate of 0 as today.
        displaySelectedList(selectedDate);
        
        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here; onTimerResumed acquires it, and onPause, the reset
        // option and handleAddEntry release it.
        if(pm != null)
        	mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SleepTracker");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Hashtable<String, String> beacon = new Hashtable<String,String>();
		beacon.put("pageName", PAGE_NAME);
		beacon.put("prop37", SUPER_CENTER_NAME);
		Tracking.getInstance( this ).OmnitureTrackingPage( beacon );
		
	  MasterActivity.configurePlusIcon(this, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Application.get().getmBeacon().put("prop20","beltenex.com/app-bby-sleep/sleeptracker_bby-as-st-add_add");
	        	Intent intent = new Intent(SleepTrackerActivity.this, AddOrEditTrackerEntryActivity.class);
	        	Calendar cal = Calendar.getInstance();
				cal.set(Calendar.SECOND, 0);
	            cal.set(Calendar.MILLISECOND, 0);
	            long time = cal.getTimeInMillis();
	            // The plus icon starts a manual entry whose start and end are both the current
	            // minute, with seconds and milliseconds zeroed, and zero paused time; its result
	            // comes back under request code 1007.
	            AddOrEditTrackerEntryActivity.passNewSleepEntryData(intent, mBaby.getId()+"", time, time, 0);
	            
	        	startActivityForResult(intent, 1007);
			}
		});
		centerTitle();
		
		// onActivityResult reloads the baby itself and clears this flag, so the onResume that
		// follows skips a second reload; the flag is then set again so that later resumes do
		// reload.
		if (shouldLoadOnResume) {
			loadBabyState(mSelectedBaby);
		}
		shouldLoadOnResume = true;
		
		updateTotalForToday();

		setAdContainerHeightKeeper(new AdContainerHeightKeeper(findViewById(R.id.sleep_tracker_ad_root), findViewById(R.id.ad)));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving here lets loadPersistedTimerState restore the timer when the screen comes back.
		sessionHelper.persistSessionState();
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	private void handleNoWriteAccessYetOldPersistedState() {
		if (!mBaby.hasWriteAccess()) {
			resetViews();
			sessionHelper.clearSession();
		}
	}
	
	private void updateTotalForToday() {
		String total = DateUtil.convertMillisecondsToDisplayString(TrackingDataManager.getTotalSleepTimeForCurrentBaby(this));
		
		totalElapsedTimeView.setText("Total Today: " + total);
	}
	
	private void configureSessionHelper() {
		// The name keys this tracker's saved session; the baby id set here is set again in
		// loadBabyState whenever a baby is loaded.
		sessionHelper = new StopWatchSessionManager(this, "sleep_time_tracker");
		sessionHelper.addListener(this);
		sessionHelper.setCurrentBabyId(mSelectedBaby);
		
	}
	
	private void configureTimerText() {
		elapsedTimeView = (TextView)findViewById(R.id.sleeptracker_layout_time);
	}
	
	private void loadPersistedTimerState() {
		// Restores the controls for the saved state: paused shows the saved elapsed time and a
		// Resume label, and running shows the pause control and takes the wake lock; any other
		// state leaves the views as reset.
		switch (sessionHelper.loadSessionState()) {
		case TIMER_NOW_PAUSED:
			manuallyUpdateElapsedTimeUI();
			startEndPause.setPauseResumeText("Resume");
			startEndPause.showPauseResume();
			break;
		case TIMER_NOW_RUNNING:
			onTimerResumed();
			break;
		default:
			break;
		}
	}
	
	private void manuallyUpdateElapsedTimeUI() {
		// Sends the stored elapsed time through the listener path, so elapsedTimeTick updates the
		// text even though no timer is ticking.
		sessionHelper.sendListenersTick(sessionHelper.getPreviousElapsedTime());
	}
	
	private void onTimerResumed() {
		startEndPause.showPauseResume();
		if (mWakeLock != null && !mWakeLock.isHeld()){
			mWakeLock.acquire();
		}
	}
	
	private void configureStartEndPauseView() {
		startEndPause = (StartEndPauseView)findViewById(R.id.nursing_tracker_start_end_pause_view);
		
		// loadBabyState calls this method again, so each load replaces these listeners with new
		// ones.
		startEndPause.setOnStartButtonClicked(new StartEndPauseView.OnClickedShouldContinueListener() {
			@Override
			public boolean onClickedShouldContinue(final View v) {
				
				Hashtable<String,String> bkod = new Hashtable<String,String>();
				bkod.put("prop20", "beltenex.com/app-bby-sleep/sleeptracker_bby-st-timr_strt");
				Tracking.getInstance( SleepTrackerActivity.this ).OmnitureTrackingAdHoc( bkod );
				
				// The new session is saved at once instead of waiting for onPause.
				sessionHelper.startSession();
				sessionHelper.persistSessionState();
				
				return true;
			}

			@Override
			public void onClickedWhenDisabled(View v) {
				showAccessAlert();
			}
		});
		startEndPause.setOnEndButtonClicked(new StartEndPauseView.OnClickedShouldContinueListener() {
			@Override
			public boolean onClickedShouldContinue(View v) {
				Hashtable<String,String> bkod = new Hashtable<String,String>();
				bkod.put("prop20", "beltenex.com/app-bby-sleep/sleeptracker_bby-st-timr_stp");
				Tracking.getInstance( SleepTrackerActivity.this ).OmnitureTrackingAdHoc( bkod );
				
				// Returning false hands the outcome to dialog 0, which chooses between add, reset
				// and continue.
				showDialog(0);
				
				return false;
			}

			@Override
			public void onClickedWhenDisabled(View v) {
				showAccessAlert();
			}
		});
		startEndPause.setOnPauseResumeClicked(new StartEndPauseView.OnClickedShouldContinueListener() {
			@Override
			public boolean onClickedShouldContinue(View v) {
				
				return false;
			}

			@Override
			public void onClickedWhenDisabled(View v) {
				showAccessAlert();
			}
		});
		startEndPause.setTogglePauseResume(new StartEndPauseView.StartEndPauseViewDelegate() {
			@Override
			public boolean togglePauseOrResumeState() {
				// The flag from pauseOrResumeSession goes back to the view unchanged, after the
				// toggled state is saved.
				boolean wasPaused = sessionHelper.pauseOrResumeSession();
				sessionHelper.persistSessionState();
				return wasPaused;
			}
		});
		
		// Because the method reruns on each baby load, the controls follow the current baby's
		// write access.
		startEndPause.setDisabled(!mBaby.hasWriteAccess());
		
		
	}
	
    private void configureCalendarHeader() {		
    	configureCalendarHeader(R.id.sleeping_tracker_add_calendar, new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    		    Intent intent = new Intent(SleepTrackerActivity.this, SleepDailyTotalActivity.class);
    		    startActivityForResult(intent, 1027);
    		}
    	});
    }

	public void displaySelectedList(long time){
		
		// A time of 0 stands for today, as does any time on today's date; both are stored as
		// selectedDate 0, while a past day keeps its own timestamp.
		if (time == 0) {
			time = System.currentTimeMillis();
		}
		
    	if (!isDateToday(time)) {
    		setDuration(time);
			selectedDate = time;
    	} else {
    		setDuration(System.currentTimeMillis());
			selectedDate = 0;
		}
		
	    setSelectedDate();
	    
	}
     

	
	protected void setDuration(long time) {
		// The string baby id is parsed to an int for the query; a total of zero or less hides the
		// total row.
		long totalDuration = SleepTracker.getTotalDurationNoDeleted(Application.get().getDatabaseManager(), Integer.parseInt(mSelectedBaby), time);			
    	if (totalDuration > 0) {
    		totalTrackerLayout.setVisibility(View.VISIBLE);
    		totalTrackerDuration.setText(DateUtil.getTotalDurationAsString(totalDuration));
    	} else {
    		totalTrackerLayout.setVisibility(View.GONE);
    	}
    	
	}

	@Override
	protected Dialog onCreateDialog(final int id, Bundle bundle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		
		switch (id) {
			case 0:
				
				// The item index chosen in the dialog maps to the cases below: 0 adds an entry, 1
				// resets and 2 continues.
				final CharSequence[] items = {"Add Entry", "Reset Timer", "Continue"};
				
				builder.setTitle("Options")
					   .setItems(items, new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int item) {
					    	 
					    	Hashtable<String,String> bkod = new Hashtable<String,String>();
					    	   
					    	   switch (item) {
						    	   case 0:
						    		   handleAddEntry();
						    		   break;
						    	   case 1:
						    		   
						    		   resetViews();
						    		   // Once the views are reset and the session cleared, no
						    		   // timer is running, so the wake lock is let go.
						    		   sessionHelper.clearSession();
						    		   
						    		   bkod.put("prop20", "beltenex.com/app-bby-sleep/sleeptracker_bby-as-st-add_rst");
						    		   Tracking.getInstance( SleepTrackerActivity.this ).OmnitureTrackingAdHoc( bkod );
						    		   
						    		   if (mWakeLock != null && mWakeLock.isHeld()) {
						    			   mWakeLock.release();
						    		   }
						    		   
						    		   break;
						    	   case 2:
						    		   bkod.put("prop20", "beltenex.com/app-bby-sleep/sleeptracker_bby-as-st-add_cnt");
						    		   Tracking.getInstance( SleepTrackerActivity.this ).OmnitureTrackingAdHoc( bkod );
						    		   // Continue only closes the dialog and leaves the session
						    		   // running or paused as it was.
						    		   dialog.dismiss();
						    		   break;
					    	   }
					       }
					    });
				
				dialog = builder.create();
				break;
			
			
			default:
				// Any dialog id other than 0 yields null.
				dialog = null;
		}
		
		return dialog;
	}

	private void handleAddEntry() {
		
		Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-sleep/sleeptracker_bby-as-st-add_add");
		String selectedBaby = Settings.singleton(this).getSetting("preference_selected_baby", "1");
		// The start time is read before stopSession, and the end time it returns is needed for the
		// total pause time, so these three calls must stay in this order.
		long startTime = sessionHelper.getInitialStartTime();
		long endTime = sessionHelper.stopSession();
		long pausedTime = sessionHelper.getTotalPauseTime(endTime);
		
		Intent intent = new Intent(this, AddOrEditTrackerEntryActivity.class);
		// The baby id here comes from the stored preference, with "1" as its default, not from
		// mSelectedBaby.
		AddOrEditTrackerEntryActivity.passNewSleepEntryData(intent, selectedBaby, startTime, endTime, pausedTime);
		startActivityForResult(intent, 1007);
		
		// The timer is cleared as soon as the entry screen opens, whether or not that entry is
		// later saved.
		resetViews();
		sessionHelper.clearSession();
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	public void onEditBabyClick(View targetView) {
		Application.get().getmBeacon().put("prop20","beltenex.com/app-bby-sleep/sleeptracker_bby-babybar_default");
		
		Intent intent = new Intent(this, BabyProfilesActivity.class);
		intent.putExtra("com.beltenex.baby.FROM_TRACKER", true);
		startActivityForResult(intent, 1014);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		
		// 1007 is the add or edit entry screen, opened from the plus icon or from handleAddEntry.
		if (requestCode == 1007) {
			
			updateBabyWithCurrent();
			((MasterActivity)getParent()).setSelectedBaby(mSelectedBaby);
			
			boolean added = false;
			// The entry screen reports was_entry_added in its result extras; a result with no data
			// counts as not added.
			if (data != null && data.getExtras() != null) {
				added = data.getExtras().getBoolean("was_entry_added");
			}
			
			// The total is refreshed for the chosen past day, or for the current time when the
			// selection is today.
			if (selectedDate != 0 && !isDateToday(selectedDate)) {
				setDuration(selectedDate);
		    	setSelectedDate();
			} else {
		    	setDuration(System.currentTimeMillis());
		    	setSelectedDate();
			}
			
			// The baby is reloaded here and the flag cleared, so the onResume after this result
			// does not load it again.
			shouldLoadOnResume = false;
			loadBabyState(mSelectedBaby);
			
			if (added) {
				// A single toast is kept and its text reset, so repeated adds reuse one message.
				if (lastToast == null) {
					lastToast = Toast.makeText(this, "Entry added", Toast.LENGTH_SHORT);
				}
				else {
					lastToast.setText("Entry added");
				}
				
				lastToast.show();
			}
		}
		else if (requestCode == 1027) {
			
			// Code 1027 comes back from the daily total list; only the baby and timer state are
			// reloaded here, not the date totals.
			updateBabyWithCurrent();
			((MasterActivity)getParent()).setSelectedBaby(mSelectedBaby);
			
			shouldLoadOnResume = false;
			loadBabyState(mSelectedBaby);
		}
		else if (requestCode == 1014) {
			
			// Code 1014 comes back from baby profiles, where the selected baby may have changed,
			// so photo, date, totals and timer state are all refreshed.
			updateBabyWithCurrent();
			setSelectedBabyPhoto(mBaby);
			setSelectedDate();
			
			if(selectedDate != 0) {
				setDuration(selectedDate);
			} else {
				setDuration(System.currentTimeMillis());
			}
			
			displaySelectedList(selectedDate);
			((MasterActivity)getParent()).setSelectedBaby(mSelectedBaby);
			loadBabyState(mSelectedBaby);
			shouldLoadOnResume = false;
		}
	}

	private void loadBabyState(String babyId) {
		// Views are reset and controls rebuilt for the baby's access before the session manager
		// switches baby, clears its timer and loads that baby's saved state.
		resetViews();
		reconfigureStartEndPauseViewInCaseAccessChange();
		sessionHelper.setCurrentBabyId(babyId);
		sessionHelper.clearTimer();
		loadPersistedTimerState();
	}
	
	private void reconfigureStartEndPauseViewInCaseAccessChange() {
		configureStartEndPauseView();
	}
	
	private void resetViews() {
		elapsedTimeView.setText("00:00:00");
		startEndPause.resetViews();
	}

	@Override
	public void elapsedTimeTick(final long milliseconds) {
		// Called by the session manager on each tick, and once by manuallyUpdateElapsedTimeUI for
		// a paused session.
		String text = DateUtil.convertMillisecondsToDisplayString(milliseconds);
        elapsedTimeView.setText(text);
	}
	
	//Called from the onClick attribute of the total layout
	public void onTotalClick(final View view) {
		
		Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-sleep/sleeptracker-st-rec");
		
		final Intent intent = new Intent(SleepTrackerActivity.this, TrackerTotalActivity.class);
		intent.putExtra("Tracker Type", "sleep");
		
		// A selectedDate of 0 stands for today, so the current time is sent as the day.
		if (selectedDate == 0) {
			intent.putExtra("Day", System.currentTimeMillis());
		}
		else {
			intent.putExtra("Day", selectedDate);
		}
		
		// The summary reuses the duration text already on screen, with " hrs" appended.
		intent.putExtra("Summary Count", totalTrackerDuration.getText().toString() + " hrs");
		startActivity(intent);
	}
}
