package com.zalvazo.media

import com.zalvazo.net.MessageEmbed
import com.zalvazo.net.backendUrl
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// GIPHY search and resolution client. For general-audience (rating=g) GIFs it
// also builds a `MessageEmbed` from GIPHY's MP4/still renditions so the
// animation can be shown inline; otherwise the result is only a link.
object GiphyClient {
    // GIPHY API key.
    private const val DEVELOPMENT_ONLY_KEY = "YOUR_GIPHY_API_KEY"

    private val apiKey: String = DEVELOPMENT_ONLY_KEY
    /**
     * This is the same character set and length as the permalink group, so any id taken from a
     * permalink passes `resolve`.
     */
    private val idPattern = Regex("^[A-Za-z0-9]{1,64}$")
    // Canonical giphy.com permalink; group 1 is the GIPHY id.
    private val permalinkPattern =
        Regex("^https://giphy\\.com/gifs/([A-Za-z0-9]{1,64})/?$")

    /**
     * Redirects are not followed, so a 3xx response counts as unsuccessful and fails the request.
     */
    private val http =
        OkHttpClient
            .Builder()
            .cache(null)
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()

    // A resolved GIPHY. `embed` is the inline media for general-audience items
    // (null for other ratings or unrenderable ones).
    data class Result(
        val id: String,
        val mediaUrl: String,
        val embed: MessageEmbed? = null,
    ) {
        val permalink: String get() = "https://giphy.com/gifs/$id"
    }

    // Up to three distinct giphy ids found as standalone permalink lines in
    // `body`; lines inside fenced code are skipped.
    fun ids(body: String): List<String> {
        var inFence = false
        return body
            .lineSequence()
            .mapNotNull { line ->
                val trimmed = line.trimStart()
                when {
                    trimmed.startsWith("```") -> {
                        // Any line starting with ``` toggles the fence, including one with a
                        // language tag. An unclosed fence hides every later line.
                        inFence = !inFence
                        null
                    }
                    inFence -> null
                    else ->
                        permalinkPattern
                            .matchEntire(line.trim())
                            ?.groupValues
                            ?.get(1)
                }
            }.distinct()
            .take(3)
            .toList()
    }

    // The body with the permalink lines of the ids returned by `ids` removed,
    // so viewers see the animation and not a duplicate URL. Fenced code and
    // other lines are kept.
    fun textWithoutPreviews(body: String): String {
        // The fence toggling here must match `ids`, or the lines removed would differ from the
        // previews shown.
        val rendered = ids(body).toSet()
        var inFence = false
        return body
            .lineSequence()
            .filter { line ->
                val trimmed = line.trimStart()
                if (trimmed.startsWith("```")) {
                    inFence = !inFence
                    return@filter true
                }
                if (inFence) return@filter true
                val id =
                    permalinkPattern
                        .matchEntire(line.trim())
                        ?.groupValues
                        ?.get(1)
                // A permalink line is dropped only if its id is one of the ids that `ids`
                // returned. A fourth distinct id stays as text. Every repeated line of a rendered
                // id is removed.
                id == null || id !in rendered
            }.joinToString("\n")
            .trim()
    }

    /**
     * Search and resolve require this, and it is false when the key is blank.
     */
    val configured: Boolean get() = apiKey.isNotBlank()

    // Turns one GIPHY API item into a result. The display URL must pass `safe`.
    // An embed is built only for items rated "g" (or unrated) from the first
    // MP4/still rendition pair that yields a playable embed.
    internal fun result(value: JsonElement): Result? {
        val root = value as? JsonObject ?: return null
        val id = root["id"]?.jsonPrimitive?.contentOrNull ?: return null
        if (!idPattern.matches(id)) return null
        val images = root["images"] as? JsonObject ?: return null
        val display =
            (images["fixed_width_small"] ?: images["fixed_width"]) as? JsonObject
                ?: return null
        // If the display URL fails `safe`, the whole item is dropped, not just its embed.
        val mediaUrl = safe(display.text("url")) ?: return null
        // A missing rating is treated like "g" below.
        val rating = root["rating"]?.jsonPrimitive?.contentOrNull
        val title =
            root["title"]?.jsonPrimitive?.contentOrNull
                ?.trim()?.take(200)
                ?.takeIf { it.isNotBlank() }
        val embed =
            if (rating == null || rating == "g") {
                // `fixed_width` is tried before `downsized`. A pair is skipped if any field is
                // missing, the width or height is not an integer, or the embed is not playable.
                listOf("fixed_width" to "fixed_width_still", "downsized" to "downsized_still")
                    .firstNotNullOfOrNull { (mp4Key, stillKey) ->
                        val mp4 = images[mp4Key] as? JsonObject ?: return@firstNotNullOfOrNull null
                        val still = images[stillKey] as? JsonObject ?: return@firstNotNullOfOrNull null
                        val width = mp4.text("width")?.toIntOrNull() ?: return@firstNotNullOfOrNull null
                        val height = mp4.text("height")?.toIntOrNull() ?: return@firstNotNullOfOrNull null
                        val videoUrl = mp4.text("url") ?: return@firstNotNullOfOrNull null
                        val thumbUrl = still.text("url") ?: return@firstNotNullOfOrNull null
                        MessageEmbed(
                            "giphy",
                            id,
                            videoUrl,
                            thumbUrl,
                            width,
                            height,
                            title,
                        ).takeIf { it.playable }
                    }
            } else {
                null
            }
        return Result(id = id, mediaUrl = mediaUrl, embed = embed)
    }

    private fun JsonObject.text(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull

    // HTTPS under the giphy.com CDN only, credentials forbidden.
    private fun safe(url: String?): String? {
        val parsed = url?.toHttpUrlOrNull() ?: return null
        // Returns the original string, not the normalized parse. The leading dot in ".giphy.com"
        // means a subdomain such as media0.giphy.com passes, while bare giphy.com does not.
        return url.takeIf {
            parsed.isHttps &&
                parsed.host.endsWith(".giphy.com") &&
                !parsed.username.isNotEmpty() &&
                !parsed.password.isNotEmpty()
        }
    }

    // Fetches one of GIPHY's media renditions; only GIPHY media URLs are accepted.
    suspend fun embedded(url: String): ByteArray {
        require(MessageEmbed.isGiphyMedia(url))
        return GifMedia.fetch(url)
    }

    // GIF box query -> up to 20 results, capped upstream and here.
    suspend fun search(query: String): List<Result> {
        require(configured && query.isNotBlank() && query.length <= 128)
        val root = request("search", query)
        // A non-array `data` yields an empty list. Invalid items are dropped before the cap, so up
        // to 20 valid results come back.
        return (root["data"] as? JsonArray).orEmpty().mapNotNull(::result).take(20)
    }

    // Authoritative resolution of one id.
    suspend fun resolve(id: String): Result {
        require(configured && idPattern.matches(id))
        // A missing `data` becomes JsonNull, which `result` rejects, so requireNotNull throws
        // IllegalArgumentException.
        return requireNotNull(result(request(id).get("data") ?: JsonNull))
    }

    // GET against the GIPHY API; a search query adds the search parameters.
    // The response body is capped at 1 MiB and parsed as a JSON object.
    private suspend fun request(
        path: String,
        query: String? = null,
    ): JsonObject {
        val url =
            backendUrl("https://api.giphy.com/v1/gifs/$path").toHttpUrl().newBuilder()
                .addQueryParameter("api_key", apiKey)
                .apply {
                    if (query != null) {
                        addQueryParameter("q", query)
                            .addQueryParameter("rating", "g")
                            .addQueryParameter("limit", "20")
                            .addQueryParameter("lang", "en")
                    }
                }.build()
        val request =
            Request.Builder()
                .url(url)
                .header("Cache-Control", "no-store")
                .get()
                .build()
        val body =
            suspendCancellableCoroutine<ByteArray> { continuation ->
                val call = http.newCall(request)
                // Cancelling the coroutine cancels the OkHttp call. The isActive checks below keep
                // a late callback from resuming a continuation that was already cancelled or
                // resumed.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(
                        call: Call,
                        error: IOException,
                    ) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(IOException())
                        }
                    }

                    override fun onResponse(
                        call: Call,
                        response: Response,
                    ) {
                        try {
                            val bytes =
                                response.use {
                                    // A non-2xx status, a missing body or a body over 1 MiB throws
                                    // here. The catch below turns it into a bare IOException, as
                                    // onFailure does, so callers never see the underlying cause.
                                    require(it.isSuccessful)
                                    requireNotNull(it.body).byteStream().use { input ->
                                        GifMedia.readBounded(
                                            input,
                                            1_048_576,
                                        )
                                    }
                                }
                            if (continuation.isActive) {
                                continuation.resume(bytes)
                            }
                        } catch (_: Exception) {
                            if (continuation.isActive) {
                                continuation.resumeWithException(IOException())
                            }
                        }
                    }
                })
            }
        // Throws if the body is not valid JSON or its root is not an object.
        return Json.parseToJsonElement(body.toString(Charsets.UTF_8)).jsonObject
    }
}
