/*
 * Turns consent broadcasts into onConsentChange calls on the listener it was built with. The
 * intent action is used as the category id. The status extra counts as granted only when it equals
 * GIVEN's value, and a missing extra defaults to NOT_GIVEN, so it reads as false. Intents with no
 * action are ignored.
 */
package com.welrafen.onetrust.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.welrafen.onetrust.listener.OneTrustConsentListener
import com.welrafen.onetrust.model.CategoryConsentStatus

class OneTrustBroadcastReceiver(private val oneTrustConsentListener: OneTrustConsentListener): BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("javaClass", "On Receive --> " +  intent?.action)
        intent?.let {
            it.action?.let {
                oneTrustConsentListener.onConsentChange(
                    intent.getIntExtra(OTT_EVENT_STATUS,
                        CategoryConsentStatus.NOT_GIVEN.value) == CategoryConsentStatus.GIVEN.value, it)
            }
        }
    }

    companion object {
        private const val OTT_EVENT_STATUS: String = "OTT_EVENT_STATUS"
    }
}
