package com.talvolia.chatplus.translator

/** Why a translation request failed. */
enum class FailureKind {
    /**
     * Declaration order fixes ordinal values, so reordering changes ordinal and compareTo results.
     */
    NETWORK,
    RATE_LIMITED,
    INVALID_KEY,
    QUOTA,
    UNSUPPORTED_LANGUAGE,
    BAD_REQUEST,
    PARSE_ERROR,
    PROVIDER_DISABLED,
    MISSING_CREDENTIALS,
}
