/*
 * Names the app's SDK groups that consent categories switch on or off.
 */
package com.beltenex.baby.onetrust

enum class OneTrustCategorySDK {
    STRICTLY_NECESSARY_SDKs,
    PERFORMANCE_SDKs,
    TARGETING_SDKs,
    SALE_PERSONAL_DATA
}
