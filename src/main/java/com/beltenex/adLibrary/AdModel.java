package com.beltenex.adLibrary;

import com.beltenex.adLibrary.ad_interface.IAdModel;
import com.beltenex.baby.ads.AdType;

/**
 * Describes the ad a callback reports on.
 */
public class AdModel implements IAdModel {
    private final AdType mAdType;

    public AdModel(AdType adType) {
        mAdType = adType;
    }

    public AdType getAdType() {
        return mAdType;
    }
}
