package com.beltenex.adLibrary.ad_interface;

/**
 * Error codes passed to IAppAdCallBack.onError.
 */
public class AdCallBackErrorCode {
    /**
     * No ad could be shown; the app should remove the ad's views.
     */
    public static final int REMOVE_AD = 1;
}
