package com.welrafen.onetrust.listener

/**
 * Told when the consent of one category changes; see OneTrustBroadcastReceiver.
 */
interface OneTrustConsentListener {
    fun onConsentChange(isEnabled: Boolean, categoryId: String)
}
