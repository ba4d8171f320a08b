/*
 * Translates chat text through the Baidu translation API. translate checks the cooldown and
 * credentials, maps both languages to Baidu codes, signs the request and sends a GET through
 * TranslationHttp. parseResponse then maps Baidu error codes to FailureKind values or joins the
 * translated segments into a Success. The rateLimit cooldown is the only state kept across calls:
 * an HTTP 429 or a quota error code starts it, and calls then fail fast while it is blocked.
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
import java.security.MessageDigest
import kotlin.random.Random

object BaiduProvider : TranslationProvider {

    override val backend = TranslationBackend.BAIDU
    /**
     * One limiter for the whole object, so a cooldown started by any call blocks every later
     * caller of this provider.
     */
    override val rateLimit = TranslationRateLimit()

    /**
     * Both values feed the signature, so each must be non-blank; whitespace-only values count as
     * missing.
     */
    override fun hasRequiredCredentials(credentials: TranslatorCredentials): Boolean {
        return credentials.baiduAppId.isNotBlank() && credentials.baiduSecretKey.isNotBlank()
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

        if (!hasRequiredCredentials(credentials)) {
            return ProviderResult.Failure(FailureKind.MISSING_CREDENTIALS)
        }

        val target = LanguageCodes.targetCode(to, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, to.name)
        // A null source falls back to LanguageManager.autoLang, which then also needs a Baidu code
        // or the call fails as unsupported.
        val fromLang = from ?: LanguageManager.autoLang
        val source = LanguageCodes.sourceCode(fromLang, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, fromLang.name)

        // Request signature: MD5 of app id + query + salt + secret key
        val salt = Random.nextInt(10000, 99999).toString()
        // The hash covers the raw text, while the URL carries the encoded form; the salt is a
        // number from 10000 to 99998 sent alongside so the server can rebuild the same input.
        val sign = md5(credentials.baiduAppId + text + salt + credentials.baiduSecretKey)

        val encoded = URLEncoder.encode(text, StandardCharsets.UTF_8.name())
        val url = buildString {
            append("https://fanyi-api.baidu.com/api/trans/vip/translate?")
            append("q=").append(encoded)
            append("&from=").append(source)
            append("&to=").append(target)
            append("&appid=").append(credentials.baiduAppId)
            append("&salt=").append(salt)
            append("&sign=").append(sign)
        }

        val response = TranslationHttp.get(url)

        // A code of 0 is treated as getting no HTTP reply, with the body passed on as the failure
        // detail.
        if (response.responseCode == 0) {
            return ProviderResult.Failure(FailureKind.NETWORK, response.body)
        }

        if (response.responseCode == 429) {
            rateLimit.triggerCooldown()
            return ProviderResult.Failure(FailureKind.RATE_LIMITED)
        }

        return parseResponse(response)
    }

    private fun parseResponse(response: TranslationHttp.HttpResponse): ProviderResult {
        return try {
            val root = JsonParser.parseString(response.body).asJsonObject

            // Error codes are read before the HTTP status, so a JSON error body maps to a specific
            // FailureKind whatever the status.
            if (root.has("error_code")) {
                val code = root["error_code"].asString
                // "52000" means success
                if (code != "52000") {
                    return when (code) {
                        "52003", "54001", "58000", "90107" ->
                            ProviderResult.Failure(FailureKind.INVALID_KEY, root["error_msg"]?.asString)
                        "54004", "54005" -> {
                            // Quota codes also start the cooldown, so later calls stop at the
                            // blocked check instead of reaching the API.
                            rateLimit.triggerCooldown()
                            ProviderResult.Failure(FailureKind.QUOTA, root["error_msg"]?.asString)
                        }
                        "58001" -> ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, root["error_msg"]?.asString)
                        "58002" -> ProviderResult.Failure(FailureKind.PROVIDER_DISABLED, root["error_msg"]?.asString)
                        else -> ProviderResult.Failure(FailureKind.BAD_REQUEST, root["error_msg"]?.asString)
                    }
                }
            }

            if (response.responseCode != 200) {
                return ProviderResult.Failure(FailureKind.BAD_REQUEST, "HTTP ${response.responseCode}")
            }

            val transResult = root.getAsJsonArray("trans_result")
            // Segments are joined with single spaces, e.g. dst values "Hello" and "world" give
            // "Hello world"; a missing array or dst throws and ends as PARSE_ERROR below.
            val translatedText = transResult.joinToString(" ") { element ->
                element.asJsonObject["dst"].asString
            }

            val detected = root["from"]?.asString
            val sourceLanguage = detected?.let {
                LanguageManager.findLanguageFromProviderCode(backend, it)
            }

            ProviderResult.Success(translatedText, sourceLanguage)
        } catch (e: Exception) {
            ProviderResult.Failure(FailureKind.PARSE_ERROR, e.message)
        }
    }

    private fun md5(input: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(input.toByteArray(StandardCharsets.UTF_8))
        // Each of the 16 digest bytes becomes two lowercase hex digits, negative bytes included
        // (-1 gives "ff"), so the signature is 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
