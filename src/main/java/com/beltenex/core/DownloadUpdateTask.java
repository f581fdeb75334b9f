/*
 * Downloads an update zip in the background, extracts it and installs the extracted database, then
 * refreshes the app's content databases on the main thread. doInBackground takes three strings: a
 * url passed through Settings.serverUrl, a target directory and an optional callback string. It
 * retries connect with two-second pauses. connect streams the response to a file, refusing to
 * write when under 41 MB are free, and hands it to saveToFile, which unzips it and copies
 * general_temp.db over general.db. onPostExecute reports through the OnUpdateListener, and the
 * static unzipPackedContentDB unpacks the content zip bundled as a raw resource.
 */
package com.beltenex.core;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.ContentDbManager;
import com.beltenex.baby.update.OnUpdateListener;
import com.beltenex.baby.utils.ZipUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUpdateTask extends AsyncTask<String, Integer, Boolean> {
	int contentLength = 0;
	private String fileName;
	private String callBackString;
	int error = -1;
	int failureCount = 0;
	private static final String TAG = "DownloadUpdateTask";
	private OnUpdateListener onUpdateListener;

	public void setOnUpdateListener(OnUpdateListener listener) {
		onUpdateListener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Log.e(TAG, "doInBackground  = ");
		// params must hold at least three entries; params[2] may be null, and then onPostExecute
		// calls onUpdateComplete instead of onUpdateAvailable.
		String url = params[0];
		String location = params[1];
		failureCount = 0;
		// Keeps the last slash, so files/v2/update.zip gives /update.zip; a url without any slash
		// makes substring(-1) throw.
		if (url != null)
			fileName = url.substring(url.lastIndexOf("/"));
		callBackString = params[2];
		boolean success = connect(url, location, fileName);
		// connect increments failureCount at its start, so the first try leaves it at 1 and
		// retries run while it is 1, 2 and 3: four attempts in all, two seconds apart.
		while (!success && failureCount <= 3) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops retrying, returning the last failure.
				Thread.currentThread().interrupt();
				break;
			}
			success = connect(url, location, fileName);

		}
		return success;
	}

	public static boolean unzipPackedContentDB(String location) {
		InputStream ins = null;
		FileOutputStream fos = null;
		try {
			ins = Application.get().getApplicationContext()
					.getResources()
					.openRawResource(R.raw.content);

			File file = new File(location);
			if (!file.canWrite()) {
				file.mkdirs();
			}
			BufferedInputStream bis = new BufferedInputStream(ins, 4096);
			File newFile = new File(file.getPath() + "/content.zip");

			if (!newFile.exists()) {
				newFile.createNewFile();
			}

			fos = new FileOutputStream(newFile);
			byte[] data = new byte[4096];
			int count = 0;
			// Writing before reading makes the first pass write zero bytes and keeps the -1 end
			// marker from ever reaching write.
			while (count != -1) {
				fos.write(data, 0, count);
				count = bis.read(data, 0, 4096);
			}
			fos.close();
			try {
				ZipUtils.unzip("content.zip", file.getPath(),
						"ZIP_PASSWORD_PLACEHOLDER", null);
				Log.d(TAG, "File  = " + "content.zip" + " deleted = "
						+ newFile.delete());
			} catch (Exception e) {
				Log.e(TAG, "saveToFile Exc: " + e.toString());
				throw e;
			}

			ins.close();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(fos);
			closeQuietly(ins);
		}
		return false;
	}

	private void copyDataBase(final String newDbPath, final String oldDbPath) {
		InputStream myInput = null;
		OutputStream myOutput = null;
		// Legal and notification zips carry no content database, so there is nothing to copy.
		if (!new File(newDbPath).exists())
			return;
		try {
			myInput = new FileInputStream(newDbPath);

			myOutput = new FileOutputStream(oldDbPath);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapped as unchecked so that saveToFile and then connect see it as a failed
			// extraction, which counts as a failed attempt.
			throw new RuntimeException(e);
		} finally {
			closeQuietly(myOutput);
			closeQuietly(myInput);
		}

	}

	private boolean connect(String url, String location, String fileName) {
		HttpURLConnection urlConnection = null;
		InputStream ins = null;
		FileOutputStream fos = null;
		try {
			failureCount++;
			URL updateUrl = new URL(com.beltenex.baby.utils.Settings.serverUrl(Application.get(), url));
			urlConnection = (HttpURLConnection) FirebasePerfUrlConnection
					.instrument(updateUrl.openConnection());
			urlConnection.setReadTimeout(30000);
			urlConnection.setConnectTimeout(30000);
			ins = urlConnection.getInputStream();
			contentLength = urlConnection.getContentLength();
			File file = new File(location);
			if (!file.canWrite()) {
				file.mkdirs();
			}
			BufferedInputStream bis = new BufferedInputStream(ins, 4096);
			File newFile = new File(file.getPath() + "/" + fileName);

			float amount = megabytesAvailable(new File(Application.get()
					.getApp_Directory()));
			// Checked against the app directory after the connection is open but before any byte
			// is written; too little space counts as a failed attempt and is retried.
			if (amount < 41.0) {
				return false;
			}

			if (!newFile.exists()) {
				newFile.createNewFile();
			}

			fos = new FileOutputStream(newFile);
			byte[] data = new byte[4096];
			int count = 0;
			while (count != -1) {
				fos.write(data, 0, count);

				count = bis.read(data, 0, 4096);
			}
			fos.close();
			try {
				// The downloaded zip is deleted only after extraction and the database copy
				// succeed; a failure sets error to 8 and returns false.
				saveToFile(file, fileName);
				Log.d(TAG, "File  = " + fileName + " deleted = "
						+ newFile.delete());
			} catch (Exception e) {
				e.printStackTrace();
				error = 8;
				return false;
			}

			ins.close();
			return true;

		} catch (Exception e) {
			Log.e(TAG, "Failed to download update file: " + fileName);
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(fos);
			closeQuietly(ins);
			// finally runs on every return, including the early low-space one, so the streams are
			// closed and the connection released.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	private void saveToFile(File newFile, String fileName) throws Exception {
		Log.e(TAG, "saveToFile");

		try {
			ZipUtils.unzipUpdate(fileName, newFile.getPath(),
					"ZIP_PASSWORD_PLACEHOLDER", onUpdateListener);

			String betaVersionDbPath = Application.get().getApp_Directory()
					+ "/general.db";
			String betaTempDbPath = Application.get().getApp_Directory()
					+ "/general_temp.db";
			// Argument order is source then target, so the newly extracted temp database
			// overwrites general.db.
			copyDataBase(betaTempDbPath, betaVersionDbPath);

		} catch (Exception e) {
			Log.e(TAG, "saveToFile Exc: " + e.toString());
			throw e;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (!success) {
			Log.e(TAG, "Failed to download and extract update file: "
					+ fileName);
			if (onUpdateListener != null)
				onUpdateListener.onUpdateComplete(success);
		} else {
			Log.e(TAG, "Successfully downloaded and extracted update file: "
					+ fileName);
			// Runs on the main thread only after a successful attempt, replacing the content
			// database file before the managers are reloaded.
			ContentDbManager
					.replaceDbFileFromSDCard(Application.get()
							.getApplicationContext());
			Application.get().reloadContentDatabaseManagers();
			if (onUpdateListener != null) {
				if (callBackString != null)
					onUpdateListener.onUpdateAvailable(callBackString);
				else
					onUpdateListener.onUpdateComplete(success);
			}
		}

	}

	public static float megabytesAvailable(File f) {
		StatFs stat = new StatFs(f.getPath());
		// Casting to long before multiplying avoids int overflow; for example, 4096-byte blocks ×
		// 10,752 free blocks = 44,040,192 bytes, which divides to 42.0 MB.
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		return bytesAvailable / (1024.f * 1024.f);
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
