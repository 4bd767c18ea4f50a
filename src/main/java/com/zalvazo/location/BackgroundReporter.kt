package com.zalvazo.location

import android.location.Location
import com.zalvazo.net.Household
import com.zalvazo.net.ReportOutcome
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps occasional background location fixes running, owned by the application
 * rather than any screen. Running means a user still sharing, with permission to
 * read location in the foreground and in the background; anything else stops it.
 *
 * The sharing answer is written to [SharingMemory] before collection is started or
 * stopped.
 */
class BackgroundReporter(
    private val permissions: Permissions,
    private val scheduler: LocationScheduler,
    private val memory: SharingMemory,
    private val credentials: suspend () -> Boolean,
    private val server: SharingServer,
    private val now: () -> Instant = { Instant.now() },
) {
    // Volatile because it is read outside the lock, by posts and by callers.
    @Volatile
    var isRunning = false
        private set

    /** The sharing answer currently stored in memory. */
    val sharingAnywhere: Boolean
        get() = memory.read()

    // Bumped by every decision; a refresh notes it before reading the server, so an answer that
    // arrives after a newer decision can be told apart.
    private var generation = 0
    /**
     * The open household ids the last conclusive server read was about, and when it
     * was made, so a refresh for the same membership within [ROSTER_INTERVAL] does not
     * ask the server again.
     */
    private var lastRosterRead: Pair<Set<String>, Instant>? = null

    private var refreshing = false
    private var refreshAgain = false
    private var latestHomes: List<Household> = emptyList()

    private val lock = Mutex()

    /**
     * Posts that have been allowed to go out but have not finished, so that a stop
     * can cancel them.
     */
    private val inFlight = java.util.concurrent.ConcurrentHashMap.newKeySet<kotlinx.coroutines.Deferred<com.zalvazo.net.ReportOutcome>>()

    private fun permitted(): Boolean = permissions.fine() && permissions.background()

    /** Continues from the stored sharing answer. */
    suspend fun resume() = lock.withLock { decide(memory.read()) }

    /**
     * Applies a sharing answer confirmed by the caller, forgetting the last roster
     * read.
     */
    suspend fun reconcile(sharing: Boolean) = lock.withLock {
        // Forgetting the read makes the next refresh ask the server even for the same households.
        lastRosterRead = null
        decide(sharing)
    }

    /**
     * The single decision, made with the lock held. A sharing answer is kept only
     * when [credentials] also answers true; the result is written to memory, then
     * collection is started or stopped.
     */
    private suspend fun decide(sharing: Boolean) {
        generation++
        val sharing = if (sharing) credentials() else false
        memory.write(sharing)
        if (!sharing || !permitted()) {
            stopLocked()
            return
        }
        // Already running: calling start again is avoided.
        if (isRunning) return
        isRunning = true
        try {
            scheduler.start()
        } catch (error: Exception) {
            // Starting failed: leave collection stopped.
            isRunning = false
            // Stop undoes anything the failed start left behind; its own failure is ignored.
            kotlin.runCatching { scheduler.stop() }
            return
        }
        // A fresh start asks for a point right away.
        askForFix()
    }

    /** Stops collection and cancels the posts in flight. Memory is not touched here. */
    private fun stopLocked() {
        isRunning = false
        // Cleared so the next start asks for a fix at once instead of waiting out FIX_INTERVAL.
        lastFixRequest = null
        inFlight.forEach { it.cancel() }
        inFlight.clear()
        scheduler.stop()
    }

    /**
     * Called when the user brings the app forward. Decides again from the stored
     * answer and, if collection was already running, asks for a fix.
     */
    suspend fun foregrounded() = lock.withLock {
        val wasRunning = isRunning
        // This decision bumps generation too, so a refresh still reading the server cannot turn
        // sharing back on afterwards.
        decide(memory.read())
        // Only a task that was already running asks here; a new start has already
        // asked in decide.
        if (wasRunning && isRunning) askForFix()
    }

    private var lastFixRequest: Instant? = null

    /**
     * Asks the scheduler for a fix, at most once per [FIX_INTERVAL]. Failures are
     * ignored.
     */
    private fun askForFix() {
        val now = now()
        val last = lastFixRequest
        // With a request at 10:00:00, a call at 10:00:59 is skipped and one at 10:01:00 asks
        // again.
        if (last != null && Duration.between(last, now) < FIX_INTERVAL) return
        lastFixRequest = now
        runCatching { scheduler.requestFix() }
    }

    /**
     * Called with every fresh membership list. Only one refresh runs at a time; a
     * call arriving during one makes it run again with the latest list.
     */
    suspend fun refresh(households: List<Household>) {
        val proceed = lock.withLock {
            // Only the newest list is kept, so several calls during one round collapse into a
            // single rerun with the latest membership.
            latestHomes = households
            if (refreshing) {
                refreshAgain = true
                false
            } else {
                refreshing = true
                true
            }
        }
        if (!proceed) return
        try {
            while (true) {
                val (homes, generation, rosterFresh) = lock.withLock {
                    refreshAgain = false
                    val roster = openIds(latestHomes)
                    val cached = lastRosterRead
                    // The same open households were read recently enough to skip the server.
                    val fresh = cached != null &&
                        cached.first == roster &&
                        Duration.between(cached.second, now()) < ROSTER_INTERVAL
                    Triple(latestHomes, generation, fresh)
                }
                if (rosterFresh) {
                    // Clearing refreshing and checking refreshAgain in the same lock means a call
                    // arriving now either sees refreshing still set or starts its own round; none
                    // is lost.
                    val again = lock.withLock { refreshAgain.also { if (!it) refreshing = false } }
                    if (again) continue else return
                }
                // The server is read outside the lock so deliveries and other decisions are not
                // held up while it runs.
                val sharing = Companion.sharingAnywhere(homes, server)
                val again = lock.withLock {
                    // The read is only recorded when no decision was made while it ran.
                    if (sharing != null && generation == this.generation) {
                        lastRosterRead = openIds(homes) to now()
                    }
                    // An inconclusive read decides nothing, and a positive answer is
                    // dropped when another decision was made while it ran.
                    if (sharing != null && !(sharing && generation != this.generation)) decide(sharing)
                    refreshAgain.also { if (!it) refreshing = false }
                }
                if (again) continue else return
            }
        } catch (error: Throwable) {
            // A failed or cancelled round must not leave later refreshes locked out.
            kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) {
                lock.withLock { refreshing = false }
            }
            throw error
        }
    }

    /**
     * Posts a fix from the collector when collection should be running, permission
     * is held and the fix is fresh. A [ReportOutcome.NOT_SHARING] reply turns
     * sharing off.
     */
    suspend fun deliver(fix: LocationContext) {
        kotlinx.coroutines.supervisorScope {
            // Lazy, so the request is not in flight before the checks have passed.
            val post = async(start = kotlinx.coroutines.CoroutineStart.LAZY) {
                server.report(fix)
            }
            val fenced = lock.withLock {
                val admitted = when {
                    isRunning && permitted() -> true
                    !memory.read() -> {
                        stopLocked()
                        false
                    }
                    else -> {
                        // Memory still says sharing but collection is off or permission was
                        // missing; deciding again rechecks credentials and permission, and the fix
                        // goes out only if that left collection running.
                        decide(true)
                        isRunning
                    }
                }
                // Captured at 10:00, a fix is fresh up to 10:10:00 and stale at 10:10:01.
                if (admitted && isFresh(fix, now())) {
                    // Inside the lock that made the checks, so a stop can cancel it.
                    inFlight += post
                    true
                } else false
            }
            if (!fenced) {
                // Cancelling the never-started post also keeps supervisorScope from waiting on it.
                post.cancel()
                return@supervisorScope
            }
            val outcome = try {
                post.await()
            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                // Rethrown only when this coroutine itself was cancelled, not when a
                // stop cancelled the post.
                if (!kotlinx.coroutines.currentCoroutineContext().isActive) throw cancelled
                return@supervisorScope
            } catch (_: Exception) {
                return@supervisorScope
            } finally {
                // Removed however the post ended, so the set holds only unfinished posts.
                inFlight.remove(post)
            }
            if (outcome == ReportOutcome.NOT_SHARING) {
                // The server says sharing has ended; turn it off even if this call is
                // being cancelled.
                kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) {
                    // decide(false) also writes false to memory, so later deliveries stop
                    // collection.
                    lock.withLock { decide(false) }
                }
            }
        }
    }

    companion object {
        val STALE_AFTER: Duration = Duration.ofMinutes(10)

        val ROSTER_INTERVAL: Duration = Duration.ofSeconds(60)

        /** The shortest time between two requests for a fix. */
        val FIX_INTERVAL: Duration = Duration.ofSeconds(60)

        /**
         * A set, so order and duplicate entries do not matter when two rosters are compared.
         */
        fun openIds(homes: List<Household>): Set<String> =
            homes.filterNot(Household::isClosed).map(Household::id).toSet()

        /**
         * Builds a [LocationContext] from a provider fix, or null when it has no
         * accuracy, no positive time, or coordinates or accuracy out of range.
         */
        fun fix(
            hasAccuracy: Boolean,
            latitude: Double,
            longitude: Double,
            accuracyM: Double,
            timeMillis: Long,
        ): LocationContext? = if (
            hasAccuracy &&
            timeMillis > 0L &&
            latitude.isFinite() &&
            latitude in -90.0..90.0 &&
            longitude.isFinite() &&
            longitude in -180.0..180.0 &&
            accuracyM.isFinite() &&
            accuracyM >= 0.0 &&
            // An accuracy above 100 km is treated as malformed.
            accuracyM <= 100_000.0
        ) {
            LocationContext(
                latitude = latitude,
                longitude = longitude,
                accuracyM = accuracyM,
                capturedAt = Instant.ofEpochMilli(timeMillis).toString(),
            )
        } else {
            null
        }

        fun fix(location: Location): LocationContext? = fix(
            hasAccuracy = location.hasAccuracy(),
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyM = location.accuracy.toDouble(),
            timeMillis = location.time,
        )

        /**
         * Whether the fix was captured no more than [STALE_AFTER] ago and not in the
         * future. An unparsable capture time is not fresh.
         */
        fun isFresh(fix: LocationContext, now: Instant): Boolean {
            val captured = runCatching { Instant.parse(fix.capturedAt) }.getOrNull() ?: return false
            val age = Duration.between(captured, now)
            return !age.isNegative && age <= STALE_AFTER
        }

        /**
         * Whether the fix was captured no more than 15 minutes ago and not in the
         * future. An unparsable capture time is not recent.
         */
        fun recentEnough(fix: LocationContext, now: Instant = Instant.now()): Boolean {
            val captured = runCatching { Instant.parse(fix.capturedAt) }.getOrNull() ?: return false
            val age = Duration.between(captured, now)
            return !age.isNegative && age <= Duration.ofMinutes(15)
        }

        /**
         * True when any open household is shared, null when none is but some could
         * not be read, and false otherwise.
         */
        suspend fun sharingAnywhere(
            households: List<Household>,
            server: SharingServer,
        ): Boolean? {
            var inconclusive = false
            for (home in households) {
                if (home.isClosed) continue
                try {
                    // One shared household is enough.
                    if (server.mine(home.id).sharing) return true
                } catch (cancelled: CancellationException) {
                    // Cancellation says nothing about the household.
                    throw cancelled
                } catch (_: Exception) {
                    // Keep trying the other households.
                    inconclusive = true
                }
            }
            // With two open households where one read throws and the other is not shared, the
            // result is null; a closed household is never read.
            return if (inconclusive) null else false
        }
    }
}
