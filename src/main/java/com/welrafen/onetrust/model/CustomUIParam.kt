package com.welrafen.onetrust.model

/**
 * The look of the consent views: the raw resource holding the UI parameters and the fonts to use.
 */
data class CustomUIParam(val rawFileName: String, val typefaces: List<TypefaceAttribute>)
