/*
 * Immutable snapshot of one album's identity, source, item count and on/off state.
 */
package com.zalvazo.photos

data class LibraryAlbum(
    val id: String,
    val name: String,
    val source: AlbumSource,
    val count: Int,
    val isOn: Boolean,
    val isLocked: Boolean = false,
    val offReason: String? = null,
)
