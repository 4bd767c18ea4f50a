package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A subject row's thread id, as returned by the lists read and by the bind response.
 */
@Serializable
data class SubjectThreadRow(
    val threadId: String? = null,
)
