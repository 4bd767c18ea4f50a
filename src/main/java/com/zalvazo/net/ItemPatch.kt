package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Carries only the checked flag; no other item fields are encoded.
 */
@Serializable
private data class ItemPatch(val checked: Boolean)
