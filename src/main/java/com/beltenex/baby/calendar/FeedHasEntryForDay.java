/*
 * Marks the calendar days that have feeding entries for the current baby. The constructor reads
 * those days once from BabyDataManager into a set of day-level strings, so data added later needs
 * a new instance.
 */
package com.beltenex.baby.calendar;

import android.content.Context;
import android.text.format.DateFormat;

import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.tracker.CalendarRow;
import com.beltenex.baby.views.CalendarView;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeedHasEntryForDay implements CalendarView.CalendarViewHasEntryForDay {

	private Set<String> entryDays = new HashSet<String>();
	
	public FeedHasEntryForDay(Context ctx) {
		List<CalendarRow> data = BabyDataManager.getCurrentBabyDaysWithFeeding(ctx);
		
		for (CalendarRow row : data) {
			String date = DateFormat.format("MMMM dd, yyyy", row.getEntryDate()).toString();
			
			entryDays.add(date);
		}
	}
	
	@Override
	public boolean hasEntryForDay(Calendar date) {
		// The same day-only pattern is used, so any time within a stored day matches.
		String theDate = (String)DateFormat.format("MMMM dd, yyyy", date.getTimeInMillis());
		return entryDays.contains(theDate);
	}

}
