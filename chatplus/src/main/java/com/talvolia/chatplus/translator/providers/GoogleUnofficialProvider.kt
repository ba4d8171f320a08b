/*
 * Translates text with a single GET request to a fixed public translate endpoint and needs no
 * credentials. `translate` first checks the cooldown, then maps the source and target languages to
 * this backend's codes and URL-encodes the text into the query string. It turns the status code
 * into a result: 0 counts as a network failure, and any other non-200 status starts the cooldown.
 * A 200 body is read as a JSON array, giving the joined translation and the detected source
 * language. Because the provider is an object, its one `rateLimit` is shared by every call.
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

    private const val BASE_URL = "https://translate.googleapis.com/translate_a/single"

    override val backend = TranslationBackend.GOOGLE_UNOFFICIAL
    override val rateLimit = TranslationRateLimit()

    override fun hasRequiredCredentials(credentials: TranslatorCredentials): Boolean = true

    override fun translate(
        text: String,
        from: Language?,
        to: Language,
        credentials: TranslatorCredentials,
    ): ProviderResult {
        if (rateLimit.blocked) {
            return ProviderResult.Failure(FailureKind.RATE_LIMITED)
        }

        // A null `from` falls back to the auto language, so a failure here reports a null name.
        val sourceCode = LanguageCodes.sourceCode(from ?: LanguageManager.autoLang, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, from?.name)
        val targetCode = LanguageCodes.targetCode(to, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, to.name)

        val encodedMessage = try {
            // Spaces are encoded as '+', which query parsing reads back as spaces, so "hi there"
            // becomes "hi+there".
            URLEncoder.encode(text, StandardCharsets.UTF_8.name())
        } catch (e: Exception) {
            return ProviderResult.Failure(FailureKind.BAD_REQUEST, "Failed to encode message")
        }

        // The language codes go into the URL without encoding, as returned by `LanguageCodes`.
        val url = "$BASE_URL?client=gtx&sl=$sourceCode&tl=$targetCode&dt=t&q=$encodedMessage"
        val response = TranslationHttp.get(url)

        // No cooldown is started for this case, unlike 429 and the other non-200 codes below.
        if (response.responseCode == 0) {
            return ProviderResult.Failure(FailureKind.NETWORK, response.body)
        }
        if (response.responseCode == 429) {
            rateLimit.triggerCooldown()
            return ProviderResult.Failure(FailureKind.RATE_LIMITED)
        }
        // Any status other than 0 and 200, such as 400 or 503, also starts the cooldown, so later
        // calls return RATE_LIMITED while `blocked` holds.
        if (response.responseCode != 200) {
            rateLimit.triggerCooldown()
            ChatPlus.LOGGER.error(response.body)
            return ProviderResult.Failure(FailureKind.BAD_REQUEST, "HTTP ${response.responseCode}")
        }

        return parseResponse(response.body, to)
    }

    private fun parseResponse(entity: String, target: Language): ProviderResult {
        return try {
            // Lenient parsing lets Gson accept a body that is not strictly valid JSON.
            val gson = GsonBuilder().setLenient().create()
            val json = gson.fromJson(entity, JsonArray::class.java)
            // index 2 holds the detected source language, index 0 the translated segments
            val langCode = json[2].asString
            val detectedSource = LanguageManager.findLanguageFromProviderCode(backend, langCode)
            val segments = json[0].asJsonArray
            // Each segment's element 0 is its translated text, which keeps its own spacing, so
            // [["Hallo. ","Hello. "],["Welt","World"]] gives "Hallo. Welt".
            val translated = segments.joinToString("") { it.asJsonArray[0].asString }
            ProviderResult.Success(translated, detectedSource)
        } catch (e: Exception) {
            ChatPlus.LOGGER.error(e)
            ProviderResult.Failure(FailureKind.PARSE_ERROR, e.message)
        }
    }
}
