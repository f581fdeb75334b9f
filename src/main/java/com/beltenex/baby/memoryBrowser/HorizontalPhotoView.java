/*
 * Extends HorizontalListView into a paged media strip that reports which item is on screen and
 * handles taps on a cell's play button. Scroll offsets are turned into an item index for an
 * optional PhotoChangedListener. The selected position is restored around configuration changes.
 * Single taps are hit-tested against the selected view's play button before falling back to the
 * list's default tap handling.
 */
package com.beltenex.baby.memoryBrowser;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.beltenex.baby.R;
import com.beltenex.baby.views.HorizontalListView;

public class HorizontalPhotoView extends HorizontalListView
{
    public interface PhotoChangedListener {
        void onPhotoChanged(int i);// is photo at index i shown
    }

    private PhotoChangedListener mPhotoChangedListener;

    public HorizontalPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhotoChangedListener( PhotoChangedListener listener )
    {
        mPhotoChangedListener = listener;
    }

    public void setAdapter(ListAdapter adapter, int index)
    {
        // The index is selected after the adapter is installed, so the strip opens on the chosen
        // item instead of the first one.
        super.setAdapter(adapter);
        setSelection(index);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The position is read before the superclass handles the change and reapplied afterwards,
        // so after a rotation the same item stays selected.
        final int index = getSelectedItemPosition();
        super.onConfigurationChanged(newConfig);
        setSelection(index);
    }

    @Override
    public void onScrollChanged(int previousX, int currentX)
    {
        // Treats each page as one screen wide and uses integer division: on a 1080-pixel-wide
        // screen an offset of 2200 gives index 2.
        int index= currentX/getScreenWidth();
        if (mPhotoChangedListener != null) {
            mPhotoChangedListener.onPhotoChanged(index);
        }
    }

    @Override
    public boolean handleSingleTap(MotionEvent e) {
        // Enable playing the video here.
        View selected = getSelectedView();
        View playButton = selected.findViewById(R.id.play_button);
        if (playButton != null) {
            // Raw coordinates are screen-based, matching getLocationOnScreen below, so the hit
            // test does not depend on where the view sits in its parent.
            int x = (int)e.getRawX();
            int y = (int)e.getRawY();
            int[] location = new int[2];
            playButton.getLocationOnScreen(location);
            Rect targetRect = new Rect(location[0],location[1],
                    location[0]+playButton.getWidth(),
                    location[1]+playButton.getHeight());
            boolean contains=targetRect.contains(x, y);
            if (contains) {
                playButton.performClick();
                return true;
            }
        }
        return super.handleSingleTap(e);
    }
}
