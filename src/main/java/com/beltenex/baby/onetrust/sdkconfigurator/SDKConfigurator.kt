/*
 * Common contract letting each consent category apply an on/off choice through one enable call.
 */
package com.beltenex.baby.onetrust.sdkconfigurator

interface SDKConfigurator {
    fun enable(isEnabled: Boolean)
}
