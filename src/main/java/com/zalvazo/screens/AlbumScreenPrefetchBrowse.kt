package com.zalvazo.screens

import com.zalvazo.net.AlbumItem
import com.zalvazo.photos.TileDecoder

// Loads the next page when the item asks for it, then fetches the browse copies of the item's
// neighbours that are not yet decoded in the tile cache.
internal suspend fun prefetchBrowse(album: AlbumViewModel, item: AlbumItem, tilePixels: Int) {
    // Awaited before any neighbour fetch starts.
    if (album.shouldLoadMore(item)) album.loadMore()
    // Skips neighbours lacking a browse copy or already cached at this tilePixels.
    album.neighbours(item).forEach { neighbour ->
        if (neighbour.hasBrowseCopy &&
            TileDecoder.cached(album.householdId.orEmpty(), neighbour.contentHash, tilePixels) == null
        ) album.browseBytes(neighbour)
    }
}
