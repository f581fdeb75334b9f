// Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves: only the members the app calls.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

/**
 * A full-screen ad that never loads: loadAd reports "no fill" to the listener on the main looper.
 */
public final class PublisherInterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private AdListener adListener;
    private String adUnitId;

    public PublisherInterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void loadAd(PublisherAdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
