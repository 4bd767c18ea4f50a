package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Request body for sending an invite email to a specific address. */
@Serializable
data class EmailInviteBody(
    val email: String,
)
