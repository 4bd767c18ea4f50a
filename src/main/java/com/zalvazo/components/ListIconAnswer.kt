package com.zalvazo.components

import kotlinx.serialization.Serializable

/**
 * The answer to an icon change. Only the icon is kept; it is null when absent or cleared.
 */
@Serializable
internal data class ListIconAnswer(
    val icon: String? = null,
)
