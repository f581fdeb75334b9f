package com.beltenex.baby.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that drops layout passes while the user is scrolling.
 */
public class BetterGallery extends Gallery
{
    public BetterGallery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public BetterGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BetterGallery(Context context)
    {
        super(context);
    }

    /**
     * Time of the last scroll event.
     */
    private long mLastScrollEvent;

    /**
     * Skips layout passes that happen within 250 ms of the last scroll event.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        long ms = SystemClock.uptimeMillis() ;

        // Layout runs only if more than 250 ms of uptime have passed since the last onScroll. A
        // layout requested sooner is dropped, not deferred.
        if ( Math.abs(ms-mLastScrollEvent) > 250 )
        {
            super.onLayout(changed, l, t, r, b);
        }
    }

    /**
     * Records the time of the scroll event so onLayout() can skip layout passes during scrolling.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        mLastScrollEvent = SystemClock.uptimeMillis() ;

        return super.onScroll(e1, e2, distanceX, distanceY);
    }


}
