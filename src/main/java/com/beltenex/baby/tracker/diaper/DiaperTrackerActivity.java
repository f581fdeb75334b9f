/*
 * Shows the diaper count for one day and opens the entry screen when the user taps the wet, dirty
 * or both circle or the plus icon. A circle tap sets currentDiaperType and sends an ad-hoc
 * tracking metric. addDiaper then starts AddOrEditTrackerEntryActivity with request code 1007 and
 * flags the selection for reset. Results for 1007, 1027 and 1014 come back through
 * onActivityResult, which reloads the current baby, rebuilds the circles for its write access and
 * recounts. The inherited selectedDate holds 0 for today and a timestamp otherwise, and the
 * display code turns 0 into the current time.
 */
package com.beltenex.baby.tracker.diaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.tracker.AddOrEditTrackerEntryActivity;
import com.beltenex.baby.tracker.BaseTrackerActivity;
import com.beltenex.baby.tracker.AdContainerHeightKeeper;
import com.beltenex.baby.tracker.TrackerTotalActivity;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.baby.views.CircleSelectedView;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

/**
 * Activity for diaper tracker
 */
public class DiaperTrackerActivity extends BaseTrackerActivity {
	
	/**
	 * Message shown by addDiaper when no diaper type is chosen.
	 */
	public static final String PLEASE_SELECT_A_TYPE = "Please select a type";
	/**
	 * Sent as prop37 with the page view tracked in onResume.
	 */
	private static final String SUPER_CENTER_NAME = "app-bby-diaper"; 
	/**
	 * Used as the page-view name and also as the prefix of the per-type selection metric.
	 */
	private static final String PAGE_NAME = "beltenex.com/app-bby-diaper/diapertracker";
	
	// Ad key
	private static final String SECTION = "25";
	
	private TextView totalDiaperCount;
	private CircleSelectedView wetHighlighted;
	private CircleSelectedView dirtyHighlighted;
	private CircleSelectedView bothHighlighted;

	/**
	 * Type of the next entry. clearSelection sets it to null at the end of
	 * configureWetDirtyBothCircleViews, so it is null once onCreate finishes despite this
	 * initializer.
	 */
	private DiaperType currentDiaperType = DiaperType.WET;
	
	/**
	 * Set when addDiaper opens the entry screen; onResume clears the flag and the selection once,
	 * on the way back.
	 */
	private boolean shouldResetSelection = false;
	/**
	 * One Toast is reused for both messages, so repeated taps replace the text instead of queuing
	 * new toasts.
	 */
	private Toast lastToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.diapertracker_layout);
		
		// SECTION is handed to the base setup as the ad key.
		super.onCreate(savedInstanceState, SECTION);
		
		configureTitle(getResources().getString(R.string.diaper));
		
		// Bound before displaySelectedList, because setCount writes into this view.
		totalDiaperCount = ((TextView) findViewById(R.id.diapertracker_layout_diaper_total));
		displaySelectedList(selectedDate);
		configureCalendarHeader();
		// Circle setup reads mBaby for write access and ends with clearSelection.
		configureWetDirtyBothCircleViews();

	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// The plus icon always starts a wet entry stamped with the current time, while the circles
		// use getEntryTime. Its request code 1007 sends the result through the same refresh as a
		// circle tap.
		MasterActivity.configurePlusIcon(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DiaperTrackerActivity.this, AddOrEditTrackerEntryActivity.class);
				
				Hashtable<String, String> beacon = new Hashtable<String, String>();
				beacon.put("prop20", "beltenex.com/app-bby-diaper/profile_bby-dp-add");
				Application.get().setmBeacon(beacon);

				AddOrEditTrackerEntryActivity.passNewDiaperEntryData(i, DiaperTracker.WET_TYPE, System.currentTimeMillis());

				DiaperTrackerActivity.this.startActivityForResult(i, 1007);
			}
		});
		
		Hashtable<String, String> mOmniData;
		mOmniData = new Hashtable<String, String>();
		mOmniData.put("pageName", PAGE_NAME);
		mOmniData.put("prop37", SUPER_CENTER_NAME);
		
		// Track page-view
		Tracking.getInstance(this).OmnitureTrackingPage(mOmniData);
		
		centerTitle();
		
		if(shouldResetSelection){
			shouldResetSelection = false;
			clearSelection();
		}
		
		// A new height keeper for the ad container is installed on every resume.
		setAdContainerHeightKeeper(new AdContainerHeightKeeper(findViewById(R.id.ad_root), 
				findViewById(R.id.ad)));
		
	}

	/**
	 * Setup calendar header view
	 * */
	private void configureCalendarHeader() {
		configureCalendarHeader(R.id.diapertracker_layout_add_calendar,
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent i = new Intent(DiaperTrackerActivity.this,
								DiaperDailyTotalActivity.class);
						DiaperTrackerActivity.this.startActivityForResult(i, 1027);

					}

				});

	}

	/**
	 * Opens the entry screen for the chosen type through the matching handler, each with request
	 * 1007. With no type set, it only shows the prompt.
	 */
	private void addDiaper(View v){
		if(currentDiaperType != null){
			switch (currentDiaperType) {
			case WET:
				onWetClick(v);
				shouldResetSelection = true;
				break;
			case DIRTY:
				onDirtyClick(v);
				shouldResetSelection = true;
				break;
			case BOTH:
				onBothClick(v);
				shouldResetSelection = true;
				break;
			}
		}else{
			if(lastToast == null){
				lastToast = Toast.makeText(DiaperTrackerActivity.this, PLEASE_SELECT_A_TYPE, Toast.LENGTH_SHORT);
			}else{
				lastToast.setText(PLEASE_SELECT_A_TYPE);
			}
			lastToast.show();
		}
	}
	
	/**
	 * Forgets the chosen type and puts all three circles in one state: selected, with the
	 * highlight hidden.
	 */
	private void clearSelection(){
		currentDiaperType = null;
		wetHighlighted.setSelected(true);
		wetHighlighted.setHighlightVisible(false); 
		dirtyHighlighted.setSelected(true);
		dirtyHighlighted.setHighlightVisible(false);
		bothHighlighted.setSelected(true);
		bothHighlighted.setHighlightVisible(false);
	}
	
	private void sendSelectionMetric(String typeSelected){
		// Only the value dirty, in any letter case, is shortened. For example,
		// sendSelectionMetric("dirty") sends prop20 as PAGE_NAME followed by
		// _bby-as-dp-dptyp_drty, while wet and both pass through unchanged.
		if(typeSelected != null && typeSelected.toLowerCase().equals("dirty")){
			typeSelected = "drty";
		}

		Hashtable<String, String> mOmniData = new Hashtable<String, String>();
		mOmniData.put("prop20", PAGE_NAME+"_bby-as-dp-dptyp_"+typeSelected);
		Tracking.getInstance(this).OmnitureTrackingAdHoc(mOmniData);
	}
	
	/**
	 * Binds the three circles and their click handlers, then greys and disables them when the
	 * current baby lacks write access. Each handler checks write access again, so a tap without it
	 * shows the access alert and records nothing. Running this again replaces the listeners and
	 * ends by clearing the selection.
	 */
	private void configureWetDirtyBothCircleViews(){
		wetHighlighted = ((CircleSelectedView) (findViewById(R.id.diapertracker_layout_wet_circle)));
		wetHighlighted.setText("Wet");
		wetHighlighted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mBaby.hasWriteAccess()){
					
					sendSelectionMetric("wet");
					
					// The type is set before addDiaper, which reads it to choose the entry screen.
					currentDiaperType = DiaperType.WET;
					
					wetHighlighted.setSelected(true);
					dirtyHighlighted.setSelected(false);
					bothHighlighted.setSelected(false);
					addDiaper(v);
				} else{
					showAccessAlert();
				}
			}
		});
		dirtyHighlighted = ((CircleSelectedView) (findViewById(R.id.diapertracker_layout_dirty_circle)));
		dirtyHighlighted.setText("Dirty");
		dirtyHighlighted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mBaby.hasWriteAccess()){
					
					sendSelectionMetric("dirty");
					
					currentDiaperType = DiaperType.DIRTY;
					
					dirtyHighlighted.setSelected(true);
					wetHighlighted.setSelected(false);
					bothHighlighted.setSelected(false);
					addDiaper(v);
				} else{
					showAccessAlert();
				}
			}
		});

		bothHighlighted = ((CircleSelectedView) (findViewById(R.id.diapertracker_layout_both_circle)));
		bothHighlighted.setText("Both");
		bothHighlighted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mBaby.hasWriteAccess()){
					
					sendSelectionMetric("both");
					
					currentDiaperType = DiaperType.BOTH;
					
					bothHighlighted.setSelected(true);
					wetHighlighted.setSelected(false);
					dirtyHighlighted.setSelected(false);
					addDiaper(v);
				} else{
					showAccessAlert();
				}
			}
		});

		
		if (mBaby.hasWriteAccess()) {
			ViewUtil.removeAllChildrenGrayscale(wetHighlighted);
			ViewUtil.removeAllChildrenGrayscale(dirtyHighlighted);
			ViewUtil.removeAllChildrenGrayscale(bothHighlighted);
			wetHighlighted.setDisabled(false);
			dirtyHighlighted.setDisabled(false);
			bothHighlighted.setDisabled(false);
		} else {
			ViewUtil.setAllChildrenGrayscale(wetHighlighted);
			ViewUtil.setAllChildrenGrayscale(dirtyHighlighted);
			ViewUtil.setAllChildrenGrayscale(bothHighlighted);
			wetHighlighted.setDisabled(true);
			dirtyHighlighted.setDisabled(true);
			bothHighlighted.setDisabled(true);
		}
		
		clearSelection();
	}

	/**
	 * Shows the count for the given day; today is stored as 0
	 * */
	public void displaySelectedList(long date) {

		// A zero date first becomes now, so both 0 and today take the first branch, which stores 0
		// back into selectedDate. Any other day keeps its timestamp.
		if (0 == date) {

			date = System.currentTimeMillis();

		}

		if (isDateToday(date)) {

			setCount(System.currentTimeMillis());
			selectedDate = 0;

		} else {

			setCount(date);
			selectedDate = date;

		}

	}

	/**
	 * Set the total diapers count text
	 * */
	private void setCount(long date) {

		// A zero date here also means today.
		if (date == 0) {

			date = System.currentTimeMillis();

		}

		// The baby id is a string setting that defaults to 1. Integer.parseInt throws
		// NumberFormatException if the setting is not numeric.
		String selectedBabyId = Settings.singleton(getApplicationContext())
				.getSetting("preference_selected_baby", "1");
		int total = DiaperTracker.getTotalCountByBabyIdAndDayNoDeleted(Application.get().getDatabaseManager(),
				Integer.parseInt(selectedBabyId), date);
		// For an int this condition holds only when total is 1. The plural text is written for
		// every other value, and the singular line below handles 1. So 0 gives Total Today: 0
		// Diapers, 1 gives Total Today: 1 Diaper and 3 gives Total Today: 3 Diapers. The label
		// says Today even for a past date.
		if (total > 0 && total <= 1) {
			// do nothing
		} else {
			totalDiaperCount.setText("Total Today: " + total + " Diapers");
		}
		if (total == 1) {
			totalDiaperCount.setText("Total Today: " + total + " Diaper");
		}

	}

	/**
	 * Opens the totals screen for the selected day
	 * */
	public void onTotalClick(View v) {
		Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-diaper/diapertracker_bby-dp-rec");
		Intent intent = new Intent(this, TrackerTotalActivity.class);
		intent.putExtra("Tracker Type", "diaper");

		// A stored 0 means today, so the current time is passed as the day.
		if (0 == selectedDate) {

			intent.putExtra("Day", System.currentTimeMillis());

		} else {

			intent.putExtra("Day", selectedDate);

		}

		// The summary is rebuilt from the label text from its colon onward, so Total Today: 3
		// Diapers becomes Total: 3 Diapers. setCount always writes a colon, so after onCreate
		// indexOf does not return -1.
		String totalString = totalDiaperCount.getText().toString();
		intent.putExtra(
				"Summary Count",
				"Total"
						+ totalString
								.substring(totalString.indexOf(":"), totalString
										.length()));

		startActivity(intent);

	}

	/**
	 * Wet diaper click event
	 * */
	public void onWetClick(View v) {
		// Writes into the beacon table already held by Application, so getmBeacon must be non-null
		// here.
		Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-diaper/profile_bby-dp-add");
		Intent i = new Intent(this, AddOrEditTrackerEntryActivity.class);

		// getEntryTime comes from the base class. The ad section is forwarded so the entry screen
		// uses the same ad key.
		AddOrEditTrackerEntryActivity.passNewDiaperEntryData(i, "Wet", getEntryTime());
		i.putExtra("ad_section", SECTION);
		startActivityForResult(i, 1007);
	}

	/**
	 * Dirty diaper click event
	 * */
	public void onDirtyClick(View v) {
		Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-diaper/profile_bby-dp-add");
		Intent i = new Intent(this, AddOrEditTrackerEntryActivity.class);
		AddOrEditTrackerEntryActivity.passNewDiaperEntryData(i, "Dirty", getEntryTime());
		i.putExtra("ad_section", SECTION);
		startActivityForResult(i, 1007);
	}

	/**
	 * Both diaper click event
	 * */
	public void onBothClick(View v) {
		Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-diaper/profile_bby-dp-add");
		Intent i = new Intent(this, AddOrEditTrackerEntryActivity.class);
		AddOrEditTrackerEntryActivity.passNewDiaperEntryData(i, "Both", getEntryTime());
		
		startActivityForResult(i, 1007);
	}
	
	/**
	 * Refreshes count and access state after returning from the add,
	 * calendar or baby menu screens
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Result of the entry screen, opened from a circle tap or the plus icon.
		if (requestCode == 1007) {
			updateBabyWithCurrent();
			// Missing data or missing extras counts as no entry added.
			boolean wasEntryAdded = data != null && data.getExtras() != null? data.getExtras().getBoolean("was_entry_added"): false;
			// Recounts the shown past day, or today when selectedDate is 0 or is today.
			if (selectedDate != 0 && !isDateToday(selectedDate)) {
				setCount(selectedDate);
			} else {
				setCount(System.currentTimeMillis());
			}
			clearSelection();
			// Rebuilding the circles applies write access for the reloaded baby and clears the
			// selection again.
			reconfigureUIInCaseAccessChange();

			//add toast
			if(wasEntryAdded){
				if(lastToast == null){
					lastToast = Toast.makeText(this, "Entry added", Toast.LENGTH_SHORT);
				}else{
					lastToast.setText("Entry added");
				}
				lastToast.show();
			}
		}
		
		// Return from the daily total screen opened by the calendar header. setCount below treats
		// a selectedDate of 0 as today.
		if (requestCode == 1027) {

			// Reloads the current baby, then passes it to the hosting MasterActivity. getParent
			// must be that activity, or the cast throws.
			updateBabyWithCurrent();
			((MasterActivity)getParent()).setSelectedBaby(mSelectedBaby);
			reconfigureUIInCaseAccessChange();
			
			setCount(selectedDate);
		}

		if (requestCode == 1014) {

			updateBabyWithCurrent();
			((MasterActivity)getParent()).setSelectedBaby(mSelectedBaby);
			// displaySelectedList turns selectedDate back to 0 if it is today, before access is
			// reconfigured and the count is written again.
			displaySelectedList(selectedDate);
			reconfigureUIInCaseAccessChange();
			setCount(selectedDate);
		}

		
	}
	
	/**
	 * Rebuilds the circles from scratch, so listeners and grayscale follow the current mBaby.
	 */
	private void reconfigureUIInCaseAccessChange(){
		configureWetDirtyBothCircleViews();
	}
	
	/**
	 * The three choices the circles offer; a null currentDiaperType means none is chosen.
	 */
	private enum DiaperType{
		WET,
		DIRTY,
		BOTH
	}
}
