/*
 * Pages through its child views one at a time: only the current child is VISIBLE and the others
 * are GONE, so the LinearLayout lays out just that page. A drag is claimed once it moves mostly
 * sideways past the touch slop. On release, a leftward drag advances and a rightward drag goes
 * back through setCurrentPage, which clamps the index. onViewAdded keeps a rebuilt page set on the
 * remembered page, and dispatchDraw paints the indicator dots over the children after they have
 * drawn.
 */
package com.beltenex.baby.babyProfile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Shows one of its child pages at a time; a horizontal swipe moves to the next or previous page.
 * With a page indicator, a row of dots at the bottom marks the current page.
 */
public class SliderWidget extends LinearLayout {

    /**
     * Index of the visible child; it is also the dot drawn fully opaque.
     */
    private int mCurrentPage;
    /** The page to show again when the pages are rebuilt; kept across removeAllViews. */
    private int mWantedPage;
    /**
     * Number of dots to draw, where 0 or 1 draws none; removeAllViews resets it, so after a
     * rebuild createPageIndicator must be called again for dots to show.
     */
    private int mIndicatorPages;
    private int mIndicatorColor = Color.GRAY;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Distance in pixels a finger may move before it counts as a swipe, scaled for the screen
     * density.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;

    public SliderWidget(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public SliderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    /**
     * Shows pageCount dots in the given colour ("#RRGGBB"); an unparsable colour keeps gray.
     */
    public void createPageIndicator(int pageCount, String color) {
        mIndicatorPages = pageCount;
        try {
            // Color.parseColor throws for an unknown or malformed string; the catch keeps the dots
            // gray instead.
            mIndicatorColor = Color.parseColor(color);
        } catch (RuntimeException e) {
            mIndicatorColor = Color.GRAY;
        }
        invalidate();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int page) {
        // With no children there is nothing to clamp to, and mWantedPage is left as it was.
        if (getChildCount() == 0) {
            mCurrentPage = 0;
            return;
        }
        // Clamps into the page range: with 3 pages, 5 becomes 2 and -1 becomes 0, so a swipe past
        // either end stays on the same page.
        mCurrentPage = Math.max(0, Math.min(page, getChildCount() - 1));
        // Remembered so that pages added later through onViewAdded come back to this page.
        mWantedPage = mCurrentPage;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == mCurrentPage ? View.VISIBLE : View.GONE);
        }
        invalidate();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // While pages are added, the last one up to the wanted page is shown, so a rebuild with
        // fewer pages ends on its last page.
        int index = indexOfChild(child);
        // Example with mWantedPage 2 and three pages added: page 0 is shown, then page 1 hides
        // page 0, then page 2 hides pages 0 and 1. If only two pages arrive, page 1 stays shown.
        if (index <= mWantedPage) {
            for (int i = 0; i < index; i++) {
                getChildAt(i).setVisibility(View.GONE);
            }
            child.setVisibility(View.VISIBLE);
            mCurrentPage = index;
        } else {
            child.setVisibility(View.GONE);
        }
    }

    @Override
    public void removeAllViews() {
        // The dot count belongs to the old pages, so it is dropped together with them.
        super.removeAllViews();
        mIndicatorPages = 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                // The gesture is taken only when the horizontal move passes the slop and is larger
                // than the vertical one; a mostly vertical drag stays with the child.
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                }
                break;
            default:
                break;
        }
        // Returning true takes over the rest of the gesture: the child receives ACTION_CANCEL and
        // the later events go to onTouchEvent.
        return mSwiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Returning true for the down event keeps the rest of the gesture coming to this
                // view.
                return true;
            case MotionEvent.ACTION_UP:
                // A negative dx means the finger moved left, which shows the next page beyond the
                // slop, and a rightward move shows the previous one; a shorter move changes
                // nothing.
                float dx = ev.getX() - mDownX;
                mSwiping = false;
                if (dx < -mTouchSlop) {
                    setCurrentPage(mCurrentPage + 1);
                } else if (dx > mTouchSlop) {
                    setCurrentPage(mCurrentPage - 1);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mIndicatorPages <= 1) {
            return;
        }
        // Dots are 4dp in radius with centres 3 radii apart. For example, at density 2 with 3
        // pages on a 720px view: radius 8, gap 24, startX = (720 - 48) / 2 = 336, so the dots sit
        // at 336, 360 and 384.
        float radius = 4 * getResources().getDisplayMetrics().density;
        float gap = 3 * radius;
        float startX = (getWidth() - (mIndicatorPages - 1) * gap) / 2f;
        float y = getHeight() - 2 * radius;
        for (int i = 0; i < mIndicatorPages; i++) {
            mDotPaint.setColor(mIndicatorColor);
            // setAlpha comes after setColor because setColor also sets the alpha; the current
            // page's dot is opaque and the others use 80 of 255.
            mDotPaint.setAlpha(i == mCurrentPage ? 255 : 80);
            canvas.drawCircle(startX + i * gap, y, radius, mDotPaint);
        }
    }
}
