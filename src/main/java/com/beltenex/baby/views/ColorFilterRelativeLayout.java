/*
 * Draws all children into one offscreen layer that is composited with a single paint, so the
 * colour filter and alpha set on that paint affect the whole group at once.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ColorFilterRelativeLayout extends RelativeLayout {
    /**
     * Holds the filter and alpha applied when the layer is composited in dispatchDraw.
     */
    private Paint paint = new Paint();

    public ColorFilterRelativeLayout(Context context) {
        super(context);
    }

    public ColorFilterRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorFilterRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Null bounds make the layer cover the whole canvas; restore composites it using the
        // paint.
        canvas.saveLayer(null, paint, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidate();
    }

    /**
     * Stores alpha on the layer paint, e.g. 0.5 becomes (int)(255 x 0.5) = 127.
     */
    public void setAlpha(float alpha) {
        paint.setAlpha((int) (255 * alpha));
        invalidate();
    }
}
