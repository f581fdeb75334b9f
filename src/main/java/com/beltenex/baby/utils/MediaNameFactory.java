/*
 * Creates empty JPEG files in the app's external pictures directory and keeps the FileProvider
 * content URI of the latest one, as text in mMediaName and as a Uri in mFileUri. Each new request
 * first deletes the previous file if it is still empty. It can also record the largest image _id
 * in the MediaStore.
 */
package com.beltenex.baby.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import androidx.core.content.FileProvider;

import java.io.File;

public class MediaNameFactory {

    public static final int MEDIA_IMAGE = 0;
    public static final int MEDIA_VIDEO = 1;
    private String mMediaName;
    private long mLastMediaId;
    private Uri mFileUri;
    private File mMediaFile;

    public String getMediaName() {
        return mMediaName;
    }

    public long getLastMediaId() {
        return mLastMediaId;
    }

    public Uri getMediaNameAsUri() {
        return Uri.parse(mMediaName);
    }

    /**
     * A NullPointerException from parsing is caught and turned into a null return.
     */
    public Uri getMediaNameAsUriNullable() {
        try {
            return Uri.parse(mMediaName);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return null;
        }
    }

    public void updateMediaName(final int mediaType, final Context context) {

        try {

            // A previous file of zero length is deleted so an unfilled file from an earlier call
            // does not remain; a file with content is kept.
            if (mMediaFile != null) {
                File oldImage = mMediaFile;
                if (oldImage.length() <= 0) {
                    oldImage.delete();
                }
            }

            // 1. Get the external files directory to save the media.
            File currentFile = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            // 2. Create a fileprovider compatible URI.
            String timeStamp = DateFormat.format("yyyyMMdd_hhmmss", System.currentTimeMillis()).toString();

            // Only MEDIA_IMAGE creates a file; any other type leaves mMediaName and mFileUri as
            // they were.
            if (mediaType == MEDIA_IMAGE) {
                String packageName = context.getApplicationContext().getPackageName();

                // createTempFile puts a generated string between prefix and suffix, so two calls
                // in the same second still get distinct files.
                File f = File.createTempFile("IMG_" + timeStamp, ".jpg", currentFile);
                mMediaFile = f;

                // The authority is the package name plus ".fileprovider" and has to match a
                // provider the app declares, or FileProvider rejects the file.
                mFileUri = FileProvider.getUriForFile(context, packageName + ".fileprovider", f);
                mMediaName = mFileUri.toString();
            }



        } catch (Exception e) {
            Trace.e("MediaNameFactory", "Failed to create media file");
            // On any failure the name is set to an empty string and mFileUri is cleared.
            mMediaName = "";
            mFileUri = null;
        }
    }

    public void updateLastMediaId(Activity act, int mediaType) {
        String[] cols = {MediaStore.Images.Media._ID};
        // Sorted by _id descending so the first row holds the largest id; with no rows
        // mLastMediaId keeps its previous value.
        Cursor c = act.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id DESC");

        if (c.moveToFirst()) {
            mLastMediaId = c.getInt(c.getColumnIndex(cols[0]));
        }
    }

    /**
     * Returns whatever name the update left, which for a non-image type is the previous one.
     */
    public String updateAndReturnMediaName(int mediaType, Context context) {
        this.updateMediaName(mediaType, context);
        return this.getMediaName();
    }

    public Uri updateAndReturnMediaNameAsUri(int mediaType, Context context) {
        this.updateAndReturnMediaName(mediaType, context);
        // This returns mFileUri, which is null until an image file has been created
        // successfully, and again after a failed attempt.
        return this.mFileUri;
    }
}
