/*
 * Translates text through a Lingva instance, calling the REST path endpoint first and the GraphQL
 * endpoint only when REST ends in a parse or bad-request failure. translate checks the shared rate
 * limit and the base URL, maps both languages to backend codes, and builds the REST URL from a
 * normalized base and the percent-encoded text. The parsers accept several JSON shapes and return
 * ProviderResult values; any exception thrown while reading JSON becomes a PARSE_ERROR failure.
 * When both endpoints fail, preferMoreSpecificFailure decides which failure reaches the caller.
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
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets

object LingvaProvider : TranslationProvider {

    override val backend = TranslationBackend.LINGVA
    /**
     * State kept on this singleton lasts across calls; translate reads blocked before any other
     * check, and only a REST 429 triggers the cooldown.
     */
    override val rateLimit = TranslationRateLimit()

    /**
     * ${'$'} puts a literal dollar sign into the raw string, so the variables read as $source,
     * $target and $query; the selected fields match the paths read by parseGraphQlTranslation.
     */
    private val graphqlQuery =
        """
        query(${'$'}source: String, ${'$'}target: String, ${'$'}query: String!) {
            translation(source: ${'$'}source, target: ${'$'}target, query: ${'$'}query) {
                target { text }
                source { detected { code } }
            }
        }
        """.trimIndent()

    /**
     * Used only to serialize the GraphQL request body; responses are read with JsonParser.
     */
    private val gson = GsonBuilder().setLenient().create()

    private val requestHeaders: Map<String, String> = mapOf(
        "Accept" to "application/json",
        "User-Agent" to "ChatPlus",
    )

    /**
     * The base URL is the only required credential, and a blank value counts as missing.
     */
    override fun hasRequiredCredentials(credentials: TranslatorCredentials): Boolean {
        return credentials.lingvaBaseUrl.isNotBlank()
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
        // The target code is resolved before the source, and the failure detail carries the name
        // of the unmapped language.
        val target = LanguageCodes.targetCode(to, backend) ?: return ProviderResult.Failure(
            FailureKind.UNSUPPORTED_LANGUAGE,
            to.name
        )
        // A null source means auto-detection, so autoLang must also map to a source code for the
        // backend.
        val sourceLang = from ?: LanguageManager.autoLang
        val source = LanguageCodes.sourceCode(sourceLang, backend) ?: return ProviderResult.Failure(
            FailureKind.UNSUPPORTED_LANGUAGE,
            sourceLang.name
        )
        val baseUrl = normalizeBaseUrl(credentials.lingvaBaseUrl)
        val encoded = encodePathSegment(text)
        val url = "$baseUrl/api/v1/$source/$target/$encoded"
        val response = TranslationHttp.get(url, requestHeaders)
        // A response code of 0 stands for a transport failure, and the body then holds the error
        // detail.
        if (response.responseCode == 0) {
            return ProviderResult.Failure(FailureKind.NETWORK, response.body)
        }
        if (response.responseCode == 429) {
            rateLimit.triggerCooldown()
            return ProviderResult.Failure(FailureKind.RATE_LIMITED)
        }
        // Non-200 statuses other than 429 are still parsed, so an error field in the body can
        // become the failure detail.
        val restResult = parseApiJson(response.body, response.responseCode)
        if (restResult is ProviderResult.Success) {
            return restResult
        }
        // NETWORK and every other kind are returned as they are; only PARSE_ERROR and BAD_REQUEST
        // go on to GraphQL.
        if (restResult is ProviderResult.Failure &&
            restResult.kind != FailureKind.PARSE_ERROR &&
            restResult.kind != FailureKind.BAD_REQUEST
        ) {
            return restResult
        }

        // The REST endpoint failed to yield a translation; fall back to the GraphQL endpoint
        val graphQlResult = translateGraphQl(baseUrl, source, target, text)
        if (graphQlResult is ProviderResult.Success) {
            return graphQlResult
        }
        return preferMoreSpecificFailure(restResult, graphQlResult)
    }

    /**
     * The REST failure wins unless it is the PARSE_ERROR "Missing translation field" from
     * parseLingvaObject. In that case it becomes a BAD_REQUEST with the instance-unavailable
     * message, and the GraphQL detail is appended when there is one.
     */
    private fun preferMoreSpecificFailure(rest: ProviderResult, graphQl: ProviderResult): ProviderResult {
        if (rest !is ProviderResult.Failure || rest.kind != FailureKind.PARSE_ERROR) {
            return rest
        }
        val detail = rest.detail ?: return rest
        if (!detail.contains("Missing translation", ignoreCase = true)) {
            return rest
        }
        return if (graphQl is ProviderResult.Failure && graphQl.detail != null) {
            ProviderResult.Failure(
                FailureKind.BAD_REQUEST,
                "$INSTANCE_UNAVAILABLE_DETAIL GraphQL: ${graphQl.detail}"
            )
        } else {
            ProviderResult.Failure(FailureKind.BAD_REQUEST, INSTANCE_UNAVAILABLE_DETAIL)
        }
    }

    private fun translateGraphQl(
        baseUrl: String,
        source: String,
        target: String,
        text: String,
    ): ProviderResult {
        // The text travels unencoded inside the JSON variables, unlike the REST call, which places
        // it in the path.
        val body = gson.toJson(
            mapOf(
                "query" to graphqlQuery,
                "variables" to mapOf(
                    "source" to source,
                    "target" to target,
                    "query" to text,
                ),
            )
        )
        val url = "$baseUrl/api/graphql"
        val response = TranslationHttp.post(url, body, "application/json", requestHeaders)
        if (response.responseCode == 0) {
            return ProviderResult.Failure(FailureKind.NETWORK, response.body)
        }
        // Every non-200 status, including 429, becomes a BAD_REQUEST that names the code and does
        // not trigger the rate-limit cooldown.
        if (response.responseCode != 200) {
            return ProviderResult.Failure(FailureKind.BAD_REQUEST, "GraphQL HTTP ${response.responseCode}")
        }
        return parseGraphQlJson(response.body)
    }

    private fun parseApiJson(body: String, httpCode: Int): ProviderResult {
        val jsonBody = prepareJsonBody(body)
            ?: return ProviderResult.Failure(
                FailureKind.PARSE_ERROR,
                "Instance did not return JSON (wrong URL or instance offline?)"
            )
        return try {
            // asJsonObject throws on a top-level array, and the catch below turns that into a
            // PARSE_ERROR carrying the exception message.
            val json = JsonParser.parseString(jsonBody).asJsonObject
            parseLingvaObject(json, httpCode)
        } catch (e: Exception) {
            ProviderResult.Failure(FailureKind.PARSE_ERROR, e.message)
        }
    }

    private fun parseGraphQlJson(body: String): ProviderResult {
        val jsonBody = prepareJsonBody(body)
            ?: return ProviderResult.Failure(FailureKind.PARSE_ERROR, "GraphQL response not JSON")
        return try {
            val root = JsonParser.parseString(jsonBody).asJsonObject
            // Only the first GraphQL error message is used; the return inside let leaves the whole
            // function.
            root.getAsJsonArray("errors")?.firstOrNull()?.asJsonObject?.get("message")?.asString?.let { message ->
                return ProviderResult.Failure(FailureKind.BAD_REQUEST, message)
            }
            // An empty data array is reported as the scraper being unavailable (BAD_REQUEST),
            // while any other array or non-object value is a PARSE_ERROR.
            when (val data = root.get("data")) {
                null -> ProviderResult.Failure(FailureKind.BAD_REQUEST, "GraphQL response missing data")
                is JsonNull -> ProviderResult.Failure(FailureKind.BAD_REQUEST, "GraphQL returned null data")
                is JsonArray -> if (data.isEmpty) {
                    ProviderResult.Failure(FailureKind.BAD_REQUEST, "empty data array (scraper unavailable)")
                } else {
                    ProviderResult.Failure(FailureKind.PARSE_ERROR, "unexpected GraphQL data array")
                }

                is JsonObject -> parseGraphQlTranslation(data)
                else -> ProviderResult.Failure(FailureKind.PARSE_ERROR, "unexpected GraphQL data type")
            }
        } catch (e: Exception) {
            ProviderResult.Failure(FailureKind.PARSE_ERROR, e.message)
        }
    }

    private fun parseGraphQlTranslation(data: JsonObject): ProviderResult {
        val translation = data.getAsJsonObject("translation")
            ?: return ProviderResult.Failure(FailureKind.BAD_REQUEST, "GraphQL response missing translation")
        val translated = translation.getAsJsonObject("target")?.get("text")?.asString
            ?: return ProviderResult.Failure(FailureKind.BAD_REQUEST, "GraphQL response missing target text")
        // The safe cast tolerates a detected field that is null or a primitive, leaving the
        // detected language null.
        val detectedCode = (translation.getAsJsonObject("source")
            ?.get("detected") as? JsonObject)
            ?.get("code")
            ?.asString
        // A code the language manager does not recognize leaves the detected language null without
        // failing the translation.
        val detected = detectedCode?.let { LanguageManager.findLanguageFromProviderCode(backend, it) }
        return ProviderResult.Success(translated, detected)
    }

    private fun parseLingvaObject(json: JsonObject, httpCode: Int): ProviderResult {
        // A broken data field is checked before the error field, so its message takes precedence.
        failureForBrokenData(json)?.let { return it }

        // A non-string error value is reported as its JSON text.
        json.get("error")?.takeIf { !it.isJsonNull }?.let { error ->
            return ProviderResult.Failure(FailureKind.BAD_REQUEST, readJsonString(error))
        }

        if (json.has("languages")) {
            return ProviderResult.Failure(
                FailureKind.BAD_REQUEST,
                "Lingva returned a language list instead of a translation; set instance URL to the site root (e.g. https://lingva.ml)"
            )
        }

        if (json.has("audio")) {
            return ProviderResult.Failure(FailureKind.BAD_REQUEST, "Lingva returned audio data instead of a translation")
        }

        // Only the key names are logged, never the response values.
        val translated = readTranslationText(json) ?: run {
            ChatPlus.LOGGER.debug("Lingva REST response without translation (HTTP {}): {}", httpCode, previewBody(json))
            return ProviderResult.Failure(FailureKind.PARSE_ERROR, "Missing translation field")
        }

        val detected = resolveDetectedLanguage(json)
        // A translation found under a non-200 status is still a BAD_REQUEST, which lets translate
        // fall back to GraphQL.
        return if (httpCode == 200) {
            ProviderResult.Success(translated, detected)
        } else {
            ProviderResult.Failure(FailureKind.BAD_REQUEST, "HTTP $httpCode")
        }
    }

    /**
     * Returns null when data is absent, an object or a non-empty array, so the later checks still
     * run.
     */
    private fun failureForBrokenData(json: JsonObject): ProviderResult.Failure? {
        val data = json.get("data") ?: return null
        return when {
            data.isJsonArray && data.asJsonArray.isEmpty() ->
                ProviderResult.Failure(FailureKind.BAD_REQUEST, "empty data array (instance scraper unavailable)")
            data.isJsonNull -> ProviderResult.Failure(FailureKind.BAD_REQUEST, "null data field")
            else -> null
        }
    }

    /**
     * The first non-blank candidate wins; for {"translation": "", "result": "Hallo"} the blank
     * translation yields null and "Hallo" is returned.
     */
    private fun readTranslationText(json: JsonObject): String? {
        readTranslationElement(json.get("translation"))?.let { return it }
        readTranslationElement(json.get("result"))?.let { return it }
        json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.let { data ->
            readTranslationElement(data.get("translation"))?.let { return it }
            readTranslationElement(data.get("target"))?.let { return it }
        }
        readTranslationElement(json.get("translatedText"))?.let { return it }
        readTranslationElement(json.get("text"))?.let { return it }
        readTranslationElement(json.getAsJsonObject("target")?.get("text"))?.let { return it }
        return null
    }

    private fun readTranslationElement(element: JsonElement?): String? {
        if (element == null || element.isJsonNull) return null
        return when {
            element.isJsonPrimitive -> element.asString.takeIf { it.isNotBlank() }
            // Array parts are joined with spaces through partText; ["Hal", {"text": "lo"}] becomes
            // "Hal lo", and nested arrays contribute empty strings.
            element.isJsonArray -> element.asJsonArray.joinToString(" ") { partText(it) }.trim().takeIf { it.isNotBlank() }
            element.isJsonObject -> {
                val obj = element.asJsonObject
                // An object is searched for text first and then translation, recursing into
                // whatever shape it finds.
                readTranslationElement(obj.get("text")) ?: readTranslationElement(obj.get("translation"))
            }
            else -> null
        }
    }

    private fun readJsonString(element: JsonElement): String {
        return if (element.isJsonPrimitive) element.asString else element.toString()
    }

    private fun resolveDetectedLanguage(json: JsonObject): Language? {
        val info = json.getAsJsonObject("info") ?: return null
        // detectedSource may be a plain code or an object holding a code, while detected is read
        // only as an object.
        val detected = info.get("detectedSource")
            ?: info.getAsJsonObject("detected")
            ?: return null
        val code = when {
            detected.isJsonPrimitive -> detected.asString
            detected.isJsonObject -> detected.asJsonObject.get("code")?.asString
            else -> null
        } ?: return null
        return LanguageManager.findLanguageFromProviderCode(backend, code)
    }

    private fun previewBody(json: JsonObject): String {
        val keys = json.keySet().joinToString(", ")
        return "keys=[$keys]"
    }

    /**
     * Returns null when the body is not JSON, which lets callers report a wrong URL or an offline
     * instance instead of a parser exception.
     */
    private fun prepareJsonBody(body: String): String? {
        var trimmed = body.trim()
        // Strip the anti-JSON-hijacking prefix line if present
        if (trimmed.startsWith(")]}'")) {
            // Everything up to the first newline is dropped; a prefix with no newline leaves an
            // empty string, which then fails the JSON check.
            trimmed = trimmed.substringAfter('\n', "").trim()
        }
        if (!looksLikeJson(trimmed)) {
            return null
        }
        return trimmed
    }

    private fun looksLikeJson(body: String): Boolean {
        val trimmed = body.trimStart()
        // Only the first character is checked, so a body that passes can still fail to parse
        // later.
        return trimmed.startsWith("{") || trimmed.startsWith("[")
    }

    private fun normalizeBaseUrl(raw: String): String {
        var base = raw.trim().trimEnd('/')
        base = base.replace(Regex("/api/v1/(languages|translate|audio)$"), "")
        base = base.removeSuffix("/api/v1")
        return base.trimEnd('/')
    }

    // Percent-encodes every UTF-8 byte except unreserved URI characters
    private fun encodePathSegment(value: String): String {
        val sb = StringBuilder(value.length)
        // Multi-byte characters are encoded byte by byte: "é" is C3 A9 in UTF-8 and becomes
        // "%C3%A9", and a space becomes "%20".
        for (b in value.toByteArray(StandardCharsets.UTF_8)) {
            // Masking turns the signed byte into 0..255, so non-ASCII bytes format as two hex
            // digits instead of negative numbers.
            val c = b.toInt() and 0xFF
            when {
                c in 'a'.code..'z'.code ||
                    c in 'A'.code..'Z'.code ||
                    c in '0'.code..'9'.code ||
                    c == '-'.code ||
                    c == '_'.code ||
                    c == '.'.code ||
                    c == '~'.code -> sb.append(c.toChar())

                else -> sb.append(String.format("%%%02X", c))
            }
        }
        return sb.toString()
    }

    /**
     * Unsupported parts become empty strings instead of failing, so a mixed array still yields
     * whatever text it holds.
     */
    private fun partText(part: JsonElement): String {
        return when {
            part.isJsonPrimitive -> part.asString
            part.isJsonObject -> part.asJsonObject.get("text")?.asString ?: ""
            else -> ""
        }
    }

    /**
     * Used by both branches of preferMoreSpecificFailure, once alone and once followed by the
     * GraphQL detail.
     */
    private const val INSTANCE_UNAVAILABLE_DETAIL =
        "Lingva could not translate (instance down or Google scraper blocked). Try another mirror URL or a different translation service."
}
