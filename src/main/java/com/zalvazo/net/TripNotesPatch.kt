/*
 * Patch body for notes; the field has no default, so it must be present, though it may be null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class TripNotesPatch(
    val notes: String?,
)
