/*
 * Holds one list with its items and field definitions; composerFields filters fields again on each
 * access, keeping those whose acceptsInput is true in their original order.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input, so an absent fields key gives an
 * empty list and an empty composerFields.
 */
@Serializable
data class ListDetail(
    val id: String,
    val householdId: String,
    val ownedByUs: Boolean,
    val ownerHousehold: String? = null,
    val kind: String? = null,
    val title: String,
    val createdAt: String,
    val updatedAt: String,
    val items: List<ListItem>,
    val fields: List<ListField> = emptyList(),
    val favorite: Boolean = false,
    val icon: String? = null,
) {
    /** The fields that accept input. */
    val composerFields: List<ListField> get() = fields.filter { it.acceptsInput }
}
