/*
 * Pairs a photo with a failure counter that starts at zero.
 */
package com.beltenex.baby.photo;

import com.beltenex.baby.database.objects.Photos;

public class PhotoWithFailureCount {
    public Photos photo;
    public int failures = 0;
}
