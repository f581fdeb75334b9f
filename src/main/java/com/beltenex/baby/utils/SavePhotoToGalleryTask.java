/*
 * Copies one stored photo into the device gallery in the background and passes the outcome to an
 * optional callback. doInBackground returns false unless it gets exactly one non-null photo with a
 * local URL whose image loads. It saves the bitmap as IMG_ plus a timestamp through
 * FileHelper.saveImageToDCIM. The bitmap is recycled in a finally block, whether or not the save
 * worked. onPostExecute forwards the result to OnResult when a callback was given.
 */
package com.beltenex.baby.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.beltenex.baby.database.objects.Photos;

public class SavePhotoToGalleryTask extends AsyncTask<Photos, Void, Boolean> {

  public interface OnResult {

    void onResult(boolean saved);
  }

  private OnResult onResult;

  private Context context;

  public SavePhotoToGalleryTask(Context context, OnResult onResult) {
    this.context = context;
    this.onResult = onResult;
  }

  @Override
  protected Boolean doInBackground(Photos... photos) {
    if (photos == null || photos.length != 1 || context == null) {
      return false;
    }

    Photos p = photos[0];

    if (p == null || p.getLocalUrl() == null) {
      return false;
    }

    Drawable d = ImageUtil.getAssetImage(context, Uri.parse(p.getLocalUrl()), 1);
    if (d == null) {
      return false;
    }

    try {
      // "kk" gives the hour as 1 to 24, so the name holds the date and time to the second.
      String imageFileName = "IMG_" + DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString() + ".jpg";
      return FileHelper.saveImageToDCIM(imageFileName, ((BitmapDrawable) d).getBitmap());
    } finally {
      ((BitmapDrawable) d).getBitmap().recycle();
    }
  }

  @Override protected void onPostExecute(Boolean aBoolean) {
    super.onPostExecute(aBoolean);
    if (onResult != null) {
      onResult.onResult(aBoolean);
    }
  }
}
