/*
 * Holds one serializable feedback report and reads its raw kind and status strings as enum values.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackReport(
    val id: String,
    val kind: String,
    val body: String? = null,
    val status: String? = null,  // FeedbackStatus wire
    val attachments: List<String> = emptyList(),
    val createdAt: String? = null,
) {
    /**
     * Any kind other than "feature" reads as BUG.
     */
    val kindValue: FeedbackKind get() = if (kind == "feature") FeedbackKind.FEATURE else FeedbackKind.BUG
    val statusValue: FeedbackStatus get() = FeedbackStatus.of(status)
}
