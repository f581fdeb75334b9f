package com.welrafen.onetrust.model

/**
 * Which consent configuration to use: the host, the domain id and the language of the texts.
 */
data class ClientInfo(val domainUrl: String, val domainId: String, val languageCode: String)
