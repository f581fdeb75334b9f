package com.welrafen.onetrust.listener

/**
 * Told what happens in the consent banner and preference center, on the main thread.
 */
interface OneTrustEventListener {
    fun onShowBanner()
    fun onHideBanner()
    fun onBannerClickedAcceptAll()
    fun onBannerClickedRejectAll()
    fun onShowPreferenceCenter()
    fun onHidePreferenceCenter()
    fun onPreferenceCenterAcceptAll()
    fun onPreferenceCenterRejectAll()
    fun onPreferenceCenterConfirmChoices()
    fun onShowVendorList()
    fun onHideVendorList()
    fun onVendorConfirmChoices()

    /** Every banner and preference center view is closed; groupId names the closing interaction. */
    fun allSDKViewsDismissed(groupId: String)
    fun onVendorListVendorConsentChanged(vendorId: String, consent: Int)
    fun onVendorListVendorLegitimateInterestChanged(vendorId: String, legitimateInterest: Int)
    fun onPreferenceCenterPurposeConsentChanged(purposeId: String, consent: Int)
    fun onPreferenceCenterPurposeLegitimateInterestChanged(purposeId: String, legitimateInterest: Int)
}
