/*
 * Serializable action with a purpose; spent defaults to true when missing during decoding.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class MessageAsk(
    val action: String,
    val purpose: String,
    val spent: Boolean = true
)
