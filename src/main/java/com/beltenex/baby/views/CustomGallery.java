/*
 * A Gallery that moves one item per fling, can lock its scrolling, and skips layout passes that
 * come within 250 ms of a scroll. The time of each accepted scroll is shared between onScroll and
 * onLayout.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class CustomGallery extends Gallery {
    private boolean mCanScroll = true;
    private long mLastScrollEvent;

    public CustomGallery(Context context) {
        super(context);
    }

    public CustomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Changes only this flag, which onFling and onScroll check.
        mCanScroll = enabled;
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        super.dispatchSetSelected(selected);
    }

    // Moves a single item per fling instead of scrolling freely
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

        if (mCanScroll) {
            // A fling needs over 120 pixels of horizontal travel; positive velocityX moves to the
            // previous item through the left key, e.g. a 150 pixel drag to the right.
            if (Math.abs(event1.getX() - event2.getX()) > 120) {
                if (velocityX > 0) {
                    onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                } else {
                    onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                }
            }
        }

        // The base fling is never called, so movement comes only from the key step above.
        return false;
    }

    // Skips layout passes shortly after a scroll
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With a scroll at 1000 ms, a layout at 1100 ms is skipped (100 < 250) and one at 1300 ms
        // runs.
        if ( Math.abs(SystemClock.uptimeMillis() - mLastScrollEvent) > 250 ) {
            super.onLayout(changed, l, t, r, b);
        }

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if ( mCanScroll ) {
            mLastScrollEvent = SystemClock.uptimeMillis();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        return false;
    }
}
