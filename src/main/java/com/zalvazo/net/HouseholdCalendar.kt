package com.zalvazo.net

import kotlinx.serialization.Serializable

/** A calendar of a household, optionally owned by another household. */
@Serializable
data class HouseholdCalendar(
    val id: String,
    val householdId: String,
    val ownedByUs: Boolean = false,
    val ownerHousehold: String? = null,
    val name: String,
    val isDefault: Boolean = false
)
