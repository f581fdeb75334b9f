// Stand-in for com.beltenex.image.ImageFetcher of the maker's image loading library
// (com.beltenex.image, not available here). It loads a bitmap from a drawable resource id, a local
// file or an http(s) address on a background executor, scales it as asked, keeps it in the memory
// cache and sets it into the view on the main thread.
package com.beltenex.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class ImageFetcher {

    private static final String TAG = "ImageFetcher";
    private static final String DEFAULT_CACHE_DIR = "images";
    private static final int FADE_IN_TIME_MS = 200;
    private static final int HTTP_TIMEOUT_MS = 15000;

    /**
     * How one drawable resource is decoded: decodeOptions (its inSampleSize, inPreferredConfig) and
     * whether the size asked for is ignored.
     */
    public static class DecodeResourceOptions {
        public BitmapFactory.Options decodeOptions;
        public boolean ignoreResize;
    }

    private final Context context;
    private final Resources resources;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, DecodeResourceOptions> resourceSpecificOptions =
            new ConcurrentHashMap<String, DecodeResourceOptions>();
    // The latest request for each view; touched on the main thread only.
    private final Map<View, String> latestRequests = new WeakHashMap<View, String>();

    private ImageCache imageCache;
    private Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    private boolean fadeIn = true;
    private BitmapFactory.Options globalDecodeOptions;
    private boolean ignoreResizeForDecodeResource;
    private boolean ignoreResizeForHttpBitmap;
    private volatile boolean exitTasksEarly;

    public ImageFetcher(Context context) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.resources = context.getResources();
    }

    /**
     * Gives the fetcher its cache. The cache belongs to this fetcher; the FragmentManager is not
     * used to share it.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
        imageCache = new ImageCache(params);
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setExecutorForLoadImage(Executor executor) {
        this.executor = executor;
    }

    /**
     * Decode options for drawable resources without options of their own; null decodes at full size.
     */
    public void setGlobalDecodeResourceOptions(BitmapFactory.Options options) {
        this.globalDecodeOptions = options;
    }

    public void setGlobalIgnoreResizeForDecodeResource(boolean ignoreResize) {
        this.ignoreResizeForDecodeResource = ignoreResize;
    }

    public void setGlobalIgnoreResizeForHttpBitmap(boolean ignoreResize) {
        this.ignoreResizeForHttpBitmap = ignoreResize;
    }

    /**
     * Options of single drawable resources, keyed by the resource id as a decimal string. They take
     * the place of the global decode options and ignore-resize flag for that resource.
     */
    public Map<String, DecodeResourceOptions> getResourceSpecificDecodeResourceOptions() {
        return resourceSpecificOptions;
    }

    /**
     * While true, loads not yet started decode nothing and finished loads are not shown.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    /**
     * Empties the memory cache, so later loads decode again; bitmaps already shown stay valid.
     */
    public void flushCache() {
        cache().clearCache();
    }

    /**
     * Empties the memory cache and recycles its bitmaps; for a fetcher whose images are no longer
     * shown. May be called off the main thread.
     */
    public void clearCacheWithRecycle() {
        cache().clearCacheWithRecycle();
    }

    /**
     * Loads an image into a view: an ImageView gets it as its image, any other view as its
     * background. Call on the main thread; when the same view is asked for another image before
     * this one arrives, only the last one is shown.
     *
     * @param data          a drawable resource id (Integer), an http(s) address, a file path or
     *                      file:// address (String), a File or a Uri
     * @param reqWidth      width to scale to in pixels, 0 to follow reqHeight
     * @param reqHeight     height to scale to in pixels, 0 to follow reqWidth; with both given the
     *                      image is fitted inside, keeping its proportions; with neither it keeps
     *                      its size
     * @param resizeHandler told the scaled bitmap before it is shown; may be null
     * @param progressView  shown while loading and hidden when done; may be null
     */
    public void loadImage(Object data, final View view, int reqWidth, int reqHeight,
                          final ImageResizeHandler resizeHandler, final View progressView) {
        if (data == null || view == null) {
            return;
        }
        final Request request = newRequest(data, reqWidth, reqHeight);
        final ImageCache cache = cache();
        latestRequests.put(view, request.key);

        Bitmap cached = cache.getBitmapFromMemCache(request.key);
        if (cached != null) {
            setVisibility(progressView, View.GONE);
            show(view, cached, request, resizeHandler, false);
            return;
        }

        setVisibility(progressView, View.VISIBLE);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (!exitTasksEarly) {
                    try {
                        bitmap = decode(request);
                    } catch (Exception | OutOfMemoryError e) {
                        Log.w(TAG, "could not load " + request.data, e);
                    }
                }
                if (bitmap != null) {
                    cache.addBitmapToCache(request.key, bitmap);
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!request.key.equals(latestRequests.get(view))) {
                            return;
                        }
                        latestRequests.remove(view);
                        setVisibility(progressView, View.GONE);
                        if (result != null && !result.isRecycled() && !exitTasksEarly) {
                            show(view, result, request, resizeHandler, fadeIn);
                        }
                    }
                });
            }
        });
    }

    private synchronized ImageCache cache() {
        if (imageCache == null) {
            imageCache = new ImageCache(new ImageCache.ImageCacheParams(context, DEFAULT_CACHE_DIR));
        }
        return imageCache;
    }

    private Request newRequest(Object data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = null;
        boolean ignoreResize = false;
        if (data instanceof Integer) {
            DecodeResourceOptions specific = resourceSpecificOptions.get(String.valueOf(data));
            options = specific != null ? specific.decodeOptions : globalDecodeOptions;
            ignoreResize = specific != null ? specific.ignoreResize : ignoreResizeForDecodeResource;
        } else if (isHttp(data)) {
            ignoreResize = ignoreResizeForHttpBitmap;
        }
        return new Request(data, options, ignoreResize || (reqWidth <= 0 && reqHeight <= 0),
                Math.max(reqWidth, 0), Math.max(reqHeight, 0));
    }

    private static boolean isHttp(Object data) {
        if (!(data instanceof String)) {
            return false;
        }
        String s = ((String) data).toLowerCase();
        return s.startsWith("http://") || s.startsWith("https://");
    }

    private void show(View view, Bitmap bitmap, Request request, ImageResizeHandler resizeHandler,
                      boolean animate) {
        if (!request.ignoreResize && resizeHandler != null) {
            resizeHandler.onImageResized(bitmap, view);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackground(new BitmapDrawable(resources, bitmap));
        }
        if (animate) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(FADE_IN_TIME_MS);
        }
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    // Background thread from here on.

    private Bitmap decode(Request request) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (request.options != null) {
            options.inSampleSize = Math.max(1, request.options.inSampleSize);
            options.inPreferredConfig = request.options.inPreferredConfig;
        }
        Object data = request.data;
        File file = null;
        if (isHttp(data)) {
            file = download((String) data);
        } else if (data instanceof File) {
            file = (File) data;
        } else if (data instanceof String) {
            String s = (String) data;
            file = new File(s.startsWith("file://") ? Uri.parse(s).getPath() : s);
        } else if (data instanceof Uri && "file".equals(((Uri) data).getScheme())) {
            file = new File(((Uri) data).getPath());
        } else if (!(data instanceof Integer) && !(data instanceof Uri)) {
            throw new IllegalArgumentException("cannot load images from " + data.getClass().getName());
        }

        if (!request.ignoreResize) {
            options.inJustDecodeBounds = true;
            decode(data, file, options);
            options.inJustDecodeBounds = false;
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = Math.max(options.inSampleSize, calculateInSampleSize(
                    options.outWidth, options.outHeight, request.reqWidth, request.reqHeight));
        }
        Bitmap bitmap = decode(data, file, options);
        if (bitmap == null || request.ignoreResize || exitTasksEarly) {
            return bitmap;
        }
        return scale(bitmap, request.reqWidth, request.reqHeight);
    }

    private Bitmap decode(Object data, File file, BitmapFactory.Options options) throws IOException {
        if (file != null) {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        if (data instanceof Integer) {
            return BitmapFactory.decodeResource(resources, (Integer) data, options);
        }
        InputStream in = context.getContentResolver().openInputStream((Uri) data);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * The largest power of two that keeps the decoded image at least as large as asked; a side of 0
     * does not count.
     */
    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while ((reqWidth <= 0 || width / (inSampleSize * 2) >= reqWidth)
                && (reqHeight <= 0 || height / (inSampleSize * 2) >= reqHeight)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static Bitmap scale(Bitmap bitmap, int reqWidth, int reqHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float factor;
        if (reqWidth > 0 && reqHeight > 0) {
            factor = Math.min((float) reqWidth / width, (float) reqHeight / height);
        } else if (reqWidth > 0) {
            factor = (float) reqWidth / width;
        } else {
            factor = (float) reqHeight / height;
        }
        int targetWidth = Math.max(1, Math.round(width * factor));
        int targetHeight = Math.max(1, Math.round(height * factor));
        if (targetWidth == width && targetHeight == height) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Downloads the address into the cache folder once; later loads read the stored file.
     */
    private File download(String address) throws IOException {
        File dir = cache().getDiskCacheDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, hash(address));
        if (file.length() > 0) {
            return file;
        }
        File partial = new File(dir, file.getName() + ".tmp" + Thread.currentThread().getId());
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!partial.renameTo(file)) {
                throw new IOException("cannot store " + file);
            }
        } finally {
            connection.disconnect();
            partial.delete();
        }
        return file;
    }

    private static String hash(String address) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(address.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(address.hashCode());
        }
    }

    private static final class Request {
        final Object data;
        final BitmapFactory.Options options;
        final boolean ignoreResize;
        final int reqWidth;
        final int reqHeight;
        final String key;

        Request(Object data, BitmapFactory.Options options, boolean ignoreResize, int reqWidth, int reqHeight) {
            this.data = data;
            this.options = options;
            this.ignoreResize = ignoreResize;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.key = data + "|" + (ignoreResize ? "full" : reqWidth + "x" + reqHeight)
                    + "|" + (options != null ? options.inSampleSize : 1);
        }
    }
}
