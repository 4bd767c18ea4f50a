package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import com.zalvazo.media.GiphyClient
import java.util.concurrent.CancellationException

/**
 * One search request behind the GIF picker: mark the request busy
 * (clearing any prior failure), ask [GiphyClient] for the results, and
 * publish them; a failure flips [failed], and the busy flag always clears.
 */
internal suspend fun searchGiphy(
    submitted: String,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    results: MutableState<List<GiphyClient.Result>>,
) {
    // Failure is cleared before the call so a retry doesn't keep showing the last error while it
    // runs.
    busy.value = true
    failed.value = false
    try {
        val out = GiphyClient.search(submitted)
        results.value = out
    } catch (ce: CancellationException) {
        throw ce // never swallow structured-concurrency cancellation
    } catch (e: Exception) {
        // Earlier results stay published; only this flag marks the failed request.
        failed.value = true
    } finally {
        busy.value = false
    }
}
