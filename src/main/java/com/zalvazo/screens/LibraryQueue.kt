package com.zalvazo.screens

import com.zalvazo.photos.DeviceAsset
import com.zalvazo.photos.DeviceLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The device library scanned into its upload queue. [known] is true once [pending] reflects the
 * latest request; [settled] waits for that.
 */
internal class LibraryQueue(
    private val device: DeviceLibrary,
    private val scope: CoroutineScope,
    private val pending: MutableStateFlow<List<DeviceAsset>>,
) {
    private val _known = MutableStateFlow(false)
    val known = _known.asStateFlow()

    // An older walk finishing late must not overwrite the queue a newer one settled.
    private var walk: Job? = null
    private var generation = 0

    fun refresh(chosenAlbums: List<String>, includeVideo: Boolean, backedUp: Set<String>) {
        walk?.cancel()
        // Cancellation is cooperative, so the walk may still finish; its captured generation marks
        // it stale.
        val mine = ++generation
        _known.value = false
        walk = scope.launch {
            val fresh = device.assets(chosenAlbums).filter { asset ->
                // Skip videos unless included, and assets already backed up.
                !((!includeVideo && asset.kind == "video") || asset.id in backedUp)
            }
            // Both checks matter: cancellation alone may not stop the filter once the assets have
            // returned.
            if (isActive && mine == generation) {
                pending.value = fresh
                _known.value = true
            }
        }
    }

    /** Empties the queue, which then counts as known. */
    fun clear() {
        walk?.cancel()
        // Makes any walk still running stale, so it cannot overwrite the emptied queue.
        generation++
        walk = null
        pending.value = emptyList()
        _known.value = true
    }

    /**
     * Returns once the queue is known, or once no walk is left that could make it known.
     */
    suspend fun settled() {
        // After a join, a newer walk may have replaced this one, so loop and wait for it.
        while (!_known.value) {
            val job = walk ?: return
            job.join()
            // The current walk was cancelled without a replacement: nothing more will settle it.
            if (job.isCancelled && walk === job) return
        }
    }
}
