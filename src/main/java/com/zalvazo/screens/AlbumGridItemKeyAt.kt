/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package com.zalvazo.screens

import com.zalvazo.net.AlbumItem

class AlbumGridItemKeyAt(private val key: (AlbumItem) -> Any, private val items: List<AlbumItem>) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key.invoke(items.get(index))
  }
}
