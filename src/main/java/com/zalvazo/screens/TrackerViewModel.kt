package com.zalvazo.screens

import com.zalvazo.net.ApiError
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Loads the household tracker and decides when it loads again. The clock
 * is a parameter so tests can control it.
 */
class TrackerViewModel(
    private val api: LocationSharingApi,
    private val householdId: String,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    private val _state = MutableStateFlow<TrackerState>(TrackerState.Loading)
    val state: StateFlow<TrackerState> = _state.asStateFlow()

    /**
     * Whether to offer the way into sharing: true only when this phone is
     * not sharing and the household is not manager-locked. An error never
     * offers.
     */
    private val _offersShare = MutableStateFlow(false)
    val offersShare: StateFlow<Boolean> = _offersShare.asStateFlow()

    private var lastRead: Long? = null
    private var returningFromShare = false
    private var reading = false

    companion object {
        // How long a read stays fresh once made.
        const val REREAD_AFTER_MS: Long = 30_000L
    }

    /**
     * Loads when the screen comes forward, and again only when the picture
     * is probably stale since: half a minute, or a trip to the share sheet.
     */
    suspend fun appeared() {
        // An appearance during a read returns without reading and without touching the flag or
        // stamp.
        if (reading) return
        val stamp = now()
        // The first appearance always reads. A read at 0 skips an appearance at 29_999 and reloads
        // at 30_000.
        val stale = lastRead?.let { returningFromShare || stamp - it >= REREAD_AFTER_MS } ?: true
        if (!stale) return
        // Cleared before reading, so a share trip opened during this read still forces the next
        // one.
        returningFromShare = false
        // Stamped when the read starts, not when it ends.
        lastRead = stamp
        read()
    }

    /** Marks that the share screen was opened, so the next appearance reloads. */
    fun openedShare() {
        returningFromShare = true
    }

    suspend fun load() {
        // Every load shows Loading first, replacing the previous rows.
        _state.value = TrackerState.Loading
        _state.value = try {
            val rows = api.tracker(householdId)
            if (rows.isEmpty()) TrackerState.Empty else TrackerState.Populated(rows)
        } catch (error: CancellationException) {
            // Caught ahead of Exception and rethrown, so cancelling never shows as an error.
            throw error
        } catch (error: ApiError) {
            if (LocationSharingApi.routeIsMissing(error)) TrackerState.Unavailable
            else TrackerState.Error(householdErrorMessage(error))
        } catch (error: Exception) {
            TrackerState.Error(householdErrorMessage(error))
        }
    }

    /** One read at a time: the tracker, then this phone's own share. */
    private suspend fun read() {
        reading = true
        try {
            load()
            readMine()
        } finally {
            // Reset even when the read throws or is cancelled, so later appearances can read
            // again.
            reading = false
        }
    }

    suspend fun readMine() {
        // On any failure, the share is not offered.
        val offer = try {
            val mine = api.mine(householdId)
            !mine.sharing && !mine.managerLock
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
        // A cancelled call leaves the previous offer in place.
        _offersShare.value = offer
    }
}
