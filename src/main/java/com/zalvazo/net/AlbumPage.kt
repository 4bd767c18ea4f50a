/*
 * Serializable page of album items, with missing fields decoding to an empty list or null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class AlbumPage(
    val items: List<AlbumItem> = emptyList(),
    val nextCursor: String? = null,
    val urlsExpireAt: String? = null,
)
