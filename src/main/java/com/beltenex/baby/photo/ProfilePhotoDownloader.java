/*
 * Fetches profile photos for the babies whose media opt-in is set, within one overall time budget.
 * The public entry filters the list and then runs a two-phase job off the main thread. First it
 * asks WBPapiXManager to sync photo records for each baby and waits on a latch. It then reads the
 * stored photos, keeps those whose association mask has value 2 set, and hands them to a
 * DownloadReceiverHelper for image download with whatever time is left. Receiver registration,
 * unregistration and the completion callback are posted to the main looper, while the worker
 * thread blocks on a latch in each phase.
 */
package com.beltenex.baby.photo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.papix.BabyPapiXCallback;
import com.beltenex.baby.papix.WBPapiXManager;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Operation;
import com.beltenex.baby.utils.RunBackgroundTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ProfilePhotoDownloader
{
    /**
     * May be null; the public entry then runs the callback at once and downloads nothing.
     */
    private Context context;

    public ProfilePhotoDownloader(Context context)
    {
        this.context = context;
    }

    public void downloadProfilePhoto(final List<Babies> babies,
            final Runnable onCompletion)
    {
        // Default to 4.5 seconds to fetch profile picture
        downloadProfilePhoto(babies, onCompletion, 4500);
    }

    /**
     * When no baby is opted in or there is no context, onCompletion runs directly on the calling
     * thread; otherwise it is posted to the main looper once the work ends. The timeout is one
     * budget shared by both phases, not applied to each phase separately.
     */
    public void downloadProfilePhoto(final List<Babies> babies,
            final Runnable onCompletion, final long timeoutInMillisecond)
    {
        List<Babies> workToExecute = getOptedIn(babies);
        if ((workToExecute.size() > 0) && (context != null))
        {
            // execute immediately
            executeDownloadsProfilePhoto(workToExecute, onCompletion,
                    timeoutInMillisecond);
        }
        else
        {
            if (onCompletion != null)
            {
                onCompletion.run();
            }
        }
    }

    /**
     * Returns the profile photos found and the milliseconds still left of the budget. Each baby's
     * callback counts the latch down whether it succeeded or not, so the wait ends when all have
     * answered or the timeout passes. The database is read either way, so a sync that has not
     * finished just leaves its photos out of this pass.
     */
    private Pair<List<Photos>, Long> getProfilePictures(
            final List<Babies> babies, final long timeoutInMillisecond)
    {
        long startTime = System.nanoTime();
        final List<Photos> profilePics = new ArrayList<Photos>();
        final CountDownLatch doneSignal = new CountDownLatch(babies.size());
        try
        {
            for (Babies b : babies)
            {
                WBPapiXManager.getInstance(context).downloadPhotos(b,
                        new BabyPapiXCallback()
                        {
                            @Override
                            public void onResult(boolean success,
                                    Object additionalInformation, int statusCode)
                            {
                                doneSignal.countDown();
                            }
                        });
            }
            doneSignal.await(timeoutInMillisecond, TimeUnit.MILLISECONDS);
            for (Babies b : babies)
            {
                List<Photos> photos = Photos.findNonDeletedManyByBabyId(
                        Application.get().getDatabaseManager(), (int) b.getId(),
                        null);
                for (Photos photo : photos)
                {
                    // bit 2 of the association mask marks a profile photo
                    if ((photo.getAssociationMask() & 2) == 2)
                    {
                        profilePics.add(photo);
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt skips the database scan, so the list comes back empty and the caller
            // skips the download phase.
            e.printStackTrace();
        }
        // Example: with the default 4500 ms budget and 1200 ms spent here, 3300 ms remain; if this
        // phase overran, the value is negative and the caller skips the download phase.
        long timeInMsUsed = (System.nanoTime() - startTime) / 1000000; // convert
                                                                       // to
                                                                       // ms
        long timeRemainingInMs = timeoutInMillisecond - timeInMsUsed; // amount
                                                                      // of time
                                                                      // remaining

        return new Pair<List<Photos>, Long>(profilePics, timeRemainingInMs);
    }

    /**
     * Posts the callback to the main looper, so a non-null callback given with a context runs on
     * the UI thread; it is dropped when either one is null.
     */
    private void fireCompletionOnMain(final Runnable onCompletion)
    {
        if (context != null && onCompletion != null)
        {
            (new Handler(context.getMainLooper())).post(new Runnable()
            {

                @Override
                public void run()
                {
                    onCompletion.run();
                }

            });
        }
    }

    /**
     * Mirror of registerOnMain: blocks until the helper confirms unregistration, so the completion
     * callback is posted only after the receiver is gone.
     */
    private void unregisterOnMain(final DownloadReceiverHelper helper)
    {
        if (context != null)
        {
            final CountDownLatch doneSignal = new CountDownLatch(1);
            (new Handler(context.getMainLooper())).post(new Runnable()
            {
                @Override
                public void run()
                {
                    helper.unregister(context, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            doneSignal.countDown();
                        }
                    });
                }
            });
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

    /**
     * Posts registration to the main looper and blocks the caller until the helper reports it is
     * done. This class reaches it only off the main thread through executeDownloadsProfilePhoto,
     * so the wait does not stall the looper that must run the posted task.
     */
    private void registerOnMain(final DownloadReceiverHelper helper)
    {
        if (context != null)
        {
            final CountDownLatch doneSignal = new CountDownLatch(1);
            (new Handler(context.getMainLooper())).post(new Runnable()
            {
                @Override
                public void run()
                {
                    helper.register(context, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            doneSignal.countDown();
                        }
                    });
                }
            });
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

    /**
     * Registers the receiver before issuing any request so no ready or failed event is missed,
     * then waits for one event per photo or for the remaining time. onImageRequestedMaxTimes does
     * not count down, so a photo that only produces that event holds the wait until the timeout.
     */
    private void downloadProfilePhotos(final List<Photos> profilePictures,
            final Runnable onCompletion, final long timeoutInMillisecond)
    {
        if (context != null)
        {
            final CountDownLatch doneSignal = new CountDownLatch(
                    profilePictures.size());
            final DownloadReceiverHelper helper = new DownloadReceiverHelper(
                    new DownloadReceiverHelper.DownloadEvents()
                    {
                        @Override
                        public void onImageRequestedMaxTimes(long pictureId)
                        {
                        }

                        @Override
                        public void onImageReady(long pictureId)
                        {
                            doneSignal.countDown();
                        }

                        @Override
                        public void onImageRequestFailed(long pictureId)
                        {
                            doneSignal.countDown();
                        }
                    });
            registerOnMain(helper);
            for (Photos p : profilePictures)
            {
                helper.requestDownload(context, p);
            }
            try
            {
                doneSignal
                        .await(timeoutInMillisecond, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // Runs after a timeout too, before completion is signalled.
            unregisterOnMain(helper);
            fireCompletionOnMain(onCompletion);
        }
    }

    /**
     * A null list yields an empty list, which makes the caller run the completion at once.
     */
    private List<Babies> getOptedIn(List<Babies> babies)
    {
        List<Babies> workToExecute = new ArrayList<Babies>();
        if (babies != null)
        {
            for (Babies baby : babies)
            {
                if (baby.getMediaOptInBool())
                {
                    workToExecute.add(baby);
                }
            }
        }
        return workToExecute;
    }

    private void executeDownloadsProfilePhoto(final List<Babies> work,
            final Runnable onCompletion, final long timeoutInMillisecond)
    {
        if (work.size() > 0)
        {
            RunBackgroundTask.RunBackground r = new RunBackgroundTask.RunBackground()
            {
                @Override
                public void runInBackground()
                {
                    // The download phase runs only when at least one profile photo was found and
                    // time is left; otherwise completion is signalled right away.
                    Pair<List<Photos>, Long> profilePictures = getProfilePictures(
                            work, timeoutInMillisecond);
                    if (profilePictures.first.size() > 0
                            && profilePictures.second > 0)
                    {
                        downloadProfilePhotos(profilePictures.first,
                                onCompletion, profilePictures.second);
                    }
                    else
                    {
                        fireCompletionOnMain(onCompletion);
                    }
                }
            };
            if (BabyUtils.isMainThread())
            {
                // can't block main thread
                new RunBackgroundTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, r);
            }
            else
            {
                // go ahead and block this thread
                r.runInBackground();
            }
        }
    }

}
