/*
 * Serializable field definition; when decoding omits them, options is null and all three flags are
 * false.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class NewListField(
    val slug: String,
    val label: String,
    val kind: String,
    val options: List<String>? = null,
    val required: Boolean = false,
    val isPrivate: Boolean = false,
    val alerts: Boolean = false
)
