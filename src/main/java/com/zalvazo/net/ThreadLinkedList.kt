package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A list this thread links to.
 */
@Serializable
data class ThreadLinkedList(
    val id: String,
    val householdId: String,
    val title: String,
    val kind: String? = null,
    val openItems: Int = 0,
    val canWrite: Boolean = false,
    val ownedByUs: Boolean = true,
    val ownerHousehold: String? = null,
)
