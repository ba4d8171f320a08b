package com.talvolia.chatplus.translator

/**
 * Per-backend language code mapping. Some backends spell certain languages differently from
 * [Language.googleCode], so those backends get a small map holding only the codes that differ.
 */
object LanguageCodes {
    /**
     * Keys are Language.googleCode values. Codes missing here fall through to the default in
     * targetCode.
     */
    private val targetOverrides: Map<TranslationBackend, Map<String, String>> = mapOf(
        TranslationBackend.DEEPL to mapOf("zh-CN" to "ZH-HANS", "zh-TW" to "ZH-HANT", "no" to "NB"),
        TranslationBackend.AZURE to mapOf(
            "zh-CN" to "zh-Hans", "zh-TW" to "zh-Hant", "no" to "nb", "tl" to "fil"
        ),
        TranslationBackend.LIBRETRANSLATE to mapOf("zh-CN" to "zh-Hans", "zh-TW" to "zh-Hant", "no" to "nb"),
        TranslationBackend.LINGVA to mapOf("zh-CN" to "zh", "zh-TW" to "zh_HANT", "he" to "iw", "jv" to "jw"),
    )

    /**
     * Checked before targetCode, so DeepL "zh-TW" becomes "ZH" as a source but "ZH-HANT" as a
     * target.
     */
    private val sourceOverrides: Map<TranslationBackend, Map<String, String>> = mapOf(
        TranslationBackend.DEEPL to mapOf("zh-CN" to "ZH", "zh-TW" to "ZH", "no" to "NB"),
        TranslationBackend.LINGVA to mapOf("zh-TW" to "zh"),
    )

    /** `true` for the "Auto Detect" sentinel language. */
    fun isAutoDetect(language: Language): Boolean = language.googleCode == "auto"

    /**
     * Code to send for this backend as the **source** of a request, or null when the backend has
     * no auto-detect source code (Azure, DeepL, Google Cloud).
     */
    fun sourceCode(language: Language, backend: TranslationBackend): String? {
        if (isAutoDetect(language)) {
            // This when has no else branch, so adding a backend fails to compile until it is
            // handled here.
            return when (backend) {
                TranslationBackend.AZURE -> null
                TranslationBackend.DEEPL -> null
                TranslationBackend.BAIDU -> "auto"
                TranslationBackend.LIBRETRANSLATE -> "auto"
                TranslationBackend.MYMEMORY -> "autodetect"
                TranslationBackend.GOOGLE_CLOUD -> null
                TranslationBackend.GOOGLE_UNOFFICIAL -> "auto"
                TranslationBackend.LINGVA -> "auto"
            }
        }
        return sourceOverrides[backend]?.get(language.googleCode) ?: targetCode(language, backend)
    }

    /** Code to send for this backend as the **target** of a request, or null if there is no concrete target. */
    fun targetCode(language: Language, backend: TranslationBackend): String? {
        if (isAutoDetect(language)) return null
        // Overrides come before the DeepL uppercasing, so "zh-CN" becomes "ZH-HANS" rather than
        // "ZH-CN".
        targetOverrides[backend]?.get(language.googleCode)?.let { return it }
        return when (backend) {
            TranslationBackend.DEEPL -> language.googleCode.uppercase()
            TranslationBackend.BAIDU -> language.baiduCode
            else -> language.googleCode
        }
    }
}
