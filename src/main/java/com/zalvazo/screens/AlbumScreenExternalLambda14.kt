/*
 * Holds the album screen's view models, states, coroutine scope, tile size and open callback so
 * they can be passed on as one function of a Composer and an Int. Invoking it forwards every
 * captured value, followed by those two arguments, to albumScreenLambda14 in a fixed order.
 */
package com.zalvazo.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import com.zalvazo.net.AlbumItem
import kotlinx.coroutines.CoroutineScope

class AlbumScreenExternalLambda14(
    private val album: AlbumViewModel,
    private val albumState: State<Boolean>,
    private val photos: PhotosViewModel,
    private val onAction: () -> Unit,
    private val photosState: State<List<Photo>>,
    private val scope: CoroutineScope,
    private val selectionState: State<Set<String>>,
    private val tilePixels: Int,
    private val onOpen: (AlbumItem) -> Unit,
    private val gridState: State<LazyGridState>,
    private val selectedState: State<AlbumItem?>,
    private val dialogState: State<Boolean>
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    albumScreenLambda14(album, albumState, photos, onAction, photosState, scope,
        selectionState, tilePixels, onOpen, gridState, selectedState, dialogState, p1, p2)
  }
}
