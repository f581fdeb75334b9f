package com.welrafen.onetrust.model

/**
 * The outcome of starting the consent SDK.
 */
data class OneTrustResponse(val isSuccess: Boolean, val responseMessage: String)
