package com.talvolia.chatplus.translator

/** Keys and instance URLs of the services; a blank value is one not given. */
data class TranslatorCredentials(
    var googleCloudApiKey: String = "",
    var deeplApiKey: String = "",
    var azureTranslatorKey: String = "",
    var azureTranslatorRegion: String = "",
    var libreTranslateBaseUrl: String = "",
    var libreTranslateApiKey: String = "",
    var lingvaBaseUrl: String = "",
    var myMemoryEmail: String = "",
    var baiduAppId: String = "",
    var baiduSecretKey: String = "",
)
