// Stand-in for com.beltenex.image.ImageCache of the maker's image loading library
// (com.beltenex.image, not available here): a memory cache of decoded bitmaps plus the folder that
// downloaded images are kept in.
package com.beltenex.image;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.io.File;
import java.util.Map;

public class ImageCache {

    private static final int DEFAULT_MEM_CACHE_SIZE_KB = 1024 * 5;

    private final LruCache<String, Bitmap> memoryCache;
    private final File diskCacheDir;

    public ImageCache(ImageCacheParams params) {
        diskCacheDir = params.diskCacheDir;
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getAllocationByteCount() / 1024);
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null && bitmap.isRecycled()) {
            memoryCache.remove(key);
            return null;
        }
        return bitmap;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * Where downloaded images are stored, one file per address.
     */
    public File getDiskCacheDir() {
        return diskCacheDir;
    }

    /**
     * Empties the memory cache. The bitmaps are left alone, as views may still show them.
     */
    public void clearCache() {
        memoryCache.evictAll();
    }

    /**
     * Empties the memory cache and frees the bitmaps' pixels; only for bitmaps no view shows any more.
     */
    public void clearCacheWithRecycle() {
        Map<String, Bitmap> bitmaps = memoryCache.snapshot();
        memoryCache.evictAll();
        for (Bitmap bitmap : bitmaps.values()) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static class ImageCacheParams {
        File diskCacheDir;
        int memCacheSizeKb = DEFAULT_MEM_CACHE_SIZE_KB;

        /**
         * @param diskCacheDirectoryName name of the folder under the app's cache folder that
         *                               downloaded images are kept in
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * Sizes the memory cache as a share of the largest heap the app may use.
         *
         * @param percent between 0.01 and 0.8, e.g. 0.25f for a quarter
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.01 and 0.8 (inclusive)");
            }
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
