/*
 * Translates text with a JSON POST to a user-configured translate server. `hasRequiredCredentials`
 * needs a base URL, and an API key only when the URL points at the public host. `translate` checks
 * the cooldown and credentials, maps the target and then the source language, and posts a JSON
 * body to "<base>/translate". Status codes map to failure kinds: only 429 starts the cooldown, and
 * other errors carry the server's "error" message where the body has one. A 200 body gives the
 * translated text and, when present, the detected language.
 */
package com.talvolia.chatplus.translator.providers

import com.talvolia.chatplus.translator.FailureKind
import com.talvolia.chatplus.translator.Language
import com.talvolia.chatplus.translator.LanguageCodes
import com.talvolia.chatplus.translator.LanguageManager
import com.talvolia.chatplus.translator.ProviderResult
import com.talvolia.chatplus.translator.TranslationBackend
import com.talvolia.chatplus.translator.TranslationHttp
import com.talvolia.chatplus.translator.TranslationProvider
import com.talvolia.chatplus.translator.TranslationRateLimit
import com.talvolia.chatplus.translator.TranslatorCredentials
import com.google.gson.Gson
import com.google.gson.JsonParser

object LibreTranslateProvider : TranslationProvider {

    override val backend = TranslationBackend.LIBRETRANSLATE
    override val rateLimit = TranslationRateLimit()

    override fun hasRequiredCredentials(credentials: TranslatorCredentials): Boolean {
        if (credentials.libreTranslateBaseUrl.isBlank()) {
            return false
        }
        // the public instance requires an API key, self-hosted ones do not
        val normalized = credentials.libreTranslateBaseUrl.trim().lowercase()
        // This is a substring match, so any URL containing this text, with any subdomain or path,
        // counts as the public host.
        val isPublicHost = normalized.contains("libretranslate.com")
        return !isPublicHost || credentials.libreTranslateApiKey.isNotBlank()
    }

    override fun translate(
        text: String,
        from: Language?,
        to: Language,
        credentials: TranslatorCredentials,
    ): ProviderResult {
        if (rateLimit.blocked) {
            return ProviderResult.Failure(FailureKind.RATE_LIMITED)
        }
        // Checked again here, so a call made without a prior check still fails cleanly before any
        // request.
        if (!hasRequiredCredentials(credentials)) {
            return ProviderResult.Failure(FailureKind.MISSING_CREDENTIALS)
        }

        // The target is checked before the source, so when both are unsupported the target's name
        // is reported.
        val targetCode = LanguageCodes.targetCode(to, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, to.name)
        val sourceLanguage = from ?: LanguageManager.autoLang
        val sourceCode = LanguageCodes.sourceCode(sourceLanguage, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, sourceLanguage.name)

        // The key is left out entirely when blank, so self-hosted servers get no empty api_key
        // field.
        val body = buildMap {
            put("q", text)
            put("source", sourceCode)
            put("target", targetCode)
            put("format", "text")
            if (credentials.libreTranslateApiKey.isNotBlank()) {
                put("api_key", credentials.libreTranslateApiKey)
            }
        }
        val endpoint = credentials.libreTranslateBaseUrl.trimEnd('/') + "/translate"
        val entity = Gson().toJson(body)
        val response = TranslationHttp.post(endpoint, entity, "application/json")

        if (response.responseCode == 0) {
            return ProviderResult.Failure(FailureKind.NETWORK, response.body)
        }
        return when (response.responseCode) {
            200 -> parseResponse(response.body)

            401, 403 -> ProviderResult.Failure(FailureKind.INVALID_KEY, response.body)
            429 -> {
                rateLimit.triggerCooldown()
                ProviderResult.Failure(FailureKind.RATE_LIMITED)
            }

            else -> ProviderResult.Failure(FailureKind.BAD_REQUEST, libreErrorDetail(response.responseCode, response.body))
        }
    }

    private fun libreErrorDetail(httpCode: Int, body: String): String {
        return try {
            // A body like {"error":"Invalid request"} gives "Invalid request"; a missing field, a
            // JSON null or a non-object body falls back to "HTTP 400: <body>" (for a 400).
            JsonParser.parseString(body).asJsonObject.get("error")?.asString ?: "HTTP $httpCode: $body"
        } catch (e: Exception) {
            "HTTP $httpCode: $body"
        }
    }

    private fun parseResponse(body: String): ProviderResult {
        return try {
            val json = JsonParser.parseString(body).asJsonObject
            // A missing "translatedText" throws here and ends in PARSE_ERROR.
            val translated = json["translatedText"].asString
            // detectedLanguage is either an object with a "language" field or a plain code
            val detectedElement = json["detectedLanguage"]
            val detectedCode = when {
                detectedElement == null || detectedElement.isJsonNull -> null
                // For example, {"language":"fr","confidence":90} gives "fr", and a plain "fr" also
                // gives "fr".
                detectedElement.isJsonObject -> detectedElement.asJsonObject["language"]?.asString
                else -> detectedElement.asString
            }
            val detectedLanguage = detectedCode?.let { LanguageManager.findLanguageFromProviderCode(backend, it) }
            ProviderResult.Success(translated, detectedLanguage)
        } catch (e: Exception) {
            // Unlike the other failure paths, the exception is not logged here; only its message
            // is returned.
            ProviderResult.Failure(FailureKind.PARSE_ERROR, e.message)
        }
    }
}
