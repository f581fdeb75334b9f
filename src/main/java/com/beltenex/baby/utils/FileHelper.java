/*
 * Static helpers that write image data to files: raw byte streams, copies of existing files, and
 * Bitmaps compressed to JPEG at quality 90. The DCIM variant also registers the new file with the
 * media scanner. Every method reports failure as false and never throws.
 */
package com.beltenex.baby.utils;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.beltenex.baby.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

	/**
	 * Copies by opening the source file and passing its stream to saveImage, which closes it once
	 * the copy succeeds.
	 */
	public static boolean copyfile(String fromFile, String toFile) {
		try {

			// Creates the app's baby-book directory first; mkdir makes only the last path level,
			// so its parent must already exist.
			File dir = new File(Application.get().get_babybook_directory());
			if (!dir.exists())
				dir.mkdir();

			File file = new File(fromFile);

			return saveImage(toFile, new FileInputStream(file));

		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies a stream to filePath, overwriting any existing file; exceptions yield false and print
	 * nothing.
	 */
	public static boolean saveImage(String filePath, InputStream in) {
		try {

			File dir = new File(Application.get().get_babybook_directory());
			if (!dir.exists())
				dir.mkdir();

			// Runs after the directory step, so that directory is created even when the arguments
			// are null.
			if (in == null || filePath == null) return false;

			File des = new File(filePath);
			OutputStream out = new FileOutputStream(des);
			byte[] buffer = new byte[1024];
			int read;
			// Stops on -1 at end of stream; with a 1024-byte buffer, read returns 0 only when no
			// more data is coming.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();

			System.out.println("File copied.");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes the Bitmap as JPEG at quality 90 to the given path, replacing any existing file.
	 */
	public static boolean saveImage(String fileName, Bitmap bmp) {

		try {
			File resultFile = new File(fileName);
			if (resultFile.exists()) {
				resultFile.delete();
			}

			FileOutputStream out = new FileOutputStream(resultFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Saves into a fixed subfolder of DCIM on external storage, so the image shows up among the
	 * user's photos.
	 */
	public static boolean saveImageToDCIM(String fileName, Bitmap bmp) {

		File resultFile = null;
		try {
			// mkdirs creates the missing parents too; if the folder can't be created, the method
			// returns false before writing.
			File dcimDir = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM, "BelteNex Baby");
			if(!dcimDir.exists() && !dcimDir.mkdirs()){
				return false;
			}

			resultFile = new File(dcimDir, fileName);

			if (resultFile.exists()) {
				resultFile.delete();
			}

			FileOutputStream out = new FileOutputStream(resultFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

			File saveFile = new File(resultFile.getPath());
			// Asks the media scanner to index the new file so gallery apps list it without a
			// rescan; passing null for the MIME types lets the type be inferred from the
			// extension.
			MediaScannerConnection.scanFile(Application.get().getApplicationContext(), new String[] { saveFile.toString() }, null, null);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
