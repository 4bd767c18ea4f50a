/*
 * Serializable payload with a required body; quantity, note, dueAt and values default to null when
 * omitted.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class NewListItem(
    val body: String,
    val quantity: String? = null,
    val note: String? = null,
    val dueAt: String? = null,
    val values: Map<String, String>? = null,
)
