package com.beltenex.baby.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/*
 * Utility routines that provide information about the device.
 */
public class MemoryUtil {

	// The mount point to external memory for the Nook Color device.
	private static final String MNT_MEDIA_NOOK_COLOR = "/mnt/media/";

	// The name of the app data directory for this app.
	private static final String APP_DIRECTORY = "/BelteNexBaby/";

	/**
	 * Obtain and return the path as a String where the application stores it's data files. A previously saved path is
	 * returned first; otherwise the location preference order is as follows:
	 * 
	 * 1) {files dir}/BelteNexBaby/
	 * 2) /mnt/media//BelteNexBaby/
	 * 3) the app's private "BelteNexBaby" directory, if the data directory has enough space
	 * 4) "" if none of these can be used.
	 * 
	 * @param context The context used to look up and save the path.
	 * @return The full path to the app directory, or "" if it wasn't found.
	 */
	@SuppressWarnings("boxing")
	public static String getAppDirectoryPath(final Context context){

		String ret = "";

		// Checking to see if settings are set
		ret = Settings.singleton(context).getSetting("app_directory_path", "");
		// A saved path is returned as-is, with no further check on it.
		if (!ret.equals("")) {
			return ret;
		}

		// First check to see if default file storage is available.
		File appDirectoryFile = context.getFilesDir();
		// isMemoryAvailable(String) checks and creates path + APP_DIRECTORY, the same directory
		// that is returned here.
		if ((appDirectoryFile != null) && (isMemoryAvailable(appDirectoryFile.toString()))) {

			ret = appDirectoryFile.toString() + APP_DIRECTORY;
			Settings.singleton(context).saveSetting("app_directory_path", ret);
			return ret;
		}

		// If that fails, then check to see if the media directory exists, and is writablne on some nook colors.
		if (isMemoryAvailable(MNT_MEDIA_NOOK_COLOR)) {

			ret = MNT_MEDIA_NOOK_COLOR + APP_DIRECTORY;
			Settings.singleton(context).saveSetting("app_directory_path", ret);
			return ret;
		}

		// If that fails, then fall back to the app's private directory if the data directory has enough space.
		appDirectoryFile = Environment.getDataDirectory();
		// This branch checks only free space on the data directory, not whether it is writable.
		if ((appDirectoryFile != null) && (isMemoryAvailable(appDirectoryFile))) {

			// Get the absolute path for the full app data directory path.
			ret = context.getDir("BelteNexBaby", Context.MODE_PRIVATE).getAbsolutePath() + "/";
			Settings.singleton(context).saveSetting("app_directory_path", ret);
		}

		// An empty result is not saved, so the next call tries every location again.
		return ret;
	}

	/**
	 * Determine if the given directory can be reliably written to.
	 * 
	 * @param path The path being evaluated for read/write.
	 * @return true if the directory is good to write to, and false if the permissions are not set properly or if the directory
	 * doesn't exist.
	 */
	public static boolean isMemoryAvailable(final String path) {
		File test = new File(path + APP_DIRECTORY);
		// The mkdir result is ignored. A directory that already exists passes if it is readable
		// and writable.
		test.mkdir();
		return test.canRead() && test.canWrite();
	}

	/**
	 * Determine if the given directory is available to the app.
	 * 
	 * @param path The path being evaluated for external or internal storage.
	 * @return If the directory is available (does it have enough space) to use.
	 */
	public static boolean isMemoryAvailable(final File path) {

		StatFs stat = new StatFs(path.getPath());
		// The casts to long keep the product from overflowing int once free space passes 2 GB.
		long memoryAvailable = ((long) stat.getBlockSize()) * ((long) stat.getAvailableBlocks());
		long memoryMB = memoryAvailable / (1024 * 1024);

		// The MB value is truncated. 10,496 blocks of 4096 bytes is exactly 41 MB and passes,
		// while one block fewer gives 40 and fails.
		return memoryMB < 41 ? false : true;
	}
}
