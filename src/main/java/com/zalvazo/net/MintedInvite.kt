/*
 * Serializable invite record; decoding fails if code, role or expiresAt is missing.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class MintedInvite(
    val code: String,
    val role: String,
    val expiresAt: String,
)
