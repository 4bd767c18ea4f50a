/*
 * Holds one list's summary as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, householdId, household or title is missing, since only those fields have
 * no defaults.
 */
@Serializable
data class AggregateList(
    val id: String,
    val householdId: String,
    val household: String,
    val ownerHousehold: String? = null,
    val shared: Boolean = false,
    val title: String,
    val kind: String? = null,
    val openItems: Int = 0,
    val canWrite: Boolean = false,
    val favorite: Boolean = false,
    val icon: String? = null,
)
