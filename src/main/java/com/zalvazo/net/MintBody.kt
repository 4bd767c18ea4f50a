/*
 * Serializable body holding one variant string, visible only within this module.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class MintBody(
    val variant: String,
)
