/*
 * Translates text through the MyMemory GET endpoint, which needs no key. translate resolves
 * language codes, builds the URL and maps the HTTP status to a result; only 200 replies reach
 * parseResponse. The shared rateLimit is checked first and put into cooldown on HTTP 429 or a
 * quota reply, so later calls fail as RATE_LIMITED without a request while it stays blocked. Any
 * exception while reading the JSON becomes PARSE_ERROR.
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * MyMemory Translation API — no API key required.
 * An optional registered email is sent as the de= parameter.
 */
object MyMemoryProvider : TranslationProvider {
    override val backend = TranslationBackend.MYMEMORY

    override val rateLimit = TranslationRateLimit()

    override fun hasRequiredCredentials(credentials: TranslatorCredentials) = true

    override fun translate(text: String, from: Language?, to: Language, credentials: TranslatorCredentials): ProviderResult {
        // Checked before any code lookup or request, so a cooldown set by an earlier 429 or quota
        // reply short-circuits the call.
        if (rateLimit.blocked) return ProviderResult.Failure(FailureKind.RATE_LIMITED)

        val target = LanguageCodes.targetCode(to, backend) ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, to.name)
        // A null source falls back to the auto language, which must still map to a MyMemory source
        // code.
        val fromLang = from ?: LanguageManager.autoLang
        val source = LanguageCodes.sourceCode(fromLang, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, fromLang.name)

        val q = URLEncoder.encode(text, StandardCharsets.UTF_8.name())
        // Encoding the whole pair also escapes the pipe, so codes en and de are sent as en%7Cde.
        val langPair = URLEncoder.encode("$source|$target", StandardCharsets.UTF_8.name())

        val urlBuilder = StringBuilder("https://api.mymemory.translated.net/get?q=$q&langpair=$langPair")
        // A blank email leaves the de parameter out entirely.
        if (credentials.myMemoryEmail.isNotBlank()) {
            urlBuilder.append("&de=").append(URLEncoder.encode(credentials.myMemoryEmail, StandardCharsets.UTF_8.name()))
        }

        val resp = TranslationHttp.get(urlBuilder.toString())
        // Code 0 is reported as NETWORK with the body as detail, and any status other than 0, 200
        // or 429 becomes BAD_REQUEST.
        when (resp.responseCode) {
            0 -> return ProviderResult.Failure(FailureKind.NETWORK, resp.body)
            429 -> {
                rateLimit.triggerCooldown()
                return ProviderResult.Failure(FailureKind.RATE_LIMITED)
            }
            200 -> { /* fall through to parse */ }
            else -> return ProviderResult.Failure(FailureKind.BAD_REQUEST, "HTTP ${resp.responseCode}: ${resp.body}")
        }

        return parseResponse(resp.body)
    }

    private fun parseResponse(responseString: String): ProviderResult {
        return try {
            val root = JsonParser.parseString(responseString).asJsonObject
            val responseData = root.getAsJsonObject("responseData")
            val translatedText = responseData.get("translatedText").asString

            // quotaFinished can be a JSON bool or a string "true"
            val quotaFinishedEl = root.get("quotaFinished")
            // Gson reads a string primitive "true" as true, and a missing, null or non-primitive
            // value counts as false.
            val quotaFinished = quotaFinishedEl?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

            // responseStatus can be JSON number 200 or string "200"
            val statusOk = responseStatusOk(root)

            // A bad status alone is QUOTA only when the text carries the quota message, so status
            // "403" with other text gives BAD_REQUEST.
            if (quotaFinished || !statusOk) {
                val isQuota = translatedText.contains("YOU USED ALL AVAILABLE", ignoreCase = true)
                if (quotaFinished || isQuota) {
                    rateLimit.triggerCooldown()
                    return ProviderResult.Failure(FailureKind.QUOTA, translatedText)
                }
                return ProviderResult.Failure(FailureKind.BAD_REQUEST, translatedText)
            }

            // The detected language prefers responseData.detectedLanguage and then the first
            // match's source, and an unknown code still yields a success with a null language.
            val detectedFromResponse = responseData.get("detectedLanguage")?.takeIf { !it.isJsonNull }?.asString
            val matchSource = root.get("matches")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.takeIf { it.size() > 0 }
                ?.get(0)?.asJsonObject?.get("source")?.asString
            val detectedRaw = detectedFromResponse ?: matchSource
            val detectedLang = detectedRaw?.let { LanguageManager.findLanguageFromProviderCode(backend, it) }
            ProviderResult.Success(translatedText, detectedLang)
        } catch (e: Exception) {
            ProviderResult.Failure(FailureKind.PARSE_ERROR, e.message)
        }
    }

    private fun responseStatusOk(root: JsonObject): Boolean {
        // A missing or JSON null status counts as OK, while an object or array status does not.
        if (!root.has("responseStatus")) return true
        val el = root.get("responseStatus")
        if (el.isJsonNull) return true
        return when {
            el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asInt == 200
            el.isJsonPrimitive -> el.asString == "200"
            else -> false
        }
    }
}
