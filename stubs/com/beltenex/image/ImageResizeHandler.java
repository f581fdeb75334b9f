// Stand-in for com.beltenex.image.ImageResizeHandler of the maker's image loading library
// (com.beltenex.image, not available here).
package com.beltenex.image;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Told, on the main thread, when a loaded image was scaled to the size asked for, just before it is
 * shown in the view.
 */
public interface ImageResizeHandler {
    void onImageResized(Bitmap resizedImage, View view);
}
