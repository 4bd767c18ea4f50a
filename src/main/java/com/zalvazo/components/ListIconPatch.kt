package com.zalvazo.components

import kotlinx.serialization.Serializable

/**
 * The body of an icon change: `{ icon }`. The key is always required; `null` clears the icon.
 */
@Serializable
internal data class ListIconPatch(
    val icon: String?,
)
