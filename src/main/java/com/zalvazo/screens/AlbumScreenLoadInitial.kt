/*
 * Calls the view model's load, the same call reloadAlbum makes.
 */
package com.zalvazo.screens

// Initial load.
internal suspend fun loadInitialAlbum(album: AlbumViewModel) {
    album.load()
}
