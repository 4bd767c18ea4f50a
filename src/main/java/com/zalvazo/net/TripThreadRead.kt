/*
 * Serializable wrapper that holds one SubjectThreadRow under the serialized key trip.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class TripThreadRead(
    val trip: SubjectThreadRow,
)
