package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Response when an invite is emailed. `emailed` defaults to true when absent. */
@Serializable
data class EmailedInvite(
    val id: String,
    val role: String,
    val expiresAt: String,
    val emailed: Boolean = true,
)
