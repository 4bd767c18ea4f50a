package com.zalvazo.screens

import com.zalvazo.media.PictureMedia

/** Fetches the picture at the given index from the source. */
internal suspend fun fetchPicture(source: String, index: Int): ByteArray =
    PictureMedia.fetch(source, index)
