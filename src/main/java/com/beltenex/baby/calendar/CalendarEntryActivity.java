/*
 * Shows a month calendar of past entries for one tracker kind, picked by the TYPE_CODE extra
 * ("sleep", "diaper", "feed" or "nursing"), and returns the day the user taps to the caller.
 * onCreate reads the type first, then builds a CalendarEntryFragment and gives it a day-marking
 * delegate that reads local data for that type. Each month change asks WBPapiXManager for that
 * type's server data over the shown month plus one day on each side. When a fetch succeeds, the
 * delegate is rebuilt and the calendar redrawn; when it fails, a no-network toast is shown.
 */
package com.beltenex.baby.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.papix.BabyPapiXCallback;
import com.beltenex.baby.papix.WBPapiXManager;
import com.beltenex.baby.tracker.TrackerTotalUIHelper;

import java.util.Calendar;
import java.util.Date;

public class CalendarEntryActivity extends BaseActivity implements CalendarEntryFragment.CalendarEntryFragmentEvents {

	/**
	 * Extra key the caller sets; without it no days are marked and no server data is fetched.
	 */
	public final static String TYPE_CODE = "type_code";
	
    //Result codes returned to the calling activity
    public final static int NO_DATE_SELECTED = 1000;
    public final static int DATE_WAS_SELECTED = 2000;

    /**
     * Tracker kind from the launching intent; stays null if the intent or its extras are missing.
     */
    private String type;
    private CalendarEntryFragment fragment;
    /**
     * One toast kept across failed fetches, so each failure reuses it rather than creating
     * another.
     */
    private Toast lastToast;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.calendar_entries);
	    // Must run before configureFragment, because updateHasEntryForDay reads type.
	    extractType();
		configureHeader();
	    configureFragment();
	    configureCloseButton();
	}

	private void extractType() {
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                type = b.getString(TYPE_CODE);
            }
        }
    }
	
	private void configureCloseButton() {
		findViewById(R.id.calendar_entries_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing sends back only NO_DATE_SELECTED, with no intent.
				setResult(NO_DATE_SELECTED);
				CalendarEntryActivity.this.finish();
			}
		});
	}

	private void configureHeader() {
		TrackerTotalUIHelper.configureHeaderColorWithCurrentSelectedBaby(CalendarEntryActivity.this, findViewById(R.id.calendar_entries_root_header));
        ((TextView)findViewById(R.id.calendar_entries_root_title)).setText("Previous Entries");
	}

	private void configureFragment() {
		fragment = new CalendarEntryFragment();
        fragment.setFragmentEvents(this);
        // Set before the transaction so the fragment can pass the delegate to its CalendarView
        // once that view is created.
        updateHasEntryForDay();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.calendar_entries_root_fragment_root, fragment);
        ft.commit();
	}

	/**
	 * Each call builds a new delegate that reads the current baby's days from local data when it
	 * is constructed; a null or unknown type leaves the fragment's delegate unchanged.
	 */
	private void updateHasEntryForDay() {
        if (type != null) {
        	if (type.equals("sleep")) {
        		fragment.setCalendarViewHasEntryForDay(new SleepHasEntryForDay(this));
        	} else if(type.equals("diaper")) {
        		fragment.setCalendarViewHasEntryForDay(new DiaperHasEntryForDay(this));
        	} else if(type.equals("feed")) {
        		fragment.setCalendarViewHasEntryForDay(new FeedHasEntryForDay(this));
        	} else if(type.equals("nursing")) {
        		fragment.setCalendarViewHasEntryForDay(new NursingHasEntryForDay(this));
        	}
        }
	}
	
	@Override
	public void onDayClicked(long dateInMillis) {
		Intent returnIntent = new Intent(this, MasterActivity.class);
		// The caller reads the chosen day from the "Selected Date" extra as epoch milliseconds.
		returnIntent.putExtra("Selected Date", dateInMillis);
		setResult(DATE_WAS_SELECTED, returnIntent);
		
		finish();
	}

	@Override
	public void onMonthChanged(Date date) {
		
		if (date != null){
			Calendar start = Calendar.getInstance();
			start.setTime(date);
			// date is the first of the shown month, so stepping back one day starts the range on
			// the previous month's last day.
			start.add(Calendar.DATE, -1);
			
			Calendar end = Calendar.getInstance();
			end.setTime(date);
			int last = end.getActualMaximum(Calendar.DATE);
			int firstIncoming = 1;
			// For a 30-day month, last is 30, so end moves to day 30 and then to day 1 of the next
			// month, keeping date's time of day.
			end.set(Calendar.DAY_OF_MONTH, last);
			//Extend the range one day past the end of the month
			end.add(Calendar.DATE, firstIncoming);
			
			long startTimeMillis = start.getTimeInMillis();
			long endTimeMillis = end.getTimeInMillis();
			
	        if (type != null) {
	        	if (type.equals("sleep")) {
	        		// The server takes range bounds in seconds, so the milliseconds are divided by
	        		// 1000.
	        		WBPapiXManager.getInstance(this).getSleepTrackerData(BabyDataManager.getCurrentBaby(this), startTimeMillis / 1000, endTimeMillis / 1000, new BabyPapiXCallback() {
	
						@Override
						public void onResult(boolean success, Object result,int resultCode) {
							handleServerUpdate(success);
						}
	        		});
	        	} else if(type.equals("diaper")) {
	        		WBPapiXManager.getInstance(this).getDiaperTrackerData(BabyDataManager.getCurrentBaby(this), startTimeMillis / 1000, endTimeMillis / 1000, new BabyPapiXCallback() {
	
						@Override
						public void onResult(boolean success, Object result,int resultCode) {
							handleServerUpdate(success);
						}
	        		});
	        	} else if(type.equals("feed")) {
	        		WBPapiXManager.getInstance(this).getFeedingTrackerData(BabyDataManager.getCurrentBaby(this), startTimeMillis / 1000, endTimeMillis / 1000, new BabyPapiXCallback() {
	
						@Override
						public void onResult(boolean success, Object result,int resultCode) {
							handleServerUpdate(success);
						}
	        		});
	        	} else if(type.equals("nursing")) {
	        		WBPapiXManager.getInstance(this).getFeedingTrackerData(BabyDataManager.getCurrentBaby(this), startTimeMillis / 1000, endTimeMillis / 1000, new BabyPapiXCallback() {
	
						@Override
						public void onResult(boolean success, Object result,int resultCode) {
							handleServerUpdate(success);
						}
	        		});
	        	}
	        }
		}
	}
    /**
     * Called from every fetch callback; on success a fresh delegate picks up the days now stored,
     * and refreshUI redraws with it.
     */
    private void handleServerUpdate(boolean processed) {
    	if (processed) {
    		updateHasEntryForDay();
            fragment.refreshUI();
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
