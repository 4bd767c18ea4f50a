/*
 * A serializable body that carries a single non-null bobbyMode string.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class SetModeBody(
    val bobbyMode: String,
)
