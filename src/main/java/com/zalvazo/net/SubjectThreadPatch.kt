package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Request body for binding an assistant thread onto a subject row.
 */
@Serializable
data class SubjectThreadPatch(
    val threadId: String?,
)
