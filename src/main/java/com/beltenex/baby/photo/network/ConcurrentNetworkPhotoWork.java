/*
 * Drains a queue of photo jobs supplied by a NetworkPhotoWorkDelegate, running each batch in
 * parallel on the AsyncTask thread pool. It waits for the whole batch before starting the next
 * pass. The run loop refreshes the queue from the delegate when flagged, drops entries the
 * delegate no longer wants and processes the rest. It repeats until the queue is empty or the
 * delegate asks to stop, then reports onFinish. Pool tasks remove entries while refreshes may add
 * them, so queue edits share one lock, and a GUID set keeps a photo from being queued twice.
 */
package com.beltenex.baby.photo.network;

import android.os.AsyncTask;
import android.util.Pair;

import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.photo.PhotoWithFailureCount;
import com.beltenex.baby.utils.RunBackgroundTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ConcurrentNetworkPhotoWork implements Runnable
{
    /**
     * A photo is dropped after this many failed doWork calls; with 3, the third false result
     * removes it and reports failure with count 3.
     */
    private static final int MAX_FAILURES = 3;
    private List<PhotoWithFailureCount> workQueue;
    /**
     * GUIDs of queued photos, kept in step with workQueue by removePhotoFromQueue and
     * refreshWorkQueue.
     */
    private Set<String> workQueueGuids;
    private NetworkPhotoWorkDelegate delegate;
    private NetworkPhotoWorkEvents events;
    /**
     * Tag returned by the latest getWork, handed back to shouldStopAllWork after each pass.
     */
    private Object workTag;

    /**
     * Volatile so a setRefreshWorkToDo call from another thread is seen by the run loop on its
     * next pass.
     */
    private volatile boolean refreshWorkToDo = true;

    // lock to prevent the phases of refreshing the work and doing the work from
    // overlapping
    private final Object lock = new Object();

    // name identifying this worker
    private String tag = "ConcurrentNetworkPhotoWork";

    /**
     * A null delegate or events object is replaced with the no-op implementation, so the loop
     * never checks for null.
     */
    public ConcurrentNetworkPhotoWork(NetworkPhotoWorkDelegate delegate,
            NetworkPhotoWorkEvents events)
    {
        workQueue = new ArrayList<PhotoWithFailureCount>();
        workQueueGuids = new HashSet<String>();
        NetworkPhotoWorkDelegate tempDelegate = delegate;
        NetworkPhotoWorkEvents tempEvents = events;
        if (tempDelegate == null)
        {
            tempDelegate = new NullDelegate();
        }
        if (tempEvents == null)
        {
            tempEvents = new NullEvents();
        }
        this.events = tempEvents;
        this.delegate = tempDelegate;
    }

    @Override
    public void run()
    {
        while (true)
        {
            if (refreshWorkToDo)
            {
                // reset work to do
                refreshWorkToDo = false;
                // retrieve current list of work
                refreshWorkQueue();
                if (workQueue.isEmpty())
                {
                    // Left true after an empty refresh so the next run call fetches work again
                    // instead of relying on the empty queue.
                    refreshWorkToDo = true;
                    // we should not wait if there is no work to do
                    break;
                }
            }

            // do work as long as there is work to do
            if (workQueue.size() > 0)
            {
                // check if work that we were given is still work we should do
                List<PhotoWithFailureCount> toRemove = new ArrayList<PhotoWithFailureCount>();
                List<PhotoWithFailureCount> workToDo = new ArrayList<PhotoWithFailureCount>();
                // shouldDoWork is rechecked on every pass, so an entry left over after a failure
                // can still be dropped before its next attempt.
                for (PhotoWithFailureCount photoWithFailure : workQueue)
                {
                    if (delegate.shouldDoWork(photoWithFailure.photo))
                    {
                        workToDo.add(photoWithFailure);
                    }
                    else
                    {
                        // remove work that no longer needs to be done
                        toRemove.add(photoWithFailure);
                    }
                }
                for (PhotoWithFailureCount p : toRemove)
                {
                    removePhotoFromQueue(p);
                }

                if (workToDo.size() > 0)
                {
                    // wait until we process this batch before getting more work
                    processWork(workToDo);
                }
            }
            else
            {
                break;
            }

            // Checked only after a batch has fully completed, so a stop request never cuts a batch
            // short.
            if (delegate.shouldStopAllWork(workTag))
            {
                break;
            }
        }

        events.onFinish();
    }

    /**
     * Starts one pool task per entry and blocks until every task has counted down. A success or a
     * failure that reaches MAX_FAILURES removes the entry and reports onResult. A failure below
     * the limit only raises the count, leaving the entry for the next pass.
     */
    private void processWork(final List<PhotoWithFailureCount> workToProcess)
    {
        final CountDownLatch doneSignal = new CountDownLatch(
                workToProcess.size());
        synchronized (doneSignal)
        {
            for (final PhotoWithFailureCount c : workToProcess)
            {
                RunBackgroundTask r = new RunBackgroundTask();
                r.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new RunBackgroundTask.RunBackground()
                        {
                            @Override
                            public void runInBackground()
                            {
                                // do the work - false signals that the work
                                // failed and should be attempted again
                                if (delegate.doWork(c.photo))
                                {
                                    // work completed successfully - remove from
                                    // the queue
                                    removePhotoFromQueue(c);
                                    events.onResult(true, c.photo, c.failures);
                                }
                                else
                                {
                                    // Each entry appears in only one task per batch, so this count
                                    // is changed by one thread at a time.
                                    c.failures++;
                                    if (c.failures >= MAX_FAILURES)
                                    {
                                        // too many failures, remove the object
                                        // from retry process
                                        removePhotoFromQueue(c);
                                        events.onResult(false, c.photo,
                                                c.failures);
                                    }
                                }

                                doneSignal.countDown();
                            }
                        });
            }
            try
            {
                doneSignal.await();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void removePhotoFromQueue(PhotoWithFailureCount pFC)
    {
        // Pool tasks call this while the run thread may be refreshing, so edits to both
        // collections go through the shared lock.
        synchronized (lock)
        {
            workQueue.remove(pFC);
            if (pFC.photo != null)
            {
                workQueueGuids.remove(pFC.photo.getGuid());
            }
        }
    }

    /**
     * Adds only photos whose GUID is not already queued, so entries still being retried keep their
     * failure counts across refreshes.
     */
    private void refreshWorkQueue()
    {
        synchronized (lock)
        {
            Pair<Object, List<Photos>> work = delegate.getWork();
            workTag = work.first;
            for (Photos p : work.second)
            {
                if (!workQueueGuids.contains(p.getGuid()))
                {
                    PhotoWithFailureCount photoWithFailure = new PhotoWithFailureCount();
                    photoWithFailure.failures = 0;
                    photoWithFailure.photo = p;
                    workQueue.add(photoWithFailure);
                    workQueueGuids.add(p.getGuid());
                }
            }
        }
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    /**
     * Setting true makes the next loop pass pull fresh work from the delegate before processing.
     */
    public void setRefreshWorkToDo(boolean refreshWorkToDo)
    {
        this.refreshWorkToDo = refreshWorkToDo;
    }

    public int getMaxFailures()
    {
        return MAX_FAILURES;
    }

}
