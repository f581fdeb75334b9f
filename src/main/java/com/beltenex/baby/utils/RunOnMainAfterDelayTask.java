/*
 * Sleeps for the delay on a background thread, then calls each passed RunOnMain in order from
 * onPostExecute on the main thread.
 */
package com.beltenex.baby.utils;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class RunOnMainAfterDelayTask extends AsyncTask<RunOnMainAfterDelayTask.RunOnMain, Void, Void> {

	private long delayMs;
	
	private List<RunOnMain> onMain = new ArrayList<RunOnMain>();

	public RunOnMainAfterDelayTask(long delayMs) {
		// Negative delays are clamped to 0, since Thread.sleep rejects negative values.
		this.delayMs = delayMs < 0 ? 0 : delayMs;
	}

	public interface RunOnMain {
		public void runOnMain();
	}

	@Override
	protected Void doInBackground(RunOnMain... to) {
		if(to != null) {
			for(RunOnMain main : to) {
				onMain.add(main);
			}
		}
		
		try {
			Thread.sleep(delayMs);
		} catch (InterruptedException e) {
			// If interrupted, the sleep ends early and the callbacks still run.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		for(RunOnMain main : onMain) {
			main.runOnMain();
		}
	}
}
