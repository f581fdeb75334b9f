/*
 * No-op delegate the workers fall back to when given none: it accepts every photo, never waits or
 * stops, and reports each doWork as failed.
 */
package com.beltenex.baby.photo.network;

import android.util.Pair;

import com.beltenex.baby.database.objects.Photos;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class NullDelegate implements NetworkPhotoWorkDelegate
{
    @Override
    public Pair<Object, List<Photos>> getWork()
    {
        return null;
    }

    @Override
    public boolean shouldDoWork(Photos photo)
    {
        return true;
    }

    @Override
    public boolean shouldWaitUntilNotify(CountDownLatch latch)
    {
        return false;
    }

    @Override
    public boolean doWork(Photos photo)
    {
        return false;
    }

    @Override
    public boolean shouldStopAllWork(Object workTag)
    {
        return false;
    }
}
