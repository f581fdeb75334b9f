/*
 * Applies the targeting consent choice: updates the events handler flag, configures ComScore, then
 * passes consent-mode data from OneTrustManager to Firebase Analytics and toggles its collection.
 */
package com.beltenex.baby.onetrust.sdkconfigurator

import com.google.firebase.analytics.FirebaseAnalytics
import com.welrafen.onetrust.manager.OneTrustManager
import com.beltenex.baby.Application
import com.beltenex.baby.onetrust.OneTrustEventsHandler
import java.util.HashMap

class TargetingSDKsConfigHelper : SDKConfigurator {
    override fun enable(isEnabled: Boolean) {
        // Null when Application.get() returns null, and every Firebase call below is then skipped.
        val firebaseAnalytics = Application.get()?.let { FirebaseAnalytics.getInstance(it) }
        val consentDataMap: MutableMap<String, String> = HashMap()
        OneTrustEventsHandler.isTargetingEventsEnabled = isEnabled
        Application.get()?.configureComScore(isEnabled)
        val otGoogleConsentModeData = OneTrustManager.getOTGoogleConsentModeData()
        firebaseAnalytics?.setConsent(otGoogleConsentModeData)
        firebaseAnalytics?.setAnalyticsCollectionEnabled(isEnabled)
    }
}
