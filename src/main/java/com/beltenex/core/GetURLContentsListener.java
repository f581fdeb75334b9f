package com.beltenex.core;

/**
 * Used by GetURLContentsTask only when no ParseListener was passed to its constructor.
 */
public interface GetURLContentsListener {
	
	/**
	 * Called in UI thread after the text contents of the URL have been downloaded
	 * @param contents Text contents downloaded from the URL, or null if the download failed
	 */
	void onContentsDownloaded(String contents);
}
