/*
 * Shows one day's entries of a single tracker kind (sleep, feeding or diaper) for the baby chosen
 * in settings, and can email them as an HTML report. onCreate reads three values from the
 * launching intent: the tracker kind, the day in milliseconds and a preformatted total. setSummary
 * then fills the header and baby name, and showList loads that day's rows into the matching
 * adapter. Only the adapter field for the current kind is set, and the share dialog reads that
 * same field, so the kind strings must agree across these methods. onResume and onEmailClick send
 * page-tracking data, and the email button leads through showDialog to onCreateDialog, which
 * builds the report.
 */
package com.beltenex.baby.tracker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Extends BaseActivity, whose onCreateDialog gets the first chance at every dialog id before this
 * class handles DIALOG_SHARE.
 */
public class TrackerTotalActivity extends BaseActivity {

	/**
	 * Tracker kind from the intent, compared case-insensitively with sleep, feed and diaper
	 * throughout; any other value leaves every adapter unset and the title empty.
	 */
	private String mTrackerType;
	/**
	 * Preformatted total passed in by the caller. It is shown as is in the header and reused in
	 * the sleep and feeding reports after removing hrs.
	 */
	private String mSummaryCount;
	/**
	 * The requested day as epoch milliseconds, used both for the database query and for the header
	 * and report date labels.
	 */
	private long mDay;
	/**
	 * Only the adapter matching mTrackerType is created in showList; the other two fields stay
	 * null for the life of the screen.
	 */
	private FeedingTrackerEntryAdapter mFeedAdapter;
	private DiaperTrackerEntryAdapter mDiaperAdapter;
	private SleepTrackerEntryAdapter mSleepAdapter;
	private ListView mListView;
    /**
     * Dialog id handled in onCreateDialog; showing it builds the report and hands it to the mail
     * launcher instead of building a dialog here.
     */
    public static final int DIALOG_SHARE = 1;
    /**
     * Display name of the selected baby, set in setSummary and placed in the report text; it stays
     * null when no baby record is found.
     */
    private String babyName;
    /**
     * Page name and section value pairs per tracker kind. onResume sends them as pageName and
     * prop37, and onEmailClick reuses only the section values.
     */
    private static final String SLEEP_PAGE_NAME =  "beltenex.com/app-bby-sleeping/dailyrept";
    private static final String SLEEP_SUPER_CENTER_NAME =  "app-bby-sleep";
    private static final String FEEDING_PAGE_NAME = "beltenex.com/app-bby-eat/dailyrept";
    private static final String FEEDING_SUPER_CENTER_NAME =  "app-bby-eat";
    private static final String DIAPER_PAGE_NAME = "beltenex.com/app-bby-diaper/dailyrept";
    private static final String DIAPER_SUPER_CENTER_NAME =  "app-bby-diaper";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracker_total_layout);

		// The extras are read before setSummary and showList because both branch on mTrackerType
		// and use mDay and mSummaryCount.
		Intent i = getIntent();

		mTrackerType = i.getStringExtra("Tracker Type");
		// mDay defaults to 0, the epoch, when the Day extra is missing.
		mDay = i.getLongExtra("Day", 0);
		mSummaryCount = i.getStringExtra("Summary Count");

		mListView = (ListView) findViewById(R.id.list);

		Application.get().setHeaderColor(findViewById(R.id.baby_header_viewLayout));

        setSummary();

		// Both header side buttons are hidden, leaving only the title that showList sets.
		View leftIconLayout = findViewById(R.id.baby_header_view_leftbutton);
		leftIconLayout.setVisibility(View.GONE);

		View rightIconLayout = findViewById(R.id.baby_header_view_rightbutton);
		rightIconLayout.setVisibility(View.GONE);

		showList();
	}
	
	/**
	 * Rows for sleep entries in query order, each built from the shared tracker_total_entry layout
	 * with the consumption section hidden.
	 */
	public class SleepTrackerEntryAdapter extends BaseAdapter 
	{
		long totalDuration = 0;
	    Context mContext;
	    List<SleepTracker> mEntries;
		
		public SleepTrackerEntryAdapter(Context context, List<SleepTracker> entries)
	    {
	        mContext = context;
	        mEntries = entries;
	    }
		
		public List<SleepTracker> getEntries() 
		{
			return mEntries;
		}
		
		@Override
		public int getCount() 
		{
			return mEntries.size();
		}

		@Override
		public Object getItem(int pos) 
		{
			return mEntries.get(pos);
		}

		/**
		 * Every row reports id 0, so rows cannot be told apart by id.
		 */
		@Override
		public long getItemId(int pos) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			SleepTracker entry = (SleepTracker)mEntries.get(position);
			
			// A recycled row keeps whatever visibility the previous entry left, so the optional
			// sections below are set explicitly in both directions.
			if (convertView == null) 
				convertView = View.inflate(mContext, R.layout.tracker_total_entry, null);

			TextView sleepEntryText = (TextView)convertView.findViewById(R.id.entry_count);
			// The entry number comes from position, so Entry #1 is the first item as returned by
			// the query, not a stored id.
			sleepEntryText.setText("Entry #" + (position+1));

			TextView rangeText = (TextView)convertView.findViewById(R.id.total_range);
			rangeText.setText(getSleepingRangeAsString(entry));
			
			TextView durationText = (TextView)convertView.findViewById(R.id.total_duration);
			durationText.setText(getDurationAsString(entry));

			View consumptionLayout = (View) convertView.findViewById(R.id.consumption_layout);
			consumptionLayout.setVisibility(View.GONE);
			
			// Notes show only when non-null and non-empty; the else branch hides the divider and
			// note area that a recycled row may still show.
			if(entry.getNotes() != null && !entry.getNotes().isEmpty())
			{
				View lineView = (View) convertView.findViewById(R.id.note_lineView);
				lineView.setVisibility(View.VISIBLE);
				
				View noteLayout = (View) convertView.findViewById(R.id.note_layout);
				noteLayout.setVisibility(View.VISIBLE);
				
				TextView noteText = (TextView) convertView.findViewById(R.id.note);
				noteText.setText(entry.getNotes());
			}
			else
			{
				View lineView = (View) convertView.findViewById(R.id.note_lineView);
				lineView.setVisibility(View.GONE);
				
				View noteLayout = (View) convertView.findViewById(R.id.note_layout);
				noteLayout.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Compares the span in seconds with 7200: more than two hours reads Slept, up to exactly
		 * two hours reads Napped. Example: 11:00 PM to 1:30 AM is 9,000 seconds, giving Slept from
		 * 11:00 PM - 1:30 AM.
		 */
		private String getSleepingRangeAsString(SleepTracker entry) 
		{
			long value = entry.getSleepEnd() - entry.getSleepStart();

			Calendar start = Calendar.getInstance();
			start.setTime(entry.getSleepStartAsDate());
			String dateStart = getTimeFromDate(start);
			// The Calendar is cleared and reused for the end time; the following setTime replaces
			// its value anyway.
			start.clear();

			start.setTime(entry.getSleepEndAsDate());
			String dateEnd = getTimeFromDate(start);

			if((value/1000) > 2*60*60)
				return "Slept from " + dateStart + " - " + dateEnd;
			else
				return "Napped from " + dateStart + " - " + dateEnd;
		}

		/**
		 * Truncates the span to whole minutes, then splits it into hours and minutes. Example:
		 * 5,400,000 ms is 90 min, giving 1:30 hrs; 65 min gives 1:05 hrs thanks to the zero pad,
		 * and 45 min gives 45 mins.
		 */
		private String getDurationAsString(SleepTracker entry) 
		{
			long value = entry.getSleepEnd() - entry.getSleepStart();
			value = value / (60 * 1000);

			Integer hours = (int)(value / 60);
			Integer minutes = (int)(value % 60);

			String sum = hours.toString();
			if(hours < 1)
				return minutes.toString() + " mins";
			else
			{
				if(minutes < 10)
					return sum + ":" +  "0" + minutes.toString() + " hrs";
				else 
					return sum + ":" +  minutes.toString() + " hrs";
			}
		}
	}

	/**
	 * Diaper rows: the range slot shows the diaper type and the duration slot shows the time of
	 * the change, with the consumption section hidden.
	 */
	public class DiaperTrackerEntryAdapter extends BaseAdapter 
	{
		long totalDuration = 0;
	    Context mContext;
	    List<DiaperTracker> mEntries;
		
		public DiaperTrackerEntryAdapter(Context context, List<DiaperTracker> entries)
	    {
	        mContext = context;
	        mEntries = entries;
	    }
		
		public List<DiaperTracker> getEntries() 
		{
			return mEntries;
		}
		
		@Override
		public int getCount() 
		{
			return mEntries.size();
		}

		@Override
		public Object getItem(int pos) 
		{
			return mEntries.get(pos);
		}

		@Override
		public long getItemId(int pos) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			DiaperTracker entry = (DiaperTracker)mEntries.get(position);
			
			if (convertView == null) 
				convertView = View.inflate(mContext, R.layout.tracker_total_entry, null);

			TextView diaperCountText = (TextView)convertView.findViewById(R.id.entry_count);
			diaperCountText.setText("Entry #" + (position+1));

			// Reuses the range and duration views of the shared layout for the type label and the
			// clock time.
			TextView diaperTypeText = (TextView)convertView.findViewById(R.id.total_range);
			diaperTypeText.setText(getDiaperType(entry.getTypeId()));
			
			TextView durationText = (TextView)convertView.findViewById(R.id.total_duration);
			durationText.setText(getTimeFromLong(entry.getDiaperTime()));
			
			View consumptionLayout = (View) convertView.findViewById(R.id.consumption_layout);
			consumptionLayout.setVisibility(View.GONE);

			// Same note rule as the sleep rows. These rows do not trim notes, so a whitespace-only
			// note still shows here, while the report treats it as blank.
			if(entry.getNotes() != null && !entry.getNotes().equalsIgnoreCase(""))
			{
				View lineView = (View) convertView.findViewById(R.id.note_lineView);
				lineView.setVisibility(View.VISIBLE);
				
				View noteLayout = (View) convertView.findViewById(R.id.note_layout);
				noteLayout.setVisibility(View.VISIBLE);
				
				TextView noteText = (TextView) convertView.findViewById(R.id.note);
				noteText.setText(entry.getNotes());
			}
			else
			{
				View lineView = (View) convertView.findViewById(R.id.note_lineView);
				lineView.setVisibility(View.GONE);
				
				View noteLayout = (View) convertView.findViewById(R.id.note_layout);
				noteLayout.setVisibility(View.GONE);
			}

			return convertView;
		}
		
		/**
		 * Formats the change time on a 12-hour clock with AM/PM in the default locale and time
		 * zone. Unlike getTimeFromDate, it keeps a leading zero, as in 09:05 AM. Any exception is
		 * printed and yields an empty string.
		 */
		private String getTimeFromLong(long diaperTime) 
		{
			try 
			{		
				SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");

				String date = dateFormat.format(diaperTime);

				return date;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			return "";
		}
		
		/**
		 * Maps stored type ids 1 to 3 to labels; any other id returns null, which a TextView shows
		 * as empty text. The report uses getDiaperWhereFromId instead, where 3 reads Dirty/Wet.
		 */
		private String getDiaperType(int typeId) 
		{
			switch (typeId) 
			{
			case 1:
				return "Wet";

			case 2:
				return "Dirty";

			case 3:
				return "Both";
			}

			return null;
		}
	}

	/**
	 * Feeding rows: unlike the other two adapters, these show the consumption section, filled with
	 * the text that getSummary builds.
	 */
	public class FeedingTrackerEntryAdapter extends BaseAdapter 
	{
		long totalDuration = 0;
	    Context mContext;
	    List<FeedingTracker> mEntries;
		
		public FeedingTrackerEntryAdapter(Context context, List<FeedingTracker> entries)
	    {
	        mContext = context;
	        mEntries = entries;
	    }
		
		public List<FeedingTracker> getEntries() 
		{
			return mEntries;
		}
		
		@Override
		public int getCount() 
		{
			return mEntries.size();
		}

		@Override
		public Object getItem(int pos) 
		{
			return mEntries.get(pos);
		}

		@Override
		public long getItemId(int pos) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			FeedingTracker entry = (FeedingTracker)mEntries.get(position);
			
			if (convertView == null) 
				convertView = View.inflate(mContext, R.layout.tracker_total_entry, null);

			TextView sleepEntryText = (TextView)convertView.findViewById(R.id.entry_count);
			sleepEntryText.setText("Entry #" + (position+1));

			TextView rangeText = (TextView)convertView.findViewById(R.id.total_range);
			rangeText.setText("Fed from " + getFeedingRangeAsString(entry));
			
			TextView durationText = (TextView)convertView.findViewById(R.id.total_duration);
			durationText.setText(getDurationAsString(entry));

			// Turned on explicitly, because the other adapters turn the same views off in the
			// shared row layout.
			View consumptionLayout = (View) convertView.findViewById(R.id.consumption_layout);
			consumptionLayout.setVisibility(View.VISIBLE);
			
			View lineView = (View) convertView.findViewById(R.id.consumption_lineView);
			lineView.setVisibility(View.VISIBLE);
			
			TextView consumptionText = (TextView)convertView.findViewById(R.id.consumption_type);
			consumptionText.setText(getSummary(entry));
			
			if(entry.getNotes() != null && !entry.getNotes().equalsIgnoreCase(""))
			{
				lineView = (View) convertView.findViewById(R.id.note_lineView);
				lineView.setVisibility(View.VISIBLE);
				
				View noteLayout = (View) convertView.findViewById(R.id.note_layout);
				noteLayout.setVisibility(View.VISIBLE);
				
				TextView noteText = (TextView) convertView.findViewById(R.id.note);
				noteText.setText(entry.getNotes());
			}
			else
			{
				View lineView2 = (View) convertView.findViewById(R.id.note_lineView);
				lineView2.setVisibility(View.GONE);
				
				View noteLayout = (View) convertView.findViewById(R.id.note_layout);
				noteLayout.setVisibility(View.GONE);
			}


			return convertView;
		}

		/**
		 * The source id picks the kind: 0 is bottle, 1 and 2 are breast sides and 3 is solids.
		 * Other ids leave type empty, so the method returns an empty summary.
		 */
		private String getSummary(FeedingTracker entry)
		{
			String type = "";

			switch (entry.getSourceId()) 
			{
			case 0:
				type = "Bottle";
				break;

			case 1:
				type = "Left Side";
				break;

			case 2:
				type = "Right Side";
				break;

			case 3:
				type = "Solids";
				break;
			}

			String sum = "";

			// each detail is optional
			if (type.equalsIgnoreCase("Bottle")) 
			{
				String unit;
				// Feeding unit 1 means millilitres; any other value, including 0, is treated as
				// ounces.
				if (entry.getFeedingUnit() == 1)
				{
					unit = "ml";
				}
				else
				{
					unit = "oz";
				}
				// Example: quantity 4, unit 1, contents 3 and consumed 3 give 4ml Bottle of
				// Formula, consumed 3ml.
				if (entry.getBottleQuantity() > 0) 
				{
					sum = entry.getBottleQuantity() + unit;
				}

				sum += " Bottle";

				if (!getContentType(entry.getBottleContentsId()).equalsIgnoreCase("")) 
					sum += " of " + getContentType(entry.getBottleContentsId());

				if (entry.getConsumedQuantity() > 0)
					sum += ", consumed " + entry.getConsumedQuantity() + unit;

				// With no quantity, no known contents and nothing consumed, sum is a space plus
				// Bottle; it trims to Bottle and is replaced by the fuller phrase.
				if (sum.trim().equalsIgnoreCase("Bottle"))
					sum = "Ate From Bottle";
			} 
			else if (type.equalsIgnoreCase("Left Side") || type.equalsIgnoreCase("Right Side")) 
			{
				sum = "Consumed Breast Milk";
			} 
			else if (type.equalsIgnoreCase("Solids")) 
			{
				sum = "Ate Solid Food";
			}
			return sum;
		}
		
		/**
		 * Start and end are formatted separately with getTimeFromDate; getView adds the Fed from
		 * prefix.
		 */
		private String getFeedingRangeAsString(FeedingTracker entry) 
		{
			Calendar start = Calendar.getInstance();
			start.setTime(entry.getFeedingStartAsDate());
			String dateStart = getTimeFromDate(start);
			start.clear();

			start.setTime(entry.getFeedingEndAsDate());
			String dateEnd = getTimeFromDate(start);

			return dateStart + " - " + dateEnd;
		}

		/**
		 * Same arithmetic as the sleep duration: 125 min gives 2:05 hrs and 59 min gives 59 mins.
		 */
		private String getDurationAsString(FeedingTracker entry) 
		{
			long value = entry.getFeedingEnd() - entry.getFeedingStart();
			value = value / (60 * 1000);

			Integer hours = (int)(value / 60);
			Integer minutes = (int)(value % 60);

			if(hours < 1)
				return minutes.toString() + " mins";
			else
			{
				if(minutes < 10)
				{
					return hours.toString() + ":" + "0" + minutes.toString() + " hrs";
				}
				else
				{
					return hours.toString() + ":" + minutes.toString() + " hrs";
				}
			}
		}
		
		/**
		 * Contents ids 1 to 5 map to names; any other id gives an empty string, which getSummary
		 * uses to leave out the of phrase.
		 */
		private String getContentType(int feedingContentsId) 
		{
			switch (feedingContentsId) 
			{
			case 1:
				return "Milk";

			case 2:
				return "Breast Milk";

			case 3:
				return "Formula";

			case 4:
				return "Water";

			case 5:
				return "Juice";
			}

			return "";
		}
	}

	/**
	 * The base class gets the first chance at each id, and only when it returns null is
	 * DIALOG_SHARE handled here. That case builds an HTML body and a subject, passes them to
	 * AddOrEditTrackerEntryActivity.launchGmail with an empty third argument, and then returns the
	 * base class result.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = super.onCreateDialog(id);
		if (dialog != null)
			return dialog;

		switch (id)
		{
		case DIALOG_SHARE:
		{
			// sb collects the per-entry list items, and sbTemp wraps them into the full HTML page.
			StringBuilder sb = new StringBuilder();

			String trackerType = null;
			String subject = null;

			StringBuilder sbTemp = new StringBuilder();

			// Each branch reads the adapter that showList created for the same kind, so showList
			// must have run with a matching mTrackerType.
			if(mTrackerType.equalsIgnoreCase("sleep"))
			{
				int index = 1;
				for(SleepTracker st: mSleepAdapter.getEntries())
				{
					// Minutes are computed as in the adapters. Here the nap test compares minutes
					// with 120, the same two-hour cutoff. Example: 150 min gives Slept 2:30 hrs.
					long value = st.getSleepEnd() - st.getSleepStart();
					value = value / (60 * 1000);
					Integer hours = (int)(value / 60);
					Integer minutes = (int)(value % 60);

					String timeInfo = "";

					if(hours > 0)
					{
						timeInfo = hours + ":" + (minutes < 10 ? "0" : "") + minutes + " hrs";
					}
					else 
					{
						timeInfo =  minutes + " mins";
					}

					String where = null;
					if((value) > 2*60)
						where = "Slept";
					else
						where = "Napped";

					// A known location (ids 1 to 5) is inserted after the duration, as in Slept
					// 2:30 hrs in Crib from: ..., and an unknown id leaves it out.
					String whereString = getSleepWhereFromId(st.getWhereId());

					if(!whereString.equals(""))
						sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Entry #" + (index++) + ": " + where + " " + timeInfo + " " + whereString + " from: " + getDateTimeFromDate(st.getSleepStart()) + " to " + getDateTimeFromDate(st.getSleepEnd()) + "<br>");
					else
						sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Entry #" + (index++) + ": " + where + " " + timeInfo + " from: " + getDateTimeFromDate(st.getSleepStart()) + " to " + getDateTimeFromDate(st.getSleepEnd()) + "<br>");

					// Blank or whitespace-only notes add only spacing; otherwise a Notes line is
					// written before the spacing.
					if(st.getNotes() ==  null || st.getNotes().trim().equals(""))
						sb.append("<br><br>");
					else
						sb.append("Notes: " + st.getNotes() +  "<br><br>");
				}

				// The headline total is mSummaryCount with hrs removed and hours appended, so
				// 10:45 hrs reads as 10:45 followed by hours.
				sbTemp.append("<html><body><table border=\"0\" align=\"left\"><font color=\"Black\"><b>Sleep Report for " + getStringFromDay() + "</font><br></b> " + babyName + " slept for a total of " + mSummaryCount.replace("hrs", "") + " hours</b><br><br><td><ul>" + sb.toString() + "</ul></td></table></body></html>");

				trackerType = "Sleep";
			}

			else if(mTrackerType.equalsIgnoreCase("Feed"))
			{
				int index = 1;
				for(FeedingTracker ft: mFeedAdapter.getEntries())
				{
					long value = ft.getFeedingEnd() - ft.getFeedingStart();
					value = value / (60 * 1000);
					Integer hours = (int)(value / 60);
					Integer minutes = (int)(value % 60);

					String timeInfo = "";

					if(hours > 0)
					{
						timeInfo = hours + ":" + (minutes < 10 ? "0" : "") + minutes + " hrs";
					}
					else 
					{
						timeInfo =  minutes + " mins";
					}

					// Source label from getFeedWhereFromId: solids use the verb Ate, and every
					// other source, including an unknown id with an empty label, uses Fed.
					String where = getFeedWhereFromId(ft.getSourceId());

					if(where.equals("Solids"))
						sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Entry #" + (index++) + ": Ate for " + timeInfo + " " + where + " from: " + getDateTimeFromDate(ft.getFeedingStart()) + " to " + getDateTimeFromDate(ft.getFeedingEnd()) + "<br>");
					else
						sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Entry #" + (index++) + ": Fed for " + timeInfo + " " + where + " from: " + getDateTimeFromDate(ft.getFeedingStart()) + " to " + getDateTimeFromDate(ft.getFeedingEnd()) + "<br>");
					if(ft.getNotes() ==  null || ft.getNotes().trim().equals(""))
						sb.append("<br><br>");
					else
						sb.append("Notes: " + ft.getNotes() +  "<br><br>");
				}

				sbTemp.append("<html><body><table border=\"0\" align=\"left\"><font color=\"Black\"><b>Feeding Report for " + getStringFromDay() + "</font><br></b> " + babyName + " fed for a total of " + mSummaryCount.replace("hrs", "") + " hours</b><br><br><td><ul>" + sb.toString() + "</ul></td></table></body></html>");

				trackerType = "Feed";
			}
			else if(mTrackerType.equalsIgnoreCase("Diaper"))
			{
				// Diaper entries have no duration, so only the type and the time of the change are
				// listed.
				int index = 1;

				for(DiaperTracker dt : mDiaperAdapter.getEntries())
				{
					String whereString = getDiaperWhereFromId(dt.getTypeId());

					// index advances once per entry at the end of the loop, so session numbers
					// follow list positions even when a bullet line is omitted.
					if(!whereString.equals(""))
						sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Session #" + index + ": " + whereString + " diaper at " + getDateTimeFromDate(dt.getDiaperTime()) + "<br>");

					if(dt.getNotes() ==  null || dt.getNotes().trim().equals(""))
						sb.append("<br><br>");
					else
						sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Notes: " + dt.getNotes() +  "<br><br>");

					index++;
				}
				
				// The total comes from the ListView row count rather than from mSummaryCount, and
				// this heading reads Daily Report instead of naming the tracker.
				sbTemp.append("<html><body><table border=\"0\" align=\"left\"><font color=\"Black\"><b>Daily Report for " + getStringFromDay() + "</font></b><br><br></br> " + babyName + " had a total of " + mListView.getCount()+ " diaper changes.<br><br><td><ul>" + sb.toString() + "</ul></td></table></body></html>");

				trackerType = "Diaper";
			}

			sb.trimToSize();
			sbTemp.trimToSize();
			
			// The subject is the month, day and year followed by the tracker kind, such as ...:
			// Sleep Report.
			subject = getStringFromDay() + ": " + trackerType + " Report";

			AddOrEditTrackerEntryActivity.launchGmail(sbTemp.toString(), subject, "", this);
			break;
		}
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Despite the name, formats only the clock time of an epoch-millisecond value and drops a
	 * leading zero: 09:05 AM becomes 9:05 AM, while 12:30 PM is unchanged. Exceptions are printed
	 * and give an empty string.
	 */
	public String getDateTimeFromDate(long date)
	{
		try 
		{
			SimpleDateFormat dateFormat;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date);
			dateFormat = new SimpleDateFormat("hh:mm a");

			String mydate = dateFormat.format(cal.getTime());
			if(mydate.startsWith("0"))
			{
				mydate = mydate.substring(1, mydate.length());
				return mydate;
			}
			else 
			{
				return mydate;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Fills the header date, photo, title and total. The selected baby id is read from settings
	 * with a default of 1 and looked up by _id, and the babyName set here is later used by the
	 * share report.
	 */
	private void setSummary() 
	{
		String dateStr = getDateStringFromDay();

		((TextView) findViewById(R.id.date_text)).setText(dateStr);

		Settings settings = Settings.singleton(this);
		String selectedBabyId = settings.getSetting("preference_selected_baby", "1");
		Babies selectedBaby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", selectedBabyId );
		setSelectedBabyPhoto(selectedBaby);
		
		// A missing baby record leaves babyName null and the summary title untouched.
		if(selectedBaby != null)
		{
			babyName = selectedBaby.getDisplayScreenName();
		}

		String summaryString = "";

		// Chooses the title suffix by kind, so the sleep screen reads as the baby's name followed
		// by 's Total Sleep.
		if(mTrackerType.equalsIgnoreCase("Sleep"))
			summaryString = "Total Sleep";

		else if(mTrackerType.equalsIgnoreCase("Feed"))
			summaryString = "Total Feeding";

		else if(mTrackerType.equalsIgnoreCase("Diaper"))
			summaryString = "Diaper Changes";

		if(selectedBaby != null)
		{
			((TextView) findViewById(R.id.baby_summary)).setText(selectedBaby.getDisplayScreenName() + "'s " + summaryString);
		}


		((TextView) findViewById(R.id.summary_total)).setText(mSummaryCount);
	}
	
	/**
	 * Looks up the baby's photo by its id and loads the local thumbnail URI; without a matching
	 * photo row, the default blank image is shown.
	 */
	protected void setSelectedBabyPhoto(Babies selectedBaby) 
	{	
		Integer photoID = selectedBaby.getPhotoId();
		
		Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", photoID.toString());
		
		ImageView babyImage = (ImageView)findViewById(R.id.baby_image);
		
		if(photo != null)
		{
			babyImage.setImageURI(Uri.parse(photo.getThumbnailLocalUrl()));
		}
		else
		{
			babyImage.setImageDrawable(getResources().getDrawable(R.drawable.default_baby_blank));
		}
	}

	/**
	 * Creates only the adapter for the current kind, querying that kind's rows for the selected
	 * baby and mDay, then sets the header title. The baby id setting goes through
	 * Integer.parseInt, so it must be numeric; an unmatched kind leaves the title empty and
	 * attaches no adapter.
	 */
	private void showList() 
	{
		String sb = "";
		
		 if(mTrackerType.equalsIgnoreCase("feed"))
		 {
			 sb = "Feeding Report";
			 
			 Settings settings = Settings.singleton(getApplicationContext());
				String selectedBabyId = settings.getSetting("preference_selected_baby", "1");
				mFeedAdapter = new FeedingTrackerEntryAdapter(this, FeedingTracker.findSelectedDayByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(selectedBabyId), mDay));
				setAdapter(mFeedAdapter);
			 
		 }
		 else if(mTrackerType.equalsIgnoreCase("sleep"))
		 {
		 	sb = "Sleep Report";
		 	
		 	Settings settings = Settings.singleton(getApplicationContext());
			String selectedBabyId = settings.getSetting("preference_selected_baby", "1");
			mSleepAdapter = new SleepTrackerEntryAdapter(this, SleepTracker.findSelectedDayByBabyId(Application.get().getDatabaseManager(),  Integer.parseInt(selectedBabyId), mDay));
			setAdapter(mSleepAdapter);
		
		 }
		 else if(mTrackerType.equalsIgnoreCase("diaper"))
		 {
		 	sb = "Diaper Report";
		 	
		 	Settings settings = Settings.singleton(getApplicationContext());
			String selectedBabyId = settings.getSetting("preference_selected_baby", "1");
			mDiaperAdapter = new DiaperTrackerEntryAdapter(this, DiaperTracker.findSelectedDayByBabyId(Application.get().getDatabaseManager(),  Integer.parseInt(selectedBabyId), mDay));
			setAdapter(mDiaperAdapter);
		 }

		TextView title = (TextView)findViewById(R.id.baby_header_viewLayout).findViewById(R.id.baby_header_view_header_title);
		title.setText(sb);

	}
	
	/**
	 * Sends a page-view event on every resume, so coming back from the mail screen counts again;
	 * an unknown kind sends an empty map.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		 
		Hashtable<String, String> contextData = new Hashtable<String, String>();
		
	    if(mTrackerType.equalsIgnoreCase("Diaper"))
		 {
	    	contextData.put("pageName", DIAPER_PAGE_NAME );
			contextData.put("prop37", DIAPER_SUPER_CENTER_NAME );
		 }
		 else if(mTrackerType.equalsIgnoreCase("Sleep"))
		 {
			 contextData.put("pageName", SLEEP_PAGE_NAME );
			contextData.put("prop37", SLEEP_SUPER_CENTER_NAME );
		 }
		 else if(mTrackerType.equalsIgnoreCase("feed"))
		 {
			 contextData.put("pageName", FEEDING_PAGE_NAME );
			 contextData.put("prop37", FEEDING_SUPER_CENTER_NAME );
		 }

         Tracking.getInstance(this).OmnitureTrackingPage(contextData);
	}

	/**
	 * Closes this screen and returns to the previous one on the back stack.
	 */
	public void onLeftButtonClick(View view) 
	{
		finish();
	}

	/**
	 * Registers an observer that redraws the list when the data changes, then attaches the adapter
	 * to the list view.
	 */
	public void setAdapter(android.widget.BaseAdapter adapter)
	{
		adapter.registerDataSetObserver(new DataSetObserver()
		{

			@Override
			public void onChanged()
			{
				super.onChanged();
				mListView.invalidate();
			}
		});
		mListView.setAdapter(adapter);
	}

	/**
	 * Formats mDay as full weekday, month name, day and year for the header, in the default locale
	 * and time zone; exceptions give an empty string.
	 */
	private String getDateStringFromDay() 
	{
		try 
		{

			Date date = new Date(mDay);
			DateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy");
			
			return dateFormat.format(date);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Shorter month, day and year form of mDay, used in the report heading and subject.
	 * DateFormat.format accepts the long because it arrives boxed as a Number of milliseconds.
	 */
	private String getStringFromDay()
	{
		try 
		{		
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");

			String date = dateFormat.format(mDay);

			return date;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return "";
	}
	
	/**
	 * Same leading-zero trimming as getDateTimeFromDate, but takes a Calendar; the adapters use it
	 * for their range labels.
	 */
	public String getTimeFromDate(Calendar values) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");

			String mydate = dateFormat.format(values.getTime());
			if (mydate.startsWith("0")) {
				mydate = mydate.substring(1, mydate.length());
				return mydate;
			} else {
				return mydate;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Report labels for diaper type. Here 3 reads Dirty/Wet, while the list rows show Both, and an
	 * unknown id gives an empty string that suppresses the bullet line.
	 */
	private String getDiaperWhereFromId(int whereId) 
	{
		switch (whereId) 
		{
		case 1:
			return "Wet";

		case 2:
			return "Dirty";

		case 3:
			return "Dirty/Wet";			
		}

		return "";
	}
	
	/**
	 * Same source id mapping as getSummary in the feeding adapter; an unknown id gives an empty
	 * string.
	 */
	private String getFeedWhereFromId(int whereId) 
	{
		switch (whereId) 
		{
		case 0:
			return "Bottle";

		case 1:
			return "Left Side";

		case 2:
			return "Right Side";

		case 3:
			return "Solids";			
		}

		return "";
	}

	/**
	 * Location phrases already include the word in, so the caller places them directly after the
	 * duration.
	 */
	private String getSleepWhereFromId(int whereId) 
	{
		switch (whereId) 
		{
		case 1:
			return "in Crib";

		case 2:
			return "in Bassinet";

		case 3:
			return "in Bed";

		case 4:
			return "in Stroller";

		case 5:
			return "in Car Seat";
		}

		return "";
	}

	/**
	 * Records the email action in the application beacon as prop20 and as a page event, then shows
	 * DIALOG_SHARE, which builds and sends the report.
	 */
	public void onEmailClick(View view)
	{
		Hashtable<String, String> contextData = new Hashtable<String, String>();
		 
		  if(mTrackerType.equalsIgnoreCase("Diaper"))
		  {
              Application.get().getmBeacon().put("prop20","beltenex.com/app-bby-diaper/dailyrept_bby-dp-email_email");

			  contextData.put("pageName", "beltenex.com/app-bby-diaper/reportemail" );
			  contextData.put("prop37", DIAPER_SUPER_CENTER_NAME );
		  }
		  else if(mTrackerType.equalsIgnoreCase("Sleep"))
		  {
              Application.get().getmBeacon().put("prop20","beltenex.com/app-bby-sleep/dailyrept_bby-st-email_email");

			  contextData.put("pageName", "beltenex.com/app-bby-sleep/reportemail" );
			  contextData.put("prop37", SLEEP_SUPER_CENTER_NAME );
		  }
		  else if(mTrackerType.equalsIgnoreCase("feed"))
		  {
              Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-eat/dailyrept_bby-ft-email_email");

			  contextData.put("pageName", "beltenex.com/app-bby-eat/reportemail" );
			  contextData.put("prop37", FEEDING_SUPER_CENTER_NAME );
		  }

        Tracking.getInstance(this).OmnitureTrackingPage(contextData);

		showDialog(DIALOG_SHARE);
	}

}
