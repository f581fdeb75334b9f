/*
 * Notifications a photo worker sends for each finished photo and once at the end.
 */
package com.beltenex.baby.photo.network;

import com.beltenex.baby.database.objects.Photos;

public interface NetworkPhotoWorkEvents
{
    void onFinish();
    void onResult(boolean success, Photos photo, int failureCount);
}
