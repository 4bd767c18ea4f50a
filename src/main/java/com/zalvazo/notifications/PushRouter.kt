package com.zalvazo.notifications

import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide handoff of a routed push to the UI, over StateFlow.
 */
public class PushRouter {
    private val _pending = MutableStateFlow<PushRoute?>(null)
    public val pending: StateFlow<PushRoute?> = _pending.asStateFlow()

    private val _thread = MutableStateFlow<ThreadOpening?>(null)
    public val thread: StateFlow<ThreadOpening?> = _thread.asStateFlow()

    /** A resolved request to open a chat thread. */
    public data class ThreadOpening(
        val household: Household,
        val thread: ChatThreadSummary,
        val messageId: String?,
        /** Opening a subthread: its parent thread. */
        val parent: ChatThreadSummary? = null,
        val id: String = UUID.randomUUID().toString(),
    )

    /**
     * Record a notification tap. Unrecognized payloads are dropped
     * quietly.
     */
    public fun tapped(data: Map<String, String>) {
        // An unparseable payload leaves any earlier pending route in place. A parseable one
        // replaces it, so at most one route waits.
        PushRoute.from(data)?.let { _pending.value = it }
    }

    /**
     * Claim the pending route once the app is ready to act: signed
     * in AND the households have loaded. Returns null while not
     * ready. The route is cleared as it is claimed.
     */
    public fun claim(signedIn: Boolean, homesLoaded: Boolean): PushRoute? {
        // While not ready, the route stays pending and a later call can take it.
        if (!signedIn || !homesLoaded) return null
        val route = _pending.value ?: return null
        // Cleared here so one tap is handed out at most once.
        _pending.value = null
        return route
    }

    /** Re-arm a route for a later claim. */
    public fun receive(route: PushRoute) {
        _pending.value = route
    }

    /**
     * StateFlow skips a value equal to its current one. The random id in each ThreadOpening keeps
     * repeated opens of the same thread distinct.
     */
    public fun open(opening: ThreadOpening) {
        _thread.value = opening
    }

    public fun openedThread() {
        _thread.value = null
    }

    public companion object {
        /** Process-wide instance. */
        public val shared: PushRouter = PushRouter()
    }
}
