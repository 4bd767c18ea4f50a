package com.zalvazo.location

import kotlinx.serialization.Serializable

/** A message's location ask: the message id, its location, and an optional purpose. */
@Serializable
data class LocatedAsk(
    val messageId: String,
    val locationContext: LocationContext,
    val locationLookupOnly: Boolean = false,
    val purpose: String? = null,
)
