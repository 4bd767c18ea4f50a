package com.zalvazo.screens

import com.zalvazo.net.AlbumItem

    /** One group of the album: its day label and its items. */
    data class AlbumSection(
        val day: String,
        val items: List<AlbumItem>,
    )
