/*
 * Pairs a household ID with a role string as a kotlinx-serializable value.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class JoinResult(
    val householdId: String,
    val role: String,
)
