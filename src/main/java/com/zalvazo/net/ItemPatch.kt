/*
 * Serializable payload holding only a single checked flag, nothing else.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class ItemPatch(val checked: Boolean)
