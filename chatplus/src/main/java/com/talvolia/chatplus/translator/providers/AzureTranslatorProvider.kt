/*
 * Sends text to the Azure Translator v3.0 REST API and turns each reply into a ProviderResult.
 * translate checks the cooldown and the key, resolves language codes through LanguageCodes, builds
 * the URL and JSON body, posts through TranslationHttp, then branches on the status code. Replies
 * with status 403 or 429 start the cooldown, so later calls fail at once as RATE_LIMITED.
 * parseResponse reads the first translation and any detected source language.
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

object AzureTranslatorProvider : TranslationProvider {

	override val backend = TranslationBackend.AZURE
	override val rateLimit = TranslationRateLimit()

	override fun hasRequiredCredentials(credentials: TranslatorCredentials) = credentials.azureTranslatorKey.isNotBlank()

	override fun translate(text: String, from: Language?, to: Language, credentials: TranslatorCredentials): ProviderResult {
		// This runs before the credential check, so a blocked provider reports RATE_LIMITED even
		// when no key is set.
		if (rateLimit.blocked) return ProviderResult.Failure(FailureKind.RATE_LIMITED)
		if (!hasRequiredCredentials(credentials)) return ProviderResult.Failure(FailureKind.MISSING_CREDENTIALS)

		val targetCode = LanguageCodes.targetCode(to, backend)
			?: return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, to.name)
		// A null source is treated as auto-detection.
		val sourceFrom = from ?: LanguageManager.autoLang
		val sourceCode = LanguageCodes.sourceCode(sourceFrom, backend)
		// A null code is allowed only for auto-detect. In that case the from parameter is left out
		// of the URL.
		if (sourceCode == null && !LanguageCodes.isAutoDetect(sourceFrom)) {
			return ProviderResult.Failure(FailureKind.UNSUPPORTED_LANGUAGE, sourceFrom.name)
		}

		var url = "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&to=$targetCode"
		if (sourceCode != null) url += "&from=$sourceCode"

		// The body is a one-element array, [{"Text": text}], which is why parseResponse reads
		// index 0.
		val payload = Gson().toJson(listOf(mapOf("Text" to text)))
		val headers = mutableMapOf(
			"Ocp-Apim-Subscription-Key" to credentials.azureTranslatorKey
		)
		// A blank region means no region header is sent.
		if (credentials.azureTranslatorRegion.isNotBlank()) {
			headers["Ocp-Apim-Subscription-Region"] = credentials.azureTranslatorRegion
		}

		val response = TranslationHttp.post(url, payload, "application/json", headers)
		// A response code of 0 is treated as a transport failure, and the body is passed on as the
		// detail.
		if (response.responseCode == 0) return ProviderResult.Failure(FailureKind.NETWORK, response.body)

		return when (response.responseCode) {
			200 -> parseResponse(response.body)
			401 -> ProviderResult.Failure(FailureKind.INVALID_KEY, response.body)
			// A 403 is reported as QUOTA and also blocks this provider for the cooldown period.
			403 -> {
				rateLimit.triggerCooldown()
				ProviderResult.Failure(FailureKind.QUOTA, response.body)
			}

			429 -> {
				rateLimit.triggerCooldown()
				ProviderResult.Failure(FailureKind.RATE_LIMITED)
			}

			else -> ProviderResult.Failure(FailureKind.BAD_REQUEST, "HTTP ${response.responseCode}: ${response.body}")
		}
	}

	private fun parseResponse(body: String): ProviderResult {
		return try {
			val root = JsonParser.parseString(body).asJsonArray
			val first = root[0].asJsonObject
			val translation = first.getAsJsonArray("translations")[0].asJsonObject.get("text").asString
			// If detectedLanguage is absent, getAsJsonObject returns null, so the detected
			// language is null.
			val detected = first.getAsJsonObject("detectedLanguage")?.get("language")?.asString
				?.let { LanguageManager.findLanguageFromProviderCode(backend, it) }
			ProviderResult.Success(translation, detected)
		} catch (e: Exception) {
			ProviderResult.Failure(FailureKind.PARSE_ERROR, e.message)
		}
	}
}
