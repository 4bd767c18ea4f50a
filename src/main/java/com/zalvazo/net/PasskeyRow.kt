package com.zalvazo.net

import kotlinx.serialization.Serializable

/** A registered passkey. Timestamps are ISO strings, formatted at
 *  presentation time. */
@Serializable
data class PasskeyRow(
    val id: String,
    val label: String,
    val createdAt: String,
    val lastUsedAt: String? = null,
)
