/*
 * Passes PublisherInterstitialAd events on to the app callback, always tagged with ad type
 * INTERSTITIAL_AD and a null view, since no container view is held here. A load hands the stored
 * interstitial object to onInterstitialAvailable, a failure reports REMOVE_AD, and a close reports
 * onAdClosed. Each call to the app is guarded by a null check. mCallback, when present, has its
 * timer cancelled on a failed load or when the ad opens. The lifecycle methods, showAd and
 * onItemClick do nothing.
 */
package com.beltenex.adLibrary.ad_sdk_handler;

import android.view.View;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.beltenex.adLibrary.AdModel;
import com.beltenex.adLibrary.ad_interface.AdCallBackErrorCode;
import com.beltenex.adLibrary.ad_interface.IAdHandler;
import com.beltenex.adLibrary.ad_interface.IAdModel;
import com.beltenex.adLibrary.ad_interface.IAppAdCallBack;
import com.beltenex.baby.ads.AdType;

import java.util.List;

/**
 * Handles the events of an interstitial ad and reports them to the app callback.
 */
public class InterstitialAdViewHandler extends AdHandler implements IAdHandler{
    private PublisherInterstitialAd interstitialAd;
    private IAppAdCallBack mAppCallBack;

    /**
     * If set, its timer is cancelled when the load fails or the ad opens; it stays null otherwise,
     * and both call sites check for that.
     */
    private IAdLibraryCallback mCallback = null;

    private boolean swallowExceptionsOnCallback = false;

    /**
     * The interstitial is kept so that onAdLoadedNoSuper can hand this same instance to the app.
     */
    public InterstitialAdViewHandler(PublisherInterstitialAd interstitialAd, IAppAdCallBack appAdCallBack, boolean swallowExceptionsOnCallback) {
        this.interstitialAd = interstitialAd;
        this.mAppCallBack = appAdCallBack;
        this.swallowExceptionsOnCallback = swallowExceptionsOnCallback;
    }

    @Override
    public void showAd(List<View> views, IAdModel adModel) {

    }

    @Override
    public void onItemClick(View view, int itemID) {

    }

    @Override
    public void onResume() {
    }

    public void onPause() {
    }


    public void onDestroy() {
    }

    /**
     * Notifies the app that the interstitial was closed.
     */
    public void onAdClosed() {
        super.onAdClosed();
        if (swallowExceptionsOnCallback) {
            try {
                if (mAppCallBack != null) {
                    // Null view because an interstitial has no container view in this handler.
                    mAppCallBack.onAdClosed(null, new AdModel(AdType.INTERSTITIAL_AD));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mAppCallBack != null) {
                mAppCallBack.onAdClosed(null, new AdModel(AdType.INTERSTITIAL_AD));
            }
        }
    }

    public void onAdFailedNoSuper() {
        if (this.mAppCallBack != null) {
            if (swallowExceptionsOnCallback) {
                try {
                    this.mAppCallBack.onError(null, AdCallBackErrorCode.REMOVE_AD, new AdModel(AdType.INTERSTITIAL_AD));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                this.mAppCallBack.onError(null, AdCallBackErrorCode.REMOVE_AD, new AdModel(AdType.INTERSTITIAL_AD));
            }
        }
        // Runs after the app is told; if the callback throws and exceptions are not swallowed, the
        // timer is not cancelled.
        if(mCallback != null) {
            mCallback.cancelTimer();
        }
    }

    public void onAdLeftApplication() {
        super.onAdLeftApplication();
    }

    public void onAdOpened() {
        super.onAdOpened();
        if(mCallback != null)
            mCallback.cancelTimer();
    }

    @Override
    public void onAdLoadedNoSuper() {
        // The app receives the ad object itself rather than views, and presumably shows it.
        if (this.swallowExceptionsOnCallback) {
            try {
                if(this.mAppCallBack != null) {
                    this.mAppCallBack.onInterstitialAvailable(interstitialAd, new AdModel(AdType.INTERSTITIAL_AD));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if(this.mAppCallBack != null) {
                this.mAppCallBack.onInterstitialAvailable(interstitialAd, new AdModel(AdType.INTERSTITIAL_AD));
            }
        }
    }
}
