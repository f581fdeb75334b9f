/*
 * Holds the domain values passed to the consent SDK's client setup and a UI configuration file
 * name.
 */
package com.beltenex.baby.onetrust

object OneTrustConfigurationConstants {

    const val ONE_TRUST_UX_CONFIGURATION_FILE = "ot_ui_params.json"
    const val ONE_TRUST_DOMAIN_ID_TEST = "YOUR_ONE_TRUST_DOMAIN_ID-test"
    const val ONE_TRUST_DOMAIN_ID = "YOUR_ONE_TRUST_DOMAIN_ID"
    const val ONE_TRUST_DOMAIN_URL = "cdn.cookielaw.org"
}
