package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope

    /** Coroutine body that loads the album for the surface. */
    internal fun albumSurfaceLoad(
        album: AlbumViewModel,
    ): suspend CoroutineScope.() -> Unit = {
        album.load()
    }
