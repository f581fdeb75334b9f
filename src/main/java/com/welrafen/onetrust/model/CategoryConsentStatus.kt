package com.welrafen.onetrust.model

/**
 * Consent of one category, as stored and as broadcast in the OTT_EVENT_STATUS extra.
 */
enum class CategoryConsentStatus(val value: Int) {
    GIVEN(1),
    NOT_GIVEN(0)
}
