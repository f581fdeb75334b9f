/*
 * Listener that ignores every result and the finish signal, used when a worker is given no events
 * object.
 */
package com.beltenex.baby.photo.network;

import com.beltenex.baby.database.objects.Photos;

public class NullEvents implements NetworkPhotoWorkEvents
{
    @Override
    public void onResult(boolean success, Photos photo, int failureCount)
    {
    }

    @Override
    public void onFinish()
    {
    }

}
