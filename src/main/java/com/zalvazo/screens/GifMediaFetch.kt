package com.zalvazo.screens

import com.zalvazo.media.GifMedia
import com.zalvazo.media.GiphyClient

/**
 * Download a GIF result's actual GIF bytes from its media URL.
 */
internal suspend fun fetchGifMedia(item: GiphyClient.Result): ByteArray =
    GifMedia.fetch(item.mediaUrl)
