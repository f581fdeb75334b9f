/*
 * Lists the entries of a daily sleep total, one row each. It supplies the layout and view ids that
 * DailyTotalFragment asks for, and binds an inner ArrayAdapter whose count and items come straight
 * from the inherited entries list rather than from the adapter's own storage. Tapping a row takes
 * the entry at the same index and passes it to the events callback for editing. A recycled row is
 * blanked before it is refilled with the entry's length type, start time, elapsed time and a
 * location icon.
 */
package com.beltenex.baby.tracker.sleep;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.tracker.DailyTotalFragment;
import com.beltenex.baby.utils.DateUtil;

public class SleepDailyTotalFragment extends DailyTotalFragment<SleepTracker> {

	@Override
	protected int totalStringLeftViewId() {
		return R.id.total_layout_bottom_textview_left;
	}

	@Override
	protected int totalStringRightViewId() {
		return R.id.total_layout_bottom_textview_right;
	}

	@Override
	public int listViewId() {
		return R.id.total_layout_listview;
	}

	@Override
	public void configureListView() {
		// With no root view there is nothing to configure yet, so the call returns without
		// touching listView.
		if (rootView == null) {
			return;
		}
		
		// Resource 0 is passed because getView inflates its own row layout, and the adapter stores
		// no items itself since getCount and getItem read entries.
		listView.setAdapter(new Adapter(getActivity(), 0));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long rowId) {
				if (entries == null) {
					return;
				}

				// The clicked position indexes entries directly, which holds because the adapter
				// maps each position one-to-one onto that list.
				SleepTracker entry = entries.get(index);

				// With no events listener set, the tap is ignored.
				if (events != null) {
					events.requestEdit(entry);
				}
			}
		});
	}

	@Override
	public int layoutId() {
		return R.layout.total_layout;
	}

	@Override
	protected int addEntryButtonId() {
		return R.id.total_row_add_entry;
	}
	
	private class Adapter extends ArrayAdapter<SleepTracker> {
		public Adapter(Context context, int resource) {
			super(context, resource);
		}
		
		@Override
		public SleepTracker getItem(int index) {
			if (entries != null) {
				return entries.get(index);
			}
			return null;
		}
		
		@Override
		public int getCount() {
			// A null list shows as an empty list instead of throwing.
			return entries != null ? entries.size() : 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SleepTracker entry = getItem(position);
			View rowView = null;

			// A fresh row is inflated only when no recycled view is given; a recycled row is
			// cleared first so its old text cannot remain when the new entry is null.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				rowView = inflater.inflate(R.layout.sleep_total_data_row, parent, false);
			}
			else {
				rowView = convertView;
				clearRow(rowView);
			}
			
			if (entry != null) {
				configureView(rowView,entry);
			}
			
			return rowView;
			
		}
		
		private void configureView(View view, SleepTracker entry) {
			TextView text = (TextView)view.findViewById(R.id.sleep_total_data_row_type);
			text.setText(entry.getSleepLengthType());
			
			text = (TextView)view.findViewById(R.id.sleep_total_data_row_data);
			text.setText(entry.getStartTime());
			
			text = (TextView)view.findViewById(R.id.sleep_total_data_row_right_data);
			text.setText(DateUtil.convertMillisecondsToDisplayString(entry.getElapsedTime()));
			
			ImageView img = (ImageView)view.findViewById(R.id.sleep_total_data_row_image);
			
			// The stored location id picks the icon: 0 clears the image, 1 to 5 each pick a
			// drawable, so 3 shows in_bed; any other value matches no case and leaves the image as
			// it was.
			int location = entry.getWhereId();
			switch (location) {
			
				case 0:
					
					img.setImageResource(0);
					break;
				case 1:
					img.setImageResource(R.drawable.in_crib);
					break;
				case 2:
					
					img.setImageResource(R.drawable.in_bassinet);
					break;
				case 3:
					
					img.setImageResource(R.drawable.in_bed);
					break;
				case 4:
					
					img.setImageResource(R.drawable.in_carriage);
					break;
				case 5:
					
					img.setImageResource(R.drawable.in_car);
					break;
			}
			

		}
		
		private void clearRow(View view) {
			TextView text = (TextView)view.findViewById(R.id.sleep_total_data_row_type);
			text.setText("");
			
			text = (TextView)view.findViewById(R.id.sleep_total_data_row_data);
			text.setText("");
			
			text = (TextView)view.findViewById(R.id.sleep_total_data_row_right_data);
			text.setText("");

			View picView = view.findViewById(R.id.sleep_total_data_row_row_icon);
			picView.setVisibility(View.VISIBLE);
		}
	}
}
