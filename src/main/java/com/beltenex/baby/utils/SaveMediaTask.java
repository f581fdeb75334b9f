/*
 * Saves one photo or video into the baby-book directory on a background thread, then gives a
 * listener the item's date and place. For a photo, doInBackground calls handlePhoto, which first
 * re-encodes an auto-backup item into the app directory and points mUri at that copy. A video is
 * copied along with a small thumbnail. For anything not snapped, doInBackground then reads the
 * date and GPS position from EXIF. onPostExecute hands the listener the time, the location and any
 * auto-backup file name, or null for a skipped item. It may then delete the snapped source and
 * asks the media scanner to index the path in mUri.
 */
package com.beltenex.baby.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class SaveMediaTask extends AsyncTask<String, Double, Boolean> {

	private Context context;

	private static final String TAG = "SavePhotosTask";
	// Photo Details.
	private int mMediaType;
	private String mMediaFrom;
	private String photoLocation;
	private String photoTime;
	/**
	 * Set only by saveAutoBackupImage; when it is non-null, onPostExecute adds it as the third
	 * detail.
	 */
	private String autoBackupFileName;
	private String snappedFilePath;

	private SaveMediaListener mSaveMediaListener;

	private Uri mUri;
	private boolean isFromAutoBackup;

	// Location Details.
	private Location newLoc = new Location("network");
	private Bitmap autoBackUpImage = null;
	/**
	 * Set in handlePhoto when an auto-backup item has no decodable bitmap or has a video
	 * extension; onPostExecute then shows a toast and passes null.
	 */
	private boolean skipEverything = false;

	/**
	 * Constructor to instantiate the photos from camera and gallery in the Async Task.
	 * @param context Context whose application context is used.
	 * @param isFromAutoBackup Whether the media comes from auto backup.
	 * @param uri Location of the media to save.
	 * @param mediaType Type of the media; 1 is a photo.
	 * @param mediaFrom Photo coming from gallery or camera.
	 * @param saveMediaListener Photo listener to update the UI on completion of background operation.
	 */
	public SaveMediaTask(final Context context, final boolean isFromAutoBackup, Uri uri, int mediaType, String mediaFrom, final SaveMediaListener saveMediaListener) {
		this.isFromAutoBackup = isFromAutoBackup;
		mUri = uri;
		mMediaType = mediaType;
		mMediaFrom = mediaFrom;
		mSaveMediaListener = saveMediaListener;
		// Keeps the application context where there is one, and otherwise the context as given.
		this.context = getAppContext(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Reset here so that a skip flag from handlePhoto is the only way to reach the skip branch
		// of onPostExecute.
		skipEverything = false;
	}


	@Override
	protected Boolean doInBackground(String... arg0) {

		// This segment becomes the file name in the baby-book directory, so the copy, "medium_"
		// and "thumbnail_" files all share it.
		String name = mUri.getLastPathSegment();

		if(mMediaType == 1){
			// handlePhoto returns true only for a skipped auto-backup item; returning here also
			// leaves the date and location unread.
			if(handlePhoto(name, mMediaFrom.equalsIgnoreCase("snap"))) return false;
		} else {
			// The thumbnail is written as "thumbnail_" plus the same name, which is the path
			// getThumbnailUrl builds.
			FileHelper.copyfile(mUri.getPath(), Application.get().get_babybook_directory() + name);
			Bitmap bmThumbnail;
			bmThumbnail = ThumbnailUtils.createVideoThumbnail(mUri.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
			if(bmThumbnail != null){
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				InputStream inputStream = new ByteArrayInputStream(bytes.toByteArray());
				FileHelper.saveImage(Application.get().get_babybook_directory() + "thumbnail_" + name, inputStream);
			}
		}

		// Snapped Photos.
		if (mMediaFrom.equalsIgnoreCase("snap")) {
			// A snapped photo has no location and takes today's date in MM/dd/yyyy.
			photoLocation = "";
			photoTime = DateFormat.format("MM/dd/yyyy", Calendar.getInstance().getTime()).toString();
		} else {

			// For selected photos from gallery.
			ExifInterface exif;

			try {

				// For an auto-backup photo this reads the re-saved JPEG, because handlePhoto has
				// already replaced mUri.
				exif = new ExifInterface(mUri.getPath());

				// Try to get photo date
				String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);

				Float latitude = null;
				Float longitude = null;

				// True if we were able to read a lat/lon with no exceptions
				// Used to fill in location below
				boolean hasLocation = false;

				// Tries to get photo location from EXIF data
				try {
					String LATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
					String LONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
					// convertToDegree throws on a missing or malformed value; the catch below then
					// leaves hasLocation false and the location unset.
					latitude = convertToDegree(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
					longitude = convertToDegree(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));

					// EXIF stores unsigned degrees, so the S and W references make the value
					// negative.
					if ((LATITUDE_REF != null) && (LATITUDE_REF.equalsIgnoreCase("S"))) {
						latitude = latitude * -1;
					}

					if ((LONGITUDE_REF != null) && (LONGITUDE_REF.equalsIgnoreCase("W"))) {
						longitude = longitude * -1;
					}

					hasLocation = true;

				} catch (Exception ex) {
					Log.w(TAG, "Failed to get location from selected photo");
				}

				// Determine photo time
				if (dateTime != null) {
					photoTime = formatTimeFromPhoto(dateTime);

					// formatTimeFromPhoto returns null when the EXIF text cannot be split into
					// three date parts, so today's date is used instead.
					if (photoTime == null) {
	    			photoTime = DateFormat.format("MM/dd/yyyy", Calendar.getInstance().getTime()).toString();
					}

				} else { // If time wasnt read from EXIF, assign current time
					photoTime = DateFormat.format("MM/dd/yyyy", Calendar.getInstance().getTime()).toString();
				}

				// Determine photo location, if location was found above
				if (hasLocation) {
					newLoc.setLatitude(latitude);
					newLoc.setLongitude(longitude);
					// Without a location, photoLocation stays at its earlier value, which is null
					// unless something set it before.
					photoLocation = Application.get().getAddressStringFromLocation(newLoc);
				}

			} catch (Exception ioexception) {
				ioexception.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when the caller must stop because the auto-backup item is skipped. Otherwise it
	 * copies the photo, corrects its rotation and builds medium and thumbnail files, then returns
	 * false.
	 */
	private boolean handlePhoto(String name, boolean fromSnap) {

		if(isFromAutoBackup) {
			Bitmap b = null;
			FileDescriptor fds = null;
			ParcelFileDescriptor pictureParcel = null;
			boolean outOfMemory = false;

			try {
				pictureParcel = Application.get().getContentResolver().openFileDescriptor(mUri, "r");
				fds = pictureParcel.getFileDescriptor();
				b = BitmapFactory.decodeFileDescriptor(fds);
				// decodeFileDescriptor gives null when it cannot decode at full size.
				if (b == null) {// Fall back to a down-sampled decode
					b = getScaledAutoBackupBitmap(fds);
				}
				pictureParcel.close();

				// The copy gets a fresh random name, so mUri and name are switched to it and every
				// later step works on that file.
				String imagePath = saveAutoBackupImage(b);
				if (!TextUtils.isEmpty(imagePath)) {
					mUri = Uri.parse(imagePath);
					name = mUri.getLastPathSegment();
				}
			} catch (final OutOfMemoryError ex) {
				outOfMemory = true;
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (final NullPointerException e) {
				e.printStackTrace();
			}

			// Retry once after freeing memory
			if (outOfMemory) {
				System.gc();
				try {
					Thread.sleep(50);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
				try {

					if(b == null)
						b = getScaledAutoBackupBitmap(fds);

					pictureParcel.close();

					String imagePath = saveAutoBackupImage(b);
					if (!TextUtils.isEmpty(imagePath)) {
						mUri = Uri.parse(imagePath);
						name = mUri.getLastPathSegment();
					}

				} catch (final OutOfMemoryError e) {
					e.printStackTrace();
					System.gc();
					try {
						Thread.sleep(50);
					} catch (final InterruptedException ex) {
						ex.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			autoBackUpImage = b;
			// Because && binds tighter than ||, the item is skipped if there is no bitmap at all,
			// or if the name ends in one of the video extensions.
			if (autoBackUpImage == null || name != null && (name.toLowerCase().endsWith(".3gp") || name.toLowerCase().endsWith(".mp4") || name.toLowerCase().endsWith(".ts") || name.toLowerCase().endsWith(".webm") || name.toLowerCase().endsWith(".mkv"))) {
				skipEverything = true;
				return true;
			} else if (autoBackUpImage != null) {
				// The bitmap was needed only for the test above; the saved file is used from here
				// on.
				autoBackUpImage.recycle();
				autoBackUpImage = null;
			}
		}

		String inputPath = mUri.toString();
		if (fromSnap) {
			// A snapped photo is read from the app's external Pictures folder by the Uri's last
			// segment, and that path is kept for deletion in onPostExecute.
			inputPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + mUri.getLastPathSegment();
			snappedFilePath = inputPath;
		}

		File file = new File(inputPath);
		int orientation = BabyUtils.getImageOrientation(mUri);
		String outputPath = Application.get().get_babybook_directory() + name;
		// The rotation is corrected only when the copy succeeded and EXIF reports 90, 180 or 270
		// degrees. The sizes are then made from the corrected copy; in every other case they come
		// from the source file.
		if (FileHelper.copyfile(inputPath, outputPath) && (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
			BabyUtils.correctImageOrientation(context, Uri.parse(outputPath));
			File temp = new File(outputPath);
			createMediumAndThumbnail(name, temp);
		} else {
			createMediumAndThumbnail(name, file);
		}
		return false;
	}

	/**
	 * Produces a 450-bound medium image, then a 150-bound thumbnail. Through short-circuiting, the
	 * thumbnail is tried only if the medium succeeded, and the result is true only when both did.
	 */
	public static boolean createMediumAndThumbnail(String imageName, File file) {
		boolean resized = ImageUtil.getResizedBitmap(file, 450.0F, 450.0F, getMediumUrl(imageName));
		return resized && ImageUtil.getResizedBitmap(file, 150.0F, 150.0F, getThumbnailUrl(imageName));
	}

	public static String getMediumUrl(String imageName) {
		return Application.get().get_babybook_directory() + "medium_" + imageName;
	}

	public static String getThumbnailUrl(String imageName) {
		return Application.get().get_babybook_directory() + "thumbnail_" + imageName;
	}

	private Bitmap getScaledAutoBackupBitmap(FileDescriptor fds) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The bounds-only pass fills outWidth and outHeight without allocating pixels, so
		// calculateInSampleSize can pick a starting factor.
		BitmapFactory.decodeFileDescriptor(fds, null, options);
		int sample = ImageUtil.calculateInSampleSize(options, 450, 450);
		while (true) {
			options.inSampleSize = sample;
			options.inJustDecodeBounds = false;
			try {
				return BitmapFactory.decodeFileDescriptor(fds, null, options);
			} catch (final OutOfMemoryError e) {
				// Each OutOfMemoryError raises the factor by 2, for example 2, then 4, then 6. The
				// loop ends only when a decode returns, null included.
				sample += 2;
			}
		}
	}

	private String saveAutoBackupImage(Bitmap image) {
		if (image != null) {
			Random r = new Random();
			// Names run from Image-0.jpg to Image-9999.jpg; the number is random, and a name whose
			// file already exists is drawn again.
			do {
				autoBackupFileName = "Image-" + r.nextInt(10000) + ".jpg";
			} while (new File(MemoryUtil.getAppDirectoryPath(Application.get()) + autoBackupFileName).exists());
			// Returns this path only if the JPEG was written; for a null image or a failed save it
			// returns null, and handlePhoto then keeps the original Uri.
			String imagePath = MemoryUtil.getAppDirectoryPath(Application.get()) + autoBackupFileName;
			if (FileHelper.saveImage(imagePath, image)) return imagePath;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (isFromAutoBackup && skipEverything) {
			if(mMediaType == 1) {
				Toast.makeText(Application.get(), R.string.autobackup_photos_not_supported, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(Application.get(), R.string.autobackup_videos_not_supported, Toast.LENGTH_LONG).show();
			}
			mSaveMediaListener.onMediaSaved(null);
			return;
		} else {
			ArrayList<String> mediaDetails = new ArrayList<>();
			// The listener gets the time, then the location, then the auto-backup file name if one
			// was made.
			mediaDetails.add(photoTime);
			mediaDetails.add(photoLocation);
			if (autoBackupFileName != null)
				mediaDetails.add(autoBackupFileName);
			mSaveMediaListener.onMediaSaved(mediaDetails);
		}
		// The snapped file is deleted only when "pref_photo_gallery" is false; it defaults to
		// true, which keeps the file. If no snapped path was recorded, mUri's path is deleted
		// instead.
		if (mMediaFrom.equalsIgnoreCase("snap") && !Settings.singleton(Application.get().getApplicationContext()).getPreferences().getBoolean("pref_photo_gallery", true))
			new File(snappedFilePath != null ? snappedFilePath : mUri.getPath()).delete();
		MediaScannerConnection.scanFile(Application.get().getApplicationContext(),
			new String[] { new File(mUri.getPath()).toString() }, null,
			new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					Log.i("BelteNexBaby", "Scanned " + path + ":");
					Log.i("BelteNexBaby", "-> uri=" + uri);
				}
		});
	}

	private String formatTimeFromPhoto(String time){
		String timeNeededFormat = null;
		try {
			// Takes the text before the first space, splits it on colons and reorders
			// year:month:day as month/day/year. Too few parts throws, and the method then returns
			// null.
			String date[] = (time.split(" ")[0]).split(":");
			timeNeededFormat = date[1] + "/" + date[2] + "/" + date[0];
		} catch (Exception e) {
			Log.w(TAG, "Failed to format time from photo to time needed for UI");
		}
		return timeNeededFormat;
	}

	/**
	 * Each of the three comma-separated parts is a rational "num/den". For example "10/1,30/1,0/1"
	 * gives 10 + 30/60 + 0/3600 = 10.5. A null string, fewer parts, a missing slash or a
	 * non-number throws.
	 */
	private Float convertToDegree(String stringDMS) {
	    Float result;
	    String[] DMS = stringDMS.split(",", 3);

	    String[] stringD = DMS[0].split("/", 2);
	    Double D0 = new Double(stringD[0]);
	    Double D1 = new Double(stringD[1]);
	    Double FloatD = D0 / D1;

	    String[] stringM = DMS[1].split("/", 2);
	    Double M0 = new Double(stringM[0]);
	    Double M1 = new Double(stringM[1]);
	    Double FloatM = M0 / M1;

	    String[] stringS = DMS[2].split("/", 2);
	    Double S0 = new Double(stringS[0]);
	    Double S1 = new Double(stringS[1]);
	    Double FloatS = S0 / S1;

	    result = new Float(FloatD + (FloatM / 60) + (FloatS / 3600));

	    return result;
  }

	private Context getAppContext(Context context) {
		Context ctx = context;
		if(context != null && context.getApplicationContext() != null) {
			ctx = context.getApplicationContext();
		}
		return ctx;
	}
}
