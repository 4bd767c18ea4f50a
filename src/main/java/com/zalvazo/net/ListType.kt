/*
 * Describes a list type as a serializable record in which only id, slug and label are required.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Nullable properties default to null, so decoding input that omits them still succeeds.
 */
@Serializable
data class ListType(
    val id: String,
    val slug: String,
    val label: String,
    val isSeeded: Boolean? = null,
    val isSystem: Boolean? = null,
    val defaultVisibility: String? = null,
    val retentionDays: Int? = null,
    val fields: List<ListField>? = null,
)
