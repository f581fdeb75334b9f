/*
 * Implements every OnUpdateListener callback with an empty body. A subclass can override only the
 * callbacks it needs, and the rest do nothing.
 */
package com.beltenex.baby.utils;

import com.beltenex.baby.update.OnUpdateListener;

public class UpdateAdapter implements OnUpdateListener {

	@Override
	public void onUpdateComplete(boolean userInvoked) {
	}

	@Override
	public void onUpdateAvailable(String updateUrl) {
	}

	@Override
	public void onNetworkError(int errorCode) {
	}

	@Override
	public void onUpdateNotAvailable(String message) {
	}

	@Override
	public void setMaxProgress(int maxProgress) {
	}

	@Override
	public void onProgressUpdate(int progress) {
	}

	@Override
	public void setProgressMessage(String message) {
	}

}
