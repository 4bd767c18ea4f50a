package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * One field of a list row. [masked] is true when its value is withheld.
 */
@Serializable
data class ListFieldValue(
    val fieldId: String,
    val slug: String,
    val label: String,
    val kind: String,
    val isPrivate: Boolean? = null,
    val masked: Boolean,
    val value: String? = null,
    val personId: String? = null,
    val placeId: String? = null,
    val erased: Boolean? = null,
)
