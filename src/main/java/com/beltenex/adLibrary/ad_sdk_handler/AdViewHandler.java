/*
 * Manages a banner container view. When the ad loads, it finds the PublisherAdView with id ad_view
 * inside the container, adjusts the WebView that renders the ad, and hands the container to the
 * app callback as the available ad. A failed load is reported as REMOVE_AD. A close is reported to
 * the app, and the ad is then paused and destroyed unless onPause already ran. The load, pause,
 * close and destroy paths share mView, adView and mHasPaused. When swallowExceptionsOnCallback is
 * true, exceptions thrown by the app callback are printed instead of propagating.
 */
package com.beltenex.adLibrary.ad_sdk_handler;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.beltenex.adLibrary.AdModel;
import com.beltenex.adLibrary.R;
import com.beltenex.adLibrary.ad_interface.AdCallBackErrorCode;
import com.beltenex.adLibrary.ad_interface.IAdHandler;
import com.beltenex.adLibrary.ad_interface.IAdModel;
import com.beltenex.adLibrary.ad_interface.IAppAdCallBack;
import com.beltenex.baby.ads.AdType;
import com.beltenex.adLibrary.util.Trace;

import java.util.LinkedList;
import java.util.List;

/**
 * Handles the events of a banner AdView and reports them to the app callback.
 */
public class AdViewHandler extends AdHandler implements IAdHandler {
    private static final String TAG = "AdViewHandler";
    /**
     * Set by onPause and never reset, so after any pause onAdClosed skips its own pause and
     * destroy.
     */
    private boolean mHasPaused = false;
    private AdType mAdType;
    private IAppAdCallBack mAppCallBack;
    private View mView;
    /**
     * Assigned only in onAdLoadedNoSuper, so before a successful load destroyAd just clears mView.
     */
    private PublisherAdView adView;
    private boolean swallowExceptionsOnCallback = false;

    public AdViewHandler(IAppAdCallBack adCallBack,
                         View view,
                         AdType adType,
                         DisplayMetrics displayMetrics, WindowManager windowManager,
                         boolean swallowExceptionsOnCallback) {
        this.mAppCallBack = adCallBack;
        this.mView = view;
        this.mAdType = adType;
        this.swallowExceptionsOnCallback = swallowExceptionsOnCallback;
    }

    /**
     * Pauses the ad.
     */
    public void onPause() {
        // The flag is set before pausing so that a later onAdClosed does not pause and destroy the
        // ad a second time.
        mHasPaused = true;
        pauseAd();
    }

    @Override
    public void onResume() {
    }

    /**
     * Destroys the ad.
     */
    public void onDestroy() {
        destroyAd();
    }

    @Override
    public void showAd(List<View> views, IAdModel adModel) {

    }

    @Override
    public void onItemClick(View view, int itemID) {

    }

    /**
     * Does nothing if mView is null or holds no PublisherAdView with id ad_view; otherwise it
     * hides the whole container, not just the ad view, and then pauses the ad, printing any
     * exception.
     */
    private void pauseAd() {
        try {
            if (mView != null) {
                View adView = mView.findViewById(R.id.ad_view);
                if (adView != null && adView instanceof PublisherAdView) {
                    PublisherAdView adView2 = (PublisherAdView) adView;
                    mView.setVisibility(View.GONE);
                    adView2.pause();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing mView means later callbacks pass a null view to the app, and onAdLoadedNoSuper
     * reports nothing.
     */
    private void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        this.mView = null;
    }

    /**
     * Notifies the app that the ad was closed and releases the ad if it was not paused.
     */
    public void onAdClosed() {
        super.onAdClosed();
        Trace.w(TAG, "onAdClosed");

        // The app is notified first, while mView still refers to the container, because the
        // cleanup below sets it to null.
        if (swallowExceptionsOnCallback) {
            try {
                this.mAppCallBack.onAdClosed(this.mView, new AdModel(this.mAdType));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.mAppCallBack.onAdClosed(this.mView, new AdModel(this.mAdType));
        }

        try {
            // Skipped after onPause, which has already paused the ad and left the container
            // hidden.
            if (!mHasPaused) {
                pauseAd();
                destroyAd();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reached from AdHandler.onAdFailedToLoad when no ordering listener is set; nothing is sent if
     * there is no app callback.
     */
    public void onAdFailedNoSuper() {
        Trace.w(TAG, "onFailedToReceiveAd called");
        if (this.mAppCallBack != null) {
            Trace.w(TAG, "calling mAppCallBack.onError() and remove ad views");

            if (swallowExceptionsOnCallback) {
                try {
                    this.mAppCallBack.onError(mView, AdCallBackErrorCode.REMOVE_AD, new AdModel(this.mAdType));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                this.mAppCallBack.onError(mView, AdCallBackErrorCode.REMOVE_AD, new AdModel(this.mAdType));
            }
        }
    }

    /**
     * Depth-first search that returns the first WebView found. Views that are not ViewGroups
     * return null, so only containers are searched. Example: for ad view, then FrameLayout, then
     * WebView, the call on the FrameLayout loops over its children, gets the WebView back and
     * returns it.
     */
    private View findWebView(View view) {
        if (view != null && view instanceof ViewGroup) {
            if (view instanceof WebView) {
                return view;
            } else {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View childView = findWebView(((ViewGroup) view).getChildAt(i));
                    if (childView instanceof WebView) {
                        return childView;
                    }
                }
            }
        }
        return null;
    }
    public void onAdLoadedNoSuper() {
        List<View> displayedAdsViews = new LinkedList<View>();
        // A null container, for example after onDestroy, means no availability callback at all.
        if (this.mView != null) {
            View adSDKView = this.mView.findViewById(R.id.ad_view);
            if (adSDKView != null && adSDKView instanceof PublisherAdView) {
                adView = (PublisherAdView) adSDKView;
                // configure the WebView rendering the ad
                View webView = findWebView(adView);
                if (webView instanceof WebView) {
                    WebView myWebView = (WebView) webView;
                    // setLayerType first appeared in API level 11, hence the version guard.
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    myWebView.getSettings().setSupportZoom(false);
                    myWebView.setVerticalScrollBarEnabled(false);
                    myWebView.setHorizontalScrollBarEnabled(false);
                    myWebView.requestFocus();
                }
            }
            // The list always holds exactly the container, even when no PublisherAdView or WebView
            // was found inside it.
            AdModel helper = new AdModel(mAdType);
            displayedAdsViews.add(this.mView);

            if (swallowExceptionsOnCallback) {
                try {
                    this.mAppCallBack.onAdAvailable(displayedAdsViews, helper);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                this.mAppCallBack.onAdAvailable(displayedAdsViews, helper);
            }
        }
    }
}
