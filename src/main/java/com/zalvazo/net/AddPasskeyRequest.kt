package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Client → server: attach a new credential to the signed-in account.
 * [challengeId] names the challenge that [credential] answers.
 */
@Serializable
data class AddPasskeyRequest(
    val challengeId: String,
    val credential: String,
    val label: String,
)
