/*
 * Helpers for loading, scaling, rotating and recompressing images from files, raw resources,
 * Drawables and Bitmaps. Decoding is memory-aware: bounds are read first with inJustDecodeBounds,
 * then a power-of-two inSampleSize is chosen. On OutOfMemoryError, the code either retries with a
 * larger sample or falls back to a 200x200-target decode. Results that go to disk are compressed
 * to JPEG in memory and handed to FileHelper.saveImage.
 */
package com.beltenex.baby.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil
{
    /**
     * Selects how the path argument of getThumbnail, getAssetImage and reopenStream is read: as an
     * Integer raw resource id or as a file path string.
     */
    public static final int TYPE_RESOURCE = 0;
    public static final int TYPE_URI = 1;

    /**
     * Changes only the JPEG quality, never the pixel size. A 2000x1000 bitmap with limits
     * 1000x1000 has its larger overshoot on width (2 > 1), so ratio is 1000/2000 = 0.5, giving
     * quality 50.
     */
    public static boolean compressImageAndSave(Bitmap bmp, int newWidth, int newHeight, String path)
    {
        float ratio;
        float width = bmp.getWidth();
        float height = bmp.getHeight();

        if( width > newWidth || height > newHeight)
        {
            if(width / newWidth > height / newHeight)
            {
                ratio = newWidth / width;
            }
            else
            {
                ratio = newHeight / height;
            }

            // Turns the 0..1 scale factor into a 0..100 quality value.
            ratio = ratio*100.0f;
        }
        else
        {
            // An image already within the limits still gets the fixed quality 50.
            ratio = 50.0f;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The cast truncates, so a ratio of 49.9 gives quality 49.
        bmp.compress(Bitmap.CompressFormat.JPEG, (int)ratio, baos);
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

        return FileHelper.saveImage(path, bais);
    }

    /**
     * Returns null if the Drawable isn't a BitmapDrawable, because the cast throws and the
     * exception is caught.
     */
    public static Bitmap resizeDrawableForBitmap(Context context, Drawable image, int width, int height) {
        if (context == null
                || image == null)
            return null;

        try {
            // Scales to exactly width x height with filtering off, so the aspect ratio is not
            // kept.
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            return new BitmapDrawable(context.getResources(), bitmap)
                    .getBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Unlike resizeDrawableForBitmap, this keeps the aspect ratio: extractThumbnail scales the
     * image and then center-crops it to width x height.
     */
    public static Bitmap getThumbnailDrawableForBitmap(Context context, Drawable image, int width, int height) {
        if (context == null
                || image == null)
            return null;

        try {
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
            return new BitmapDrawable(context.getResources(), bitmap).getBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The parameters come as height then width, but decodeFile's sampling looks only at the width
     * value. If decoding fails, an empty byte array is saved, which gives an empty file and true.
     */
    public static boolean getResizedBitmap(File img, float defined_height,
                                           float defined_width, String newPath) {
        Bitmap bitmap_temp = decodeFile(img, (int) defined_width, (int) defined_height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bitmap_temp != null) {
            bitmap_temp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            // Safe to recycle here, because the JPEG bytes already sit in out.
            bitmap_temp.recycle();
        }

        ByteArrayInputStream bitmap_tempInputStream = new ByteArrayInputStream(out.toByteArray());
        try {
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return FileHelper.saveImage(newPath, bitmap_tempInputStream);
    }

    public static void rotateImageWithRotationMultipleOf90(Context context, String stringUri, int rotation) {
        if(context == null || stringUri == null)
            return;

        // Java's % keeps the sign, so -90 stays -90 and leads to the early return below; 450
        // becomes 90.
        rotation = rotation % 360;

        boolean needToRotate = (rotation == 90
                || rotation == 180
                || rotation == 270);
        if(!needToRotate)
            return;

        try {

            File file2rotate = new File(stringUri);
            // Starts with the default sample size, and getBitmap halves the resolution on each
            // OutOfMemoryError up to a sample of 16. The rotated result may therefore be smaller
            // than the original.
            Bitmap bitmap_original = getBitmap(stringUri, 0, 16);

            Bitmap bitmap_temp;
            if(rotation == 90)
                bitmap_temp = RotateBitmap(bitmap_original, 90);
            else if(rotation == 180)
                bitmap_temp = RotateBitmap(bitmap_original, 180);
            else
                bitmap_temp = RotateBitmap(bitmap_original, 270);

            if(bitmap_temp != null) {
                // Overwrites the source file with the rotated image as JPEG at quality 100.
                FileOutputStream out = new FileOutputStream(file2rotate);
                bitmap_temp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                bitmap_temp.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; running
            // out of memory leaves the file unchanged.
            e.printStackTrace();
        }

    }

    /**
     * Builds a new rotated bitmap with filtering on; for 90 and 270 the width and height are
     * swapped.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Passing 0 as inSampleSize leaves the decoder default. On OutOfMemoryError it recurses with
     * 2, 4, 8, and so on, and rethrows once the failing size is at least maxSize. With maxSize 16
     * that gives tries at 0, 2, 4, 8 and 16 before the error escapes.
     */
    public static Bitmap getBitmap(String stringUri, int inSampleSize, int maxSize) throws OutOfMemoryError {
        if (stringUri == null)
            return null;

        Bitmap b = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (inSampleSize > 0) {
                options.inSampleSize = inSampleSize;
            }

            b = BitmapFactory.decodeFile(stringUri, options);
        } catch (OutOfMemoryError e) {
            if(inSampleSize >= maxSize)
                throw e;
            else {
                inSampleSize = getNextInsampleSize(inSampleSize);
                return getBitmap(stringUri, inSampleSize, maxSize);
            }
        }
        return b;
    }

    /**
     * Maps 0 or a negative value to 2 and otherwise doubles, so after the first retry each step
     * halves both dimensions again.
     */
    private static int getNextInsampleSize(int inSampleSize) {
        if(inSampleSize <= 0)
            inSampleSize = 2;
        else
            inSampleSize = inSampleSize * 2;

        // Any odd result is reset to 2.
        if(inSampleSize % 2 != 0)
            inSampleSize = 2;

        return inSampleSize;
    }

    /**
     * Same as the other overload, plus an optional rotation by any angle in degrees applied after
     * decoding; null or 0 skips it.
     */
    public static boolean getResizedBitmap(File img, float defined_height,
                                           float defined_width, String newPath, Integer rotation) {
        Bitmap bitmap_temp = decodeFile(img, (int) defined_width, (int) defined_height);

        if(bitmap_temp != null && rotation != null && rotation != 0) {
            android.graphics.Matrix bitmapMatrix = new android.graphics.Matrix();
            bitmapMatrix.postRotate(rotation);
            // Rotating with filter on can give a bitmap larger than the decoded one when the angle
            // is not a multiple of 90.
            bitmap_temp =  Bitmap.createBitmap(bitmap_temp, 0, 0, bitmap_temp.getWidth(), bitmap_temp.getHeight(), bitmapMatrix, true);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bitmap_temp != null) {
            bitmap_temp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            bitmap_temp.recycle();
        }

        ByteArrayInputStream bitmap_tempInputStream = new ByteArrayInputStream(out.toByteArray());
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return FileHelper.saveImage(newPath, bitmap_tempInputStream);
    }

    /**
     * path is an Integer raw resource id for TYPE_RESOURCE or a file path for TYPE_URI. The source
     * is opened twice, once in getOptions to read bounds and once here to decode. minSampleSize is
     * the minimum inSampleSize.
     */
    public static Drawable getThumbnail(Context context, Object path, int type, int reqWidth, int reqHeight, int minSampleSize) {
        InputStream is = null;
        try {
            // If reading bounds fails, getOptions returns null, and decodeStream then decodes at
            // full size with default options.
            BitmapFactory.Options options = getOptions(context, path, type, reqWidth, reqHeight, minSampleSize);

            switch (type) {
                case TYPE_RESOURCE:
                    is = context.getResources().openRawResource((Integer)path);
                    break;
                case TYPE_URI:
                    is = new FileInputStream(new File(path.toString()));
                    break;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            return new BitmapDrawable(bitmap);

        } catch (OutOfMemoryError oom) {
            //workaround to solve out of memory problem
            System.gc();
            // A short pause after the GC request, before the lower-resolution retry below.
            try {Thread.sleep(50);} catch (InterruptedException e) { e.printStackTrace(); }

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inJustDecodeBounds = true;
            is = reopenStream(context, path, type, is);
            BitmapFactory.decodeStream(is, null, options2);

            // The fallback ignores reqWidth, reqHeight and minSampleSize and always samples toward
            // 200x200.
            options2.inSampleSize = calculateInSampleSize(options2, 200, 200);
            options2.inJustDecodeBounds = false;
            is = reopenStream(context, path, type, is);
            Bitmap bitmap3 = BitmapFactory.decodeStream(is, null, options2);
            return new BitmapDrawable(bitmap3);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the stream last assigned to is, including one opened by reopenStream in the
            // fallback.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Reads only the image bounds, then takes the sample size from calculateInSampleSize, raised
     * to at least minSampleSize. For example, a computed 2 with minSampleSize 4 gives 4.
     */
    private static BitmapFactory.Options getOptions(Context context, Object path, int type, int reqWidth, int reqHeight, int minSampleSize) {
        InputStream is = null;

        try {
            switch (type) {
                case TYPE_RESOURCE:
                    is = context.getResources().openRawResource((Integer)path);
                    break;
                case TYPE_URI:
                    is = new FileInputStream(new File(path.toString()));
                    break;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this fills only outWidth and outHeight and returns no
            // bitmap.
            BitmapFactory.decodeStream(is, null, options);
            int sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Uses whichever is larger, the computed sample size or minSampleSize.
            options.inSampleSize = sampleSize < minSampleSize?minSampleSize:sampleSize;
            options.inJustDecodeBounds = false;
            return options;
        }

        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes at full resolution first and drops to the same 200x200-target fallback as
     * getThumbnail only if memory runs out.
     */
    public static Drawable getAssetImage(Context context, Object path, int type) {
        InputStream is = null;
        try {
            switch (type) {
                case ImageUtil.TYPE_RESOURCE:
                    is = context.getResources().openRawResource((Integer)path);
                    break;
                case ImageUtil.TYPE_URI:
                    is = new FileInputStream(new File(path.toString()));
                    break;
            }

            // An unknown type leaves is null, and decoding null returns no bitmap.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            return new BitmapDrawable(bitmap);

        } catch (OutOfMemoryError oom) {
            //workaround to solve out of memory problem
            System.gc();
            try {Thread.sleep(50);} catch (InterruptedException e) { e.printStackTrace(); }

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inJustDecodeBounds = true;
            is = reopenStream(context, path, type, is);
            BitmapFactory.decodeStream(is, null, options2);

            // Fallback target is fixed at 200x200, whatever the image's intended display size.
            options2.inSampleSize = calculateInSampleSize(options2, 200, 200);
            options2.inJustDecodeBounds = false;
            is = reopenStream(context, path, type, is);
            Bitmap bitmap3 = BitmapFactory.decodeStream(is, null, options2);
            return new BitmapDrawable(bitmap3);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Streams can't be rewound after a decode pass, so each pass closes the old stream and opens
     * the source again.
     */
    private static InputStream reopenStream(Context context, Object path, int type, InputStream old) {
        try {
            if (old != null)
                old.close();
            switch (type) {
                case TYPE_RESOURCE:
                    return context.getResources().openRawResource((Integer) path);
                case TYPE_URI:
                    return new FileInputStream(new File(path.toString()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached for an unknown type or when closing or reopening fails; callers then decode from
        // null.
        return null;
    }

    /**
     * Decode and sample down a bitmap from a file so that its larger side comes near the requested width.
     *
     * @param file The location of the image file
     * @param reqWidth The requested size of the larger side of the resulting bitmap
     * @param reqHeight Not used for the sampling
     * @return A bitmap sampled down from the original with the same aspect ratio, or null if the file can't be read
     */
    public static Bitmap decodeFile(final File file, int reqWidth, int reqHeight) {

        Bitmap bm = null;
        try {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            // Sampling depends only on reqWidth compared with the larger side, and is skipped when
            // both sides fit.
            int sampleSize = 1;
            // The sample size is 2 raised to round(log2(larger side / reqWidth)). For a 4000-pixel
            // side and reqWidth 1000, the ratio is 4, log2 is 2, and the sample is 4. For 3000 and
            // 1000, log2 of 3 is about 1.58, which rounds to 2, so the sample is also 4 and the
            // side ends up at 750.
            if (options.outHeight > reqWidth || options.outWidth > reqWidth) {
                sampleSize =
                        (int) Math.pow(
                                2d,
                                (int) Math.round(Math.log(reqWidth
                                        / (double) Math.max(options.outHeight, options.outWidth))
                                        / Math.log(0.5)));
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The decoder rounds inSampleSize down to a power of two, and the formula above
            // already produces one.
            options.inSampleSize = sampleSize;

            fis = new FileInputStream(file);
            bm = BitmapFactory.decodeStream(fis, null, options);
            fis.close();

        } catch (IOException e) {
        }

        return bm;
    }

    /**
     * Returns the largest power of two that keeps both half-dimensions above the request. For
     * 4000x3000 with 200x200, the halves are 2000x1500: 1 gives 2000 and 1500, 2 gives 1000 and
     * 750, 4 gives 500 and 375, and 8 gives 250 and 187. Since 187 is not above 200, the loop
     * stops with 8, and decoding yields 500x375.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Both sides must stay above the request, so the result never makes either decoded
            // side smaller than requested.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


}
