/*
 * Translates text through Baidu's translation API with a signed GET request and turns the JSON
 * reply into a ProviderResult. translate checks in a fixed order (cooldown, credentials, target
 * code, source code), so an early return sends no request. It then builds the MD5 signature and
 * the URL, handles the transport-level statuses and passes everything else to parseResponse. The
 * object's own rateLimit is used by every call and is put into cooldown on HTTP 429 and on the
 * quota error codes.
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
    override val rateLimit = TranslationRateLimit()

    override fun hasRequiredCredentials(credentials: TranslatorCredentials): Boolean {
        return credentials.baiduAppId.isNotBlank() && credentials.baiduSecretKey.isNotBlank()
    }

    override fun translate(text: String, from: Language?, to: Language, credentials: TranslatorCredentials): ProviderResult {
        // While this provider's rateLimit reports blocked, the call fails at once without a
        // request; each provider object holds its own instance.
        if (rateLimit.blocked) return ProviderResult.Failure(FailureKind.RATE_LIMITED)
        if (!hasRequiredCredentials(credentials)) return ProviderResult.Failure(FailureKind.MISSING_CREDENTIALS)

        val toCode = LanguageCodes.targetCode(to, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, to.name)

        // Unlike the DeepL and Google Cloud providers, a null source code fails even for the auto
        // language, so auto-detection only works if LanguageCodes maps it for Baidu.
        val fromLang = from ?: LanguageManager.autoLang
        val fromCode = LanguageCodes.sourceCode(fromLang, backend)
            ?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, fromLang.name)

        // Signature: MD5(appId + text + salt + secretKey)
        val salt = Random.nextInt(10000, 99999).toString()
        // The raw, unencoded text is signed, and the same salt string must also go into the URL or
        // the signature will not match. Because nextInt's upper bound is exclusive, the salt runs
        // from 10000 to 99998.
        val signInput = "${credentials.baiduAppId}$text$salt${credentials.baiduSecretKey}"
        val sign = md5(signInput)

        // Only the text is URL-encoded; the codes, app id, salt and hex sign are inserted as they
        // are.
        val encodedText = URLEncoder.encode(text, StandardCharsets.UTF_8.name())
        val url = "https://fanyi-api.baidu.com/api/trans/vip/translate?" +
            "q=$encodedText&from=$fromCode&to=$toCode" +
            "&appid=${credentials.baiduAppId}&salt=$salt&sign=$sign"

        val response = TranslationHttp.get(url)

        // A response code of 0 is treated as no HTTP reply, and the body is passed on as the
        // failure detail.
        if (response.responseCode == 0) return ProviderResult.Failure(FailureKind.NETWORK, response.body)
        if (response.responseCode == 429) {
            rateLimit.triggerCooldown()
            return ProviderResult.Failure(FailureKind.RATE_LIMITED)
        }

        return parseResponse(response)
    }

    /**
     * Any exception ends as PARSE_ERROR, so a non-JSON body, a missing trans_result or a missing
     * dst never escapes translate.
     */
    private fun parseResponse(response: TranslationHttp.HttpResponse): ProviderResult {
        try {
            val json = JsonParser.parseString(response.body).asJsonObject

            // Errors are reported through an error_code field, checked before the HTTP status
            if (json.has("error_code")) {
                val errorCode = json.get("error_code").asString
                // 52000 means no error, so parsing continues with trans_result
                if (errorCode != "52000") {
                    // Each listed code maps to a failure kind with error_msg as the detail; only
                    // 54004 and 54005 also start the cooldown, and unlisted codes become
                    // BAD_REQUEST.
                    return when (errorCode) {
                        "52003", "58000", "54001", "90107" -> ProviderResult.Failure(FailureKind.INVALID_KEY, json.get("error_msg")?.asString)
                        "54004", "54005" -> {
                            rateLimit.triggerCooldown()
                            ProviderResult.Failure(FailureKind.QUOTA, json.get("error_msg")?.asString)
                        }
                        "58001" -> ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, json.get("error_msg")?.asString)
                        "58002" -> ProviderResult.Failure(FailureKind.PROVIDER_DISABLED, json.get("error_msg")?.asString)
                        else -> ProviderResult.Failure(FailureKind.BAD_REQUEST, json.get("error_msg")?.asString)
                    }
                }
            }

            // With no error_code, or with 52000, only status 200 is parsed; any other status gives
            // BAD_REQUEST with "HTTP <code>".
            if (response.responseCode == 200) {
                val transResult = json.getAsJsonArray("trans_result")
                // Baidu returns an array: join all segments
                val translatedText = transResult.joinToString(" ") { it.asJsonObject.get("dst").asString }

                val detectedBaiduCode = json.get("from")?.asString
                val detectedLang = detectedBaiduCode?.let { LanguageManager.findLanguageFromProviderCode(backend, it) }

                return ProviderResult.Success(translatedText, detectedLang)
            }

            return ProviderResult.Failure(FailureKind.BAD_REQUEST, "HTTP ${response.responseCode}")
        } catch (e: Exception) {
            return ProviderResult.Failure(FailureKind.PARSE_ERROR, e.message)
        }
    }

    /**
     * Writes each digest byte as two lowercase hex digits, so a negative byte such as -1 becomes
     * "ff" and the 16-byte MD5 digest becomes a 32-character string.
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
