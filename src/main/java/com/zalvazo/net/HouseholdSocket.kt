package com.zalvazo.net

import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The household websocket. `event` frames move one thread's cursor, `list`
 * frames say that one list changed and should be re-fetched, `ready` frames
 * after a reconnect mean any list may have changed, and `ping` frames are
 * answered with a `pong`.
 *
 * The cursors are kept in a [ConcurrentHashMap] and advanced with an atomic
 * [merge], and are sent in a `resume` frame after auth on every connect.
 */
class HouseholdSocket(
    private val client: ApiClient,
    private val householdId: String,
    /** A list changed. [ANY_LIST] means any list may have. */
    private val listChanged: suspend (listId: String) -> Unit = {},
    private val moved: suspend (Moved) -> Unit,
) {
    /** A thread's cursor moved to [seq]. */
    data class Moved(val threadId: String, val seq: Int)

    companion object {
        private const val NORMAL_CLOSE = 1000

        /**
         * Passed to `listChanged` when any list may have changed, after a
         * reconnect's `ready`. Not a list id.
         */
        const val ANY_LIST = "*"

        fun url(base: String, householdId: String): String? {
            val uri = try { URI(base.trim()) } catch (e: Exception) { return null }
            val scheme = uri.scheme?.lowercase() ?: return null
            val socketScheme = when (scheme) {
                "https" -> "wss"
                "http" -> "ws"
                else -> return null
            }
            // Only the authority is kept, so any path on the base is dropped.
            val authority = uri.authority ?: return null
            return "$socketScheme://$authority/households/$householdId/socket"
        }

        /**
         * The delay in seconds before trying again: `min(30, 2^attempt)`,
         * jittered into its upper half.
         */
        fun backoff(
            attempt: Int,
            random: (ClosedFloatingPointRange<Double>) -> Double = { range -> Random.nextDouble(range.start, range.endInclusive) },
        ): Double {
            // 2^5 = 32 is cut to 30, so from attempt 5 on the delay is 15 to 30 s.
            val ceiling = min(30.0, 2.0.pow(min(attempt, 5)))
            return random(ceiling / 2..ceiling)
        }

        /**
         * The list id a `list` frame names, or null for any other frame or
         * an empty id.
         */
        fun listId(text: String): String? {
            val frame = decode(text) ?: return null
            if (frame.string("type") != "list") return null
            return frame.string("list_id")?.takeIf { it.isNotEmpty() }
        }

        /**
         * Watch [householdId]'s lists until the socket stops, calling
         * [onList] with each changed list's id. Thread moves are ignored.
         */
        suspend fun watchLists(
            client: ApiClient,
            householdId: String,
            onList: suspend (listId: String) -> Unit,
        ) {
            val watched = HouseholdSocket(client, householdId, listChanged = onList, moved = {})
            // Stopping in finally closes the socket even when the caller is cancelled.
            try { watched.run() } finally { watched.stop() }
        }

        private val json = Json { ignoreUnknownKeys = true }

        private fun encode(frame: JsonObject) = frame.toString()

        private fun decode(text: String): JsonObject? = try {
            json.parseToJsonElement(text) as? JsonObject
        } catch (e: Exception) {
            null
        }

        /**
         * Only JSON strings count; a number under this key gives null.
         */
        private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    @Volatile private var live: WebSocket? = null
    private val cursors = ConcurrentHashMap<String, Int>()

    /** A snapshot of the cursors, for tests. */
    fun getCursorsForTesting(): Map<String, Int> = cursors.toMap()

    /**
     * Advance [threadId]'s cursor to [seq], never backwards, so that a later
     * `resume` starts from there.
     */
    fun applied(threadId: String, seq: Int) {
        // Taking the max means duplicate or out-of-order seqs never move a cursor back.
        cursors.merge(threadId, seq) { old, new -> maxOf(old, new) }
    }

    /** Close the connection and let the loop wind down. */
    fun stop() { running = false; live?.cancel(); live = null }

    @Volatile private var running = false
    private var attempt = 0
    private var readies = 0

    /**
     * Hold the socket open, reconnecting with [backoff] after each session,
     * until [stop] is called. Returns at once if already running.
     */
    suspend fun run() {
        if (running) return
        running = true
        while (running) {
            try {
                session()
                attempt = 0
            } catch (e: CancellationException) {
                // Cancellation of the caller must end the loop, not count as a failed attempt.
                throw e
            } catch (e: Exception) {
                attempt += 1
            }
            if (!running) return
            // With the attempt capped at 5 the wait never exceeds 30 s. After a clean session the
            // attempt is 0, so the wait is 0.5 to 1 s; after three failures in a row it is 4 to 8
            // s.
            delay((backoff(attempt) * 1000).toLong())
        }
    }

    private suspend fun session() {
        val address = url(client.baseUrl, householdId)
            ?: throw IOException("no socket address")
        val token = client.tokens.accessToken() ?: throw IOException("no session")

        // Unlimited capacity, so trySend from the listener's thread never drops a frame for lack
        // of room. Frames sent after the channel closes are dropped.
        val frames = Channel<String>(Channel.UNLIMITED)
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Authenticate, then send the known cursors.
                webSocket.send(encode(buildJsonObject { put("type", "auth"); put("token", token) }))
                // The cursors are read when the socket opens, so only moves passed to applied
                // before then are resumed.
                webSocket.send(resume())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                frames.trySend(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answer the server's close with a normal close and end the session without an
                // error.
                webSocket.close(NORMAL_CLOSE, null)
                frames.close()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                frames.close()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                frames.close(t)
            }
        }

        val socket = client.openSocket(address, listener)
        live = socket
        try {
            // A failure closes the channel with its cause, so this loop rethrows it and run counts
            // a failed attempt. A server close ends the loop normally and resets the attempt.
            for (text in frames) handle(text, socket)
        } finally {
            socket.cancel()
            // Clear live only if it still points at this socket.
            if (live === socket) live = null
        }
    }

    private fun resume() = encode(buildJsonObject {
        put("type", "resume")
        put("cursors", buildJsonObject { cursors.forEach { put(it.key, it.value) } })
    })

    private suspend fun handle(text: String, socket: WebSocket) {
        val frame = decode(text) ?: return
        when (frame.string("type")) {
            "ready" -> {
                // The count carries across sessions, so only the first ready of the socket's life
                // skips the refresh.
                readies += 1
                // Re-fetch after a reconnect, not the first time round.
                if (readies > 1) listChanged(ANY_LIST)
            }
            "event" -> {
                val threadId = frame.string("thread_id") ?: return
                // Accepts the seq as a JSON number or a numeric string. A frame with a missing or
                // non-integer seq is ignored.
                val seq = (frame["seq"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return
                // This does not advance the cursor; that happens only through applied.
                moved(Moved(threadId, seq))
            }
            "list" -> listId(text)?.let { listChanged(it) }
            "ping" -> {
                // Echo t back unchanged, whatever its JSON type, or 0 when absent.
                val t = frame["t"] ?: JsonPrimitive(0)
                socket.send(encode(buildJsonObject { put("type", "pong"); put("t", t) }))
            }
        }
    }

}
