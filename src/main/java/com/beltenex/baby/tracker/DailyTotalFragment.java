/*
 * Base fragment for a list of daily entries with a left and a right total text and an add button
 * that fades to a third of its opacity without write access. Subclasses supply the layout and view
 * ids and fill the list in configureListView, which runs when the view is created and on each
 * setEntries call. Totals and write access can be set before the view exists: they are kept in
 * fields and applied in onCreateView. A scroll timer made on the first resume reports the page
 * index the list has reached after a downward scroll and a pause.
 */
package com.beltenex.baby.tracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beltenex.baby.utils.ListViewScrollDistanceStopTimer;
import com.beltenex.baby.utils.OnlyFireOnScrollDown;
import com.beltenex.baby.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class DailyTotalFragment<T> extends Fragment {
    protected DailyTotalEvents     events;
    protected ListView listView;
    protected List<T> entries;
    private String totalStringLeft;
    private String totalStringRight;
    protected boolean hasWriteAccess;
    protected View rootView;

    private ListViewScrollDistanceStopTimer scrollStopTimer;

    /**
     * listViewId must name a ListView in layoutId's layout; configureListView runs only after
     * listView is assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutId(), container, false);

        listView = (ListView) rootView.findViewById(listViewId());

        configureListView();

        updateTotalString(totalStringLeft, totalStringRight);

        updateWriteAccessUI();


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeScrollPauseTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scrollStopTimer != null) {
            scrollStopTimer.reset();
        }
    }

    private void resumeScrollPauseTimer() {
        if (scrollStopTimer == null) {
            scrollStopTimer = ListViewScrollDistanceStopTimer.getInstance(listView,
                new OnlyFireOnScrollDown(
                    new ListViewScrollDistanceStopTimer.OnDistanceScrolledAfterPause() {
                        @Override
                        public void onDistanceScrolledAfterPause(int height, int y,
                                                                 int offset) {
                            if (events != null) {
                                // The page is the whole number of list heights scrolled: a y of
                                // 2500 with a height of 1000 gives floor(2.5), which is 2.
                                int page = (int) Math.floor(y / (float) height);
                                events.requestPageView(page);
                            }
                        }
                    }));
        }
        // The timer is kept across resumes while onCreateView can make a new ListView, so the
        // current list is handed to it again here.
        scrollStopTimer.setListView(listView);
        scrollStopTimer.onResume();

        if (listView != null) {
            listView.setOnScrollListener(scrollStopTimer);
        }
    }

    protected abstract int listViewId();
    protected abstract int totalStringLeftViewId();
    protected abstract int totalStringRightViewId();
    protected abstract int addEntryButtonId();
    protected abstract void configureListView();
    protected abstract int layoutId();

    private void updateWriteAccessUI() {
        if (rootView == null) {
            return;
        }

        // Full opacity with write access, 0.33 without.
        float alpha = hasWriteAccess ? 1f : 0.33f;
        View addEntryButton = rootView.findViewById(addEntryButtonId());
        ViewUtil.changeAlpha(addEntryButton, alpha);
    }

    private void updateTotalString(String left, String right) {
        if (rootView == null) {
            return;
        }

        try {
            TextView totalLeftTxt = (TextView) rootView.findViewById(totalStringLeftViewId());
            if (totalLeftTxt != null) {
                totalLeftTxt.setText(left);
            }
            TextView totalRightTxt = (TextView) rootView.findViewById(totalStringRightViewId());
            if (totalRightTxt != null) {
                totalRightTxt.setText(right);
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }

    }

    public void setEntries(List<T> list) {
        // A null list becomes an empty one before configureListView runs.
        this.entries = list == null? new ArrayList<T>() : list;
        configureListView();
    }

    public void setHasWriteAccess(boolean writeAccess) {
        this.hasWriteAccess = writeAccess;
        updateWriteAccessUI();
    }


    public void setEvents(DailyTotalEvents events) {
        this.events = events;
    }

    public void setTotalString(String left, String right) {
        this.totalStringLeft = left;
        this.totalStringRight = right;
        updateTotalString(left, right);
    }

    /**
     * Callbacks to the host: requestEdit takes an entry, and requestPageView takes the page index
     * from the scroll timer.
     */
    public interface DailyTotalEvents<T> {
        void requestEdit(T t);
        void requestPageView(int pageNumber);
    }
}
