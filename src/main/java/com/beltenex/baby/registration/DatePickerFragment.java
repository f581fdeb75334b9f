/*
 * Dialog fragment that shows a spinner-style DatePicker inside an AlertDialog and reports the
 * chosen date to a caller-supplied listener. getNewInstance stores the options both in fields and
 * in the arguments bundle, and onCreateDialog reads the bundle back. The initial date and Cancel
 * choice therefore survive the framework recreating the fragment, while the listener is kept only
 * in a field.
 */
package com.beltenex.baby.registration;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.beltenex.baby.R;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
  
	/**
	 * May be null; both the Set button and onDateSet check it before forwarding.
	 */
	private DatePickerDialog.OnDateSetListener callback;
	private int initialYear;
	private int initialMonth;
	private int initialDay;
	private boolean showCancelButton;

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
        	showCancelButton = args.getBoolean("showCancelButton");
        	setInitialDate(args.getInt("initialYear"), args.getInt("initialMonth"), args.getInt("initialDay"));
        }
        // Use the current date as the default date in the picker
        int year;
        int month;
        int day;
        
        // Months are zero-based as in Calendar, so January is 0 and month 0 is accepted, while
        // year and day must be positive; getNewInstance(false, 0, 0, 0) therefore opens on today's
        // date.
        if (initialYear > 0 && initialMonth >= 0 && initialDay > 0) {
        	year = initialYear;
        	month = initialMonth;
        	day = initialDay;
        } else {
        	final Calendar c = Calendar.getInstance();
	        year = c.get(Calendar.YEAR);
	        month = c.get(Calendar.MONTH);
	        day = c.get(Calendar.DAY_OF_MONTH);  	
        }      
        View dateForm = getActivity().getLayoutInflater().inflate(R.layout.datepicker, null);
        final DatePicker dp = (DatePicker) dateForm.findViewById(R.id.DatePicker);
        // Only the spinners are shown; the calendar view is hidden.
        dp.setCalendarViewShown(false);
        dp.updateDate(year, month, day);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dateForm)
		        .setPositiveButton("Set", new DialogInterface.OnClickListener() { 
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        if (callback != null){
		        	// Values are read from the picker itself when Set is tapped, so the user's
		        	// edits are what get passed on.
		        	callback.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
		        }
		        } });
        if (showCancelButton){
        	// The listener needs no body, because clicking an AlertDialog button dismisses the
        	// dialog anyway.
        	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			//do nothing
        		} });
        }
        return builder.create();
    }
    
    
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Forwards only while the picker view is on screen; calls for a hidden view are dropped.
		if (view.isShown()){
			if (callback != null){
				callback.onDateSet(view, year, month, day);	
			}
		}
	}
	
	public static DatePickerFragment getNewInstance(boolean showCancelButton, int year, int month, int day, DatePickerDialog.OnDateSetListener callback){
		DatePickerFragment frag = new DatePickerFragment();
		frag.callback = callback;
		frag.showCancelButton = showCancelButton;
		frag.setInitialDate(year, month, day);
		Bundle args = new Bundle();
		args.putBoolean("showCancelButton", showCancelButton);
		args.putInt("initialYear", year);
		args.putInt("initialMonth", month);
		args.putInt("initialDay", day);
		frag.setArguments(args);
		return frag;
	}
	
	private void setInitialDate(int year, int month, int day){
		this.initialYear = year;
		this.initialMonth = month;
		this.initialDay = day;
	}
}
