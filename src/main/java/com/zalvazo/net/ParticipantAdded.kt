/*
 * Serializable record of an added participant: the `added` value, a guest flag and an id.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantAdded(val added: String, val isGuest: Boolean, val id: String)
