/*
 * Shows one tracker's history for the selected baby as a list and lets the user pick a day, either
 * from a list row or from a month grid, then hands that day back to the caller as milliseconds
 * under SELECTED_DATE_KEY. onCreate reads the tracker type from the starting intent. setValues
 * maps that type to page names, a table and a date column, then loads the rows into
 * TrackerEntryAdapter. The grid handlers share highlightedView, isPreviousToday and moveMonths,
 * and after each change setEntryCount counts the entries for the day held in the highlighted
 * view's tag.
 */
package com.beltenex.baby.tracker;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.calendar.CalendarEntryActivity;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.views.CalendarView;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class CalendarActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Intent extra key under which the chosen day goes back to the caller, as epoch milliseconds.
	 */
	public static final String SELECTED_DATE_KEY = "Selected Date";

	/**
	 * One-month steps passed to CalendarView.updateMonth: back passes MONTH_DOWN and forward
	 * passes MONTH_UP.
	 */
	private static final int MONTH_UP = 1;
	private static final int MONTH_DOWN = -1;
	private static final int CALENDAR_ENTRY_REQUEST_CODE = 1232;
	private TextView calMonthYear, entryText;
	private ListView mListView;
	private LinearLayout calendar_layout;
	private CalendarView mCalendarView;
	/**
	 * True when the highlighted day is today in the current month; on the next day click it
	 * decides which colour the old highlight goes back to.
	 */
	private boolean isPreviousToday = true;
	private View highlightedView;
	/**
	 * Months away from the current month. Back adds one and forward takes one away, so
	 * onRightButtonClick can pass it to updateMonth to get back; two back clicks leave 2.
	 */
	private int moveMonths = 0;
	private String trackerType = null;
	/**
	 * setValues replaces the % with the tracker name; later replace calls find no % and leave
	 * these names as they are.
	 */
	private String mListPageName = "beltenex.com/app-bby-%/sesnlist";
	private String mGridPageName = "beltenex.com/app-bby-%/sesngrid";
	private String mSuperCenterName;
	/**
	 * Table, date column and baby id column for the generic calendar query, chosen by setValues
	 * from the tracker type.
	 */
	private String mTableName;
	private String mSleepEndColName;
	private String mBabyIdColName;
	private Button todayButton;
	private TrackerEntryAdapter stAdapter;
	
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.event_calendar );
    	
    	mListView = (ListView) findViewById(R.id.list);
    	calendar_layout = (LinearLayout) findViewById(R.id.calendar_layout);
    	TextView title = (TextView) findViewById(R.id.baby_header_view_header_title);
		title.setText(R.string.calendar);
    	todayButton = (Button) findViewById(R.id.baby_header_view_rightbutton);
    	// Hidden while the list is showing; onListButtonClick hides it again when going back to
    	// the list.
    	todayButton.setVisibility(View.INVISIBLE);
    	
    	mCalendarView = (CalendarView) findViewById(R.id.event_calendar_root);
		calMonthYear = (TextView) findViewById(R.id.cal_month_title);
		entryText = (TextView) findViewById(R.id.entryText);
		mCalendarView.setDayOnClickListener(this);
		
		setHeaderAndFooterColor();
		
    	// TrackerType picks the table and page names in setValues; SuperCenter is only sent with
    	// the tracking calls.
    	Bundle b = getIntent().getExtras();
    	if (b != null) {
    		trackerType = b.getString("TrackerType");
    		mSuperCenterName = b.getString("SuperCenter");
    	}
    	setValues();
    }
	
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Reports the list page on every resume, and adds prop37 only when a non-empty SuperCenter
    	// came with the intent.
    	Hashtable<String, String> cvPairs = new Hashtable<String, String>();
		cvPairs.put("pageName", mListPageName);
		if (mSuperCenterName != null && !mSuperCenterName.equalsIgnoreCase(""))
			cvPairs.put("prop37", mSuperCenterName);
		Tracking.getInstance(this).OmnitureTrackingPage(cvPairs);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes from CalendarEntryActivity: 1000 closes this screen without a result, 2000
		// passes its data on to this screen's caller, and any other code keeps the screen open.
		if (requestCode == CALENDAR_ENTRY_REQUEST_CODE)
		{
			if (resultCode == 1000) {
				finish( R.anim.do_nothing, R.anim.slide_out_bottom);
			} else if (resultCode == 2000) {
				setResult(RESULT_OK, data);
				finish( R.anim.do_nothing, R.anim.slide_out_bottom);
			}
		}
	}
	
	/**
	 * Maps trackerType, in any case, to tracking page names and query names, then loads the list.
	 * Feed and nursing share the eat pages and the feeding table. An unknown type closes the
	 * screen before any query runs.
	 */
	public void setValues()
	{
		if (trackerType.equalsIgnoreCase("sleep")) {
			mListPageName = mListPageName.replace("%", "sleep");
			mGridPageName = mGridPageName.replace("%", "sleep");
			mTableName = "sleep_tracker";
			mSleepEndColName = "sleep_start";
			mBabyIdColName = "baby_id";
			
		} else if (trackerType.equalsIgnoreCase("feed")|| trackerType.equalsIgnoreCase("nursing")) {
			mListPageName = mListPageName.replace("%", "eat");
			mGridPageName = mGridPageName.replace("%", "eat");
			mTableName = "feeding_tracker";
			mSleepEndColName = "feeding_start";
			mBabyIdColName = "baby_id";
			
		} else if (trackerType.equalsIgnoreCase("diaper")) {
			mListPageName = mListPageName.replace("%", "diaper");
			mGridPageName = mGridPageName.replace("%", "diaper");
			mTableName = "diaper_tracker";
			mSleepEndColName = "diaper_time";
			mBabyIdColName = "baby_id";
		} else {
			finish( R.anim.do_nothing, R.anim.slide_out_bottom);
			return;
		}
		
		this.displaySleepTrackerList();
	}
	
    /**
     * The adapter is built once and refreshed in place after that, so the list keeps its adapter
     * and the observer from setAdapter. Null rows hide the list.
     */
    private void displaySleepTrackerList()
    {
		Context context = getApplicationContext();
		Settings settings = Settings.singleton( context);
		// The selected baby id is stored as text, with 1 used when nothing is stored;
		// getCalendarRowData parses it as an int.
		String userChoice = settings.getSetting( "preference_selected_baby", "1" );
		
		List<CalendarRow> rows = getCalendarRowData(userChoice);
		
		if (rows != null) {
			mListView.setVisibility(View.VISIBLE);
			if (stAdapter == null)
			{
				stAdapter = new TrackerEntryAdapter(this, rows);
				setAdapter(stAdapter);
			}
			else
			{
				stAdapter.refreshList(rows);
			}
		} else {
			mListView.setVisibility(View.GONE);
		}
    }
    
    /**
     * Feed and nursing have their own queries; sleep and diaper use the generic query with the
     * table and columns set in setValues.
     */
    private List<CalendarRow> getCalendarRowData(String babyId) {
    	List<CalendarRow> rows;
    	
    	if (trackerType.equalsIgnoreCase("feed"))
    	{
        	rows = Babies.getCalendarFeedEntriesByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(babyId));
    	}
    	else if (trackerType.equalsIgnoreCase("nursing"))
    	{
    		rows = Babies.getCalendarNursingEntriesByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(babyId));
    	}
    	else
    	{
    		rows = Babies.getCalendarEntriesByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(babyId), mTableName, mSleepEndColName, mBabyIdColName);
    	}
    	
    	return rows;
    }
	
	/**
	 * Adapter over CalendarRow items: header rows show only header_text, and entry rows show a
	 * clickable title that returns a date.
	 */
	public class TrackerEntryAdapter extends BaseAdapter
	{
	    Context mContext;
	    List<CalendarRow> mEntries;
		
		public TrackerEntryAdapter(Context context, List<CalendarRow> entries)
		{
		    mContext = context;
		    mEntries = entries;
		}
		@Override
		public int getCount()
		{
		    return mEntries.size();
		}
	
		@Override
		public Object getItem(int position)
		{
		    return mEntries.get(position);
		}
	
		@Override
		public long getItemId(int position)
		{
		    return 0;
		}
	
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
		    // Rows are reused, so each branch below sets the visibility of both the header and the
		    // entry part instead of relying on the reused view's state.
		    if (convertView == null)
		    {
		        convertView = View.inflate(mContext, R.layout.calendar_list_entry, null);
		    }
	
		    CalendarRow entry = (CalendarRow) mEntries.get(position);
		    
		    if (entry.isHeader())
		    {
		    	convertView.findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
		    	convertView.findViewById(R.id.calendar_entry).setVisibility(View.GONE);
			    TextView textTitle = (TextView) convertView.findViewById(R.id.header_text);
			    textTitle.setText(entry.getEntry());
		    }
		    else
		    {
		    	convertView.findViewById(R.id.header_layout).setVisibility(View.GONE);
			    RelativeLayout textLay = (RelativeLayout) convertView.findViewById(R.id.calendar_entry);
			    textLay.setVisibility(View.VISIBLE);
			    textLay.setOnClickListener(new View.OnClickListener()
							    		{
											@Override
											public void onClick(View v)
											{
												Intent data = new Intent( CalendarActivity.this, MasterActivity.class );
												TextView textTitle = (TextView) v.findViewById(R.id.title);
												Calendar calendar = Calendar.getInstance();
												
												// A row titled Today, in any case, returns the
												// current time, and so does an entry date of -1;
												// otherwise the row's stored date is returned. If
												// position is no longer inside mEntries, the intent
												// goes back without a date.
												if (textTitle.getText().toString().equalsIgnoreCase("Today")) {
													data.putExtra(CalendarActivity.SELECTED_DATE_KEY, calendar.getTimeInMillis());
												} else {
													if (mEntries != null && mEntries.size() > position && mEntries.get(position) != null) {
														if (mEntries.get(position).getEntryDate() == -1) {
															data.putExtra(CalendarActivity.SELECTED_DATE_KEY, calendar.getTimeInMillis());
														} else {			
															data.putExtra(CalendarActivity.SELECTED_DATE_KEY, mEntries.get(position).getEntryDate());
														}
													}
												}
												setResult( RESULT_OK, data );
												finish( R.anim.do_nothing, R.anim.slide_out_bottom );
											}
							    		});
			    TextView textTitle = (TextView) convertView.findViewById(R.id.title);
			    textTitle.setText(entry.getEntry());
		    }
	
		    return convertView;
		}
		
		/**
		 * Swaps in the new list and notifies observers, so the list redraws its rows and the
		 * observer from setAdapter invalidates it.
		 */
		public void refreshList(List<CalendarRow> entries) {
			mEntries = entries;
			notifyDataSetChanged();
		}
    }
    
    /**
     * Registers the observer before attaching the adapter, so each notifyDataSetChanged also
     * invalidates the ListView.
     */
    public void setAdapter(BaseAdapter adapter) { 
        DataSetObserver observer = new DataSetObserver() { 
            @Override
            public void onChanged() { 
                super.onChanged(); 
                mListView.invalidate(); 
            } 
        };
        adapter.registerDataSetObserver(observer); 
        mListView.setAdapter(adapter); 
    }
    
    public void onLeftButtonClick(View v) {
    	finish( R.anim.do_nothing, R.anim.slide_out_bottom );
    }
    
    /**
     * Returns the grid to today. The old highlight goes back to the plain colour,
     * updateMonth(moveMonths) undoes the browsing (for example 2 after two back clicks), then
     * today's cell is highlighted and the offset cleared before its entries are counted.
     */
    public void onRightButtonClick(View v) {
    	todayButton.setVisibility(View.VISIBLE);
    	if (highlightedView != null)
    		highlightedView.findViewById(R.id.date_background).setBackgroundColor(Color.parseColor("#CCCCCC"));
    	
    	mCalendarView.updateMonth(moveMonths);
		View todayView = mCalendarView.getTodayView();
		todayView.findViewById(R.id.date_background).setBackgroundColor(Color.parseColor("#1975E5"));
		highlightedView = todayView;
		isPreviousToday = true;
		moveMonths = 0;
		
		long startDate = getSelectedDateAsLong();
    	this.setEntryCount(startDate);
    }
    
    /**
     * Shows the list again, reloads it through setValues and reports the list page.
     */
    public void onListButtonClick(View v) {
    	todayButton.setVisibility(View.INVISIBLE);
    	calendar_layout.setVisibility(View.GONE);
    	mListView.setVisibility(View.VISIBLE);
    	
    	setValues();
    	
    	Hashtable<String, String> cvPairs = new Hashtable<String, String>();
		cvPairs.put("pageName", mListPageName);
		if (mSuperCenterName != null && !mSuperCenterName.equalsIgnoreCase(""))
			cvPairs.put("prop37", mSuperCenterName);
		Tracking.getInstance(this).OmnitureTrackingPage(cvPairs);
    }
    
    /**
     * Reports the grid page and opens CalendarEntryActivity with the tracker type; its result
     * comes back in onActivityResult.
     */
    public void onCalendarButtonClick(View v) {
    	// Omniture tracking for grid page
    	Hashtable<String, String> cvPairs = new Hashtable<String, String>();
		cvPairs.put("pageName", mGridPageName);
		if (mSuperCenterName != null && !mSuperCenterName.equalsIgnoreCase(""))
			cvPairs.put("prop37", mSuperCenterName);
		Tracking.getInstance(this).OmnitureTrackingPage(cvPairs);
    	
    	Intent intent = new Intent(CalendarActivity.this, CalendarEntryActivity.class);
    	intent.putExtra("type_code", trackerType);
    	startActivityForResult(intent, CALENDAR_ENTRY_REQUEST_CODE);
    }
	    
    /**************************************************************************************************
	 * Set the background color of the header and footer based on the 
	 * color selected for the baby.
	 *************************************************************************************************/
	private void setHeaderAndFooterColor()
	{
		Context context = getApplicationContext();
		Settings settings = Settings.singleton( context);
		String userChoice = settings.getSetting( "preference_selected_baby", "1" );
		Babies b = ( Babies)Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", userChoice);
		
		if ( b != null )
		{
			Drawable backgroundId = BabyUtils.getHeaderBackgroundDrawableId( this, b.getAndroidColor());
			
			if ( backgroundId != null )
			{
				findViewById(R.id.baby_header_viewLayout).setBackgroundDrawable(backgroundId);
				
				View footerLayout = findViewById(R.id.buttons);
				footerLayout.setBackgroundDrawable(backgroundId);
			}
		}
	}
	
    /**
     * Returns the highlighted day to the caller and closes the screen.
     */
    public void onEntryCountClick(View v) {
    	
    	long startDate = getSelectedDateAsLong();
    	Intent data = new Intent( CalendarActivity.this, MasterActivity.class );
		data.putExtra( SELECTED_DATE_KEY, startDate );
		setResult( RESULT_OK, data );
		finish( R.anim.do_nothing, R.anim.slide_out_bottom  );

    }
    
    /**
     * Moves the grid one month back and recounts for the highlighted view's date; moveMonths grows
     * so a return to today knows how far forward to go.
     */
    public void onBackMonthClick(View v) {
    	if (mCalendarView != null) {
			moveMonths++;
			mCalendarView.updateMonth(MONTH_DOWN);
		}
    	
    	long startDate = getSelectedDateAsLong();
    	this.setEntryCount(startDate);
    }
    
   /**
    * The mirror of onBackMonthClick: one month forward, with moveMonths shrinking by one.
    */
   public void onForwardMonthClick(View v) {
	   if (mCalendarView != null) {
			moveMonths--;
			mCalendarView.updateMonth(MONTH_UP);
		}
	   
	   long startDate = getSelectedDateAsLong();
	   this.setEntryCount(startDate);
    }
    
    
   /**
    * Today's date in the same MMMMM dd, yyyy text form, which onClick compares with the day it
    * builds.
    */
   private String getCurrentDateAsString()
   {
	   Calendar cal = Calendar.getInstance();
	   long time = cal.getTimeInMillis();
	   CharSequence result = DateFormat.format( "MMMMM dd, yyyy", time );
	   return result.toString();
   }
   
   /**
    * Month and year only, without the day.
    */
   private String getEndTimeAsStringForHeader( long endTime )
	{
		CharSequence result = DateFormat.format( "MMMMM, yyyy", endTime );
		return result.toString();
	}	
	
	private String getEndTimeAsStringForEntry( long endTime )
	{
		CharSequence result = DateFormat.format( "MMMMM dd, yyyy", endTime );
		return result.toString();
	}	
	
	/**
	 * Precondition: a day has been highlighted and its view tag holds a Long date in milliseconds;
	 * every grid handler reads the selected day this way.
	 */
	private long getSelectedDateAsLong() {
		return (Long)highlightedView.getTag();
	}
	
	/**
	 * Handles a tap on a day cell. The header text is split at its first space into a month and a
	 * year, the cell's day number is placed between them as "month day, year", and the result is
	 * compared with today's text to set isPreviousToday. The old highlight goes back to today's
	 * colour if it was today in the current month, and to the plain colour otherwise.
	 */
	@Override
	public void onClick( View v )
	{
		String currentDateString = calMonthYear.getText().toString();
		int spaceIndex = currentDateString.indexOf(" ");
	    int commaIndex = currentDateString.length();
	    
	    String currentMonthString = currentDateString.substring(0, spaceIndex);
	    
	    String currentYearString = currentDateString.substring(spaceIndex + 1, commaIndex);
	    
		TextView dayTextView = (TextView)v.findViewById(R.id.calendar_date);
		
		String currentDateStringX = currentMonthString + " " + dayTextView.getText().toString() + ", " + currentYearString;
		
		if (highlightedView != null) {
			if (isPreviousToday && moveMonths == 0)
				highlightedView.findViewById(R.id.date_background).setBackgroundColor(Color.parseColor("#7389A5"));
			else
				highlightedView.findViewById(R.id.date_background).setBackgroundColor(Color.parseColor("#CCCCCC"));
		}
		
		v.findViewById(R.id.date_background).setBackgroundColor(Color.parseColor("#1975E5"));
		
		isPreviousToday = (currentDateStringX.equalsIgnoreCase(getCurrentDateAsString()));
		
		highlightedView = v;
		
		long startDate = getSelectedDateAsLong();
    	this.setEntryCount(startDate);
	}
	
	 /**
	  * Maps an English month name, in any case, to Calendar's zero-based month constant, with
	  * JANUARY being 0; any other text gives -1.
	  */
	 private int getMonthId( String strMonth )
	 {
		 int month;
		 
		 if (strMonth.equalsIgnoreCase("January"))
			 month = Calendar.JANUARY;
		 else if (strMonth.equalsIgnoreCase("February"))
			 month = Calendar.FEBRUARY;
		 else if (strMonth.equalsIgnoreCase("March"))
			 month = Calendar.MARCH;
		 else if (strMonth.equalsIgnoreCase("April"))
			 month = Calendar.APRIL;
		 else if (strMonth.equalsIgnoreCase("May"))
			 month = Calendar.MAY;
		 else if (strMonth.equalsIgnoreCase("June"))
			 month = Calendar.JUNE;
		 else if (strMonth.equalsIgnoreCase("July"))
			 month = Calendar.JULY;
		 else if (strMonth.equalsIgnoreCase("August"))
			 month = Calendar.AUGUST;
		 else if (strMonth.equalsIgnoreCase("September"))
			 month = Calendar.SEPTEMBER;
		 else if (strMonth.equalsIgnoreCase("October"))
			 month = Calendar.OCTOBER;
		 else if (strMonth.equalsIgnoreCase("November"))
			 month = Calendar.NOVEMBER;
		 else if (strMonth.equalsIgnoreCase("December"))
			 month = Calendar.DECEMBER;
		 else
			 month = -1;
		 
		 return month;
	 }
	 
	 /**
	  * Loads the selected baby's sleep entries for the day given in milliseconds; the next two
	  * methods do the same for feeding and diaper.
	  */
	 private List<SleepTracker> getSleepEntries(long startDate)
	 {
	 	Context context = getApplicationContext();
	 	Settings settings = Settings.singleton( context);
	 	String userChoice = settings.getSetting( "preference_selected_baby", "1" );
	 	
	 	List<SleepTracker> sleepEntries = SleepTracker.findSelectedDayByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(userChoice), startDate);
	 	return sleepEntries;
	 }
	 
	 private List<FeedingTracker> getFeedEntries(long startDate)
	 {
	 	Context context = getApplicationContext();
	 	Settings settings = Settings.singleton( context);
	 	String userChoice = settings.getSetting( "preference_selected_baby", "1" );
	 	
	 	List<FeedingTracker> feedEntries = FeedingTracker.findSelectedDayByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(userChoice), startDate);
	 	return feedEntries;
	 }
	 
	 private List<DiaperTracker> getDiaperEntries(long startDate)
	 {
	 	Context context = getApplicationContext();
	 	Settings settings = Settings.singleton( context);
	 	String userChoice = settings.getSetting( "preference_selected_baby", "1" );
	 	
	 	List<DiaperTracker> diaperEntries = DiaperTracker.findSelectedDayByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(userChoice), startDate);
	 	return diaperEntries;
	 }
	 
	 /**
	  * Counts the day's entries for sleep, feed or diaper. Any other type, nursing included, keeps
	  * the empty list and shows 0 Entries.
	  */
	 private void setEntryCount(long startDate) {
		 List result = new ArrayList<>();
		 
		 if (trackerType.equalsIgnoreCase("sleep")) {
			 result = getSleepEntries(startDate);
		 } else if (trackerType.equalsIgnoreCase("feed")) {
			 result = getFeedEntries(startDate);
		 } else if (trackerType.equalsIgnoreCase("diaper")) {
			 result = getDiaperEntries(startDate);
		 }
		 
		 entryText.setText(result.size() + " Entries");
	 }
}
