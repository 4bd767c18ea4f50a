/*
 * Reloads by repeating the view model's load call, clearing nothing first.
 */
package com.zalvazo.screens

internal suspend fun reloadAlbum(album: AlbumViewModel) {
    album.load()
}
