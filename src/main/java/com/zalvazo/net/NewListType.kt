/*
 * Serializable pair of a slug and a label, both required strings.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class NewListType(
    val slug: String,
    val label: String,
)
