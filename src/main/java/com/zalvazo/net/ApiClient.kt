package com.zalvazo.net

import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Typed client for the backend API.
 *
 * The wire models are kotlinx.serialization data classes. Authentication is
 * delegated to a [TokenProvider], which gives the client its
 * silent-refresh-on-401 semantics without knowing how tokens are stored.
 */
class ApiClient(
    baseUrl: String,
    val tokens: TokenProvider = NoTokenProvider(),
    private val http: OkHttpClient = OkHttpClient(),
) {
    /** The base URL requests go to, after [backendUrl]. */
    val baseUrl: String = backendUrl(baseUrl)

    /** JSON configuration: unknown keys are ignored and property names are
     *  mapped to snake_case on the wire. */
    val json: Json = Json {
        ignoreUnknownKeys = true
        namingStrategy = JsonNamingStrategy.SnakeCase
    }

    // Derived from the root client so the connection pool and dispatcher are shared.
    private val ingesting: OkHttpClient by lazy {
        http.newBuilder()
            .readTimeout(60L, TimeUnit.SECONDS)
            .callTimeout(60L, TimeUnit.SECONDS)
            .build()
    }

    private val streaming: OkHttpClient by lazy {
        http.newBuilder()
            .readTimeout(0L, TimeUnit.MILLISECONDS) // never cut a streaming read
            .callTimeout(0L, TimeUnit.MILLISECONDS)
            .build()
    }

    // MARK: Public API

    suspend inline fun <reified T> request(
        path: String,
        method: Method = Method.GET,
        authenticated: Boolean = false,
        query: Map<String, String> = emptyMap(),
    ): T {
        val (data, code) = fetchBody(path, method, null, authenticated, null, query)
        return try {
            json.decodeFromString<T>(data)
        } catch (_: SerializationException) {
            throw ApiError(code, "Something went wrong. Try again.")
        }
    }

    suspend inline fun <reified B, reified T> request(
        path: String,
        method: Method,
        body: B,
        authenticated: Boolean = false,
        timeout: RequestTimeout = RequestTimeout.STANDARD,
    ): T {
        val bodyJSON = json.encodeToString(body)
        val (data, code) = fetchBody(path, method, bodyJSON, authenticated, null, emptyMap(), timeout)
        return try {
            json.decodeFromString<T>(data)
        } catch (_: SerializationException) {
            throw ApiError(code, "Something went wrong. Try again.")
        }
    }

    suspend inline fun <reified B> requestNoContent(
        path: String,
        method: Method,
        body: B,
        authenticated: Boolean = false,
        bearer: String? = null,
    ) {
        val bodyJSON = json.encodeToString(body)
        fetchBody(path, method, bodyJSON, authenticated, bearer, emptyMap())
    }

    suspend fun requestNoContent(path: String, method: Method, authenticated: Boolean = false) {
        fetchBody(path, method, null, authenticated, null, emptyMap())
    }

    /** The alerts client, sharing this client. */
    val alerts: AlertsApi get() = AlertsApi(this)

    /** The trips client, sharing this client. */
    val trips: TripsApi get() = TripsApi(this)

    /** The current weather reading of one household. */
    suspend fun householdWeather(householdId: String): HouseholdWeather =
        request("/households/$householdId/weather", Method.GET, authenticated = true)

    /**
     * Fetches a binary payload and returns its raw bytes. Reuses bearer auth with
     * one silent refresh-and-retry on 401. On success it returns the body bytes
     * verbatim — never decoded as text, never content-type-checked — because those
     * bytes can be any file; only the non-2xx path converts the error body to text
     * for [makeError].
     */
    suspend fun fetchBytes(
        path: String,
        query: Map<String, String> = emptyMap(),
        authenticated: Boolean = true,
    ): ByteArray {
        val (firstBytes, firstCode) = sendBytes(path, query, authenticated)
        val (bytes, code) =
            if (authenticated && firstCode == 401 && tokens.refresh()) {
                sendBytes(path, query, authenticated)
            } else {
                firstBytes to firstCode
            }
        if (code !in 200..299) throw makeError(code, bytes.toString(Charsets.UTF_8))
        return bytes
    }

    /** One binary attempt: build, run, read the raw bytes and status — no text
     *  decode. */
    private suspend fun sendBytes(
        path: String,
        query: Map<String, String>,
        authenticated: Boolean,
    ): Pair<ByteArray, Int> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/${path.trimStart('/')}".toHttpUrl().newBuilder()
        for (key in query.keys.sorted()) url.addQueryParameter(key, query.getValue(key))
        val req = Request.Builder().url(url.build()).get()
        if (authenticated) tokens.accessToken()?.let { req.header("Authorization", "Bearer $it") }
        http.newCall(req.build()).execute().use { res -> (res.body?.bytes() ?: ByteArray(0)) to res.code }
    }

    // MARK: Core

    suspend fun fetchBody(
        path: String,
        method: Method,
        body: String? = null,
        authenticated: Boolean,
        bearer: String? = null,
        query: Map<String, String> = emptyMap(),
        timeout: RequestTimeout = RequestTimeout.STANDARD,
    ): Pair<String, Int> {
        val (data, code) = send(path, method, body, authenticated, bearer, query, timeout)
        if (!authenticated || code != 401) return ensureSuccess(data, code)
        if (!tokens.refresh()) throw makeError(code, data)
        val (retryData, retryCode) = send(path, method, body, authenticated, bearer, query, timeout)
        return ensureSuccess(retryData, retryCode)
    }

    // MARK: Streaming

    /**
     * Consumes a streaming response, invoking [onLine] for each raw line until EOF.
     * Uses a read-timeout-free client so a long-running response is not cut off.
     * Cancellation (the coroutine ending) tears down the in-flight call.
     *
     * A 401 on an authenticated stream triggers one token refresh and a single retry.
     *
     * @param requestBody when non-null, sent as a JSON POST body.
     * @param onOpen invoked when the response is accepted (2xx), before [onLine] begins.
     */
    suspend fun streamLines(
        path: String,
        authenticated: Boolean = false,
        query: Map<String, String> = emptyMap(),
        requestBody: String? = null,
        onOpen: suspend () -> Unit = {},
        onLine: suspend (String) -> Unit,
    ) {
        try {
            openStream(path, authenticated, query, requestBody, onOpen, onLine)
        } catch (e: ApiError) {
            if (!authenticated || e.status != 401) throw e
            if (!tokens.refresh()) throw e
            openStream(path, authenticated, query, requestBody, onOpen, onLine) // retry once with the refreshed token
        }
    }

    /** One streaming attempt. On a non-2xx it reads + decodes the (small) error
     *  body off the stream to throw a typed [ApiError] for the 401-retry. */
    private suspend fun openStream(
        path: String,
        authenticated: Boolean,
        query: Map<String, String>,
        requestBody: String?,
        onOpen: suspend () -> Unit,
        onLine: suspend (String) -> Unit,
    ) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/${path.trimStart('/')}".toHttpUrl().newBuilder()
        for (key in query.keys.sorted()) url.addQueryParameter(key, query.getValue(key))
        val req = Request.Builder()
            .url(url.build())
            .header("Accept", "text/event-stream")
        if (requestBody != null) req.post(requestBody.toRequestBody("application/json".toMediaType()))
        if (authenticated) tokens.accessToken()?.let { req.header("Authorization", "Bearer $it") }
        val call = streaming.newCall(req.build())
        val handle = coroutineContext[kotlinx.coroutines.Job]?.invokeOnCompletion { call.cancel() }
        try {
            call.execute().use { res ->
                if (res.code !in 200..299) {
                    throw makeError(res.code, res.body?.string().orEmpty())
                }
                onOpen() // accepted (2xx) — safe to treat as connected
                val source = res.body?.source()
                if (source != null) {
                    while (true) {
                        val line = source.readUtf8Line() ?: break
                        onLine(line)
                    }
                }
            }
        } finally {
            handle?.dispose()
        }
    }

    /** Opens a WebSocket on the root client. Per-frame decoding is left to the
     *  caller's listener. */
    fun openSocket(url: String, listener: WebSocketListener): WebSocket =
        http.newWebSocket(Request.Builder().url(url).build(), listener)

    private suspend fun send(
        path: String,
        method: Method,
        bodyJSON: String?,
        authenticated: Boolean,
        bearer: String?,
        query: Map<String, String>,
        timeout: RequestTimeout = RequestTimeout.STANDARD,
    ): Pair<String, Int> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/${path.trimStart('/')}".toHttpUrl().newBuilder()
        for (key in query.keys.sorted()) url.addQueryParameter(key, query.getValue(key)) // deterministic order
        val req = Request.Builder().url(url.build())
        if (!authenticated) bearer?.let { req.header("Authorization", "Bearer $it") }
        else tokens.accessToken()?.let { req.header("Authorization", "Bearer $it") }

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val bodyObj: RequestBody? = bodyJSON?.toRequestBody(mediaType)
            ?: if (method.requiresBody) "".toRequestBody(mediaType) else null
        req.method(method.wire, bodyObj)

        val call = if (timeout == RequestTimeout.INGESTION) ingesting else http
        call.newCall(req.build()).execute().use { res -> (res.body?.string().orEmpty()) to res.code }
    }

    private fun ensureSuccess(data: String, code: Int): Pair<String, Int> {
        if (code !in 200..299) throw makeError(code, data)
        return data to code
    }

    private fun makeError(code: Int, data: String): ApiError {
        val detail = try {
            json.decodeFromString<ServerErrorBody>(data).detail
        } catch (_: Exception) {
            null
        }
        return ApiError(code, detail ?: "Something went wrong. Try again.")
    }
}

/** Scheme, host and port of the backend hosts the app calls, in the form [backendUrl] replaces. */
private val BACKEND_HOSTS = listOf(
    "https://api.service.example",
    "https://app.example",
    "https://api.app-host.example",
    "https://api.giphy.com",
    "https://media.giphy.com",
)

/**
 * [url] with the scheme, host and port of a backend host replaced by the
 * `zalvazo.backend` system property (e.g. `http://127.0.0.1:8080`), path kept.
 * Unset, or for any other URL, [url] is returned as it is.
 */
fun backendUrl(url: String): String {
    val replacement = System.getProperty("zalvazo.backend")?.trimEnd('/') ?: return url
    val host = BACKEND_HOSTS.firstOrNull { url == it || url.startsWith("$it/") } ?: return url
    return replacement + url.removePrefix(host)
}
