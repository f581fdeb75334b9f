package com.beltenex.adLibrary.ad_sdk_handler;

/**
 * Told by InterstitialAdViewHandler when an interstitial opened or failed, so a pending timeout
 * can be dropped.
 */
public interface IAdLibraryCallback {

    void cancelTimer();
}
