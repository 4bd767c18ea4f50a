package com.zalvazo.net

import kotlinx.serialization.Serializable

// The reply to `GET /me/feedback`: everything the signed-in user has filed.
// A missing list decodes as an empty one.
@Serializable
data class FeedbackHistory(
    val reports: List<FeedbackReport> = emptyList(),
)
