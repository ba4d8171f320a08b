/*
 * Looks up the provider object for a translation backend in a fixed table of eight entries.
 * Lookups fall back to GoogleUnofficialProvider whenever a backend has no entry.
 */
package com.talvolia.chatplus.translator

import com.talvolia.chatplus.translator.providers.AzureTranslatorProvider
import com.talvolia.chatplus.translator.providers.BaiduProvider
import com.talvolia.chatplus.translator.providers.DeepLProvider
import com.talvolia.chatplus.translator.providers.GoogleCloudProvider
import com.talvolia.chatplus.translator.providers.GoogleUnofficialProvider
import com.talvolia.chatplus.translator.providers.LibreTranslateProvider
import com.talvolia.chatplus.translator.providers.LingvaProvider
import com.talvolia.chatplus.translator.providers.MyMemoryProvider

object TranslationProviders {

	private val providers: Map<TranslationBackend, TranslationProvider> = mapOf(
		TranslationBackend.GOOGLE_UNOFFICIAL to GoogleUnofficialProvider,
		TranslationBackend.GOOGLE_CLOUD to GoogleCloudProvider,
		TranslationBackend.DEEPL to DeepLProvider,
		TranslationBackend.AZURE to AzureTranslatorProvider,
		TranslationBackend.LIBRETRANSLATE to LibreTranslateProvider,
		TranslationBackend.LINGVA to LingvaProvider,
		TranslationBackend.MYMEMORY to MyMemoryProvider,
		TranslationBackend.BAIDU to BaiduProvider,
	)

	/**
	 * The operator form lets callers write TranslationProviders[backend], and the result is never
	 * null.
	 */
	operator fun get(backend: TranslationBackend): TranslationProvider {
		// A backend missing from the table quietly routes to the unofficial Google provider
		// instead of failing.
		return providers[backend] ?: GoogleUnofficialProvider
	}
}
