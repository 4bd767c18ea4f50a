/*
 * Loads the album by delegating to the view model's load call.
 */
package com.zalvazo.screens

internal suspend fun loadAlbumSurface(album: AlbumViewModel) {
    album.load()
}
