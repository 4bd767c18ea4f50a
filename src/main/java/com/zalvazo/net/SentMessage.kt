/*
 * Serializable message record with sequence number, author, body, creation time and duplicate
 * flag.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Only authorPersonId and clientId have null defaults, so decoding needs every other field
 * present.
 */
@Serializable
data class SentMessage(
    val id: String,
    val seq: Int,
    val author: String,
    val authorPersonId: String? = null,
    val body: String,
    val clientId: String? = null,
    val createdAt: String,
    val duplicate: Boolean,
)
