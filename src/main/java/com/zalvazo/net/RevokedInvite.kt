/*
 * Serializable record pairing an invite id with a flag saying whether it is revoked.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable data class RevokedInvite(val id: String, val revoked: Boolean)
