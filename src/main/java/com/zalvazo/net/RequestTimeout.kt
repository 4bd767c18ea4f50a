package com.zalvazo.net

/**
 * Per-request timeout override.
 *
 * [STANDARD] — default client-level timeouts.
 *
 * [INGESTION] — extended timeouts for long-running transfers.
 */
enum class RequestTimeout {
    STANDARD,
    INGESTION
}
