package com.zalvazo.net

import kotlinx.serialization.Serializable

/** One household member. */
@Serializable
data class HouseholdPerson(
    val id: String,
    val name: String? = null,
    val relationship: String? = null,
    val role: String,
    val hasLogin: Boolean = false,
    val remembered: Int = 0,
)
