/*
 * Serializable attendee record with a required id and an optional display name that defaults to
 * null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class EventAttendeeMember(
    val id: String,
    val displayName: String? = null,
)
