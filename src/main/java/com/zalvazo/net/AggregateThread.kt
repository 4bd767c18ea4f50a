/*
 * Serializable record whose id and household fields are required; missing title, kind and
 * updatedAt decode as null, and missing unread as zero.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class AggregateThread(
    val id: String,
    val householdId: String,
    val household: String,
    val title: String? = null,
    val kind: String? = null,
    val updatedAt: String? = null,
    val unread: Int = 0
)
