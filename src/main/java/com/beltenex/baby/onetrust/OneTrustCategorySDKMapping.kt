/*
 * Ties each consent category id string to the SDK groups it controls, and offers a reverse lookup
 * from an id string to its entry. The lookup map is built once from all entries, so an id that
 * isn't listed, such as "C0003", returns null.
 */
package com.beltenex.baby.onetrust

// Mapping of OneTrust Category Ids with the app's SDK values
enum class OneTrustCategorySDKMapping(val value: String) {
    STRICTLY_NECESSARY_CATEGORY_ID("C0001") {
        override fun sdkList() = arrayOf(OneTrustCategorySDK.STRICTLY_NECESSARY_SDKs)
    },
    PERFORMANCE_CATEGORY_ID("C0002") {
        override fun sdkList() = arrayOf(OneTrustCategorySDK.PERFORMANCE_SDKs)
    },
    TARGETING_CATEGORY_ID("C0004") {
        override fun sdkList() = arrayOf(OneTrustCategorySDK.TARGETING_SDKs)
    },
    SALE_PERSONAL_DATA("BG1") {
        override fun sdkList() = arrayOf(OneTrustCategorySDK.SALE_PERSONAL_DATA)
    };

    abstract fun sdkList(): Array<OneTrustCategorySDK>

    companion object {
        private val map = values().associateBy { it.value }

        fun getSDKByCategoryId(categoryId: String) = map[categoryId]
    }
}
