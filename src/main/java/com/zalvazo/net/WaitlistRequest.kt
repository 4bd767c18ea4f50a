/*
 * Serializable request body holding exactly one required email string, with no default.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class WaitlistRequest(val email: String)
