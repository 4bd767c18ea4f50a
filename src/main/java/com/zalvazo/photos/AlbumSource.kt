package com.zalvazo.photos

/**
 * Where a picture comes from, as the bearer chose. A closed family
 * keeps the choices describable.
 */
sealed interface AlbumSource {
    /**
     * These carry no data; each choice is one shared instance.
     */
    data object ThisPhone : AlbumSource

    data object System : AlbumSource

    data object Shared : AlbumSource

    /** A folder, by its path. */
    data class Folder(val path: String) : AlbumSource
}
