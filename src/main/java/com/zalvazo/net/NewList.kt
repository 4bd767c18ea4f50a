/*
 * Serializable data holding a required title and an optional listTypeId that defaults to null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class NewList(
    val title: String,
    val listTypeId: String? = null,
)
