/*
 * Static helpers that hand Runnables to AsyncTask-based tasks: background work on the serial
 * executor or the thread pool, optionally followed by an onComplete Runnable that
 * RunBackgroundTask runs in onPostExecute, and work sent to the main thread at once or after a
 * delay through RunOnMainAfterDelayTask.
 */
package com.beltenex.baby.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public class Operation {
    /**
     * Allows you to use an AsyncTask to execute operations on the
     * serial thread.
     * 
     * @param backWork
     */
    public static void runSerialInBackground(final Runnable backWork) {
        // Same as the two-argument form with no completion step.
        Operation.runSerialInBackground(backWork, null);
    }
    
    /**
     * Allows you to use an AsyncTask to execute operations on the
     * serial thread. Can also specify runnable calls for complete.
     * 
     * @param backWork
     * @param onComplete
     */
    public static void runSerialInBackground(final Runnable backWork, final Runnable onComplete) {
        // A task is created even when backWork is null, so onComplete still runs.
        RunBackgroundTask task = new RunBackgroundTask(onComplete);
        // The serial executor runs tasks one at a time in submission order, so work queued here
        // never overlaps other serial work.
        task.executeOnExecutor(getSerialExecutor(), new RunBackgroundTask.RunBackground() {
            @Override
            public void runInBackground() {
                if(backWork != null) {
                    backWork.run();
                }
            }
        });
    }

    /**
     * It executes an AsyncTask that calls doinBackground in the thread pool.
     * 
     * @param backWork
     */
    public static void runInBackground(final Runnable backWork) {
        // A null backWork starts no task at all.
        if(backWork != null) {
            RunBackgroundTask task = new RunBackgroundTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RunBackgroundTask.RunBackground() {
                @Override
                public void runInBackground() {
                    backWork.run();
                }
            });
        }
    }

    /**
     * Like the serial form, but on the thread pool, so jobs may overlap and finish in any order.
     */
    public static void runInBackground(final Runnable backWork, final Runnable onComplete) {
        RunBackgroundTask task = new RunBackgroundTask(onComplete);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RunBackgroundTask.RunBackground() {
            @Override
            public void runInBackground() {
                if(backWork != null) {
                    backWork.run();
                }
            }
        });
    }

    public static void runOnMain(final Runnable onMain) {
        if(onMain != null) {
            // Already on the main thread, so the Runnable runs synchronously before this returns.
            if(BabyUtils.isMainThread()) {
                onMain.run();
            } else {
                // Zero delay; the task's onPostExecute delivers the Runnable to the main thread.
                RunOnMainAfterDelayTask task = new RunOnMainAfterDelayTask(0);
                task.execute(new RunOnMainAfterDelayTask.RunOnMain() {
                    @Override
                    public void runOnMain() {
                        onMain.run();
                    }
                });
            }
        }
    }

    public static void runOnMainAfterDelay(final long delayMs, final Runnable onMain) {
        if(onMain != null) {
            RunOnMainAfterDelayTask task = new RunOnMainAfterDelayTask(delayMs);
            // The thread pool keeps the sleep from holding up tasks queued on the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RunOnMainAfterDelayTask.RunOnMain() {
                @Override
                public void runOnMain() {
                    onMain.run();
                }
            });
        }
    }

    public static Executor getSerialExecutor() {
        return AsyncTask.SERIAL_EXECUTOR;
    }
}
