/*
 * Processes photo jobs from a NetworkPhotoWorkDelegate one at a time on the thread that calls run.
 * Each pass may first block until the delegate releases a latch, then refreshes the queue when
 * flagged and tries the photo at the front. A failing photo stays at the front and is retried on
 * the next pass until it reaches MAX_FAILURES, so later photos wait behind it. The loop ends on an
 * empty queue or a delegate stop request and then sends onFinish.
 */
package com.beltenex.baby.photo.network;

import android.util.Pair;

import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.photo.PhotoWithFailureCount;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class SerialNetworkPhotoWork implements Runnable
{
    private static final int MAX_FAILURES = 3;
    private List<PhotoWithFailureCount> workQueue;
    private Set<String> workQueueGuids;
    private NetworkPhotoWorkDelegate delegate;
    private NetworkPhotoWorkEvents events;
    private Object workTag;
    
    private boolean refreshWorkToDo = true;
    
    private String tag = "SerialNetworkPhotoWork";
    
    public SerialNetworkPhotoWork(NetworkPhotoWorkDelegate delegate,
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
        while(true)
        {
            // A new latch is made each pass; when shouldWaitUntilNotify returns true the delegate
            // must count it down, since the await has no timeout.
            final CountDownLatch doneSignal = new CountDownLatch(1);
            if (delegate.shouldWaitUntilNotify(doneSignal))
            {
                try
                {
                    // wait until the delegate unlocks us
                    doneSignal.await();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }   
            }
            if (refreshWorkToDo)
            {
                // retrieve current list of work
                refreshWorkQueue();
                // The flag is cleared only after a non-empty refresh, so an empty result leaves it
                // set and the next run call fetches work again.
                if (workQueue.isEmpty())
                {
                    break;
                }
                // reset work to do
                refreshWorkToDo = false;
            }

            // do work as long as there is work to do
            if (workQueue.size() > 0)
            {
                // get front element of queue
                PhotoWithFailureCount c = workQueue.get(0);
                if (delegate.shouldDoWork(c.photo))
                {
                    // do the work
                    if (delegate.doWork(c.photo))
                    {
                        // work completed successfully
                        removePhotoFromQueue(c);
                        // The count reported on success is the number of earlier failed tries of
                        // this photo.
                        events.onResult(true, c.photo, c.failures);
                    }
                    else
                    {
                        c.failures++;
                        // Example: three failures in a row give counts 1, 2 and 3; the third
                        // removes the photo with onResult(false, photo, 3), and the next entry
                        // moves to the front.
                        if (c.failures >= MAX_FAILURES)
                        {
                            // too many failures, remove the object
                            // from retry process
                            removePhotoFromQueue(c);
                            events.onResult(false, c.photo, c.failures);
                        }
                    }
                }
                else
                {
                    // this object is no longer needed, move on to the next element
                    removePhotoFromQueue(c);
                }
            }
            else
            {
                break;
            }
            
            if (delegate.shouldStopAllWork(workTag))
            {
                break;
            }
        }
        events.onFinish();
    }
    
    private void removePhotoFromQueue(PhotoWithFailureCount pFC)
    {
        // Not locked, because only the run thread calls this and refreshWorkQueue.
        workQueue.remove(pFC);
        if (pFC.photo != null)
        {
            workQueueGuids.remove(pFC.photo.getGuid());
        }
    }
    
    private void refreshWorkQueue()
    {
        Pair<Object, List<Photos>> work = delegate.getWork();
        workTag = work.first;
        addNewPhotos(work.second);
    }

    /**
     * Skips GUIDs already queued, so a photo being retried keeps its failure count when the
     * delegate returns it again.
     */
    private void addNewPhotos(List<Photos> photos)
    {
        for (Photos p : photos)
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
    
    public void setTag(String tag)
    {
        this.tag = tag;
    }

    /**
     * Read only at the start of a run pass, so the change takes effect on the next pass.
     */
    public void setRefreshWorkToDo(boolean refreshWorkToDo)
    {
        this.refreshWorkToDo = refreshWorkToDo;
    }
}
