/*
 * Applies the performance consent choice to the events handler flag and to stored preferences.
 */
package com.beltenex.baby.onetrust.sdkconfigurator

import com.beltenex.baby.Application
import com.beltenex.baby.onetrust.OneTrustEventsHandler
import com.beltenex.wbmdsimullytics.util.SimulyticsPreferences

class PerformanceSDKsConfigHelper : SDKConfigurator {
    override fun enable(isEnabled: Boolean) {
        OneTrustEventsHandler.isPerformanceEnabled = isEnabled
        // When Application.get() returns null, the stored value is left unchanged.
        Application.get()?.let { SimulyticsPreferences.setIsPerformanceCookiesEnabled(it, isEnabled) }
    }
}
