/*
 * Supplies DailyTotalFragment with the nursing layout and view ids, and a list adapter that draws
 * each nursing entry as a row showing side, start time and duration. The adapter reads the
 * inherited entries list on every getCount and getItem call rather than keeping its own copy.
 * Tapping a row passes the matching entry to events.requestEdit.
 */
package com.beltenex.baby.tracker.nursing;

import android.content.Context;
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

public class NursingDailyTotalFragment extends DailyTotalFragment<FeedingTracker> {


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

    @Override
    public void configureListView() {
        // The adapter and click listener are set only once the root view exists.
        if (rootView != null) {
            listView.setAdapter(new Adapter(getActivity()));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps are ignored while entries is null; position indexes entries the same
                    // way the adapter does.
                    if (entries != null) {
                        FeedingTracker entry = entries.get(position);
                        if (events != null) {
                            events.requestEdit(entry);
                        }
                    }
                }
            });
        }
    }

    private class Adapter extends ArrayAdapter<FeedingTracker> {
        public Adapter(Context context) {
            // Resource 0 is passed because getView inflates total_data_row itself.
            super(context, 0);
        }

        @Override
        public FeedingTracker getItem(int position) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            FeedingTracker entry = getItem(position);
            // A recycled row is blanked first, so a null entry leaves an empty row instead of
            // stale text from the previous one.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.total_data_row, parent, false);
            } else {
                clearRow(convertView);
            }

            if (entry != null) {
                configureView(convertView, entry);
            }
            return convertView;
        }

        /**
         * Turns the feeding start in milliseconds into a Calendar and formats its time of day.
         */
        private String getTime(FeedingTracker entry) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(entry.getFeedingStart());
            return DateUtil.getTimeFromCalendar(cal);
        }

        private void clearRow(View view) {
            ((TextView) view.findViewById(R.id.total_data_row_type)).setText("");
            ((TextView) view.findViewById(R.id.total_data_row_data)).setText("");
            ((TextView) view.findViewById(R.id.total_data_row_right_data)).setText("");
            // Resets the icon to visible in case a recycled row had it hidden.
            view.findViewById(R.id.total_data_row_row_icon).setVisibility(View.VISIBLE);
        }

        private void configureView(View view, FeedingTracker entry) {
            TextView type = (TextView) view.findViewById(R.id.total_data_row_type);
            // Source id 1 is labelled Left; every other value, including 0, is labelled Right.
            if (entry.getSourceId() == 1) {
                type.setText("Left");
            } else {
                type.setText("Right");
            }
            ((TextView) view.findViewById(R.id.total_data_row_data)).setText(getTime(entry));
            ((TextView) view.findViewById(R.id.total_data_row_right_data)).setText(DateUtil.convertMillisecondsToDisplayString(entry.getElapsedTime()));
        }
    }
}
