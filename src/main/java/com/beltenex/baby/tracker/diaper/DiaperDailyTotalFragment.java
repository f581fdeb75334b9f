/*
 * Shows diaper entries as list rows for the shared daily-total base class and sends row taps back
 * as edit requests. Its private adapter holds no items of its own; it reads the fragment's
 * inherited entries on each call, so a new list set on the fragment is what the rows draw from.
 * The remaining overrides give the base class the layout, list, add-button and total-label ids it
 * needs.
 */
package com.beltenex.baby.tracker.diaper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.tracker.DailyTotalFragment;

public class DiaperDailyTotalFragment  extends DailyTotalFragment<DiaperTracker>
{    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adds nothing to the base class; the view is built there from the ids returned below.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Built with resource id 0 and no items, so it depends on the getItem and getCount overrides.
     */
    private class Adapter extends ArrayAdapter<DiaperTracker> {
        public Adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public DiaperTracker getItem(int position) {
            // A null list counts as empty, so no row is ever asked for and null is only a guard.
            if (entries != null) {
                return entries.get(position);
            }else{
                return null;
            }
        }

        @Override
        public int getCount() {
            if (entries != null) {
                return entries.size();
            } else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DiaperTracker entry = getItem(position);
            // Recycled rows are cleared first, because configureView sets only two of the three
            // text fields.
            if (convertView == null) {
                // inflate new layout
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.total_data_row, parent, false);
            } else {
                // Also empties the second right field and makes the row icon visible again, so
                // values left by a row's earlier use do not carry over.
                clearRow(convertView);
            }
            if(entry != null)
                configureView(convertView, entry);
            return convertView;
        }

        private void configureView(View convertView, DiaperTracker entry) {
            TextView left = (TextView) convertView.findViewById(R.id.total_data_row_type);
            TextView right = (TextView) convertView.findViewById(R.id.total_data_row_data);
            // The left field shows the diaper type and the right field shows the entry time.
            left.setText(entry.getDiaperType());
            right.setText(entry.getTime());
        }

        private void clearRow(View convertView) {
            TextView left = (TextView) convertView.findViewById(R.id.total_data_row_type);
            TextView right = (TextView) convertView.findViewById(R.id.total_data_row_data);
            TextView secondRight = (TextView) convertView.findViewById(R.id.total_data_row_right_data);
            left.setText("");
            right.setText("");
            secondRight.setText("");
            convertView.findViewById(R.id.total_data_row_row_icon).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int addEntryButtonId() {
        return R.id.total_row_add_entry;
    }

    @Override
    public void configureListView() {
        // Returns early when the fragment has no root view, as the list view would not be set up
        // yet.
        if(rootView == null)
            return;
        listView.setAdapter(new Adapter(getActivity(), 0));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                //Fire edit
                if (entries != null) {
                    // The tap index is used directly into the entries list, the same order the
                    // adapter draws in.
                    DiaperTracker entry = entries.get(index);
                    if(events != null)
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
}
