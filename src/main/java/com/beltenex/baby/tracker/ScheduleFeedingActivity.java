/*
 * Builds a screen for turning a feeding or nursing reminder on or off and for picking its
 * interval. The intent's "type_key" extra selects a NursingScheduler, FeedingScheduler or
 * NullScheduler. That choice, together with the stored type string, drives the labels, the
 * checkbox state and the preselected hour and minute. Toggling the checkbox saves the enabled flag
 * at once and slides the spinners in or out. The Save button then either cancels the notification
 * or schedules one measured from the start of the last entry, records analytics and closes the
 * screen.
 */
package com.beltenex.baby.tracker;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.tracker.scheduler.FeedingScheduler;
import com.beltenex.baby.tracker.scheduler.NullScheduler;
import com.beltenex.baby.tracker.scheduler.NursingScheduler;
import com.beltenex.baby.tracker.scheduler.Scheduler;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class ScheduleFeedingActivity extends BaseActivity {

	/**
	 * Intent extra key whose value should be TYPE_NURSING or TYPE_FEEDING; any other value, or
	 * none, yields a NullScheduler and leaves the type-specific labels at their layout defaults.
	 */
	public static final String TYPE = "type_key";

	public static final String TYPE_NURSING = "nursing_type";
	public static final String TYPE_FEEDING = "feeding_type";
	private CheckBox feedingCheckBox;
	private Scheduler scheduler;
	private View spinnerLayout;
	private String mType;
	private static final String PAGE_NAME = "beltenex.com/app-bby-eat/notice";
	private static final String TAG = "ScheduleFeedingActivity";
	private static final String SUPER_CENTER_NAME = "app-bby-feeding";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_feeding);

		// Must run first: it sets mType, which the three label methods read, and scheduler, which
		// configureCheckBox and the spinner setup read.
		scheduler = extractSchedulerType();
		configureDescription();
		configureHeader();
		configureFeedingTitle();
		configureTypeText();
		configureCheckBox();
		// Runs after configureCheckBox because the deferred show-or-hide step reads
		// feedingCheckBox.
		configureSpinners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Hashtable<String, String> eventBeacon = new Hashtable<String, String>();
		eventBeacon.put("pageName", PAGE_NAME);
		eventBeacon.put("prop37", SUPER_CENTER_NAME);
		Tracking.getInstance(this).OmnitureTrackingPage(eventBeacon);
	}
	
	private void configureDescription() {
		TextView descriptionView = (TextView) findViewById(R.id.schedule_feeding_description);
		if (mType != null) {
			if (mType.equals(TYPE_FEEDING)) {
				descriptionView.setText("Alert will be sent based on the start time of your baby's last feeding.");
			} else if (mType.equals(TYPE_NURSING)) {
				descriptionView.setText("Alert will be sent based on the start time of your baby's last nursing session.");
			}
		}
	}

	private void configureHeader() {
		TextView headerTitle = (TextView) findViewById(R.id.baby_header_view_header_title);
		headerTitle.setText("Schedule");

		Button headerRightButton = (Button) findViewById(R.id.baby_header_view_rightbutton);
		headerRightButton.setText("Save");

		View headerLeftButton = findViewById(R.id.baby_header_view_leftbutton);
		headerLeftButton.setVisibility(View.INVISIBLE);

		View headerLayout = findViewById(R.id.baby_header_viewLayout);
		Application.get().setHeaderColor(headerLayout); 
	}

	private void configureFeedingTitle() {
		TextView title = (TextView) findViewById(R.id.schedule_feeding_title);
		if (mType != null) {
			if (mType.equals(TYPE_FEEDING)) {
				title.setText("Create a Feeding Schedule");
			} else if (mType.equals(TYPE_NURSING)) {
				title.setText("Create a Nursing Schedule");
			}
		}
	}

	private void configureTypeText() {
		TextView title = (TextView) findViewById(R.id.schedule_feeding_notification_type);
		if (mType != null) {
			if (mType.equals(TYPE_FEEDING)) {
				title.setText("Feeding Notification");
			} else if (mType.equals(TYPE_NURSING)) {
				title.setText("Nursing Notification");
			}
		}
	}

	private void configureCheckBox() {
		feedingCheckBox = (CheckBox) findViewById(R.id.schedule_feeding_checkbox);
		// The initial state comes from the scheduler's stored flag; a NullScheduler supplies
		// whatever it returns.
		feedingCheckBox.setChecked(scheduler.isScheduleEnabled(this));
		feedingCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The enabled flag is persisted at toggle time, so it sticks even if the
						// user leaves without pressing Save.
						scheduler.setIsScheduleEnabled(ScheduleFeedingActivity.this, isChecked);
						showOrHideSpinners(isChecked);
						fireCheckChangedMetric(isChecked);
					}
				});
	}
	
	private void fireCheckChangedMetric(boolean isChecked) {
		Hashtable<String, String> checkedBeacon = new Hashtable<String, String>();
		if (isChecked) {
			checkedBeacon.put("prop20", PAGE_NAME + "_bby-ft-ntce_on");
		} else {
			checkedBeacon.put("prop20", PAGE_NAME + "_bby-ft-ntce_off");
		}
		Tracking.getInstance(this).OmnitureTrackingAdHoc(checkedBeacon);
	}

	private void configureSpinners() {
		spinnerLayout = findViewById(R.id.slide_container);
		configureHours();
		configureMinutes();
		// Wait for layout so the container height is known before hiding
		spinnerLayout.post(new Runnable() {
			@Override
			public void run() {
				showOrHideSpinners(feedingCheckBox.isChecked());
			}
		});
	}

	private void configureMinutes() {
		Spinner minutesSpinner = (Spinner) findViewById(R.id.schedule_feeding_minutes);
		// Each index equals its minute count, so getSelectedItemPosition can be stored as the
		// minute value and a saved index maps back to the same label.
		String[] strings = new String[60];
		for (int i = 0; i <= 59; i++) {
			strings[i] = i + " mins";
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text_view, android.R.id.text1, strings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		minutesSpinner.setAdapter(adapter);
		minutesSpinner.setSelection(scheduler.getMinuteIndex(this));
	}

	private void configureHours() {
		Spinner hoursSpinner = (Spinner) findViewById(R.id.schedule_feeding_hours);
		// Eleven entries, 0 through 10 hours; the stored hour index must fall in 0..10 for
		// setSelection.
		String[] strings = new String[11];
		for (int i = 0; i <= 10; i++) {
			strings[i] = i + " hours";
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text_view, android.R.id.text1, strings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hoursSpinner.setAdapter(adapter);
		hoursSpinner.setSelection(scheduler.getHourIndex(this));
	}

	private void showOrHideSpinners(boolean toShow) {
		// Hiding scrolls the container's content by its full height so the spinners leave the
		// visible area, and showing restores offset 0; the container itself keeps its place in the
		// layout.
		spinnerLayout.scrollTo(0, toShow ? 0 : -spinnerLayout.getHeight());
	}

	private Scheduler extractSchedulerType() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mType = extras.getString(TYPE);
			if (mType != null) {
				if (mType.equals(TYPE_NURSING)) {
					return new NursingScheduler();
				} else if (mType.equals(TYPE_FEEDING)) {
					return new FeedingScheduler();
				}
			}
		}
		// Fallback when there are no extras, no type, or an unknown type; in the last case mType
		// still holds the unknown string.
		return new NullScheduler();
	}
	
	public void onRightButtonClick(View view) {
		
		// When unchecked, the notification is cancelled and the off metric is sent again, even if
		// the checkbox handler already sent it.
		if (!feedingCheckBox.isChecked()) {
			Hashtable<String, String> checkedBeacon = new Hashtable<String, String>();
			checkedBeacon.put("prop20", PAGE_NAME + "_bby-ft-ntce_off");
			Tracking.getInstance(this).OmnitureTrackingAdHoc(checkedBeacon);
			scheduler.cancelNotification(getApplicationContext());
		} else {
			// Without an entry there is no start time to count from, so a toast is shown and
			// nothing is stored or scheduled.
			if (scheduler.hasEntryForToday(this)) {
				Spinner hours = (Spinner) findViewById(R.id.schedule_feeding_hours);
				Spinner minutes = (Spinner) findViewById(R.id.schedule_feeding_minutes);
				// The regex consumes the whitespace and the unit word, so "2 hours" splits to
				// ["2"]; parsing that gives the same number as the position stored on the next
				// line.
				String[] hoursSplit = hours.getSelectedItem().toString().split("\\s+.+");
				scheduler.setHour(this, hours.getSelectedItemPosition());
					
				String[] minutesSplit = minutes.getSelectedItem().toString().split("\\s+.+");
				scheduler.setMinute(this, minutes.getSelectedItemPosition());
						
				// Example: 2 hours and 30 mins give 7,200,000 + 1,800,000 = 9,000,000 ms.
				long hourToMilli = Long.parseLong(hoursSplit[0]) * 60 * 60 * 1000;
				long minutesToMilli = Long.parseLong(minutesSplit[0]) * 60 * 1000;
				long totalInMilli = hourToMilli + minutesToMilli;
				long[] lastFeeding = scheduler.getLastEntryStartEnd(this);
				
				// Schedules only while less than the interval has passed since element 0 (start) of
				// the last entry, matching the alert time, which also counts from element 0. With 0
				// hours 0 mins nothing is scheduled unless that start time lies in the future.
				if (System.currentTimeMillis() - lastFeeding[0] < totalInMilli) {
					// The second and third arguments are both the alert time, the last entry's
					// start plus the interval; a start at 08:00 with 2 h 30 min gives 10:30.
					scheduler.scheduleNotification(this, lastFeeding[0], lastFeeding[0] + totalInMilli, lastFeeding[0] + totalInMilli);
				}
				
			} else {
				Toast.makeText(this, R.string.no_feeding_entry, Toast.LENGTH_LONG).show();
			}
		}
		// Written into the application-wide beacon map rather than sent now;
		// TrackerSummaryActivity.onResume writes the same prop20 key.
		Application.get().getmBeacon().put("prop20", PAGE_NAME + "_bby-ft-save");
		// The screen closes in every branch, including after the no-entry toast.
		finish();
	}
}
