/*
 * Starts the consent SDK, shows its banner when needed, and turns the app's SDK groups on or off
 * to match category consent. The first time the object is used, its init block reads the saved
 * consent for every mapped category and applies it through the configurator factory. Callers go
 * through initOneTrustSdkAndShowBannerActivity, which checks connectivity and the stored server id
 * before starting and syncing the SDK. The stored listener gets true once no banner is needed or a
 * consent choice is made, and false when the device is offline or start-up fails. Later consent
 * changes arrive through the broadcast receiver as onConsentChange calls.
 */
package com.beltenex.baby.onetrust

import android.content.Context
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import com.welrafen.onetrust.listener.OneTrustConsentListener
import com.welrafen.onetrust.listener.OneTrustEventListener
import com.welrafen.onetrust.manager.OneTrustManager
import com.welrafen.onetrust.model.ClientInfo
import com.welrafen.onetrust.model.CustomUIParam
import com.welrafen.onetrust.model.TypefaceAttribute
import com.beltenex.baby.R
import com.beltenex.baby.onetrust.OneTrustConfigurationConstants.ONE_TRUST_DOMAIN_ID
import com.beltenex.baby.onetrust.OneTrustConfigurationConstants.ONE_TRUST_DOMAIN_URL
import com.beltenex.baby.utils.BabyUtils

object OneTrustHelper : OneTrustConsentListener, OneTrustEventListener {

    internal val TAG = "OneTrustHelper"
    private const val LANGUAGE_CODE_EN = "en"
    private const val EU = "EU"
    private const val CUSTOM_UI_RAW_FILE_NAME = "ot_ui_params"
    private const val FONT_KEY_REGULAR = "regular"
    private const val FONT_KEY_SEMI_BOLD = "semi_bold"

    /**
     * Latest listener passed to checkAndInitOneTrustSDK. Each call replaces it, even with null,
     * and the banner callbacks below report through it.
     */
    var sdkInitialized: OneTrustSDKInitialized? = null
    private val sdkConfiguratorFactory = OneTrustSDKConfiguratorFactory()
    /**
     * Set only after a successful start. Once it is true, later calls skip the network start and
     * go straight to the banner check.
     */
    var isSDKInitialised = false

    /**
     * Runs when the object is first accessed. It must stay below sdkConfiguratorFactory, because
     * properties and init blocks run in declaration order and the factory would otherwise still be
     * null when consent is applied.
     */
    init {
        // Check if the consents are given for OneTrust Categories to make sure all SDKs except Strictly Necessary are
        // configured appropriately
       enableAppSDKsIfConsentGiven()
    }

    /**
     * Stores the listener first, so a repeat call redirects later callbacks. A guid that doesn't
     * parse as a Long, such as "abc", is passed on as null, while "12345" becomes 12345L.
     */
    private fun checkAndInitOneTrustSDK(
        activity: FragmentActivity,
        guid: String? = null,
        listener: OneTrustSDKInitialized? = null
    ) {

        sdkInitialized = listener

        if(isSDKInitialised) {
            startBannerActivityIfRequired(activity)
            return
        }

        val clientInfo =
            ClientInfo(
                ONE_TRUST_DOMAIN_URL,
                ONE_TRUST_DOMAIN_ID,
                LANGUAGE_CODE_EN
            )

        // On success this marks the SDK as started, runs the banner check and only then registers
        // this object for UI events. On failure it reports false straight to the listener given
        // here.
        OneTrustManager.startAndSyncSDK(

            activity,
            clientInfo,
            guid?.toLongOrNull(),
            CustomUIParam(
                CUSTOM_UI_RAW_FILE_NAME,
                getTypefaceAttributeList(activity)
            )
        ) { isSuccess, response ->

                if (isSuccess) {
                    isSDKInitialised = true
                    Log.d(TAG, "SUCCESS")
                    Log.d("Success -> %s", response.responseMessage)
                    startBannerActivityIfRequired(activity)
                    OneTrustManager.addEventListener(this)


                } else {
                    Log.d(TAG, "FAILURE")
                    Log.d("Failure -> %s", response.responseMessage)
                    listener?.onSDKInitialized(false)

                }
            }
    }

    /**
     * Visits all four mapped ids, including those with no configurator. isConsentGivenForGroupId
     * is called twice per category, once for the log and once for the value that is applied.
     */
    private fun enableAppSDKsIfConsentGiven() {
        OneTrustCategorySDKMapping.values().forEach {

            Log.d(
                TAG + "consent",
                it.value + "->" + OneTrustManager.isConsentGivenForGroupId(it.value)
            )

            enableSDKsForCategory(
                it.value,
                OneTrustManager.isConsentGivenForGroupId(it.value)
            )
        }
    }

    fun setDataSubjectIdentifier(guid: String) {
        OneTrustManager.setDataSubjectIdentifier(guid)
    }

    fun showBannerIfSDKInitialised(activity: FragmentActivity) {
        OneTrustManager.showBannerFragment(activity)
    }

    /**
     * When the manager returns false, no banner is needed and success is reported at once.
     * Otherwise the report waits for a banner callback such as onHideBanner or an accept-all.
     */
    internal fun startBannerActivityIfRequired(activity: FragmentActivity) {
        if (OneTrustManager.startBannerActivityIfRequired(activity) == false)
            sdkInitialized?.onSDKInitialized(true)
    }

    fun showPreferenceCenter(activity: FragmentActivity)
    {
        OneTrustManager.showPreferenceCenterUI(activity)
    }

    fun registerBroadcastReceiver(context: Context)
    {
        // Registers for every mapped category id (C0001, C0002, C0004 and BG1), with this object
        // as the consent listener that receives onConsentChange.
        OneTrustManager.registerBroadcastReceiverForCategories(context, OneTrustCategorySDKMapping.values().map { it.value }, this)
    }

    fun unRegisterBroadcastReceiver(context: Context)
    {
        // An IllegalArgumentException from unregistering is printed and swallowed, so it does not
        // reach the caller.
        try {
            OneTrustManager.unregisterBroadcastReceiver(context)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * An unknown id gives an empty list, and SDK groups with no configurator are skipped. For
     * example, "C0002" with true enables the performance helper. "BG1" maps to SALE_PERSONAL_DATA,
     * which the factory leaves without a configurator, so nothing changes.
     */
    private fun enableSDKsForCategory(categoryId: String, isEnabled: Boolean) {

        Log.d(TAG, "enableSDKsForCategory ->" + categoryId + " status-> " + isEnabled)

        val dependentSdKs =
            OneTrustCategorySDKMapping.getSDKByCategoryId(categoryId)?.sdkList() ?: emptyArray()

        for (sdk in dependentSdKs) {

            sdkConfiguratorFactory.sdkConfiguratorForSDK(sdk)?.enable(isEnabled)

        }
    }

    /**
     * A font that fails to load is left out instead of causing an error, so the list holds zero to
     * two entries. The medium weight is registered under the semi_bold key.
     */
    private fun getTypefaceAttributeList(activity: FragmentActivity): MutableList<TypefaceAttribute> {

        val typefaceList = mutableListOf<TypefaceAttribute>()
        ResourcesCompat.getFont(activity, R.font.roboto_regular)
            ?.let { typefaceList.add(TypefaceAttribute(FONT_KEY_REGULAR, it)) }
        ResourcesCompat.getFont(activity, R.font.roboto_medium)
            ?.let { typefaceList.add(TypefaceAttribute(FONT_KEY_SEMI_BOLD, it)) }
        return typefaceList
    }

    fun clearSdkData() {
        OneTrustManager.clearSdkData()
    }

    /**
     * An offline device gets false at once and the SDK is not started. When online, both branches
     * make the same start call, with the id or with null.
     */
    fun initOneTrustSdkAndShowBannerActivity(activity: FragmentActivity, listener: OneTrustSDKInitialized?)
    {
        val userId = getUserId(activity)

        //if device is offline do not initialise the SDK
        if (BabyUtils.isOnline(activity)) {
            if (userId != null) {
                OneTrustHelper.checkAndInitOneTrustSDK(activity, userId, listener)

            } else {
                OneTrustHelper.checkAndInitOneTrustSDK(activity, null, listener)
            }
        } else {
            listener?.onSDKInitialized(false)
        }
    }

    /**
     * An empty server id becomes null, so no identifier reaches the start call.
     */
    private fun getUserId(context: Context): String? {
        val id = BabyUtils.getServerId(context)
        if (id.isEmpty()) {
            return null
        }
        return id

    }

    override fun onShowBanner() {
        Log.d(TAG, "onShowBanner")
    }

    /**
     * Five callbacks report onSDKInitialized(true): hide banner, the two accept-alls, confirm
     * choices and vendor confirm. Reject-all and the rest only log. The listener is never cleared,
     * so each of these events reports again.
     */
    override fun onHideBanner() {
        Log.d(TAG, "onHideBanner")
        sdkInitialized?.onSDKInitialized(true)
    }

    override fun onBannerClickedAcceptAll() {
        Log.d(TAG, "onBannerClickedAcceptAll")
        sdkInitialized?.onSDKInitialized(true)
    }

    override fun onBannerClickedRejectAll() {
        Log.d(TAG, "onBannerClickedRejectAll")
    }

    override fun onShowPreferenceCenter() {
        Log.d(TAG, "onShowPreferenceCenter")
    }

    override fun onHidePreferenceCenter() {
        Log.d(TAG, "onHidePreferenceCenter")
    }

    override fun onPreferenceCenterAcceptAll() {
        Log.d(TAG, "onPreferenceCenterAcceptAll")
        sdkInitialized?.onSDKInitialized(true)
    }

    override fun onPreferenceCenterRejectAll() {
        Log.d(TAG, "onPreferenceCenterRejectAll")
    }

    override fun onPreferenceCenterConfirmChoices() {
        Log.d(TAG, "onPreferenceCenterConfirmChoices")
        sdkInitialized?.onSDKInitialized(true)
    }

    override fun onShowVendorList() {
        Log.d(TAG, "onShowVendorList")
    }

    override fun onHideVendorList() {
        Log.d(TAG, "onHideVendorList")
    }

    override fun onVendorConfirmChoices() {
        Log.d(TAG, "onVendorConfirmChoices")
        sdkInitialized?.onSDKInitialized(true)
    }

    /**
     * Called by OneTrustBroadcastReceiver with the intent action as categoryId. It applies the
     * change through the same path as start-up consent.
     */
    override fun onConsentChange(isEnabled: Boolean, categoryId: String) {
        Log.d(TAG, "onConsentChange " + categoryId + " -> " + isEnabled)
        enableSDKsForCategory(categoryId, isEnabled)
    }

    override fun allSDKViewsDismissed(groupId: String) {
        Log.d(TAG, "allSDKViewsDismissed " + groupId)
    }

    override fun onVendorListVendorConsentChanged(vendorId: String, consent: Int) {
        Log.d(TAG, "onVendorListVendorConsentChanged " + vendorId + " " + consent)
    }

    override fun onVendorListVendorLegitimateInterestChanged(
        vendorId: String,
        legitimateInterest: Int
    ) {
        Log.d(
            TAG,
            "onVendorListVendorLegitimateInterestChanged " + vendorId + " " + legitimateInterest
        )
    }

    override fun onPreferenceCenterPurposeConsentChanged(purposeId: String, consent: Int) {
        Log.d(TAG, "onPreferenceCenterPurposeConsentChanged: " + purposeId + " " + consent)
    }

    override fun onPreferenceCenterPurposeLegitimateInterestChanged(
        purposeId: String,
        legitimateInterest: Int
    ) {
        Log.d(
            TAG,
            "onPreferenceCenterPurposeLegitimateInterestChanged " + purposeId + " " + legitimateInterest
        )
    }

    /**
     * Receives true once the banner is not needed or a consent choice completes, and false when
     * the device is offline or start-up fails. It may be called more than once.
     */
    interface OneTrustSDKInitialized {
        fun onSDKInitialized(success: Boolean)
    }
}
