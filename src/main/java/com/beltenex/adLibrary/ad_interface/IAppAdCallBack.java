package com.beltenex.adLibrary.ad_interface;

import android.view.View;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.beltenex.adLibrary.AdModel;

import java.util.List;

/**
 * Implemented by the app to receive the results of AdLibrary loads.
 */
public interface IAppAdCallBack {

    /**
     * A view ad loaded; views holds its container.
     */
    void onAdAvailable(List<View> views, AdModel adModel);

    /**
     * An interstitial loaded; the app decides when to show it.
     */
    void onInterstitialAvailable(PublisherInterstitialAd interstitialAd, AdModel adModel);

    /**
     * The ad was closed; view is null for interstitials.
     */
    void onAdClosed(View view, AdModel adModel);

    /**
     * The ad failed; errorCode is one of AdCallBackErrorCode, view is null for interstitials.
     */
    void onError(View view, int errorCode, AdModel adModel);
}
