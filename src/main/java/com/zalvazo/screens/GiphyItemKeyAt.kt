/*
 * Turns a per-result key function into a lookup by index, so index i gives key(items[i]).
 */
package com.zalvazo.screens

import com.zalvazo.media.GiphyClient

private class GiphyItemKeyAt(
    private val key: (GiphyClient.Result) -> Any?,
    private val items: List<GiphyClient.Result>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
