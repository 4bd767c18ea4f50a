/*
 * Asks the view model for the next album page through loadMore.
 */
package com.zalvazo.screens

internal suspend fun loadMoreAlbum(album: AlbumViewModel) {
    album.loadMore()
}
