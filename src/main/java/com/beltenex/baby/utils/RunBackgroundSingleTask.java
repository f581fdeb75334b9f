/*
 * Runs one callback's runInBackground off the main thread, then its runOnMainOnAfter from
 * onPostExecute on the main thread once the first has returned; a null callback makes both steps
 * do nothing.
 */
package com.beltenex.baby.utils;

import android.os.AsyncTask;

public class RunBackgroundSingleTask extends AsyncTask<Void, Void, Void> {

    public interface RunBackgroundSingle {
        public void runInBackground();
        public void runOnMainOnAfter();
    }

    private RunBackgroundSingle toRun;

    public RunBackgroundSingleTask(RunBackgroundSingle toRun) {
        this.toRun = toRun;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (toRun != null) {
            toRun.runInBackground();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (toRun != null) {
            toRun.runOnMainOnAfter();
        }
    }
}
