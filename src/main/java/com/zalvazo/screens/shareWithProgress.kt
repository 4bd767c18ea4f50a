package com.zalvazo.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvazo.net.AlbumItem

/** Marks sharing as in progress while the item is shared and clears it afterwards. */
internal suspend fun shareWithProgress(
    context: Context,
    viewModel: AlbumViewModel,
    item: AlbumItem,
    sharing: MutableState<Boolean>,
) {
    sharing.value = true
    try {
        share(context, viewModel, item)
    } finally {
        // Cleared in finally so an error or cancellation never leaves sharing stuck on.
        sharing.value = false
    }
}
