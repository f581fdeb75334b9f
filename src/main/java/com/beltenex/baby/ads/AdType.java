/*
 * Lists the ad kinds the app uses, each holding a fixed label that toString returns instead of the
 * constant name.
 */
package com.beltenex.baby.ads;

/**
 * Posible Ad types use in the app.
 */
public enum AdType {

    SPONSOR_AD("SponsorAd"), BANNER_AD("BannerAd"), INTERSTITIAL_AD("InterstitialAd"), SPONSOR_CAROUSEL_AD("SponsorCarouselAd"),
    DYNAMIC_SPONSOR_AD("DynamicSponsorAd");

    private final String type;

    private AdType(String type) {
        this.type = type;
    }

    /**
     * Yields the label, so SPONSOR_AD prints as SponsorAd in strings.
     */
    public String toString() {
        return type;
    }
}
