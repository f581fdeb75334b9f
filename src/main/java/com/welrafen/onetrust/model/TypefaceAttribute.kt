package com.welrafen.onetrust.model

import android.graphics.Typeface

/**
 * A font for the consent views, keyed by its role (for example "regular" or "semi_bold").
 */
data class TypefaceAttribute(val key: String, val typeface: Typeface)
