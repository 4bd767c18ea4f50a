/*
 * Renders one grid cell by index: it looks up the item, builds a remembered open action, draws the
 * tile, then starts a prefetch for that item.
 */
package com.zalvazo.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.zalvazo.net.AlbumItem

class AlbumGridItemContent(
    private val items: List<AlbumItem>,
    private val album: AlbumViewModel,
    private val tilePixels: Int,
    private val onOpen: (AlbumItem) -> Unit
) {
  @Composable
  operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
    val item = items.get(index)
    val openAction = remember(onOpen, item) { AlbumScreenItemOpenAction(onOpen, item) }
    AlbumTile(album, item, tilePixels, openAction)
    // Keyed on item.id, so the prefetch reruns only when this cell shows a different item.
    LaunchedEffect(item.id) {
      prefetchBrowse(album, item, tilePixels)
    }
  }
}
