/*
 * Draws one search result by its list index: a preview that loads the result's GIF bytes, then a
 * button that hands the result to onSelect.
 */
package com.zalvazo.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalvazo.media.GiphyClient

private class GiphyItemContent(
    private val items: List<GiphyClient.Result>,
    private val onSelect: (GiphyClient.Result) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        GifPreview(key = "search:${item.id}",
            load = { fetchGifMedia(item) })
        // remember, keyed on onSelect and item, keeps one action instance across recompositions
        // until either input changes.
        TextButton(onClick = remember(onSelect, item) { GifSelectAction(onSelect, item) }) {}
    }
}
