/*
 * Serializable preferences whose timezone and default household id fall back to null when missing
 * from input.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class AccountPreferences(
    val timezone: String? = null,
    val defaultHouseholdId: String? = null,
)
