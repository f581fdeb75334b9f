/*
 * Builds a map from each SDK group to the helper that switches that group on or off, and looks
 * helpers up by group. Only PERFORMANCE_SDKs and TARGETING_SDKs get a helper. Strictly necessary
 * and sale-of-data groups have no entry, so lookups for them return null and callers skip them.
 */
package com.beltenex.baby.onetrust

import com.beltenex.baby.onetrust.sdkconfigurator.PerformanceSDKsConfigHelper
import com.beltenex.baby.onetrust.sdkconfigurator.SDKConfigurator
import com.beltenex.baby.onetrust.sdkconfigurator.TargetingSDKsConfigHelper

class OneTrustSDKConfiguratorFactory {

    private val categoryConfiguratorMap = hashMapOf<OneTrustCategorySDK, SDKConfigurator>()

    init {
        for (catSDK in OneTrustCategorySDK.values()) {
            val sdkConfigHelper: SDKConfigurator? = when (catSDK) {
                OneTrustCategorySDK.PERFORMANCE_SDKs -> PerformanceSDKsConfigHelper()
                OneTrustCategorySDK.TARGETING_SDKs -> TargetingSDKsConfigHelper()
                else -> null
            }

            sdkConfigHelper?.let {
                categoryConfiguratorMap[catSDK] = it
            }
        }
    }

    fun sdkConfiguratorForSDK(sdk: OneTrustCategorySDK) = categoryConfiguratorMap[sdk]
}
