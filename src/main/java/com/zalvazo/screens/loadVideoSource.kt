package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import com.zalvazo.net.AlbumItem

/** Resolves the item's original URL into a playback request, or marks the page as failed. */
internal suspend fun loadVideoSource(
    viewModel: AlbumViewModel,
    item: AlbumItem,
    position: Long,
    failed: MutableState<Boolean>,
    video: MutableState<VideoSource?>,
) {
    val url = viewModel.originalUrl(item)
    // With no URL the page is marked failed and video is left unchanged.
    if (url == null) {
        failed.value = true
    } else {
        // The position becomes the playback start point.
        video.value = VideoSource(url, AlbumVideo.mimeType(item), position)
    }
}
