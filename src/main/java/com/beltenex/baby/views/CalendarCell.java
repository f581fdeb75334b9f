package com.beltenex.baby.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.beltenex.baby.R;

/**
 * A day cell whose background and 1:1 icon follow mMeetingFlag. Flag 0 is gray, 1 is green, 2 is
 * orange, and 3 is green with the icon shown.
 */
public class CalendarCell extends FrameLayout {
	
	private static final String TAG = "CalendarCell";
	
	/** The different light up / flags */
	// 0 = all events are passed
	// 1 = There are events but none for this selected child
	// 2 = Selected child has event but not for this user
	// 3 = Selected child and user both have 1:1s
	private int mMeetingFlag = 0;
	
	/* Colors and views to do green / orange / gray backgrounds */
	private final static int GREEN = Color.rgb(0, 170, 89);
	private final static int ORANGE = Color.rgb(255, 165, 0);
	private final static int GRAY = Color.rgb(170, 170, 170);

	private View mDayBackground;
	private View mOneOnOneIcon;
	
	public CalendarCell(Context context) {
		super(context);
		configure();
	}

	public CalendarCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure();
	}

	public CalendarCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configure();
	}
	
	/**
	 * Runs from the constructor, before any children are attached, so both lookups can return
	 * null. adjustBackgroundForFlagChange looks them up again.
	 */
	public void configure() {
		mDayBackground = findViewById(R.id.date_background);
		mOneOnOneIcon = findViewById(R.id.event_one_one_icon);
	}
	
	public int getFlags() {
		return mMeetingFlag;
	}
	
	/**
	 * Clears all flags and updates the background
	 */
	public void removeAllFlags() {
		// 0 = all events are passed
		// 1 = There are events but none for this selected child
		// 2 = Selected child has event but not for this user
		// 3 = Selected child and user both have 1:1s
		mMeetingFlag = 0;
		adjustBackgroundForFlagChange();
	}
	
	/**
	 * Called by CalendarView.resetCell. It always returns the cell to flag 0: a gray background
	 * with the icon hidden.
	 */
	public void reset() {
		removeAllFlags();
	}

	/**
    Different flag states for the calendar cell, basically what shows up in the cell background and in the level of 1:1 icon below it.
    

	
	0 = all events are passed
	1 = There are events but none for this selected child
	2 = Selected child has event but not for this user
	3 = Selected child and user both have 1:1s
     */
	
	private void adjustBackgroundForFlagChange() {
		
		if(mDayBackground == null)
		{
			mDayBackground = findViewById(R.id.date_background);
			
		}
		
		if(mOneOnOneIcon == null)
		{
			mOneOnOneIcon = findViewById(R.id.event_one_one_icon);
		}
		
		Log.d(TAG, "Meeting flag: " + mMeetingFlag);
		
		switch(mMeetingFlag)
		{
		case 0:
			mDayBackground.setBackgroundColor(GRAY);
			mOneOnOneIcon.setVisibility(View.INVISIBLE);
			break;
		case 1:
			mDayBackground.setBackgroundColor(GREEN);
			mOneOnOneIcon.setVisibility(View.INVISIBLE);
			break;
		case 2:
			mDayBackground.setBackgroundColor(ORANGE);
			mOneOnOneIcon.setVisibility(View.INVISIBLE);
			break;
		case 3:
			mDayBackground.setBackgroundColor(GREEN);
			mOneOnOneIcon.setVisibility(View.VISIBLE);
			break;
		// Any other flag value leaves the background and icon as they were.
		default:
			break;
		}
		
		invalidate();
		
	}
}
