/*
 * Carries one household list as a serializable value record; decoding fails unless every field
 * without a default is present.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class HouseholdList(
    val id: String,
    val householdId: String,
    val ownedByUs: Boolean,
    val ownerHousehold: String? = null,
    val kind: String? = null,
    val title: String,
    val createdAt: String,
    val updatedAt: String,
    val openItems: Int,
    val favorite: Boolean = false,
    val icon: String? = null,
)
