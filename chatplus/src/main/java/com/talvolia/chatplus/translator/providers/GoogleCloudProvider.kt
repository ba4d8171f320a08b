/*
 * Translates text through the Google Cloud Translation v2 REST API, with the API key in the URL
 * query and the text, target and optional source in a form body. translate checks cooldown,
 * credentials and language codes before sending, then maps HTTP statuses to failure kinds. Status
 * 400 is split into invalid-key and bad-request cases by searching the body text. Only 200 bodies
 * reach parseResponse, and this object's rateLimit enters cooldown on 403 and 429.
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

object GoogleCloudProvider : TranslationProvider {
    override val backend = TranslationBackend.GOOGLE_CLOUD
    override val rateLimit = TranslationRateLimit()

    override fun hasRequiredCredentials(credentials: TranslatorCredentials): Boolean {
        return credentials.googleCloudApiKey.isNotBlank()
    }

    override fun translate(text: String, from: Language?, to: Language, credentials: TranslatorCredentials): ProviderResult {
        if (rateLimit.blocked) return ProviderResult.Failure(FailureKind.RATE_LIMITED)
        if (!hasRequiredCredentials(credentials)) return ProviderResult.Failure(FailureKind.MISSING_CREDENTIALS)

        val toCode = LanguageCodes.targetCode(to, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, to.name)

        val fromLang = from ?: LanguageManager.autoLang
        val fromCode = LanguageCodes.sourceCode(fromLang, backend)
        // A missing source code is accepted only for the auto-detect language; the source field is
        // then omitted so the API detects it.
        if (fromCode == null && !LanguageCodes.isAutoDetect(fromLang)) {
            return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, fromLang.name)
        }

        // The API key is passed as the "key" query parameter
        val encodedText = URLEncoder.encode(text, StandardCharsets.UTF_8.name())

        // The key is inserted without URL encoding, so it is sent exactly as stored.
        val targetUrl = "https://translation.googleapis.com/language/translate/v2?key=${credentials.googleCloudApiKey}"

        val bodyParams = StringBuilder()
        bodyParams.append("q=").append(encodedText)
        bodyParams.append("&target=").append(toCode)
        bodyParams.append("&format=text") // Specifies input is plain text, not HTML
        if (fromCode != null) {
            bodyParams.append("&source=").append(fromCode)
        }

        // Unlike the DeepL call, no extra headers are sent, because authentication travels in the
        // URL.
        val response = TranslationHttp.postForm(targetUrl, bodyParams.toString())

        // A response code of 0 is treated as no HTTP reply, and the body is passed on as the
        // failure detail.
        if (response.responseCode == 0) return ProviderResult.Failure(FailureKind.NETWORK, response.body)

        return when (response.responseCode) {
            200 -> parseResponse(response.body)
            400 -> {
                // The case-insensitive body check means a 400 whose text contains "API key not
                // valid" is reported as INVALID_KEY, while any other 400 is BAD_REQUEST.
                if (response.body.contains("API_KEY_INVALID", ignoreCase = true) || 
                    response.body.contains("API key not valid", ignoreCase = true)) {
                    ProviderResult.Failure(FailureKind.INVALID_KEY, response.body)
                } else {
                    ProviderResult.Failure(FailureKind.BAD_REQUEST, response.body)
                }
            }
            // 403 is treated as an exhausted quota and starts the cooldown, so further calls fail
            // early while rateLimit is blocked.
            403 -> {
                rateLimit.triggerCooldown()
                ProviderResult.Failure(FailureKind.QUOTA, response.body)
            }
            429 -> {
                rateLimit.triggerCooldown()
                // This failure carries no body detail, unlike the other statuses.
                ProviderResult.Failure(FailureKind.RATE_LIMITED)
            }
            else -> ProviderResult.Failure(FailureKind.BAD_REQUEST, "HTTP ${response.responseCode}: ${response.body}")
        }
    }

    /**
     * The reader expects data.translations[0].translatedText; any missing level or a non-JSON body
     * throws and becomes PARSE_ERROR.
     */
    private fun parseResponse(body: String): ProviderResult {
        return try {
            val json = JsonParser.parseString(body).asJsonObject
            val data = json.getAsJsonObject("data")
            val translations = data.getAsJsonArray("translations")
            val firstTranslation = translations.get(0).asJsonObject

            val translatedText = firstTranslation.get("translatedText").asString

            // A missing detectedSourceLanguage leaves the detected language null; otherwise its
            // code is mapped back through LanguageManager for this backend.
            val detectedSourceCode = firstTranslation.get("detectedSourceLanguage")?.asString
            val detectedLang = detectedSourceCode?.let {
                LanguageManager.findLanguageFromProviderCode(backend, it)
            }

            ProviderResult.Success(translatedText, detectedLang)
        } catch (e: Exception) {
            ProviderResult.Failure(FailureKind.PARSE_ERROR, e.message)
        }
    }
}
