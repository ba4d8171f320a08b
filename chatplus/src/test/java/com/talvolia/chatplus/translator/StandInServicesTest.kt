package com.talvolia.chatplus.translator

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource
import standin.TranslationServices

/** Each backend through TranslationProviders against the stand-in of its service. */
class StandInServicesTest : AgainstStandInServices() {
    companion object {
        /**
         * The single call throws unless exactly one language has that Google code, so a missing or
         * duplicated code fails the test instead of picking one.
         */
        fun language(googleCode: String) = LanguageManager.languages.single { it.googleCode == googleCode }

        val credentials = TranslatorCredentials(
            googleCloudApiKey = TranslationServices.GOOGLE_CLOUD_KEY,
            deeplApiKey = TranslationServices.DEEPL_KEY,
            azureTranslatorKey = TranslationServices.AZURE_KEY,
            azureTranslatorRegion = TranslationServices.AZURE_REGION,
            libreTranslateBaseUrl = "https://libretranslate.com",
            libreTranslateApiKey = TranslationServices.LIBRETRANSLATE_KEY,
            lingvaBaseUrl = "https://lingva.ml",
            baiduAppId = TranslationServices.BAIDU_APP_ID,
            baiduSecretKey = TranslationServices.BAIDU_SECRET_KEY,
        )
    }

    @ParameterizedTest
    @EnumSource(TranslationBackend::class)
    fun `hello world from auto-detect to German, detected as English`(backend: TranslationBackend) {
        val result = TranslationProviders[backend].translate("hello world", null, language("de"), credentials)

        assertEquals(ProviderResult.Success("hallo Welt", language("en")), result)
    }

    @ParameterizedTest
    @EnumSource(TranslationBackend::class, names = ["DEEPL", "BAIDU", "LINGVA"])
    fun `an explicit source language is sent in the service's own code`(backend: TranslationBackend) {
        // "Bonjour" becomes "hola", raised to "Hola" because the original word starts upper case,
        // and "ami" becomes "amigo".
        val result = TranslationProviders[backend].translate("Bonjour ami", language("fr"), language("es"), credentials)

        assertEquals("Hola amigo", (result as ProviderResult.Success).text)
    }

    @Test
    fun `a wrong key, region or signature is an invalid key`() {
        val wrong = listOf(
            TranslationBackend.GOOGLE_CLOUD to credentials.copy(googleCloudApiKey = "wrong"),
            TranslationBackend.DEEPL to credentials.copy(deeplApiKey = "wrong:fx"),
            TranslationBackend.AZURE to credentials.copy(azureTranslatorKey = "wrong"),
            TranslationBackend.AZURE to credentials.copy(azureTranslatorRegion = "eastus"),
            TranslationBackend.LIBRETRANSLATE to credentials.copy(libreTranslateApiKey = "wrong"),
            TranslationBackend.BAIDU to credentials.copy(baiduAppId = "1"),
            TranslationBackend.BAIDU to credentials.copy(baiduSecretKey = "wrong"),
        )
        for ((backend, bad) in wrong) {
            val result = TranslationProviders[backend].translate("hello", null, language("de"), bad)
            // The backend name is the assertion message, so a failing entry names its backend; a
            // result that is not a Failure makes the cast throw instead.
            assertEquals(FailureKind.INVALID_KEY, (result as ProviderResult.Failure).kind, "$backend")
        }
    }
}
