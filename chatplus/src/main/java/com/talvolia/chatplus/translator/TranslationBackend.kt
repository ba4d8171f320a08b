package com.talvolia.chatplus.translator

/** The translation services that TranslationProviders maps to a provider each. */
enum class TranslationBackend {
    GOOGLE_UNOFFICIAL,
    GOOGLE_CLOUD,
    DEEPL,
    AZURE,
    LIBRETRANSLATE,
    LINGVA,
    MYMEMORY,
    BAIDU,
}
