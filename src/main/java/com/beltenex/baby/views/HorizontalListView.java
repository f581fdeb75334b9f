/*
 * Shows an adapter's items as pages, each as wide as the view, and moves them sideways under the
 * finger. A single offset, mCurrentX, drives everything: drags change it through setCurrentX,
 * snaps animate it through the Scroller and computeScroll, and each change asks for a new layout.
 * In that layout, onLayout rebuilds only the one or two pages the offset shows. The selected
 * position is set as soon as a snap starts, and adapter changes reaching the observer clamp it and
 * move the offset to its page.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontally paging list: each adapter item fills one page as wide as the view. Dragging
 * moves the pages, a fling or release settles on the nearest (or flung-to) page, which becomes the
 * selected item. Subclasses hear about scrolling through {@link #onScrollChanged(int, int)} and
 * about taps through {@link #handleSingleTap(MotionEvent)}.
 */
public abstract class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Length of every snap animation, passed to startScroll in scrollToPage.
     */
    private static final int SNAP_DURATION_MS = 300;

    private ListAdapter mAdapter;
    private int mSelectedPosition = INVALID_POSITION;
    /** Horizontal offset of the pages in pixels; page i starts at i * page width. */
    private int mCurrentX;
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    /**
     * True from a fling until its snap animation ends, so the release in dispatchTouchEvent does
     * not start a second snap to the nearest page.
     */
    private boolean mFlinging;
    /**
     * Views removed in onLayout, handed back to the adapter as convertView for the pages laid out
     * next.
     */
    private final List<View> mRecycled = new ArrayList<View>();
    /** Adapter position of the first child view. */
    private int mFirstPosition;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int count = getCount();
            if (count == 0) {
                mSelectedPosition = INVALID_POSITION;
            } else if (mSelectedPosition >= count || mSelectedPosition < 0) {
                // Clamps a stale selection into range, for example selection 4 when the count
                // drops to 3 becomes 2, and selection -1 with items becomes 0.
                mSelectedPosition = Math.max(0, Math.min(mSelectedPosition, count - 1));
            }
            // With no items the selection is -1, so max(0, -1) puts the offset back at 0.
            mCurrentX = Math.max(0, mSelectedPosition) * getPageWidth();
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running snap so the finger grabs the pages where they are; returning
                // true lets the detector go on to deliver scroll and fling.
                mScroller.forceFinished(true);
                mFlinging = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Keeps an enclosing scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is positive when the finger moves left, which moves the offset toward
                // later pages; setCurrentX clamps it to the first and last page.
                setCurrentX(mCurrentX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Chooses the page past the nearest one in the fling's direction: with width 1000
                // and offset 1300 a leftward fling (negative velocity) rounds to 1, sees 1000 <=
                // 1300 and goes to page 2, while offset 1700 already rounds to 2 and stays.
                int page = Math.round(mCurrentX / (float) getPageWidth());
                if (velocityX < 0 && page * getPageWidth() <= mCurrentX) {
                    page++;
                } else if (velocityX > 0 && page * getPageWidth() >= mCurrentX) {
                    page--;
                }
                mFlinging = true;
                scrollToPage(page);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return handleSingleTap(e);
            }
        });
    }

    // -------------------------------------------------------------------------
    // AdapterView.
    // -------------------------------------------------------------------------

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Detaches from the old adapter so its later changes no longer touch this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Spare views came from the old adapter's getView, so they are dropped rather than reused.
        mRecycled.clear();
        removeAllViewsInLayout();
        mSelectedPosition = getCount() > 0 ? 0 : INVALID_POSITION;
        mCurrentX = 0;
        requestLayout();
    }

    @Override
    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    public View getSelectedView() {
        // Children cover positions from mFirstPosition on; with first position 3, selection 4 is
        // child 1, and an off-screen selection gives null.
        int index = mSelectedPosition - mFirstPosition;
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    @Override
    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    @Override
    public long getSelectedItemId() {
        if (mAdapter == null || mSelectedPosition < 0 || mSelectedPosition >= getCount()) {
            return INVALID_ROW_ID;
        }
        return mAdapter.getItemId(mSelectedPosition);
    }

    /** Jumps straight to the page of the given position. */
    @Override
    public void setSelection(int position) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Ends any running snap first so computeScroll does not pull the offset away from the new
        // page.
        mScroller.forceFinished(true);
        mSelectedPosition = Math.max(0, Math.min(position, count - 1));
        int previous = mCurrentX;
        mCurrentX = mSelectedPosition * getPageWidth();
        onScrollChanged(previous, mCurrentX);
        requestLayout();
    }

    // -------------------------------------------------------------------------
    // Paging.
    // -------------------------------------------------------------------------

    public void showNextPhoto() {
        // With no selection the move counts from page 0; scrollToPage clamps, so at the last or
        // first page the pages stay where they are.
        scrollToPage(Math.max(mSelectedPosition, 0) + 1);
    }

    public void showPrevPhoto() {
        scrollToPage(Math.max(mSelectedPosition, 0) - 1);
    }

    /** Width of the device screen in pixels; every page is laid out this wide. */
    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /** Called whenever the horizontal offset changes. */
    public void onScrollChanged(int previousX, int currentX) {
    }

    /** A confirmed single tap; by default it clicks the selected item. */
    public boolean handleSingleTap(MotionEvent e) {
        View selected = getSelectedView();
        if (selected != null && mAdapter != null) {
            return performItemClick(selected, mSelectedPosition, mAdapter.getItemId(mSelectedPosition));
        }
        return false;
    }

    private int getPageWidth() {
        int width = getWidth();
        // Before the first layout the width is 0, so the screen width stands in and the page
        // arithmetic never divides by zero.
        return width > 0 ? width : getScreenWidth();
    }

    private int getMaxX() {
        // Start of the last page: 4 items at width 1000 give 3000, and no items give 0.
        return Math.max(0, (getCount() - 1) * getPageWidth());
    }

    private void setCurrentX(int x) {
        int previous = mCurrentX;
        mCurrentX = Math.max(0, Math.min(x, getMaxX()));
        // Notifies and relayouts only on a real change, so dragging past either end does nothing.
        if (previous != mCurrentX) {
            onScrollChanged(previous, mCurrentX);
            requestLayout();
        }
    }

    private void scrollToPage(int page) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, count - 1));
        // The selection changes at once, before the animation reaches the page.
        mSelectedPosition = page;
        mScroller.forceFinished(true);
        // dx is negative when the target page lies before the current offset.
        mScroller.startScroll(mCurrentX, 0, page * getPageWidth() - mCurrentX, 0, SNAP_DURATION_MS);
        // Makes the next frame call computeScroll, which moves the offset.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Each frame moves the offset through setCurrentX, which also notifies and relayouts;
            // the next frame is asked for until the Scroller finishes.
            setCurrentX(mScroller.getCurrX());
            postInvalidateOnAnimation();
        } else {
            // Once the snap has ended, the next release may snap again.
            mFlinging = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the event first, then the detector; a fling is reported during this same
        // ACTION_UP, so mFlinging is already set when the check below runs.
        boolean handled = super.dispatchTouchEvent(ev);
        boolean gesture = mGestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !mFlinging) {
            // Snaps to the nearest page: with width 1000, offset 1499 goes to page 1 and 1500 to
            // page 2.
            scrollToPage(Math.round(mCurrentX / (float) getPageWidth()));
        }
        return handled || gesture;
    }

    // -------------------------------------------------------------------------
    // Layout.
    // -------------------------------------------------------------------------

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        int pageWidth = getPageWidth();
        int height = bottom - top;
        // After a size change such as rotation, the page width differs, so a settled offset is
        // realigned to the selected page.
        if (changed && mSelectedPosition >= 0 && mScroller.isFinished()) {
            mCurrentX = mSelectedPosition * pageWidth;
        }
        // Every current child is moved to the spare list and the visible pages are rebuilt from
        // scratch.
        for (int i = 0; i < getChildCount(); i++) {
            mRecycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();

        int count = getCount();
        // Offset 1300 at width 1000 gives pages 1 and 2, (1300 + 999) / 1000 = 2; offset 2000
        // gives only page 2.
        int first = Math.max(0, mCurrentX / pageWidth);
        int last = Math.min(count - 1, (mCurrentX + pageWidth - 1) / pageWidth);
        // With a non-null adapter but no items, last is -1 and no page is added.
        mFirstPosition = first;
        for (int position = first; position <= last; position++) {
            // A spare view may have shown another position, so the adapter's getView has to rebind
            // it fully.
            View convert = mRecycled.isEmpty() ? null : mRecycled.remove(0);
            View child = mAdapter.getView(position, convert, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            // preventRequestLayout is true, so adding a child during layout does not schedule yet
            // another layout.
            addViewInLayout(child, -1, params, true);
            child.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // Offset 1300 puts page 1 at -300 and page 2 at 700.
            int childLeft = position * pageWidth - mCurrentX;
            child.layout(childLeft, 0, childLeft + pageWidth, height);
        }
        // Keep at most a page's worth of spare views.
        while (mRecycled.size() > 2) {
            mRecycled.remove(mRecycled.size() - 1);
        }
    }
}
