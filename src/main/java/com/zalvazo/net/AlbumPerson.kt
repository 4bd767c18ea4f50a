/*
 * Serializable person entry: decoding requires personId, while name may be absent and become null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class AlbumPerson(
    val personId: String,
    val name: String? = null,
)
