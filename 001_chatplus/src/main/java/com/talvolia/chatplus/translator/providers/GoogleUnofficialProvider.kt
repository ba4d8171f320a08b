/*
 * Translates chat text through the keyless translate.googleapis.com endpoint. translate checks the
 * object's cooldown, maps the languages to codes, URL-encodes the text into a GET query and sends
 * it through TranslationHttp. parseResponse reads the nested JSON arrays into a Success that
 * carries the detected source language. Any non-200 reply, including 429, starts the cooldown, and
 * while it is blocked calls fail as RATE_LIMITED.
 */
package com.talvolia.chatplus.translator.providers

import com.talvolia.chatplus.ChatPlus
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
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object GoogleUnofficialProvider : TranslationProvider {

    override val backend = TranslationBackend.GOOGLE_UNOFFICIAL
    override val rateLimit = TranslationRateLimit()

    private const val BASE_URL = "https://translate.googleapis.com/translate_a/single"

    /**
     * This endpoint takes no key, so credentials are never consulted.
     */
    override fun hasRequiredCredentials(credentials: TranslatorCredentials): Boolean = true

    override fun translate(text: String, from: Language?, to: Language, credentials: TranslatorCredentials): ProviderResult {
        if (rateLimit.blocked) {
            return ProviderResult.Failure(FailureKind.RATE_LIMITED)
        }

        // With a null from, the auto language is looked up instead, and if it has no code the
        // failure detail is null because it reports from?.name.
        val source = LanguageCodes.sourceCode(from ?: LanguageManager.autoLang, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, from?.name)
        val target = LanguageCodes.targetCode(to, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, to.name)

        val encodedMessage = try {
            URLEncoder.encode(text, StandardCharsets.UTF_8.name())
        } catch (e: Exception) {
            return ProviderResult.Failure(FailureKind.BAD_REQUEST, "Failed to encode message")
        }

        // The text is URL-encoded as UTF-8, so spaces become + and non-ASCII characters become
        // percent escapes.
        val url = buildString {
            append(BASE_URL)
            append("?client=gtx&sl=").append(source).append("&tl=").append(target)
            append("&dt=t&q=").append(encodedMessage)
        }

        val response = TranslationHttp.get(url)

        if (response.responseCode == 0) {
            return ProviderResult.Failure(FailureKind.NETWORK, response.body)
        }

        if (response.responseCode == 429) {
            rateLimit.triggerCooldown()
            return ProviderResult.Failure(FailureKind.RATE_LIMITED)
        }

        // Other failing statuses also start the cooldown and log the raw body before reporting the
        // status number.
        if (response.responseCode != 200) {
            rateLimit.triggerCooldown()
            ChatPlus.LOGGER.error(response.body)
            return ProviderResult.Failure(FailureKind.BAD_REQUEST, "HTTP ${response.responseCode}")
        }

        return parseResponse(response.body, to)
    }

    private fun parseResponse(entity: String, target: Language): ProviderResult {
        return try {
            // Lenient parsing accepts replies that are not strict JSON; a shape mismatch such as a
            // missing index throws and becomes PARSE_ERROR.
            val gson = GsonBuilder().setLenient().create()
            val json: JsonArray = gson.fromJson(entity, JsonArray::class.java)

            // Index 2 holds the detected source language, index 0 the translated segments
            val detectedSource = LanguageManager.findLanguageFromProviderCode(backend, json[2].asString)
            val data = json[0].asJsonArray

            // Each segment's first element is its translated piece, which keeps its own spacing.
            val translatedText = data.joinToString("") { it.asJsonArray[0].asString }
            // For example a reply beginning [[["Hola ","Hello "],["mundo","world"]],null,"en"]
            // yields "Hola mundo" with the language found for code en.
            ProviderResult.Success(translatedText, detectedSource)
        } catch (e: Exception) {
            ChatPlus.LOGGER.error(e)
            ProviderResult.Failure(FailureKind.PARSE_ERROR, e.message)
        }
    }
}
