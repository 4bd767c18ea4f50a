/*
 * Serializable record pairing a string id with a deleted flag.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class DeletedEvent(val id: String, val deleted: Boolean)
