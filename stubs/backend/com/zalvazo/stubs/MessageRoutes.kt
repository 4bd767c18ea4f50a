package com.zalvazo.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * The backend stand-in's conversation (net/ChatApi.kt, media/GiphyClient.kt, media/GifMedia.kt,
 * media/PictureMedia.kt): a thread's messages (read, send with replies, GIF embeds, attachments
 * and reading drafts, edit, remove, report, retry an answer, the answer's generation state), the
 * signed URLs an attachment's bytes are read from, a card's map picture and the picture-reading
 * draft; and the GIF host's search and lookup, answered from a small catalog of plain placeholder
 * GIFs drawn here.
 *
 * There is no model here: a reading draft says what the picture is (its format and size), and a map
 * is a plain picture with one dot per pin. Attachments name assets the photo upload routes hold,
 * or ones registered in [ChatAssets].
 */
fun Backend.messageRoutes() {
    route("GET", "/households/{h}/threads/{t}/messages") {
        val (household, thread) = conversation()
        val after = query("after_seq")?.toIntOrNull()
        val limit = (query("limit")?.toIntOrNull() ?: DEFAULT_PAGE).coerceIn(1, MAX_PAGE)
        val log = household.messages[thread.id].orEmpty()
        // A first read gets the newest page; a read after a seq gets what follows it, oldest first.
        (if (after == null) log.takeLast(limit) else log.filter { it.int("seq") > after }.take(limit)).let(::element)
    }

    route("POST", "/households/{h}/threads/{t}/messages") {
        val (household, thread) = conversation()
        val person = myself(household)
        val clientId = string("client_id")
        val log = household.messages[thread.id].orEmpty()
        log.firstOrNull { it.string("client_id") == clientId && it.string("author_person_id") == person.id }?.let {
            return@route sent(it, duplicate = true)
        }
        val text = stringOrNull("body").orEmpty()
        val assetIds = (body["attachment_asset_ids"] as? JsonArray).orEmpty().map {
            (it as? JsonPrimitive)?.content ?: fail(422, "attachment_asset_ids must be strings")
        }
        if (assetIds.size > ATTACHMENT_LIMIT) fail(422, "a message carries up to $ATTACHMENT_LIMIT files")
        val vision = body["vision_draft"] as? JsonObject
        val embed = body["embed"] as? JsonObject
        if (text.isBlank() && assetIds.isEmpty() && vision == null && embed == null) fail(422, "the message is empty")
        val quoted = stringOrNull("reply_to")?.let { id -> log.firstOrNull { it.string("id") == id } ?: fail(404, "no such message") }
        val attachments = assetIds.mapIndexed { index, assetId ->
            val asset = backend.messageAsset(household.id, assetId) ?: fail(422, "no such asset")
            obj(
                "id" to backend.newId(),
                "asset_id" to assetId,
                "ordinal" to index,
                "added_by_person_id" to person.id,
                "kind" to if (asset.mimeType.startsWith("image/")) "image" else "document",
                "mime_type" to asset.mimeType,
                "byte_size" to asset.bytes.size,
                "content_hash" to asset.contentHash,
                "ingest_state" to "ready",
            )
        }
        val posted = backend.post(household, thread.id, "person", person.id, text, clientId)
        val message = JsonObject(
            posted + mapOf(
                "attachments" to element(attachments),
                "vision_draft" to element(vision),
                "embed" to element(embed),
                "reply_to" to element(quoted?.let(::quote)),
            ),
        )
        household.messages.getValue(thread.id).replaceAll { if (it.string("id") == message.string("id")) message else it }
        thread.updatedAt = backend.now()
        sent(message, duplicate = false)
    }

    route("PATCH", "/households/{h}/threads/{t}/messages/{m}") {
        val (household, thread, message) = message()
        if (message.string("author_person_id") != myself(household).id || message.string("author") != "person") {
            fail(403, "only the person who wrote a message can edit it")
        }
        val text = string("body").trim()
        // The edit names the body the editor last saw; a message that changed since, or that is
        // still being answered, is not overwritten.
        if (stringOrNull("expected_body") != message.string("body") || backend.answering(household, thread, message)) {
            fail(409, "changed")
        }
        replace(household, thread, message, JsonObject(message + mapOf("body" to element(text), "edited_at" to element(backend.now()))))
    }

    route("POST", "/households/{h}/threads/{t}/messages/{m}/remove") {
        val (household, thread, message) = message()
        val person = myself(household)
        val own = message.string("author_person_id") == person.id
        if (!own && !manages(household)) fail(403, "only the person who wrote it or a manager can remove a message")
        val log = household.messages.getValue(thread.id)
        log.removeAll { it.string("id") == message.string("id") }
        // Replies to it now quote a deleted message.
        log.replaceAll { row ->
            val quote = row["reply_to"] as? JsonObject
            if (quote != null && quote.string("id") == message.string("id")) {
                JsonObject(row + ("reply_to" to JsonObject(quote + mapOf("deleted" to element(true), "preview" to element(null)))))
            } else {
                row
            }
        }
        backend.broadcast(household.id, obj("type" to "event", "thread_id" to thread.id, "seq" to (log.maxOfOrNull { it.int("seq") } ?: 0)))
        null
    }

    route("POST", "/households/{h}/threads/{t}/messages/{m}/report") {
        val (household, _, message) = message()
        val reason = string("reason")
        val report = backend.newId()
        backend.chatAssets.reports += obj(
            "id" to report,
            "message_id" to message.string("id"),
            "person_id" to myself(household).id,
            "reason" to reason,
            "created_at" to backend.now(),
        )
        obj("id" to report, "status" to "received")
    }

    route("POST", "/households/{h}/threads/{t}/messages/{m}/retry") {
        val (household, thread, message) = message()
        val log = household.messages.getValue(thread.id)
        val question = log.lastOrNull { it.string("author") == "person" } ?: fail(409, "not_latest")
        // Only the latest question, or an answer after it, can be answered again.
        if (message.int("seq") < question.int("seq")) fail(409, "not_latest")
        if (question.string("author_person_id") != myself(household).id && !manages(household)) fail(403, "forbidden")
        val replaced = log.filter { it.int("seq") > question.int("seq") }
        log.removeAll(replaced)
        obj("message_id" to question.string("id"), "replaced" to replaced.map { it.string("id") })
    }

    route("GET", "/households/{h}/threads/{t}/messages/{m}/generation") {
        val (household, thread, message) = message()
        val log = household.messages.getValue(thread.id)
        val answer = log.firstOrNull { it.int("seq") > message.int("seq") && it.string("author") == "assistant" }
        val latest = log.lastOrNull { it.string("author") == "person" }?.string("id") == message.string("id")
        // The stand-in answers while the stream is open, so an unanswered question is idle until
        // the app asks again.
        obj(
            "status" to if (answer != null) "done" else "idle",
            "retryable" to (latest && message.string("author") == "person"),
            "message_id" to answer?.string("id"),
        )
    }

    route("POST", "/households/{h}/threads/{t}/messages/{m}/attachments/{a}/url") {
        val (household, _, attachment) = attachment()
        val asset = backend.messageAsset(household.id, attachment.string("asset_id").orEmpty()) ?: fail(404, "no such asset")
        obj(
            "attachment_id" to attachment.string("id"),
            "asset_id" to asset.id,
            "kind" to attachment.string("kind"),
            "mime_type" to asset.mimeType,
            "byte_size" to asset.bytes.size,
            "expires_at" to backend.now().plus(URL_LIFETIME),
            "url" to backend.signed(household, asset.bytes, asset.mimeType),
        )
    }

    route("POST", "/households/{h}/threads/{t}/messages/{m}/attachments/{a}/artefacts/{name}/url") {
        attachment()
        // No thumbnails are made here; the app falls back to the original.
        fail(404, "no such artefact")
    }

    route("GET", "/blobs/{token}", authenticated = false) {
        val blob = backend.chatAssets.blobs[param("token")]?.takeIf { it.expiresAt > backend.now() } ?: fail(404, "Not Found")
        bytes(blob.bytes, blob.mimeType)
    }

    route("GET", "/households/{h}/threads/{t}/messages/{m}/cards/{i}/map") {
        val household = backend.households[param("h")] ?: fail(404, "Not Found")
        val message = household.messages[param("t")].orEmpty().firstOrNull { it.string("id") == param("m") } ?: fail(404, "Not Found")
        val card = (message["cards"] as? JsonArray)?.getOrNull(param("i").toIntOrNull() ?: -1) as? JsonObject ?: fail(404, "Not Found")
        val scale = (query("scale")?.toIntOrNull() ?: 1).coerceIn(1, 3)
        val width = (query("width")?.toIntOrNull() ?: 600).coerceIn(1, 1200) * scale
        val height = (query("height")?.toIntOrNull() ?: 360).coerceIn(1, 1200) * scale
        bytes(map(card, width, height, query("scheme") == "dark"), "image/png")
    }

    route("POST", "/households/{h}/vision/draft") {
        household()
        val picture = try {
            Base64.getDecoder().decode(string("image_base64"))
        } catch (e: IllegalArgumentException) {
            fail(422, "image_base64 is not base64")
        }
        val previous = body["previous_draft"] as? JsonObject
        val seen = "A ${string("mime_type").substringAfter('/').uppercase()} picture of ${picture.size} bytes."
        val text = listOfNotNull(previous?.string("text")?.takeIf { it.isNotBlank() }, seen).joinToString("\n")
        obj(
            "draft" to obj(
                "schema_version" to 1,
                "kind" to (previous?.string("kind") ?: "document"),
                "text" to text,
                "fields" to (previous?.get("fields") ?: obj()),
                "field_sources" to obj("text" to "service"),
                "provenance" to obj("source" to "service", "model_id" to "stand-in"),
            ),
            "provider_source" to "service",
        )
    }

    // -- The GIF host ---------------------------------------------------------------------------

    route("GET", "/v1/gifs/search", authenticated = false) {
        val words = query("q").orEmpty().lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
        val limit = (query("limit")?.toIntOrNull() ?: 20).coerceIn(1, 50)
        // A word finds the titles that hold it, a plural its singular ("cats" finds the cat).
        val found = GIF_CATALOG.filter { gif -> words.any { it.removeSuffix("s") in gif.title.lowercase() } }.take(limit)
        obj("data" to found.map { it.json() }, "meta" to obj("status" to 200))
    }

    route("GET", "/v1/gifs/{id}", authenticated = false) {
        val gif = GIF_CATALOG.firstOrNull { it.id == param("id") } ?: fail(404, "Not Found")
        obj("data" to gif.json(), "meta" to obj("status" to 200))
    }

    route("GET", "/media/{id}/{file}", authenticated = false) {
        val gif = GIF_CATALOG.firstOrNull { it.id == param("id") } ?: fail(404, "Not Found")
        bytes(gif.picture(still = param("file").endsWith("_s.gif")), "image/gif")
    }
}

/**
 * Stores the stand-in answer to [question] in [threadId]. A question about the weather, places
 * nearby or the way somewhere asks for the current location, unless the stream request ([request])
 * carries one in `location_context`; then the answer says where it was read, and the thread's
 * earlier asks are spent.
 */
fun Backend.answerQuestion(household: Household, threadId: String, question: JsonObject, request: JsonObject): JsonObject {
    val text = question.string("body").orEmpty()
    val log = household.messages.getOrPut(threadId) { mutableListOf() }
    val location = request["location_context"] as? JsonObject
    if (location != null) {
        log.replaceAll { row ->
            val ask = row["ask"] as? JsonObject ?: return@replaceAll row
            JsonObject(row + ("ask" to JsonObject(ask + ("spent" to element(true)))))
        }
        val at = listOf("latitude", "longitude").map { (location[it] as? JsonPrimitive)?.doubleOrNull ?: 0.0 }
        return post(household, threadId, "assistant", null, answerTo(text) + String.format(java.util.Locale.ROOT, " You are near %.3f, %.3f.", at[0], at[1]))
    }
    val posted = post(household, threadId, "assistant", null, answerTo(text))
    val purpose = LOCATION_WORDS.entries.firstOrNull { (word, _) -> word in text.lowercase() }?.value ?: return posted
    val asking = JsonObject(posted + ("ask" to obj("action" to "share_current_location", "purpose" to purpose, "spent" to false)))
    log.replaceAll { if (it.string("id") == posted.string("id")) asking else it }
    return asking
}

/** Assets a message can carry, the signed reads handed out for them, and the reports received. */
class ChatAssets {
    class Asset(val id: String, val householdId: String, val mimeType: String, val bytes: ByteArray, val contentHash: String)

    class Blob(val bytes: ByteArray, val mimeType: String, val expiresAt: java.time.Instant)

    val assets = HashMap<String, Asset>()
    val blobs = HashMap<String, Blob>()
    val reports = mutableListOf<JsonObject>()
}

val Backend.chatAssets: ChatAssets get() = state { ChatAssets() }

/** Stores [bytes] as an asset of [householdId] that messages there can carry; returns its id. */
fun Backend.storeAsset(householdId: String, mimeType: String, bytes: ByteArray): String {
    val id = newId()
    val hash = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    synchronized(this) { chatAssets.assets[id] = ChatAssets.Asset(id, householdId, mimeType, bytes, hash) }
    return id
}

/**
 * The asset [assetId] of [householdId] a message can carry: one stored through [storeAsset], or one
 * the photo upload routes hold (the app's attachment uploads go there).
 */
private fun Backend.messageAsset(householdId: String, assetId: String): ChatAssets.Asset? {
    chatAssets.assets[assetId]?.let { return it.takeIf { it.householdId == householdId } }
    val stored = photos.assets[assetId]?.takeIf { it.householdId == householdId && it.trashedAt == null } ?: return null
    val bytes = photos.objects[stored.objectKey]?.bytes ?: return null
    return ChatAssets.Asset(stored.id, householdId, stored.submission.string("mime_type") ?: "application/octet-stream", bytes, stored.contentHash)
}

/** A URL on the app's backend host that reads [bytes] for a while without a token. */
private fun Backend.signed(household: Household, bytes: ByteArray, mimeType: String): String {
    val token = newId()
    chatAssets.blobs[token] = ChatAssets.Blob(bytes, mimeType, now().plus(URL_LIFETIME))
    return "$API_HOST/blobs/$token"
}

private fun Call.conversation(): Pair<Household, ChatThreadRow> {
    val household = household()
    return household to thread(household)
}

private fun Call.message(): Triple<Household, ChatThreadRow, JsonObject> {
    val (household, thread) = conversation()
    val message = household.messages[thread.id].orEmpty().firstOrNull { it.string("id") == param("m") }
        ?: fail(404, "no such message")
    return Triple(household, thread, message)
}

private fun Call.attachment(): Triple<Household, JsonObject, JsonObject> {
    val (household, _, message) = message()
    val attachment = (message["attachments"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        .firstOrNull { it.string("id") == param("a") } ?: fail(404, "no such attachment")
    return Triple(household, message, attachment)
}

private fun Call.manages(household: Household): Boolean =
    "groups.manage" in household.capabilitiesOf(myself(household))

private fun Call.replace(household: Household, thread: ChatThreadRow, old: JsonObject, new: JsonObject): JsonObject {
    household.messages.getValue(thread.id).replaceAll { if (it.string("id") == old.string("id")) new else it }
    return new
}

/** Whether [message] is the thread's last question and no answer to it has been stored yet. */
private fun Backend.answering(household: Household, thread: ChatThreadRow, message: JsonObject): Boolean {
    val log = household.messages[thread.id].orEmpty()
    return message.string("author") == "person" && thread.bobbyMode != "out" && log.lastOrNull() == message &&
        log.none { it.int("seq") > message.int("seq") && it.string("author") == "assistant" }
}

private fun sent(message: JsonObject, duplicate: Boolean) = obj(
    "id" to message.string("id"),
    "seq" to message.int("seq"),
    "author" to message.string("author"),
    "author_person_id" to message.string("author_person_id"),
    "body" to message.string("body"),
    "client_id" to message.string("client_id"),
    "created_at" to message.string("created_at"),
    "duplicate" to duplicate,
)

/** The reply pointer a quoted message is stored under (MessageQuote's wire shape). */
private fun quote(message: JsonObject): JsonObject {
    val attachments = (message["attachments"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    return obj(
        "id" to message.string("id"),
        "seq" to message.int("seq"),
        "author" to message.string("author"),
        "author_person_id" to message.string("author_person_id"),
        "preview" to message.string("body")?.takeIf { it.isNotBlank() }?.take(200),
        "deleted" to false,
        "gif" to (message["embed"] is JsonObject),
        "attachment_count" to attachments.size,
        "attachment_kind" to when {
            attachments.isEmpty() -> null
            attachments.all { it.string("kind") == "image" } -> "photo"
            else -> "file"
        },
    )
}

private fun bytes(bytes: ByteArray, mimeType: String): MockResponse =
    MockResponse().setHeader("Content-Type", mimeType).setBody(Buffer().write(bytes))

/** A plain map: the ground, and one dot per pin of the card, placed by its coordinates. */
private fun map(card: JsonObject, width: Int, height: Int, dark: Boolean): ByteArray {
    val points = ((card["stops"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: listOf(card))
        .mapNotNull { point ->
            val lat = (point["latitude"] as? JsonPrimitive)?.doubleOrNull
            val lng = (point["longitude"] as? JsonPrimitive)?.doubleOrNull
            if (lat != null && lng != null) lat to lng else null
        }
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val paint = image.createGraphics()
    paint.color = if (dark) Color(0x22, 0x26, 0x2b) else Color(0xe8, 0xe6, 0xe0)
    paint.fillRect(0, 0, width, height)
    paint.color = Color(0xd9, 0x4f, 0x30)
    val lats = points.map { it.first }
    val lngs = points.map { it.second }
    points.forEach { (lat, lng) ->
        val x = spread(lng, lngs.minOrNull() ?: lng, lngs.maxOrNull() ?: lng) * (width - 40) + 20
        val y = (1 - spread(lat, lats.minOrNull() ?: lat, lats.maxOrNull() ?: lat)) * (height - 40) + 20
        paint.fillOval(x.toInt() - 8, y.toInt() - 8, 16, 16)
    }
    paint.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

private fun spread(value: Double, low: Double, high: Double): Double = if (high > low) (value - low) / (high - low) else 0.5

/** One GIF of the catalog: a title to search by and a plain square of [colour]. */
private class CatalogGif(val id: String, val title: String, val colour: Color) {
    fun json() = obj(
        "id" to id,
        "title" to title,
        "rating" to "g",
        "images" to obj(
            "fixed_width" to rendition("200w.gif"),
            "fixed_width_still" to rendition("200w_s.gif"),
            "fixed_width_small" to rendition("100w.gif"),
            "downsized" to rendition("giphy.gif"),
            "downsized_still" to rendition("giphy_s.gif"),
        ),
    )

    private fun rendition(file: String) = obj("url" to "$GIF_MEDIA_HOST/media/$id/$file", "width" to "$EDGE", "height" to "$EDGE")

    /** Two frames (a still draws only the first): the square, then the square with a light centre. */
    fun picture(still: Boolean): ByteArray {
        val frames = (if (still) listOf(false) else listOf(false, true)).map { lit ->
            BufferedImage(EDGE, EDGE, BufferedImage.TYPE_INT_RGB).also { image ->
                val paint = image.createGraphics()
                paint.color = colour
                paint.fillRect(0, 0, EDGE, EDGE)
                if (lit) {
                    paint.color = Color.WHITE
                    paint.fillRect(EDGE / 4, EDGE / 4, EDGE / 2, EDGE / 2)
                }
                paint.dispose()
            }
        }
        val out = ByteArrayOutputStream()
        val writer = ImageIO.getImageWritersByFormatName("gif").next()
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            writer.prepareWriteSequence(null)
            frames.forEach { writer.writeToSequence(javax.imageio.IIOImage(it, null, null), null) }
            writer.endWriteSequence()
        }
        writer.dispose()
        return out.toByteArray()
    }

    companion object {
        const val EDGE = 200
    }
}

private val GIF_CATALOG = listOf(
    CatalogGif("placeholderCat", "Cat waving hello", Color(0xe0, 0x9f, 0x3e)),
    CatalogGif("placeholderDog", "Dog happy dance", Color(0x6b, 0x8e, 0x23)),
    CatalogGif("placeholderParty", "Party celebration", Color(0x8a, 0x4f, 0xd8)),
    CatalogGif("placeholderThanks", "Thank you thanks", Color(0x2f, 0x7f, 0xc1)),
    CatalogGif("placeholderOk", "Thumbs up ok yes", Color(0x3a, 0xa8, 0x76)),
)

/** The app's backend host and the GIF media host, which the `zalvazo.backend` setting points here. */
private const val API_HOST = "https://api.service.example"
private const val GIF_MEDIA_HOST = "https://media.giphy.com"

/** Words of a question that need the asker's location, and the purpose the ask names. */
private val LOCATION_WORDS = linkedMapOf("weather" to "weather", "nearby" to "nearby", "near me" to "nearby", "directions" to "directions")

private const val DEFAULT_PAGE = 50
private const val MAX_PAGE = 200
private const val ATTACHMENT_LIMIT = 10
private val URL_LIFETIME: Duration = Duration.ofMinutes(10)
