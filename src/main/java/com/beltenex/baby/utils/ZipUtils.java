package com.beltenex.baby.utils;

import com.beltenex.baby.update.OnUpdateListener;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Extracts the password-protected content zips (the bundled content/legal zips and the
 * downloaded content update) with zip4j.
 */
public class ZipUtils {

	private static final String TAG = "ZipUtils";

	/**
	 * The content database inside an update zip. unzipUpdate writes it as general_temp.db so the open
	 * database is not overwritten while it is in use; the caller copies it into place afterwards.
	 */
	private static final String CONTENT_DB_NAME = "general.db";
	private static final String CONTENT_DB_TEMP_NAME = "general_temp.db";

	/**
	 * Extracts directory/zipName into directory, keeping the entry names.
	 */
	public static void unzip(String zipName, String directory, String password,
							  OnUpdateListener listener) throws IOException {
		extract(zipName, directory, password, listener, false);
	}

	/**
	 * Extracts a downloaded update zip into directory. The content database entry is written
	 * under its temporary name.
	 */
	public static void unzipUpdate(String zipName, String directory, String password,
							  OnUpdateListener listener) throws IOException {
		extract(zipName, directory, password, listener, true);
	}

	private static void extract(String zipName, String directory, String password,
								OnUpdateListener listener, boolean renameContentDb) throws IOException {
		File source = new File(directory, zipName);
		if (!source.exists()) {
			throw new IOException("Zip file not found: " + source.getPath());
		}
		File destination = new File(directory);
		if (!destination.exists() && !destination.mkdirs()) {
			throw new IOException("Cannot create " + destination.getPath());
		}

		ZipFile zipFile = (password != null && !password.isEmpty())
				? new ZipFile(source, password.toCharArray())
				: new ZipFile(source);
		try {
			List<FileHeader> headers = zipFile.getFileHeaders();
			if (listener != null) {
				listener.setMaxProgress(headers.size());
			}
			int count = 0;
			for (FileHeader header : headers) {
				String entryName = header.getFileName();
				if (renameContentDb && !header.isDirectory()
						&& new File(entryName).getName().equals(CONTENT_DB_NAME)) {
					String parent = new File(entryName).getParent();
					String newName = parent == null ? CONTENT_DB_TEMP_NAME
							: parent + "/" + CONTENT_DB_TEMP_NAME;
					zipFile.extractFile(header, destination.getPath(), newName);
				} else {
					zipFile.extractFile(header, destination.getPath());
				}
				count++;
				if (listener != null) {
					listener.onProgressUpdate(count);
				}
			}
			Trace.d(TAG, "Extracted " + count + " entries from " + source.getName());
		} finally {
			zipFile.close();
		}
	}
}
