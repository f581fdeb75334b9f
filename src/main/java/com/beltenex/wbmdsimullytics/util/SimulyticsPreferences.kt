/*
 * Persists the performance-cookies consent flag under one key in a private SharedPreferences file.
 */
package com.beltenex.wbmdsimullytics.util

import android.content.Context
import android.content.SharedPreferences

object SimulyticsPreferences {
    private const val PREF_NAME = "wbmd_simulytics"
    private const val IS_PERFORMANCE_ENABLED = "is_performance_enabled"

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun isPerformanceCookiesEnabled(context: Context): Boolean {
        // Returns false until a value has been written.
        return getSharedPreferences(context).getBoolean(IS_PERFORMANCE_ENABLED, false)
    }

    fun setIsPerformanceCookiesEnabled(context: Context, bool: Boolean) {
        // apply() updates memory at once and writes to disk in the background, returning no
        // success result.
        getSharedPreferences(context).edit().putBoolean(IS_PERFORMANCE_ENABLED, bool).apply()
    }
}
