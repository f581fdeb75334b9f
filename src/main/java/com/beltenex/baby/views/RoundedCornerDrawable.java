/*
 * Paints a bitmap through a shader into a rounded rectangle. onBoundsChange works out the inset
 * rectangle and the matrix that stretches the bitmap onto it, and draw only fills that rectangle,
 * so bounds must be set before anything appears.
 */
package com.beltenex.baby.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled into its bounds with rounded corners, inset on every side by a margin so
 * a border drawn behind it stays visible.
 */
public class RoundedCornerDrawable extends Drawable {

    private final float mCornerRadius;
    private final int mMargin;
    private final Bitmap mBitmap;
    private final BitmapShader mShader;
    private final Paint mPaint;
    private final RectF mRect = new RectF();
    private final Matrix mMatrix = new Matrix();

    public RoundedCornerDrawable(Bitmap bitmap, float cornerRadius, int margin) {
        mBitmap = bitmap;
        mCornerRadius = cornerRadius;
        mMargin = margin;
        // CLAMP repeats the edge pixels, so nothing tiles if the rectangle reaches past the scaled
        // bitmap.
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mPaint.setShader(mShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Bounds 0,0 to 100,100 with margin 4 give a rectangle from 4,4 to 96,96.
        mRect.set(bounds.left + mMargin, bounds.top + mMargin, bounds.right - mMargin, bounds.bottom - mMargin);
        mMatrix.reset();
        if (mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0) {
            // FILL stretches each axis on its own, so the bitmap's aspect ratio is not kept.
            mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRect,
                    Matrix.ScaleToFit.FILL);
        }
        // A zero-sized bitmap leaves the identity matrix in place.
        mShader.setLocalMatrix(mMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Adds the margin on both sides: a 200 by 100 bitmap with margin 4 asks for 208 by 108.
        return mBitmap.getWidth() + 2 * mMargin;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight() + 2 * mMargin;
    }

    @Override
    public int getOpacity() {
        // The rounded corners and margin are left transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter live on the paint, and invalidateSelf makes the host redraw
        // with them.
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }
}
