package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Revoke acknowledgement: the token id and whether it was revoked. */
@Serializable
internal data class RevokedFeedToken(val id: String, val revoked: Boolean)
