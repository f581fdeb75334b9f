package com.beltenex.baby.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * A Gallery that does not scroll a tapped item to the centre. A tap on an item clicks it where it
 * is; a tap on the empty part of the gallery goes to the tap-not-handled listener.
 */
public class GalleryNoScrollOnClick extends Gallery {

    private View.OnClickListener mOnTapNotHandledListener;

    public GalleryNoScrollOnClick(Context context) {
        super(context);
    }

    public GalleryNoScrollOnClick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryNoScrollOnClick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTapNotHandledListener(View.OnClickListener listener) {
        mOnTapNotHandledListener = listener;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int position = pointToPosition((int) e.getX(), (int) e.getY());
        if (position == INVALID_POSITION) {
            if (mOnTapNotHandledListener != null) {
                mOnTapNotHandledListener.onClick(this);
                return true;
            }
            return false;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        long id = getAdapter() != null ? getAdapter().getItemId(position) : position;
        return performItemClick(child, position, id);
    }
}
