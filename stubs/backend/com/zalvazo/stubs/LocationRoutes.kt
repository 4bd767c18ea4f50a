package com.zalvazo.stubs

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * The backend stand-in's location sharing (net/LocationSharingApi.kt): each person's share with
 * each household (their own, or one a Creator or Manager turned on and locked), the latest spot
 * each account reported (`POST /me/location`, 409 while it shares with no household), the
 * household's tracker rows, and the tracker's map picture drawn from those spots.
 */
fun Backend.locationRoutes() {
    route("GET", "/households/{h}/location-sharing") {
        val household = household()
        shareJson(backend.locations.shares[key(household, myself(household))])
    }

    route("PUT", "/households/{h}/location-sharing") {
        val household = household()
        val person = myself(household)
        shareJson(backend.locations.shares.getOrPut(key(household, person)) { Share(null) })
    }

    route("DELETE", "/households/{h}/location-sharing") {
        val household = household()
        val person = myself(household)
        if (backend.locations.shares[key(household, person)]?.turnedOnBy != null) fail(403, "turned on by a manager")
        backend.locations.shares.remove(key(household, person))
        shareJson(null)
    }

    route("PUT", "/households/{h}/persons/{p}/location-sharing") {
        val (household, person) = managed()
        val share = Share(myself(household).name ?: "A manager")
        backend.locations.shares[key(household, person)] = share
        shareJson(share)
    }

    route("DELETE", "/households/{h}/persons/{p}/location-sharing") {
        val (household, person) = managed()
        backend.locations.shares.remove(key(household, person))
        shareJson(null)
    }

    route("POST", "/me/location") {
        val latitude = number("lat", -90.0..90.0)
        val longitude = number("lon", -180.0..180.0)
        val accuracy = number("accuracy_m", 0.0..100_000.0)
        val captured = runCatching { Instant.parse(string("captured_at")) }.getOrNull() ?: fail(422, "captured_at is not a time")
        val sharingWith = backend.households.values.count { household ->
            household.closedAt == null && household.personOf(me.id)?.let { key(household, it) in backend.locations.shares } == true
        }
        if (sharingWith == 0) fail(409, "you are not sharing your location")
        val held = backend.locations.spots[me.id]
        if (held == null || held.capturedAt <= captured) backend.locations.spots[me.id] = Spot(latitude, longitude, accuracy, captured)
        obj("accepted" to true, "households" to sharingWith)
    }

    route("GET", "/households/{h}/tracker") {
        backend.tracker(household()).let(::element)
    }

    route("GET", "/households/{h}/tracker/map") {
        val household = household()
        val width = (query("width")?.toIntOrNull() ?: fail(422, "width is required")).takeIf { it in 16..2048 } ?: fail(422, "width is out of range")
        val height = (query("height")?.toIntOrNull() ?: fail(422, "height is required")).takeIf { it in 16..2048 } ?: fail(422, "height is out of range")
        val scale = (query("scale")?.toIntOrNull() ?: 1).takeIf { it in 1..3 } ?: fail(422, "scale must be 1 to 3")
        val person = query("person")
        val spots = backend.sharers(household)
            .filter { person == null || it.id == person }
            .mapNotNull { sharer -> sharer.accountId?.let { backend.locations.spots[it] }?.takeIf { !backend.stale(it) } }
        if (spots.isEmpty()) fail(404, "nobody is sharing")
        val png = picture(spots, width * scale, height * scale, dark = query("scheme") != "light")
        MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }
}

/** What this area keeps: shares by "household/person", and each account's latest spot. */
class LocationState {
    val shares = HashMap<String, Share>()
    val spots = HashMap<String, Spot>()
}

val Backend.locations: LocationState get() = state { LocationState() }

/** A person's share with a household; [turnedOnBy] names the manager who turned it on and locked it. */
class Share(val turnedOnBy: String?)

class Spot(val latitude: Double, val longitude: Double, val accuracyM: Double, val capturedAt: Instant)

/** A spot older than this is shown as where the person was last seen. */
private val STALE_AFTER = Duration.ofMinutes(30)

private fun key(household: Household, person: Person) = "${household.id}/${person.id}"

/** A share as MyShare reads it; none is a share that is off. */
private fun shareJson(share: Share?) =
    obj("sharing" to (share != null), "manager_lock" to (share?.turnedOnBy != null), "turned_on_by" to share?.turnedOnBy)

private fun Backend.stale(spot: Spot) = Duration.between(spot.capturedAt, now()) > STALE_AFTER

private fun Backend.sharers(household: Household): List<Person> =
    household.people.values.filter { it.accountId != null && key(household, it) in locations.shares }

private fun Backend.tracker(household: Household): List<JsonObject> = sharers(household).map { person ->
    val spot = locations.spots[person.accountId]
    obj(
        "person_id" to person.id,
        "name" to (person.name ?: "Someone"),
        "lat" to spot?.latitude,
        "lon" to spot?.longitude,
        "accuracy_m" to spot?.accuracyM,
        "captured_at" to spot?.capturedAt,
        "stale" to (spot != null && stale(spot)),
    )
}

/** The household and the person `{p}` names, when the caller is a Creator or Manager there. */
private fun Call.managed(): Pair<Household, Person> {
    val household = household()
    if (myself(household).role !in listOf("owner", "adult")) fail(403, "Only a Creator or Manager can change this.")
    val person = household.people[param("p")]?.takeIf { it.accountId != null } ?: fail(404, "no such person")
    return household to person
}

private fun Call.number(key: String, range: ClosedFloatingPointRange<Double>): Double =
    (body[key] as? JsonPrimitive)?.doubleOrNull?.takeIf { it.isFinite() && it in range } ?: fail(422, "$key is out of range")

/** The spots as pins on a plain ground, fitted into the picture with a margin. */
private fun picture(spots: List<Spot>, width: Int, height: Int, dark: Boolean): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = if (dark) Color(0x1C, 0x1F, 0x24) else Color(0xF2, 0xEF, 0xE9)
    g.fillRect(0, 0, width, height)
    g.color = if (dark) Color(0x2C, 0x31, 0x38) else Color(0xDD, 0xD8, 0xCE)
    for (x in 0 until width step 40) g.drawLine(x, 0, x, height)
    for (y in 0 until height step 40) g.drawLine(0, y, width, y)
    val span = 0.002
    val west = spots.minOf { it.longitude } - span
    val east = spots.maxOf { it.longitude } + span
    val south = spots.minOf { it.latitude } - span
    val north = spots.maxOf { it.latitude } + span
    val margin = 24.0
    val radius = 9.0
    for (spot in spots) {
        val x = margin + (spot.longitude - west) / (east - west) * (width - 2 * margin)
        val y = margin + (north - spot.latitude) / (north - south) * (height - 2 * margin)
        g.color = Color(0xE0, 0x6C, 0x4F)
        g.fill(Ellipse2D.Double(x - radius, y - radius, 2 * radius, 2 * radius))
        g.color = Color.WHITE
        g.stroke = BasicStroke(2f)
        g.draw(Ellipse2D.Double(x - radius, y - radius, 2 * radius, 2 * radius))
    }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
