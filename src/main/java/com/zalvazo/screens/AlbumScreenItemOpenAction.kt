/*
 * Binds one album item to the open callback so it runs without arguments.
 */
package com.zalvazo.screens

import com.zalvazo.net.AlbumItem

internal class AlbumScreenItemOpenAction(private val onOpen: (AlbumItem) -> Unit, private val item: AlbumItem) : Function0<Unit> {
  override fun invoke() {
    onOpen(item)
  }
}
