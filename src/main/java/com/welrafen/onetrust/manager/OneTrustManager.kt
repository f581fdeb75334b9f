/*
 * Keeps per-category consent in a private SharedPreferences file and asks for it through two
 * platform AlertDialogs: a banner and a check-box preference center that the banner can open.
 * startAndSyncSDK must succeed before either banner entry point shows anything, and appContext
 * from initSDK is needed for every read or write, so without it consent reads as not given and
 * saves are dropped. Each save writes the statuses and the chosen flag, then sends one in-app
 * broadcast per category for the receiver set up by registerBroadcastReceiverForCategories.
 * Registered event listeners hear each dialog step, and the Google consent-mode map is derived
 * from the stored performance and targeting choices.
 */
package com.welrafen.onetrust.manager

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.welrafen.onetrust.listener.OneTrustConsentListener
import com.welrafen.onetrust.listener.OneTrustEventListener
import com.welrafen.onetrust.model.CategoryConsentStatus
import com.welrafen.onetrust.model.ClientInfo
import com.welrafen.onetrust.model.CustomUIParam
import com.welrafen.onetrust.model.OneTrustResponse
import com.welrafen.onetrust.receiver.OneTrustBroadcastReceiver
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Wrapper of the consent SDK. The consent service itself is not used: consent is kept on the device
 * per category, asked for in a banner and a preference center, and each saved category is broadcast
 * to the app (action = category id, extra OTT_EVENT_STATUS = CategoryConsentStatus.value), as
 * OneTrustBroadcastReceiver expects. Call from the main thread.
 */
object OneTrustManager {

    private const val TAG = "OneTrustManager"
    private const val PREF_NAME = "onetrust_consent"
    /**
     * A category's status is stored under this prefix plus its id, e.g. consent_C0002, as the Int
     * value of CategoryConsentStatus.
     */
    private const val KEY_CONSENT_PREFIX = "consent_"
    /**
     * Set by every save; once true, startBannerActivityIfRequired shows nothing until clearSdkData
     * removes it.
     */
    private const val KEY_INTERACTED = "interacted"
    private const val KEY_IDENTIFIER = "data_subject_identifier"
    private const val OTT_EVENT_STATUS = "OTT_EVENT_STATUS"
    private const val FONT_KEY_REGULAR = "regular"

    private const val STRICTLY_NECESSARY = "C0001"
    private const val PERFORMANCE = "C0002"
    private const val FUNCTIONAL = "C0003"
    private const val TARGETING = "C0004"
    /**
     * Used by the dialogs while no categories are registered; FUNCTIONAL is listed only when
     * registered.
     */
    private val DEFAULT_CATEGORIES = listOf(STRICTLY_NECESSARY, PERFORMANCE, TARGETING)

    private var appContext: Context? = null
    private var clientInfo: ClientInfo? = null
    private var customUIParam: CustomUIParam? = null
    /**
     * Set only by a startAndSyncSDK call with a non-blank domain id and reset by clearSdkData; it
     * gates both banner entry points.
     */
    private var sdkStarted = false
    /**
     * The receiver registered last, kept so that the next registration or
     * unregisterBroadcastReceiver can remove it.
     */
    private var receiver: BroadcastReceiver? = null
    private var registeredCategories: List<String> = emptyList()
    /**
     * Copy-on-write iteration walks a snapshot, so a listener added during a notification does not
     * disturb that loop.
     */
    private val eventListeners = CopyOnWriteArrayList<OneTrustEventListener>()

    fun initSDK(context: Context) {
        // The application context is kept so that no activity is held here; the given context is
        // used only when that is null.
        appContext = context.applicationContext ?: context
    }

    /**
     * Loads the consent kept on the device for the given domain and answers at once.
     */
    fun startAndSyncSDK(
        activity: FragmentActivity,
        clientInfo: ClientInfo,
        identifier: Long?,
        customUIParam: CustomUIParam,
        callback: (Boolean, OneTrustResponse) -> Unit
    ) {
        if (appContext == null) {
            initSDK(activity)
        }
        // A blank domain id fails before any state changes, so sdkStarted and the earlier
        // clientInfo keep their values.
        if (clientInfo.domainId.isBlank()) {
            callback(false, OneTrustResponse(false, "No domain id given"))
            return
        }
        this.clientInfo = clientInfo
        this.customUIParam = customUIParam
        // A null identifier leaves any stored one in place; a given one is stored as decimal text,
        // e.g. 42 becomes "42".
        identifier?.let { setDataSubjectIdentifier(it.toString()) }
        sdkStarted = true
        callback(true, OneTrustResponse(true,
            "Consent for " + clientInfo.domainId + " (" + clientInfo.languageCode + ") loaded from the device"))
    }

    fun addEventListener(listener: OneTrustEventListener) {
        // Keeps a listener from being added twice, so it is not notified twice per event.
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener)
        }
    }

    /**
     * Strictly necessary is always given; any other category only after the user gave it.
     */
    fun isConsentGivenForGroupId(groupId: String): Boolean {
        if (groupId == STRICTLY_NECESSARY) {
            return true
        }
        val preferences = preferences() ?: return false
        // A category never saved falls back to NOT_GIVEN, so only a stored 1 counts as consent.
        return preferences.getInt(KEY_CONSENT_PREFIX + groupId, CategoryConsentStatus.NOT_GIVEN.value) ==
                CategoryConsentStatus.GIVEN.value
    }

    fun setDataSubjectIdentifier(id: String) {
        // Each safe call ends the chain when appContext is null, so nothing is stored before
        // initSDK.
        preferences()?.edit()?.putString(KEY_IDENTIFIER, id)?.apply()
    }

    /**
     * Shows the banner once the SDK has started, whether or not the user already chose.
     */
    fun showBannerFragment(activity: FragmentActivity) {
        if (!sdkStarted) {
            Log.d(TAG, "showBannerFragment before startAndSyncSDK")
            return
        }
        // A finishing or destroyed activity gets no banner; the result of showBanner is dropped
        // here.
        showBanner(activity)
    }

    /**
     * Shows the banner when the user has not chosen yet. Returns whether it was shown.
     */
    fun startBannerActivityIfRequired(activity: FragmentActivity): Boolean {
        val preferences = preferences()
        // Shows nothing if not started, if there is no appContext, or once any banner or
        // preference-center button has saved a choice.
        if (!sdkStarted || preferences == null || preferences.getBoolean(KEY_INTERACTED, false)) {
            return false
        }
        return showBanner(activity)
    }

    fun showPreferenceCenterUI(activity: FragmentActivity) {
        showPreferenceCenter(activity, false)
    }

    /**
     * Every later change of these categories reaches the listener through OneTrustBroadcastReceiver.
     * A receiver registered before is replaced.
     */
    fun registerBroadcastReceiverForCategories(
        context: Context,
        categoryIds: List<String>,
        listener: OneTrustConsentListener
    ) {
        // The application context is used so that the receiver outlives the passed activity;
        // unregisterBroadcastReceiver resolves the same context.
        val receiverContext = context.applicationContext ?: context
        receiver?.let {
            try {
                receiverContext.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                Log.d(TAG, "previous receiver was not registered")
            }
        }
        val filter = IntentFilter()
        // Each category id becomes an action, matching what saveConsent broadcasts; an empty list
        // gives a filter that matches nothing, while the dialogs fall back to the default
        // categories.
        categoryIds.forEach { filter.addAction(it) }
        val newReceiver = OneTrustBroadcastReceiver(listener)
        // On API 33 and up the receiver is not exported, which still lets it get the
        // package-scoped broadcasts this app sends.
        if (Build.VERSION.SDK_INT >= 33) {
            receiverContext.registerReceiver(newReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            receiverContext.registerReceiver(newReceiver, filter)
        }
        receiver = newReceiver
        registeredCategories = categoryIds.toList()
    }

    /**
     * @throws IllegalArgumentException when no receiver is registered
     */
    fun unregisterBroadcastReceiver(context: Context) {
        val registered = receiver ?: throw IllegalArgumentException("No consent receiver registered")
        // Cleared before unregistering, so even if unregisterReceiver throws, a later registration
        // will not try to remove this receiver again.
        receiver = null
        (context.applicationContext ?: context).unregisterReceiver(registered)
    }

    /**
     * Forgets every stored choice and the identifier; the SDK has to be started again.
     */
    fun clearSdkData() {
        // Clearing the whole file also drops the chosen flag, so after a new start the banner is
        // required again.
        preferences()?.edit()?.clear()?.apply()
        sdkStarted = false
        clientInfo = null
        customUIParam = null
    }

    /**
     * Google consent mode: analytics storage follows the performance category, the ad types
     * follow the targeting category.
     */
    fun getOTGoogleConsentModeData(): Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> {
        // Before any choice every type is DENIED; e.g. performance given and targeting not gives
        // ANALYTICS_STORAGE GRANTED and the three ad types DENIED.
        val analytics = googleStatus(PERFORMANCE)
        val ads = googleStatus(TARGETING)
        return mapOf(
            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to analytics,
            FirebaseAnalytics.ConsentType.AD_STORAGE to ads,
            FirebaseAnalytics.ConsentType.AD_USER_DATA to ads,
            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to ads
        )
    }

    private fun googleStatus(categoryId: String) =
        if (isConsentGivenForGroupId(categoryId)) FirebaseAnalytics.ConsentStatus.GRANTED
        else FirebaseAnalytics.ConsentStatus.DENIED

    private fun preferences(): SharedPreferences? =
        appContext?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun categories(): List<String> {
        // Insertion order with no duplicates puts strictly necessary first and once, e.g.
        // registered [C0004, C0001] yields [C0001, C0004].
        val ids = LinkedHashSet<String>()
        ids.add(STRICTLY_NECESSARY)
        ids.addAll(if (registeredCategories.isEmpty()) DEFAULT_CATEGORIES else registeredCategories)
        return ids.toList()
    }

    private fun categoryName(categoryId: String) = when (categoryId) {
        STRICTLY_NECESSARY -> "Strictly necessary"
        PERFORMANCE -> "Performance"
        FUNCTIONAL -> "Functional"
        TARGETING -> "Targeting"
        else -> categoryId
    }

    /**
     * Stores the consent of every category, marks that the user chose and broadcasts each category.
     */
    private fun saveConsent(consent: Map<String, Boolean>) {
        // Without appContext nothing is stored or broadcast, yet the callers still notify
        // listeners.
        val context = appContext ?: return
        val editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putBoolean(KEY_INTERACTED, true)
        // Strictly necessary is forced to GIVEN, so Reject all still stores 1 for C0001.
        val statuses = consent.mapValues { (id, given) ->
            if (given || id == STRICTLY_NECESSARY) CategoryConsentStatus.GIVEN else CategoryConsentStatus.NOT_GIVEN
        }
        statuses.forEach { (id, status) -> editor.putInt(KEY_CONSENT_PREFIX + id, status.value) }
        // apply updates the in-memory values at once, so a receiver that reads
        // isConsentGivenForGroupId on the broadcast sees the new status.
        editor.apply()
        // Every listed category is broadcast, changed or not; setPackage keeps the intent inside
        // this app.
        statuses.forEach { (id, status) ->
            context.sendBroadcast(
                Intent(id).setPackage(context.packageName).putExtra(OTT_EVENT_STATUS, status.value)
            )
        }
    }

    /**
     * Only the listed categories are written; a stored value for any other category stays.
     */
    private fun saveAll(given: Boolean) = saveConsent(categories().associateWith { given })

    private fun notifyListeners(event: (OneTrustEventListener) -> Unit) {
        eventListeners.forEach(event)
    }

    private fun canShow(activity: Activity) = !activity.isFinishing && !activity.isDestroyed

    private fun showBanner(activity: FragmentActivity): Boolean {
        if (!canShow(activity)) {
            return false
        }
        // Not cancelable, so the user has to press one of the three buttons to close it.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Your privacy")
            .setMessage("We and our partners use cookies and similar technologies to run the app, "
                    + "measure its performance and show relevant ads. Choose which you allow; you can "
                    + "change this at any time in the settings.")
            .setCancelable(false)
            .setPositiveButton("Accept all") { _, _ ->
                saveAll(true)
                // Listeners are told only after the save, so they already read the new consent.
                notifyListeners { it.onBannerClickedAcceptAll() }
                closeBanner("BANNER_ALLOW_ALL")
            }
            .setNegativeButton("Reject all") { _, _ ->
                saveAll(false)
                notifyListeners { it.onBannerClickedRejectAll() }
                closeBanner("BANNER_REJECT_ALL")
            }
            .setNeutralButton("Manage choices") { _, _ ->
                showPreferenceCenter(activity, true)
            }
            .create()
        // The font is applied after show, once the dialog's content view exists.
        dialog.show()
        applyTypeface(dialog)
        notifyListeners { it.onShowBanner() }
        return true
    }

    private fun closeBanner(interaction: String) {
        // Listeners get onHideBanner first, then allSDKViewsDismissed with the button's
        // interaction name.
        notifyListeners { it.onHideBanner() }
        notifyListeners { it.allSDKViewsDismissed(interaction) }
    }

    /**
     * Lists the categories with a check box each; strictly necessary cannot be unchecked.
     */
    private fun showPreferenceCenter(activity: FragmentActivity, fromBanner: Boolean) {
        // The preference center can open without a start, so appContext is set here and sdkStarted
        // is not checked.
        if (appContext == null) {
            initSDK(activity)
        }
        if (!canShow(activity)) {
            // Reached from the banner, whose button already closed it, so listeners still get the
            // hide and dismiss events.
            if (fromBanner) closeBanner("PREFERENCE_CENTER_CLOSE")
            return
        }
        val ids = categories()
        // Boxes start from stored consent: strictly necessary checked and, before any choice, all
        // others unchecked.
        val checked = BooleanArray(ids.size) { isConsentGivenForGroupId(ids[it]) }
        val close = { interaction: String ->
            notifyListeners { it.onHidePreferenceCenter() }
            if (fromBanner) {
                closeBanner(interaction)
            } else {
                notifyListeners { it.allSDKViewsDismissed(interaction) }
            }
        }
        // Allow all and Reject all ignore the check boxes; only Confirm saves the array, and all
        // three end with the close lambda.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Privacy preference center")
            .setCancelable(false)
            .setMultiChoiceItems(ids.map { categoryName(it) }.toTypedArray(), checked) { dialogInterface, which, isChecked ->
                if (ids[which] == STRICTLY_NECESSARY && !isChecked) {
                    // Unchecking strictly necessary is undone in both the array and the list view,
                    // and no change event is sent.
                    checked[which] = true
                    (dialogInterface as AlertDialog).listView.setItemChecked(which, true)
                } else {
                    checked[which] = isChecked
                    val consent = if (isChecked) CategoryConsentStatus.GIVEN else CategoryConsentStatus.NOT_GIVEN
                    // Each toggle is reported at once with 1 or 0, before anything is stored.
                    notifyListeners { it.onPreferenceCenterPurposeConsentChanged(ids[which], consent.value) }
                }
            }
            .setPositiveButton("Confirm my choices") { _, _ ->
                saveConsent(ids.indices.associate { ids[it] to checked[it] })
                notifyListeners { it.onPreferenceCenterConfirmChoices() }
                close("PREFERENCE_CENTER_CONFIRM")
            }
            .setNeutralButton("Allow all") { _, _ ->
                saveAll(true)
                notifyListeners { it.onPreferenceCenterAcceptAll() }
                close("PREFERENCE_CENTER_ALLOW_ALL")
            }
            .setNegativeButton("Reject all") { _, _ ->
                saveAll(false)
                notifyListeners { it.onPreferenceCenterRejectAll() }
                close("PREFERENCE_CENTER_REJECT_ALL")
            }
            .create()
        dialog.show()
        applyTypeface(dialog)
        notifyListeners { it.onShowPreferenceCenter() }
    }

    private fun applyTypeface(dialog: AlertDialog) {
        val typeface = customUIParam?.typefaces?.firstOrNull { it.key == FONT_KEY_REGULAR }?.typeface ?: return
        // Only the message view gets the font; the title and buttons keep theirs.
        dialog.findViewById<TextView>(android.R.id.message)?.typeface = typeface
    }
}
