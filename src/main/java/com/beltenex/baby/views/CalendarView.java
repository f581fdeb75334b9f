package com.beltenex.baby.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.beltenex.baby.R;

import java.util.Calendar;

/**
 * A month calendar built from calendar_cell cells. It reports day taps and month changes to
 * CalendarViewListener, and asks CalendarViewHasEntryForDay which days have entries.
 */
public class CalendarView extends BaseCalendarView {


    private CalendarViewListener mListener;
    private CalendarViewHasEntryForDay mDelegate;

    /**
     * The first month is drawn from the superclass constructor, before a listener can be set, so
     * that first onMonthChanged is never delivered.
     */
    public void setCalendarViewListener(CalendarViewListener listener){
        mListener = listener;
    }

    public void setDelegate(CalendarViewHasEntryForDay delegate){
        mDelegate = delegate;
    }
    
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only this constructor installs the tap forwarder, so the one-argument constructor never
        // reports taps. The tag is the day's midnight time in millis.
        setDayOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null && v.getTag() instanceof Long){
                    mListener.onDayClicked((Long)v.getTag());
                }
            }
        });
    }
    
    public CalendarView(Context context) {
        super(context);
    }

	@Override
    public int getCalendarHeader(){
    	return R.layout.calendar_header;
    }
    
    public int getMonthTextResId()
    {
    	return R.id.cal_month_title;
    }
    
    public int getDateTextResId()
    {
    	return R.id.calendar_date;
    }
    
    public int getCellBackgroundId()
    {
    	return R.id.date_background;
    }
    
    public int getCellResource()
    {
    	return R.layout.calendar_cell;
    }
    
    /**
    * Returns the color of an enabled day of the month
    */
	@Override
    public int getDateColor()
    {
    	return Color.parseColor("#666666");
    }
    
    /**
    * Returns the color of a disabled day of the month
    */
	@Override
    public int getDisabledDateColor()
    {
    	// Same value as getDateColor(), so in-month and out-of-month labels match. The backgrounds
    	// set in configureDayCell tell them apart.
    	return Color.parseColor("#666666");
    }
    
    /**
    * Returns the color of a specific day of the month
    */
	@Override
    public int getDayColor()
    {
    	return Color.WHITE;
    }
    
    /**
    * Returns the color of today's day on the calendar
    */
	@Override
    public int getTodayColor()
    {
    	return Color.parseColor("#FF8000");
    }
    
    /**
    * Called on a view inflated from getCellResource() to set its background
    * depending on whether the day is enabled, has an entry, or is today.
    *
    * @param day Date of the day to configure
    * @param view view corresponding to the day inflated from getCellResource()
    * @param enabled Whether or not the day is on this calendar period (ie Aug 30 being on the August first week, or Sept 3 being in the September first week)
    * @param isToday Whether or not the day corresponds to today's calendar date
    */
	@Override
    public void configureDayCell(Calendar day, View view, boolean enabled, boolean isToday)
    {
    	if (view != null)
    	{
            View background = view.findViewById(R.id.date_background);
            if(background != null) {
                // Order matters. White comes first, then the delegate's box, and the today fill is
                // applied last so it overrides the box. Without a delegate, every enabled day,
                // today included, ends up plain white.
                if (enabled) {
                    background.setBackgroundColor(Color.WHITE);

                    if (mDelegate != null) {
                        if (mDelegate.hasEntryForDay(day)) {
                            background.setBackgroundResource(R.drawable.blue_box);
                        } else {
                            background.setBackgroundResource(R.drawable.black_box);
                        }
                        if (isToday) {
                            background.setBackgroundColor(Color.parseColor("#F59332"));
                        }
                    }
                } else {
                    // Days outside the displayed month get light gray whatever their entries.
                    background.setBackgroundColor(Color.parseColor("#d7d7d7"));
                }
            }

    	}
    	
    }
    
    @Override
    public void onMonthChanged() {
    	if(mListener != null){
    		mListener.onMonthChanged(this);
    	}
    }
    
    @Override
    public void resetCell(View cell) {
    	// The cast requires calendar_cell's root view to be a CalendarCell. reset() returns it to
    	// flag 0.
    	CalendarCell calendarCell = (CalendarCell)cell;
    	calendarCell.reset();
    }
    
    public static interface CalendarViewListener {
    	/**
    	 * Receives the tapped cell's tag: midnight of that day in millis, default time zone.
    	 */
    	void onDayClicked(long timeInMillis);
    	void onMonthChanged(CalendarView calendarView);
    }

    public static interface CalendarViewHasEntryForDay {
        boolean hasEntryForDay(Calendar day);
    }
}
