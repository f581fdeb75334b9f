/*
 * Calls runInBackground on each passed object on a background thread, then runs the optional
 * onComplete Runnable from onPostExecute on the main thread.
 */
package com.beltenex.baby.utils;

import android.os.AsyncTask;

public class RunBackgroundTask extends AsyncTask<RunBackgroundTask.RunBackground, Void, Void> {

	public interface RunBackground {
		public void runInBackground();
	}

	private Runnable onComplete;
	
	public RunBackgroundTask(){
		
	}
	
	public RunBackgroundTask(Runnable onComplete){
		this.onComplete=onComplete;
	}
	
	@Override
	protected Void doInBackground(RunBackground... to) {
		if (to != null) {
			// Elements run one after another, in array order, on the same worker thread.
			for (RunBackground temp : to) {
				temp.runInBackground();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(this.onComplete!=null){
			onComplete.run();
		}
	}
}
