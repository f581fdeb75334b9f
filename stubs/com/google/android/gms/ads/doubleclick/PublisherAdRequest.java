// Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves: only the members the app calls.
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one ad request; built with Builder. The stand-in views send it nowhere.
 */
public final class PublisherAdRequest {
    /**
     * Reported to AdListener.onAdFailedToLoad when no ad is available.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<NetworkExtras> networkExtras;
    private final List<String> categoryExclusions;
    private final List<String> testDevices;
    private final boolean manualImpressionsEnabled;

    private PublisherAdRequest(Builder builder) {
        networkExtras = new ArrayList<NetworkExtras>(builder.networkExtras);
        categoryExclusions = new ArrayList<String>(builder.categoryExclusions);
        testDevices = new ArrayList<String>(builder.testDevices);
        manualImpressionsEnabled = builder.manualImpressionsEnabled;
    }

    public static final class Builder {
        private final List<NetworkExtras> networkExtras = new ArrayList<NetworkExtras>();
        private final List<String> categoryExclusions = new ArrayList<String>();
        private final List<String> testDevices = new ArrayList<String>();
        private boolean manualImpressionsEnabled;

        public Builder addNetworkExtras(NetworkExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public Builder addCategoryExclusion(String category) {
            categoryExclusions.add(category);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setManualImpressionsEnabled(boolean enabled) {
            manualImpressionsEnabled = enabled;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
