package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope

    /** Coroutine body that widens the photo access grant from the backup strip. */
    internal fun backupStripWidenGrant(
        photos: PhotosViewModel,
    ): suspend CoroutineScope.() -> Unit = {
        photos.widenGrant()
    }
