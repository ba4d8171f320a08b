package com.talvolia.chatplus.translator

/** Keys and instance URLs of the services; a blank value is one not given. */
data class TranslatorCredentials(
    val googleCloudApiKey: String = "",
    val deeplApiKey: String = "",
    val azureTranslatorKey: String = "",
    val azureTranslatorRegion: String = "",
    val libreTranslateBaseUrl: String = "",
    val libreTranslateApiKey: String = "",
    val lingvaBaseUrl: String = "",
    val myMemoryEmail: String = "",
    val baiduAppId: String = "",
    val baiduSecretKey: String = "",
)
