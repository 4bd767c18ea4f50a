/*
 * Turns a per-result content-type function into a lookup by index into items.
 */
package com.zalvazo.screens

import com.zalvazo.media.GiphyClient

private class GiphyItemContentTypeAt(
    private val contentType: (GiphyClient.Result) -> Any?,
    private val items: List<GiphyClient.Result>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
