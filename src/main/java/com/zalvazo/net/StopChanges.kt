package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Partial stop edit payload. */
@Serializable
data class StopChanges(
    val isOptional: Boolean? = null,
    val notes: String? = null,
)
