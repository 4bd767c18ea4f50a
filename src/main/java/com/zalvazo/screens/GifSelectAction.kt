package com.zalvazo.screens

import com.zalvazo.media.GiphyClient

/** Select action for one search result: hands [item] to [onSelect]. */
internal class GifSelectAction(
    private val onSelect: (GiphyClient.Result) -> Unit,
    private val item: GiphyClient.Result,
) : () -> Unit {
    /**
     * Targets the item captured at construction, whatever the list holds later.
     */
    override fun invoke() { onSelect(item) }
}
