package com.talvolia.chatplus.translator

interface TranslationProvider {
    val backend: TranslationBackend
    val rateLimit: TranslationRateLimit

    fun hasRequiredCredentials(credentials: TranslatorCredentials): Boolean

    /** A null [from] means the source language is detected. */
    fun translate(text: String, from: Language?, to: Language, credentials: TranslatorCredentials): ProviderResult
}
