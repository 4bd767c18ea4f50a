package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A request body with no fields, for calls that need a non-null body but have nothing to send.
 */
@Serializable
class EmptyBody
