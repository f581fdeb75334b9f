package com.beltenex.baby.views;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * The library's RoundedDrawable under this package's name; {@link RoundedImageView} installs it.
 */
public class RoundedDrawable extends com.makeramen.roundedimageview.RoundedDrawable {

    public RoundedDrawable(Bitmap bitmap) {
        super(bitmap);
    }

    /**
     * Returns the drawable as a RoundedDrawable of this class. Null and layer drawables are
     * returned unchanged (the library rounds each layer), as is anything that cannot be drawn
     * into a bitmap.
     */
    static Drawable wrap(Drawable drawable) {
        if (drawable == null || drawable instanceof RoundedDrawable || drawable instanceof LayerDrawable) {
            return drawable;
        }
        Bitmap bitmap;
        if (drawable instanceof com.makeramen.roundedimageview.RoundedDrawable) {
            bitmap = ((com.makeramen.roundedimageview.RoundedDrawable) drawable).getSourceBitmap();
        } else {
            bitmap = drawableToBitmap(drawable);
        }
        return bitmap != null ? new RoundedDrawable(bitmap) : drawable;
    }
}
