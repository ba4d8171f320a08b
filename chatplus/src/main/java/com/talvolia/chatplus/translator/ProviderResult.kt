package com.talvolia.chatplus.translator

sealed class ProviderResult {
    /** [detected] is the source language the service reports, when it reports one. */
    data class Success(val text: String, val detected: Language?) : ProviderResult()

    data class Failure(val kind: FailureKind, val detail: String? = null) : ProviderResult()
}
