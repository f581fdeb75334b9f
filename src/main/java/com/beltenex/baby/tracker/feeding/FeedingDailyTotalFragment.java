/*
 * Fills the shared daily-total list with feeding entries and points the base fragment at the
 * layout and view ids it should use. The adapter holds no items of its own; it reads the entries
 * list inherited from DailyTotalFragment at each call, so it always shows the list passed last to
 * setEntries. Each row shows the feed type, the start time and the amount with its unit. Tapping a
 * row passes the entry at that position to the events listener, which in the activity opens the
 * edit screen or shows a denial message.
 */
package com.beltenex.baby.tracker.feeding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.tracker.DailyTotalFragment;
import com.beltenex.baby.utils.DateUtil;

import java.util.Calendar;

public class FeedingDailyTotalFragment extends DailyTotalFragment<FeedingTracker> {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * getCount and getItem read the fragment's entries, so the ArrayAdapter's own item storage and
	 * the resource id given to the constructor are not used for rows; getView inflates
	 * total_data_row itself.
	 */
	private class Adapter extends ArrayAdapter<FeedingTracker>{

		public Adapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
	
		@Override
		public FeedingTracker getItem(int position) {
			// A null list reads as empty, with count 0 and a null item.
			if (entries != null) {
				return entries.get(position);
			}

			return null;
		}
	
		@Override
		public int getCount() {
			if (entries != null) {
				return entries.size();
			}
	
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			FeedingTracker item = getItem(position);
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.total_data_row, parent, false);
			} else {
				// Recycled rows are blanked and their icon made visible before refilling, so
				// values from an earlier entry never stay on screen.
				clearRow(row);
			}
			
			if (item != null) {
				configureView(row, item);
			}
			return row;
		}
	
		private String getTime(FeedingTracker item){
			Calendar cal = Calendar.getInstance();
			// Only the time of day of the feeding start is shown; the day is already fixed by the
			// list.
			cal.setTimeInMillis(item.getFeedingStart());
			return DateUtil.getTimeFromCalendar(cal);
		}
	
		/**
		 * Configure the view with the passed in item
		 * @param container row view to populate
		 * @param item intended to populate the row
		 */
		private void configureView(View container, FeedingTracker item){
			TextView type = (TextView) container.findViewById(R.id.total_data_row_type);
			// Source id 0 is shown as Bottle and any other value as Solids.
			if(item.getSourceId() == 0){
				type.setText("Bottle");
			}else{
				type.setText("Solids");
			}
			((TextView)container.findViewById(R.id.total_data_row_data)).setText(getTime(item));
			((TextView)container.findViewById(R.id.total_data_row_right_data)).setText(item.getConsumedQuantity() + (item.getFeedingUnit() == 0 ? "oz" : "ml"));
		}
	
		/**
		 * Clear the passed in {@link android.view.View} and reset all of its sub views
		 * @param container view should be from total_data_row.xml
		 */
		private void clearRow(View container){
			((TextView)container.findViewById(R.id.total_data_row_type)).setText("");			
			((TextView)container.findViewById(R.id.total_data_row_data)).setText("");
			((TextView)container.findViewById(R.id.total_data_row_right_data)).setText("");
			// Reset the image visibility
			container.findViewById(R.id.total_data_row_row_icon).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void configureListView() {
		// Does nothing until the base fragment has created its root view.
		if (rootView != null) {
			listView.setAdapter(new Adapter(getActivity(), 0));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long itemid) {
					if (entries != null) {
						// The row position indexes the same entries list the adapter reads, so the
						// tapped row and the edited entry match.
						FeedingTracker entry = entries.get(position);
						if (events != null) {
							events.requestEdit(entry);
						}
					}
				}
			});
		}
	}

	@Override
	public int layoutId() {
		return R.layout.total_layout;
	}

	@Override
	public int listViewId() {
		return R.id.total_layout_listview;
	}
	
	@Override
	protected int totalStringLeftViewId() {
		return R.id.total_layout_bottom_textview_left;
	}
	
	@Override
	protected int totalStringRightViewId() {
		return R.id.total_layout_bottom_textview_right;
	}

	@Override
	protected int addEntryButtonId() {
		return R.id.total_row_add_entry;
	}
}
