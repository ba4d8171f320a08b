/*
 * Translates text through DeepL's v2 API by POSTing a form body with the key in an Authorization
 * header. Keys ending in ":fx" go to the free host and all others to the Pro host, so "abc:fx" is
 * sent to api-free.deepl.com. translate validates cooldown, credentials and language codes before
 * any request, maps HTTP statuses to failure kinds, and hands only status 200 bodies to
 * parseResponse. The object's rateLimit is put into cooldown on 429 and 456.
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
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object DeepLProvider : TranslationProvider {
    override val backend = TranslationBackend.DEEPL
    override val rateLimit = TranslationRateLimit()

    override fun hasRequiredCredentials(credentials: TranslatorCredentials): Boolean {
        return credentials.deeplApiKey.isNotBlank()
    }

    override fun translate(text: String, from: Language?, to: Language, credentials: TranslatorCredentials): ProviderResult {
        if (rateLimit.blocked) return ProviderResult.Failure(FailureKind.RATE_LIMITED)
        if (!hasRequiredCredentials(credentials)) return ProviderResult.Failure(FailureKind.MISSING_CREDENTIALS)

        val toCode = LanguageCodes.targetCode(to, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, to.name)
        
        val fromLang = from ?: LanguageManager.autoLang
        val fromCode = LanguageCodes.sourceCode(fromLang, backend)
        // A missing source code is allowed only for the auto-detect language; there it stays null,
        // so source_lang is left out of the body and DeepL detects the language.
        if (fromCode == null && !LanguageCodes.isAutoDetect(fromLang)) {
            return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, fromLang.name)
        }

        // Free and Pro keys use different endpoints
        val baseUrl = if (credentials.deeplApiKey.endsWith(":fx")) {
            "https://api-free.deepl.com/v2/translate"
        } else {
            "https://api.deepl.com/v2/translate"
        }

        val bodyParams = StringBuilder()
        // Only the text is form-encoded; the target and source codes are appended as returned by
        // LanguageCodes.
        bodyParams.append("text=").append(URLEncoder.encode(text, StandardCharsets.UTF_8.name()))
        bodyParams.append("&target_lang=").append(toCode)
        if (fromCode != null) {
            bodyParams.append("&source_lang=").append(fromCode)
        }

        val headers = mapOf("Authorization" to "DeepL-Auth-Key ${credentials.deeplApiKey}")
        
        val response = TranslationHttp.postForm(baseUrl, bodyParams.toString(), headers)

        // A response code of 0 is treated as no HTTP reply, and the body is passed on as the
        // failure detail.
        if (response.responseCode == 0) return ProviderResult.Failure(FailureKind.NETWORK, response.body)

        // 403 means a rejected key, 456 is reported as QUOTA and 429 as RATE_LIMITED, both with
        // cooldown; any other status becomes BAD_REQUEST with the code and body.
        return when (response.responseCode) {
            200 -> parseResponse(response.body)
            403 -> ProviderResult.Failure(FailureKind.INVALID_KEY, response.body)
            456 -> {
                rateLimit.triggerCooldown()
                ProviderResult.Failure(FailureKind.QUOTA, response.body)
            }
            429 -> {
                rateLimit.triggerCooldown()
                ProviderResult.Failure(FailureKind.RATE_LIMITED, response.body)
            }
            else -> ProviderResult.Failure(FailureKind.BAD_REQUEST, "HTTP ${response.responseCode}: ${response.body}")
        }
    }

    private fun parseResponse(body: String): ProviderResult {
        return try {
            val json = JsonParser.parseString(body).asJsonObject
            val translations = json.getAsJsonArray("translations")
            // One text is sent per request, so only the first translation is read; an empty array
            // or missing field throws and becomes PARSE_ERROR.
            val firstTranslation = translations.get(0).asJsonObject
            val translatedText = firstTranslation.get("text").asString
            
            // DeepL's detected source code is mapped back to a Language; if the field is missing,
            // the detected language is null.
            val detectedSourceCode = firstTranslation.get("detected_source_language")?.asString
            val detectedLang = detectedSourceCode?.let { 
                LanguageManager.findLanguageFromProviderCode(backend, it) 
            }
            
            ProviderResult.Success(translatedText, detectedLang)
        } catch (e: Exception) {
            ProviderResult.Failure(FailureKind.PARSE_ERROR, e.message)
        }
    }
}
