/*
 * Contract a photo worker uses to get jobs, filter them, perform one, optionally pause, and decide
 * when to stop.
 */
package com.beltenex.baby.photo.network;

import android.util.Pair;

import com.beltenex.baby.database.objects.Photos;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public interface NetworkPhotoWorkDelegate
{
    Pair<Object, List<Photos>> getWork();
    boolean shouldDoWork(Photos photo);
    boolean shouldWaitUntilNotify(CountDownLatch latch);
    boolean doWork(Photos photo);
    boolean shouldStopAllWork(Object workTag);
}
