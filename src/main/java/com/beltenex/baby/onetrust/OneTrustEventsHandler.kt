/*
 * Keeps process-wide flags for whether performance and targeting SDKs are allowed, read and
 * written through the two public properties. Every flag starts false until something sets it.
 */
package com.beltenex.baby.onetrust

object OneTrustEventsHandler {

    private var performanceSDKEnabled: Boolean = false
    private var targetingEventSDKsEnabled: Boolean = false
    private var functionalSDKEnabled: Boolean = false

    // Targeting SDKs
    var isTargetingEventsEnabled: Boolean
           get() = targetingEventSDKsEnabled
           set(_value) {
                 targetingEventSDKsEnabled = _value
           }

    // Performance SDKs
     var isPerformanceEnabled: Boolean
             get() = performanceSDKEnabled
             set(_value) {
                   performanceSDKEnabled = _value
             }
}
