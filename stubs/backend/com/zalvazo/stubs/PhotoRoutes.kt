package com.zalvazo.stubs

import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * The backend stand-in's photos (net/PhotosApi.kt, net/Album.kt): the upload chain every asset goes
 * through (precheck, presigned PUTs of one object or of parts, re-signing parts, finalize), the
 * household album and library, signed URLs for an asset's original and browse copy, late browse
 * copies, deleting to the trash, a device's removal of its own copy, and photo readings.
 *
 * Object storage is played by this server as well: a presigned URL names an object key, a method
 * and an expiry, signed with a key only the server holds, and [PhotoStore.objects] keeps the bytes.
 * Finalize checks the stored bytes against the size and content hash the precheck declared. Nothing
 * reads pictures here: a device's reading is stored as it was sent, and frames sent to be read mark
 * the asset as read on the server.
 */
fun Backend.photoRoutes() {
    route("POST", "/households/{h}/assets/precheck") {
        val household = household()
        val kind = string("kind")
        if (kind !in KINDS) fail(422, "kind must be one of ${KINDS.joinToString()}")
        if (kind in MEDIA) require(household, "photos.write")
        val hash = string("content_hash").lowercase()
        if (!hash.matches(Regex("[0-9a-f]{64}"))) fail(422, "content_hash must be a SHA-256 in hex")
        val size = long("byte_size")?.takeIf { it > 0 } ?: fail(422, "byte_size must be more than zero")
        val mimeType = string("mime_type")
        backend.photos.assets.values.firstOrNull { it.householdId == household.id && it.contentHash == hash && it.kind == kind }?.let { held ->
            return@route if (held.trashedAt != null) obj("outcome" to "declined", "reason" to "in_trash")
            else obj("outcome" to "already_backed_up", "asset_id" to held.id)
        }
        val multipart = size > backend.photos.multipartThreshold
        val session = UploadSession(
            backend.newId(), household.id, me.id, body, backend.newId(), size,
            if (multipart) backend.photos.partSize else null,
            long("browse_byte_size")?.let { backend.newId() },
        )
        backend.photos.sessions[session.id] = session
        val expires = backend.now().plus(URL_LIFETIME)
        obj(
            "outcome" to "upload_required",
            "session_id" to session.id,
            "object_key" to session.objectKey,
            "expires_at" to expires,
            "multipart" to multipart,
            "part_size_bytes" to session.partSize,
            "url" to if (multipart) null else backend.signed("PUT", session.objectKey, expires),
            "parts" to parts(session, 1, expires),
            "browse_object_key" to session.browseKey,
            "browse_url" to session.browseKey?.let { backend.signed("PUT", it, expires) },
            "content_type" to (stringOrNull("content_type") ?: mimeType),
        )
    }

    route("POST", "/households/{h}/upload-sessions/{s}/parts") {
        val session = session()
        if (session.partSize == null) fail(409, "this upload is a single object, it has no parts")
        val from = (body["from_part"] as? JsonPrimitive)?.intOrNull ?: 1
        if (from !in 1..session.partCount) fail(422, "from_part must name one of the ${session.partCount} parts")
        obj(
            "outcome" to "upload_required",
            "session_id" to session.id,
            "object_key" to session.objectKey,
            "multipart" to true,
            "part_size_bytes" to session.partSize,
            "parts" to parts(session, from, backend.now().plus(URL_LIFETIME)),
        )
    }

    route("POST", "/households/{h}/upload-sessions/{s}/finalize") {
        val session = session()
        val store = backend.photos
        val bytes = if (session.partSize == null) {
            store.objects[session.objectKey]?.bytes ?: fail(400, "the object was not uploaded")
        } else {
            val listed = (body["parts"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            if (listed.map { it.int("number") } != (1..session.partCount).toList()) {
                fail(400, "every part must be listed once, in order")
            }
            listed.fold(ByteArray(0)) { whole, part ->
                val stored = store.objects["${session.objectKey}.${part.int("number")}"]
                    ?: fail(400, "part ${part.int("number")} was not uploaded")
                if (part.string("etag")?.trim('"') != stored.etag) fail(400, "part ${part.int("number")} does not match its etag")
                whole + stored.bytes
            }
        }
        if (bytes.size.toLong() != session.byteSize) fail(422, "the object is not the size the precheck declared")
        if (sha256(bytes) != session.submission.string("content_hash")?.lowercase()) {
            fail(422, "the object does not match its content hash")
        }
        (1..session.partCount).forEach { store.objects.remove("${session.objectKey}.$it") }
        store.objects[session.objectKey] = StoredObject(bytes, session.submission.string("mime_type"))
        store.sessions.remove(session.id)
        val asset = StoredAsset(backend.newId(), session, backend.now(), myself(household()).id)
        session.browseKey?.takeIf { it in store.objects }?.let { asset.browse(it, session.submission) }
        store.assets[asset.id] = asset
        // What was uploaded can also be carried by a message (MessageRoutes reads its own registry).
        backend.chatAssets.assets[asset.id] = ChatAssets.Asset(asset.id, asset.householdId, session.submission.string("mime_type")!!, bytes, asset.contentHash)
        obj("asset_id" to asset.id, "state" to "stored", "content_hash" to asset.contentHash, "byte_size" to asset.byteSize)
    }

    route("GET", "/households/{h}/album") {
        val household = household()
        require(household, "photos.read")
        val limit = (query("limit")?.toIntOrNull() ?: 48).coerceIn(1, 200)
        val all = media(household)
        val from = query("cursor")?.let { cursor -> all.indexOfFirst { it.sortKey == cursor } + 1 } ?: 0
        val page = all.drop(from).take(limit)
        val more = from + page.size < all.size
        obj(
            "items" to page.map { albumItem(household, it) },
            "next_cursor" to if (more) page.lastOrNull()?.sortKey else null,
            "urls_expire_at" to backend.now().plus(URL_LIFETIME),
        )
    }

    route("GET", "/households/{h}/assets") {
        val household = household()
        require(household, "photos.read")
        val kind = query("kind") ?: "all"
        val limit = (query("limit")?.toIntOrNull() ?: 60).coerceIn(1, 200)
        val all = media(household).filter { kind == "all" || it.kind == kind }
        val from = query("after")?.let { after -> all.indexOfFirst { it.id == after } + 1 } ?: 0
        all.drop(from).take(limit).map { libraryAsset(it) }.let(::element)
    }

    route("GET", "/households/{h}/assets/{a}") { libraryAsset(asset(read = true)) }

    route("DELETE", "/households/{h}/assets/{a}") {
        val asset = asset(read = true)
        require(household(), "photos.delete")
        asset.trashedAt = backend.now()
        null
    }

    route("POST", "/households/{h}/assets/{a}/url") {
        val asset = asset(read = true)
        val variant = string("variant")
        val key = when (variant) {
            "original" -> asset.objectKey
            "browse", "square" -> asset.browseKey ?: fail(404, "this asset has no $variant copy")
            else -> fail(422, "variant must be original, browse or square")
        }
        val expires = backend.now().plus(URL_LIFETIME)
        obj("asset_id" to asset.id, "variant" to variant, "expires_at" to expires, "url" to backend.signed("GET", key, expires))
    }

    route("POST", "/households/{h}/assets/{a}/browse-copy") {
        val asset = asset(read = false)
        require(household(), "photos.write")
        if (asset.browseKey != null) return@route obj("state" to "ready")
        long("byte_size")?.takeIf { it > 0 } ?: fail(422, "byte_size must be more than zero")
        val key = backend.newId().also { asset.pendingBrowseKey = it }
        val expires = backend.now().plus(URL_LIFETIME)
        obj("state" to "upload_required", "object_key" to key, "expires_at" to expires, "url" to backend.signed("PUT", key, expires))
    }

    route("POST", "/households/{h}/assets/{a}/browse-copy/finalize") {
        val asset = asset(read = false)
        require(household(), "photos.write")
        val key = asset.pendingBrowseKey ?: fail(409, "no browse copy was asked for")
        val stored = backend.photos.objects[key] ?: fail(400, "the browse copy was not uploaded")
        if (stored.bytes.size.toLong() != long("byte_size")) fail(422, "the browse copy is not the size declared")
        asset.browse(key, body)
        asset.pendingBrowseKey = null
        obj("asset_id" to asset.id, "derivative_state" to "ready")
    }

    route("POST", "/households/{h}/assets/device-removal") {
        val household = household()
        val deviceId = string("device_id")
        val local = string("local_identifier")
        if (deviceId !in me.devices && deviceId != backend.deviceOf(request.getHeader("Authorization"))) fail(404, "no such device")
        backend.photos.assets.values
            .filter { it.householdId == household.id && it.deviceId == deviceId && it.localIdentifier == local }
            .forEach { it.removedFrom += deviceId }
        null
    }

    route("PUT", "/households/{h}/assets/{a}/enrichment") {
        val asset = asset(read = false)
        require(household(), "photos.write")
        if (asset.understoodState == "understood") fail(409, "this asset is already understood")
        asset.reading = body["draft"] as? JsonObject ?: fail(422, "draft must be an object")
        asset.understood("device_model")
        null
    }

    route("POST", "/households/{h}/assets/{a}/enrichment/frames") {
        val asset = asset(read = false)
        require(household(), "photos.write")
        if (asset.understoodState == "understood") fail(409, "this asset is already understood")
        val frames = (body["frames"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        if (frames.isEmpty()) fail(422, "frames must hold at least one frame")
        frames.forEach {
            try {
                Base64.getDecoder().decode(it.string("image_base64") ?: "")
            } catch (e: IllegalArgumentException) {
                fail(422, "image_base64 is not base64")
            }
        }
        asset.understood("server_model")
        null
    }

    route("PUT", "/me/devices/{d}/photo-reading") {
        val deviceId = param("d")
        if (deviceId !in me.devices && deviceId != backend.deviceOf(request.getHeader("Authorization"))) fail(404, "no such device")
        backend.photos.readsPhotos[deviceId] = bool("reads_photos")
        obj("device_id" to deviceId, "reads_photos" to backend.photos.readsPhotos[deviceId])
    }

    // A person's picture, as the avatar URL in the household routes names it; read without a token.
    route("GET", "/households/{h}/assets/{a}/content", authenticated = false) {
        val asset = backend.photos.assets[param("a")]?.takeIf { it.householdId == param("h") && it.trashedAt == null }
            ?: fail(404, "Not Found")
        val key = if (query("variant") == "square") asset.browseKey ?: fail(404, "Not Found") else asset.objectKey
        content(backend.photos.objects.getValue(key))
    }

    // Object storage: presigned PUTs and GETs.
    route("PUT", "/objects/{key}", authenticated = false) {
        val key = param("key")
        backend.verify("PUT", key, this)
        val bytes = request.body.readByteArray()
        backend.photos.objects[key] = StoredObject(bytes, request.getHeader("Content-Type"))
        MockResponse().setHeader("ETag", "\"${backend.photos.objects.getValue(key).etag}\"")
    }

    route("GET", "/objects/{key}", authenticated = false) {
        val key = param("key")
        backend.verify("GET", key, this)
        content(backend.photos.objects[key] ?: fail(404, "NoSuchKey"))
    }
}

/** What the photo routes keep: stored assets, open upload sessions, the objects and device reports. */
class PhotoStore {
    val assets = LinkedHashMap<String, StoredAsset>()
    val sessions = HashMap<String, UploadSession>()
    val objects = HashMap<String, StoredObject>()

    /** Whether each device reads photos on itself, as it last reported. */
    val readsPhotos = HashMap<String, Boolean>()

    /** Uploads larger than this go up in parts of [partSize] bytes. */
    var multipartThreshold = 16L * 1024 * 1024
    var partSize = 8L * 1024 * 1024

    val signingKey = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
}

val Backend.photos: PhotoStore get() = state { PhotoStore() }

/** An upload the precheck opened: what was declared, and where its object (and browse copy) go. */
class UploadSession(
    val id: String,
    val householdId: String,
    val accountId: String,
    val submission: JsonObject,
    val objectKey: String,
    val byteSize: Long,
    val partSize: Long?,
    val browseKey: String?,
) {
    val partCount: Int get() = partSize?.let { ((byteSize + it - 1) / it).toInt() } ?: 0
}

class StoredObject(val bytes: ByteArray, val contentType: String?) {
    val etag: String = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}

/** One asset a household holds. */
class StoredAsset(val id: String, session: UploadSession, val backedUpAt: Instant, val personId: String) {
    val householdId = session.householdId
    val submission = session.submission
    val objectKey = session.objectKey
    val byteSize = session.byteSize
    val contentHash = submission.string("content_hash")!!.lowercase()
    val kind = submission.string("kind")!!
    val deviceId = submission.string("device_id")
    val localIdentifier = submission.string("local_identifier")
    var browseKey: String? = null
    var browseWidth: Int? = null
    var browseHeight: Int? = null
    var pendingBrowseKey: String? = null
    var understoodState: String? = if (kind in MEDIA) "pending" else null
    var understoodBy: String? = null
    var reading: JsonObject? = null
    var trashedAt: Instant? = null
    val removedFrom = mutableSetOf<String>()

    /** When it was taken, or else when it arrived. */
    val takenAt: Instant = submission.string("captured_at")?.let {
        try { OffsetDateTime.parse(it).toInstant() } catch (e: Exception) { null }
    } ?: backedUpAt

    /** The album's order, newest first, as one string the album's cursor carries. */
    val sortKey: String get() = "${takenAt.toEpochMilli()}.$id"

    /** The browse copy stored under [key], with the size [sent] names (`browse_width` or `width`). */
    fun browse(key: String, sent: JsonObject) {
        browseKey = key
        browseWidth = (sent["browse_width"] ?: sent["width"])?.let { (it as? JsonPrimitive)?.intOrNull }
        browseHeight = (sent["browse_height"] ?: sent["height"])?.let { (it as? JsonPrimitive)?.intOrNull }
    }

    fun understood(by: String) {
        understoodState = "understood"
        understoodBy = by
    }
}

private val KINDS = listOf("image", "video", "document", "avatar")
private val MEDIA = listOf("image", "video")
private val URL_LIFETIME: Duration = Duration.ofMinutes(15)

private fun Call.long(key: String): Long? = (body[key] as? JsonPrimitive)?.longOrNull

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** The upload session `{s}` names, when the caller opened it in household `{h}`. */
private fun Call.session(): UploadSession {
    val household = household()
    return backend.photos.sessions[param("s")]?.takeIf { it.householdId == household.id && it.accountId == me.id }
        ?: fail(404, "no such upload session")
}

/** The asset `{a}` of household `{h}`, not in the trash; [read] asks for `photos.read` on photos and videos. */
private fun Call.asset(read: Boolean): StoredAsset {
    val household = household()
    val asset = backend.photos.assets[param("a")]?.takeIf { it.householdId == household.id && it.trashedAt == null }
        ?: fail(404, "no such asset")
    if (read && asset.kind in MEDIA) require(household, "photos.read")
    return asset
}

/** The household's photos and videos out of the trash, newest first. */
private fun Call.media(household: Household): List<StoredAsset> =
    backend.photos.assets.values
        .filter { it.householdId == household.id && it.kind in MEDIA && it.trashedAt == null }
        .sortedWith(compareByDescending<StoredAsset> { it.takenAt }.thenByDescending { it.id })

/** The signed URLs of [session]'s parts from [from] on. */
private fun Call.parts(session: UploadSession, from: Int, expires: Instant): List<JsonObject> {
    val partSize = session.partSize ?: return emptyList()
    return (from..session.partCount).map { number ->
        val offset = (number - 1) * partSize
        obj(
            "number" to number,
            "offset" to offset,
            "length" to minOf(partSize, session.byteSize - offset),
            "url" to backend.signed("PUT", "${session.objectKey}.$number", expires),
        )
    }
}

private fun Backend.signature(method: String, key: String, expires: Long): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(photos.signingKey, "HmacSHA256"))
    return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("$method\n$key\n$expires".toByteArray()))
}

/** A URL on this server that lets whoever holds it [method] the object [key] until [expires]. */
private fun Backend.signed(method: String, key: String, expires: Instant): String =
    "$origin/objects/$key?expires=${expires.epochSecond}&signature=${signature(method, key, expires.epochSecond)}"

/** 403, as object storage answers, unless the call carries a live signature for [method] on [key]. */
private fun Backend.verify(method: String, key: String, call: Call) {
    val expires = call.query("expires")?.toLongOrNull() ?: fail(403, "AccessDenied")
    if (call.query("signature") != signature(method, key, expires)) fail(403, "SignatureDoesNotMatch")
    if (expires <= now().epochSecond) fail(403, "Request has expired")
}

private fun content(stored: StoredObject): MockResponse =
    MockResponse().setHeader("Content-Type", stored.contentType ?: "application/octet-stream").setBody(Buffer().write(stored.bytes))

private fun Call.libraryAsset(asset: StoredAsset): JsonObject = obj(
    "id" to asset.id,
    "content_hash" to asset.contentHash,
    "kind" to asset.kind,
    "mime_type" to asset.submission.string("mime_type"),
    "byte_size" to asset.byteSize,
    "captured_at" to asset.submission["captured_at"],
    "captured_utc_offset_minutes" to asset.submission["captured_utc_offset_minutes"],
    "width" to asset.submission["width"],
    "height" to asset.submission["height"],
    "duration_ms" to asset.submission["duration_ms"],
    "derivative_state" to if (asset.browseKey != null) "ready" else "none",
    "understood_state" to asset.understoodState,
    "understood_by" to asset.understoodBy,
)

private fun Call.albumItem(household: Household, asset: StoredAsset): JsonObject {
    val offset = (asset.submission["captured_utc_offset_minutes"] as? JsonPrimitive)?.intOrNull
    val zone = offset?.let { ZoneOffset.ofTotalSeconds(it * 60) } ?: runCatching { ZoneId.of(household.timezone) }.getOrDefault(ZoneOffset.UTC)
    val device = asset.deviceId?.let { id -> backend.accounts.values.firstNotNullOfOrNull { it.devices[id] } }
    val expires = backend.now().plus(URL_LIFETIME)
    return JsonObject(
        libraryAsset(asset) + mapOf(
            "taken_at" to element(asset.takenAt),
            "day" to element(LocalDate.ofInstant(asset.takenAt, zone).toString()),
            "backed_up_at" to element(asset.backedUpAt),
            "backed_up_by" to obj("person_id" to asset.personId, "name" to household.people[asset.personId]?.name),
            "device" to (device?.let { obj("platform" to it.platform, "label" to it.label) } ?: element(null)),
            "browse_width" to element(asset.browseWidth),
            "browse_height" to element(asset.browseHeight),
            "thumb_url" to element(asset.browseKey?.let { backend.signed("GET", it, expires) }),
        ),
    )
}
