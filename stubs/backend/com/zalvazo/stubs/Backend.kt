package com.zalvazo.stubs

import java.net.InetAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * A stand-in for the app's own REST backend, for the tests and the launcher.
 *
 * An OkHttp [MockWebServer] on loopback whose [Dispatcher] routes each request (method and a path
 * pattern with `{name}` segments) to a handler working on in-memory state. The wire format is the
 * one `net/ApiClient` speaks: JSON objects with snake_case keys, errors as `{"detail": "..."}`,
 * bearer tokens on authenticated calls (401 for a missing, unknown or expired token, so the app's
 * silent `/auth/refresh` runs), a server-sent-events answer stream and the household websocket.
 *
 * This file holds the server, the router, authentication, the JSON helpers and the state every
 * area shares. Each area adds its endpoints in its own file as an extension (`fun Backend.xRoutes()`)
 * listed in [areas].
 *
 * [start] serves on 127.0.0.1 and sets the `zalvazo.backend` system property, which points the
 * app's backend hosts at this server; [stop] ends both.
 */
class Backend(
    /** The password that lets admin and developer builds register without an invitation code. */
    val distributionPassword: String = "distribution",
) {
    private val server = MockWebServer()
    private val routes = mutableListOf<Route>()
    private val random = SecureRandom()
    private var skew: Duration = Duration.ZERO

    /** How long an access token lasts. */
    val accessLifetime: Duration = Duration.ofMinutes(15)

    /** How long a refresh token lasts. */
    val refreshLifetime: Duration = Duration.ofDays(30)

    // -- State ------------------------------------------------------

    val accounts = LinkedHashMap<String, Account>()
    val households = LinkedHashMap<String, Household>()
    private val accessTokens = HashMap<String, Grant>()
    private val refreshTokens = HashMap<String, Grant>()
    private val sockets = HashMap<String, MutableList<WebSocket>>()

    /** Each request answered, as "METHOD /path status", in order: what the app called and what it got. */
    val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Typed state an area keeps for itself, one object per class (see [state]). */
    val areaStates = HashMap<Class<*>, Any>()

    /** The state object of type [T] an area keeps, made by [create] on first use. */
    inline fun <reified T : Any> state(create: () -> T): T =
        areaStates.getOrPut(T::class.java) { create() } as T

    init {
        areas.forEach { it(this) }
    }

    // -- Serving ----------------------------------------------------

    /** The scheme, host and port the app is pointed at. */
    val origin: String get() = "http://127.0.0.1:${server.port}"

    /** Serves on a free loopback port and points the app's backend hosts here. */
    fun start(): Backend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty(PROPERTY, origin)
        return this
    }

    fun stop() {
        System.clearProperty(PROPERTY)
        synchronized(this) { sockets.values.flatten().forEach { it.close(1001, "server stopping") } }
        server.shutdown()
    }

    /** The server's clock: the real time plus whatever [advance] added. */
    fun now(): Instant = Instant.now().plus(skew)

    /** Moves the server's clock on, so tokens and invites expire as they would after [by]. */
    fun advance(by: Duration) {
        synchronized(this) { skew = skew.plus(by) }
    }

    // -- Routing ----------------------------------------------------

    private class Route(val method: String, val segments: List<String>, val authenticated: Boolean, val handler: Handler)

    /** Adds an endpoint. Authenticated endpoints answer 401 unless a live bearer token is sent. */
    fun route(method: String, pattern: String, authenticated: Boolean = true, handler: Handler) {
        routes += Route(method, pattern.trim('/').split('/'), authenticated, handler)
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val response = respond(request)
        seen += "${request.method} ${request.requestUrl?.encodedPath} ${response.status.split(' ')[1]}"
        return response
    }

    private fun respond(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "Bad Request")
        val segments = url.pathSegments
        val matching = routes.mapNotNull { route -> match(route.segments, segments)?.let { route to it } }
        val (route, params) = matching.firstOrNull { it.first.method == request.method }
            ?: return if (matching.isEmpty()) error(404, "Not Found") else error(405, "Method Not Allowed")
        return synchronized(this) {
            try {
                val account = if (route.authenticated) authenticate(request.getHeader("Authorization")) else null
                val outcome = route.handler(Call(this@Backend, request, params, account))
                when (outcome) {
                    is MockResponse -> outcome
                    is JsonElement -> MockResponse().setHeader("Content-Type", "application/json").setBody(outcome.toString())
                    null, Unit -> MockResponse().setResponseCode(204)
                    else -> error(500, "Internal Server Error")
                }
            } catch (refusal: Refusal) {
                error(refusal.status, refusal.detail)
            }
        }
    }

    private fun match(pattern: List<String>, path: List<String>): Map<String, String>? {
        if (pattern.size != path.size) return null
        val params = HashMap<String, String>()
        for ((want, got) in pattern.zip(path)) {
            if (want.startsWith("{") && want.endsWith("}")) params[want.substring(1, want.length - 1)] = got
            else if (want != got) return null
        }
        return params
    }

    /** The error body `ApiClient` turns into `ApiError`. */
    fun error(status: Int, detail: String): MockResponse = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json")
        .setBody(obj("detail" to detail).toString())

    // -- Authentication ---------------------------------------------

    /** Issues a fresh access and refresh token for [account] on [deviceId]. */
    fun issue(account: Account, deviceId: String): Pair<String, String> {
        val access = token()
        val refresh = token()
        accessTokens[access] = Grant(account.id, deviceId, now().plus(accessLifetime))
        refreshTokens[refresh] = Grant(account.id, deviceId, now().plus(refreshLifetime))
        return access to refresh
    }

    /** Trades a live refresh token for a new pair; the old one is used up. */
    fun redeem(refresh: String, deviceId: String): Pair<Account, Pair<String, String>> {
        val grant = refreshTokens.remove(refresh)
        if (grant == null || grant.deviceId != deviceId || grant.expiresAt <= now()) {
            fail(401, "refresh token is not valid")
        }
        val account = accounts[grant.accountId] ?: fail(401, "refresh token is not valid")
        return account to issue(account, deviceId)
    }

    /** Revokes every token of [accountId], or only those of [deviceId] when given. */
    fun revoke(accountId: String, deviceId: String? = null) {
        for (grants in listOf(accessTokens, refreshTokens)) {
            grants.values.removeIf { it.accountId == accountId && (deviceId == null || it.deviceId == deviceId) }
        }
    }

    /** The account whose live access token is [bearer] (a token or an `Authorization` header). */
    fun authenticate(bearer: String?): Account {
        val token = bearer?.removePrefix("Bearer ")?.trim() ?: fail(401, "Not authenticated")
        val grant = accessTokens[token] ?: fail(401, "unknown token")
        if (grant.expiresAt <= now()) fail(401, "token expired")
        return accounts[grant.accountId] ?: fail(401, "unknown token")
    }

    /** The device the access token in [bearer] was issued to. */
    fun deviceOf(bearer: String?): String? =
        bearer?.removePrefix("Bearer ")?.trim()?.let { accessTokens[it]?.deviceId }

    private fun token(): String {
        val bytes = ByteArray(32).also(random::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun newId(): String = UUID.randomUUID().toString()

    /** A short code people can type, as in an invitation. */
    fun newCode(): String = (1..8).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")

    // -- Household websocket ------------------------------------------

    /** Sends [frame] to every socket open on [householdId]. */
    fun broadcast(householdId: String, frame: JsonObject) {
        sockets[householdId]?.forEach { it.send(frame.toString()) }
    }

    /**
     * Appends a message to [threadId]'s log in [household] with the next seq, and tells the
     * household's sockets that the thread moved. Returns the stored message (ChatMessage shape).
     */
    fun post(
        household: Household,
        threadId: String,
        author: String,
        authorPersonId: String?,
        body: String,
        clientId: String? = null,
    ): JsonObject {
        val log = household.messages.getOrPut(threadId) { mutableListOf() }
        val message = obj(
            "id" to newId(),
            "seq" to (log.maxOfOrNull { it.int("seq") } ?: 0) + 1,
            "author" to author,
            "author_person_id" to authorPersonId,
            "body" to body,
            "client_id" to clientId,
            "created_at" to now().toString(),
        )
        log += message
        broadcast(household.id, obj("type" to "event", "thread_id" to threadId, "seq" to message.int("seq")))
        return message
    }

    /** The upgrade for `/households/{h}/socket`: the first frame must carry a live access token. */
    fun socket(householdId: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        private var joined = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@Backend) { receive(webSocket, text) }
        }

        private fun receive(webSocket: WebSocket, text: String) {
            val frame = try {
                Json.parseToJsonElement(text) as? JsonObject
            } catch (e: Exception) {
                null
            } ?: return
            when (frame.string("type")) {
                "auth" -> {
                    val account = try {
                        authenticate(frame.string("token"))
                    } catch (refusal: Refusal) {
                        webSocket.close(4401, refusal.detail)
                        return
                    }
                    val household = households[householdId]
                    if (household == null || household.personOf(account.id) == null) {
                        webSocket.close(4404, "no such household")
                        return
                    }
                    joined = true
                    sockets.getOrPut(householdId) { mutableListOf() } += webSocket
                    webSocket.send(obj("type" to "ready").toString())
                }
                "resume" -> if (joined) {
                    // Each thread that moved past the cursor the app holds is named once.
                    val cursors = frame["cursors"] as? JsonObject ?: JsonObject(emptyMap())
                    households[householdId]?.messages?.forEach { (threadId, log) ->
                        val last = log.maxOfOrNull { it.int("seq") } ?: return@forEach
                        val seen = (cursors[threadId] as? JsonPrimitive)?.intOrNull
                        if (seen != null && last > seen) {
                            webSocket.send(obj("type" to "event", "thread_id" to threadId, "seq" to last).toString())
                        }
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            forget(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) {
            synchronized(this@Backend) { sockets[householdId]?.remove(webSocket) }
        }
    })

    companion object {
        /** The system property that points the app's backend hosts at a server. */
        const val PROPERTY = "zalvazo.backend"

        private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        /** Every area's endpoints. An area adds its `Backend.xRoutes()` here. */
        private val areas: List<Backend.() -> Unit> = listOf(
            Backend::sessionRoutes,
            Backend::accountRoutes,
            Backend::householdRoutes,
            Backend::answerRoutes,
            Backend::telemetryRoutes,
            Backend::configurationRoutes,
            Backend::threadRoutes,
            Backend::listsRoutes,
            Backend::calendarRoutes,
            Backend::photoRoutes,
            Backend::messageRoutes,
            Backend::tripRoutes,
            Backend::receiptRoutes,
            Backend::alertsRoutes,
            Backend::locationRoutes,
        )
    }
}

/** A handler's outcome: a [JsonElement] is sent as 200 JSON, `null`/[Unit] as 204, a [MockResponse] as it is. */
typealias Handler = Call.() -> Any?

/** One request as a handler sees it. [account] is set on authenticated endpoints. */
class Call(
    val backend: Backend,
    val request: RecordedRequest,
    val params: Map<String, String>,
    private val account: Account?,
) {
    /** The signed-in account of an authenticated endpoint. */
    val me: Account get() = account ?: fail(401, "Not authenticated")

    /** The request body as a JSON object (empty when there is none). */
    val body: JsonObject by lazy {
        val text = request.body.readUtf8()
        if (text.isBlank()) JsonObject(emptyMap())
        else try {
            Json.parseToJsonElement(text) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: fail(422, "the body is not a JSON object")
    }

    fun param(name: String): String = params.getValue(name)

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    /** A required string field of the body; 422 when it is missing or blank. */
    fun string(key: String): String = body.string(key)?.takeIf { it.isNotBlank() } ?: fail(422, "$key is required")

    fun stringOrNull(key: String): String? = body.string(key)

    /** A required boolean field of the body. */
    fun bool(key: String): Boolean = (body[key] as? JsonPrimitive)?.booleanOrNull ?: fail(422, "$key must be true or false")

    /** The household named by the `{h}` segment, when the caller belongs to it. */
    fun household(): Household {
        val household = backend.households[param("h")]
        if (household == null || household.personOf(me.id) == null) fail(404, "no such household")
        return household
    }

    /** The caller's own person in [household]. */
    fun myself(household: Household): Person = household.personOf(me.id) ?: fail(404, "no such household")

    /** 403 unless the caller holds [capability] in [household]. */
    fun require(household: Household, capability: String) {
        if (capability !in household.capabilitiesOf(myself(household))) fail(403, "you are not allowed to do that here")
    }
}

/** An answer other than success, sent as the `{"detail": ...}` error body. */
class Refusal(val status: Int, val detail: String) : Exception(detail)

fun fail(status: Int, detail: String): Nothing = throw Refusal(status, detail)

// -- Shared state ---------------------------------------------------------

class Account(val id: String, var email: String, var password: String, var displayName: String) {
    /** The account-level PersonDetails, as the app sent them. */
    var details: JsonObject = JsonObject(emptyMap())
    var timezone: String? = null
    var defaultHouseholdId: String? = null
    val devices = LinkedHashMap<String, Device>()
}

class Device(val id: String, val platform: String, val label: String?) {
    var pushToken: String? = null
}

/** What a token was issued for. */
class Grant(val accountId: String, val deviceId: String, val expiresAt: Instant)

class Household(val id: String, var name: String, val timezone: String, val createdAt: Instant) {
    val people = LinkedHashMap<String, Person>()
    val invites = LinkedHashMap<String, Invitation>()
    val groups = mutableListOf<Group>()
    var assistantName = "Bobby"

    /** An account's own space ("My Personal Space"), beside the homes it shares. */
    var personal = false
    var closedAt: Instant? = null
    var closedBy: String? = null
    var storage: JsonObject? = null
    var model: JsonObject? = null

    /** Each thread's messages (ChatMessage shape, snake_case), in seq order. */
    val messages = HashMap<String, MutableList<JsonObject>>()

    fun personOf(accountId: String): Person? = people.values.firstOrNull { it.accountId == accountId }

    /** What [person] may do here: everything the groups they are in allow. */
    fun capabilitiesOf(person: Person): List<String> =
        groups.filter { person.id in it.members }.flatMap { it.capabilities }.distinct().sorted()
}

class Person(val id: String, var accountId: String?, var role: String, var name: String?) {
    var safeMode = false
    var dateOfBirth: String? = null
    var onboarded = false
    var details: JsonObject? = null
    var avatarAssetId: String? = null
}

class Invitation(val id: String, val code: String, val role: String, val createdAt: Instant, val expiresAt: Instant) {
    var email: String? = null
    var consumedAt: Instant? = null
    var consumedBy: String? = null
    var revokedAt: Instant? = null
}

class Group(val id: String, val slug: String, val label: String, val capabilities: List<String>) {
    val members = linkedSetOf<String>()
}

// -- JSON helpers ---------------------------------------------------------

/** A JSON object from pairs; values may be strings, numbers, booleans, null, lists or JSON. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to element(v) })

fun element(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Instant -> JsonPrimitive(value.toString())
    is Iterable<*> -> JsonArray(value.map(::element))
    else -> error("not JSON: $value")
}

fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0
