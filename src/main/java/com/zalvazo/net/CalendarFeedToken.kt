/*
 * Holds one calendar feed token's data as a serializable value; only id and createdAt lack
 * defaults.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails when id or createdAt is absent, while missing optional properties take their
 * defaults.
 */
@Serializable
data class CalendarFeedToken(
    val id: String,
    val label: String? = null,
    val hint: String? = null,
    val createdByPersonId: String? = null,
    val createdByName: String? = null,
    val createdAt: String,
    val lastFetchedAt: String? = null,
    val revoked: Boolean = false,
)
