/*
 * Adapts a per-item span function to the grid's index-based span callback, passing the span scope
 * through and looking the item up by index.
 */
package com.zalvazo.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zalvazo.net.AlbumItem

class AlbumGridItemSpanAt(
    private val span: LazyGridItemSpanScope.(AlbumItem) -> GridItemSpan,
    private val items: List<AlbumItem>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
      span.invoke(scope, items.get(index))
}
