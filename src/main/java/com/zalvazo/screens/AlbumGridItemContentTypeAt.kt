/*
 * Adapts a per-item content-type function to the index-based lookup a lazy grid expects.
 */
package com.zalvazo.screens

import com.zalvazo.net.AlbumItem

class AlbumGridItemContentTypeAt(private val contentType: (AlbumItem) -> Any?, private val items: List<AlbumItem>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType.invoke(items.get(index))
  }
}
