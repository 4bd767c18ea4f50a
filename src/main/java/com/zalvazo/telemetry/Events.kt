package com.zalvazo.telemetry

import com.zalvazo.net.TelemetryApi
import com.zalvazo.net.TelemetryEvent
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Buffered, batched product telemetry with session ids.
 *
 * `record()` appends to an in-memory buffer and posts once the buffer hits
 * [batchSize]. A foreground/background gap of [sessionTimeoutMillis] or more
 * mints a fresh `sessionId`. The buffer is **bounded**: past [capacity] the
 * *oldest* waiting event is dropped and counted in
 * [Counters.droppedAtCapacity] — never unbounded growth, and never silently.
 *
 * A failed POST is a *counted discard* ([Counters.droppedUnsent]): a dead
 * network must not pin memory beyond the bound.
 */
@Suppress(
    // LongParameterList: each parameter replaces one real seam (HTTP client,
    // timers, ids, scope), and there is no sensible grouping to extract.
    "LongParameterList",
)
class Events(
    private val api: TelemetryApi,
    private val installId: suspend () -> String,
    private val appVersion: String,
    private val sink: TelemetrySink,
    private val client: String = CLIENT,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val newSessionId: () -> String = { UUID.randomUUID().toString() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val capacity: Int = CAPACITY,
    private val batchSize: Int = BATCH_SIZE,
    private val sessionTimeoutMillis: Long = SESSION_TIMEOUT_MILLIS,
) {
    // Guards buffer, sessionId and backgroundedAt; counters and sink calls stay outside it.
    private val lock = Any()
    private val buffer = ArrayDeque<Pending>()
    // Set while one drain runs; any other drain call returns at once instead of waiting.
    private val draining = AtomicBoolean(false)

    private var sessionId: String? = null
    private var backgroundedAt: Long? = null

    private val _counters = MutableStateFlow(Counters())

    /** What this sink has done so far. */
    val counters: StateFlow<Counters> = _counters.asStateFlow()

    /** Buffer one event under the current session, posting a batch when the
     *  buffer reaches [batchSize]. A full buffer drops its oldest event(s) to
     *  stay bounded — counted, never silent. */
    fun record(name: Registered) {
        // Only the buffer change happens under the lock; counting, sink reports and flush run
        // after it is released.
        val (dropped, batchFull) =
            synchronized(lock) {
                buffer.addLast(Pending(name.wire, isoInstant(now()), sessionIdLocked()))
                var dropped = 0
                // A loop rather than a single removal: with capacity 0 the event just added is
                // dropped as well.
                while (buffer.size > capacity) {
                    buffer.removeFirst()
                    dropped++
                }
                // Uses >= rather than ==, so every record past batchSize asks for another flush
                // until a drain empties the buffer.
                dropped to (buffer.size >= batchSize)
            }
        if (dropped > 0) {
            bump { it.copy(droppedAtCapacity = it.droppedAtCapacity + dropped) }
            sink.discarded(dropped, Discard.AT_CAPACITY)
        }
        if (batchFull) flush()
    }

    /** Ask for an async drain (e.g. on app-going-to-background). Fire-and-forget:
     *  failures are counted into [counters] and reported through [sink]. */
    fun flush() {
        scope.launch { drain() }
    }

    /** The app returned to foreground. A gap since [backgrounded] of at least
     *  [sessionTimeoutMillis] starts a fresh session and records
     *  [Registered.APP_LAUNCHED] under it; a shorter gap resumes the same session. */
    fun foregrounded() {
        val startFresh =
            synchronized(lock) {
                val wentAway = backgroundedAt
                backgroundedAt = null
                // A foreground with no background before it never times out. Backgrounded at 0 and
                // foregrounded at 1_800_000 is exactly 30 minutes, so a fresh session starts.
                val timedOut = wentAway != null && now() - wentAway >= sessionTimeoutMillis
                if (sessionId == null || timedOut) {
                    sessionId = newSessionId()
                    true
                } else {
                    false
                }
            }
        // Recorded after the new id is set, so the launch event carries the new session.
        if (startFresh) record(Registered.APP_LAUNCHED)
    }

    /** The app went to background: note the time (to judge the next
     *  [foregrounded] gap) and flush what is buffered. */
    fun backgrounded() {
        synchronized(lock) { backgroundedAt = now() }
        flush()
    }

    suspend fun drain() {
        // One drainer at a time: a concurrent flush while a POST is in flight
        // must not re-send the batch already taken.
        if (!draining.compareAndSet(false, true)) return
        try {
            while (true) {
                val batch =
                    synchronized(lock) {
                        // Events recorded during a POST are taken in a later round. With 45
                        // buffered and batchSize 20, the rounds send 20, 20, then 5.
                        val take = minOf(buffer.size, batchSize)
                        List(take) { buffer.removeFirst() }
                    }
                if (batch.isEmpty()) return
                post(batch)
            }
        } finally {
            // Reset even on cancellation or failure, so a later flush can drain again.
            draining.set(false)
        }
    }

    private suspend fun post(batch: List<Pending>) {
        val installIdValue =
            try {
                // Fetched again for every batch, so a later batch can succeed after one fails.
                installId()
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than counted as a discard.
                throw e
            } catch (_: Exception) {
                // Counted as unsent even though the sink gets NO_INSTALL_ID as the reason.
                bump { it.copy(droppedUnsent = it.droppedUnsent + batch.size) }
                sink.discarded(batch.size, Discard.NO_INSTALL_ID)
                return
            }

        val events =
            batch.map {
                TelemetryEvent(
                    installId = installIdValue,
                    eventName = it.name,
                    occurredAt = it.occurredAt,
                    sessionId = it.sessionId,
                    client = client,
                    appVersion = appVersion,
                )
            }
        try {
            val receipt = api.send(events)
            bump { it.copy(accepted = it.accepted + receipt.accepted, rejected = it.rejected + receipt.rejected) }
            if (receipt.rejected > 0) {
                // Names come from the whole batch, not only from the rejected events.
                sink.rejected(receipt.rejected, events.map { it.eventName }.distinct())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed POST drops the batch: counted and reported, never blocking.
            bump { it.copy(droppedUnsent = it.droppedUnsent + batch.size) }
            sink.discarded(batch.size, Discard.UNSENT)
        }
    }

    // Caller must hold the lock. Mints an id on first use if no foreground has set one yet.
    private fun sessionIdLocked(): String = sessionId ?: newSessionId().also { sessionId = it }

    private fun bump(change: (Counters) -> Counters) {
        // update retries on contention, so bumps from record and drain running at the same time
        // are not lost.
        _counters.update(change)
    }

    private data class Pending(
        val name: String,
        val occurredAt: String,
        val sessionId: String,
    )

    companion object {
        const val CLIENT = "android"

        /** Posts once the buffer holds this many events. */
        const val BATCH_SIZE = 20

        /** Hard bound on buffered events; beyond it the oldest waiting event is
         *  dropped, counted in [Counters.droppedAtCapacity]. */
        const val CAPACITY = 200

        /** Foreground/background gap that starts a fresh session. */
        const val SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000L

        /** `occurredAt` serialisation — a UTC ISO-8601 instant. */
        fun isoInstant(millis: Long): String = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis))
    }
}
