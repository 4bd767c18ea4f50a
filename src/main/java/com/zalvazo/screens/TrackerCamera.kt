package com.zalvazo.screens

import com.zalvazo.components.discInitial
import com.zalvazo.net.TrackerRow
import kotlin.math.cos

/* The map camera and the pins on it.

   Every rule here is plain maths. There is no map engine underneath, so this
   file just produces numbers in degrees.

   Two things are decided in this file. One: which members get a pin at all.
   Two: where the camera is pointing. */
object TrackerCamera {

    /* The span the camera defaults to: 750 metres either way of the centre. */
    const val SPAN_METRES = 1500.0

    /* How long to wait for the live map, in milliseconds. */
    const val TIMEOUT_MS = 10_000L

    /* The tile source and its two styles. */
    const val TILE_ORIGIN = "https://tiles.openfreemap.org"
    const val STYLE_DARK = "$TILE_ORIGIN/styles/dark"
    const val STYLE_LIGHT = "$TILE_ORIGIN/styles/liberty"

    /* The style the map opens in, by the ground it sits on. */
    fun styleFor(groundIsDark: Boolean): String =
        if (groundIsDark) STYLE_DARK else STYLE_LIGHT

    /* One pin for everyone with a place to show. A stale reading stays off the
       map. */
    fun pins(rows: List<TrackerRow>): List<TrackerPin> =
        rows.mapNotNull { row ->
            val lat = row.lat
            // Copied to locals so the null checks below smart-cast them to Double.
            val lon = row.lon
            // A missing latitude or longitude drops the row, just as staleness does.
            if (row.stale || lat == null || lon == null) {
                null
            } else {
                TrackerPin(
                    id = row.personId,
                    name = row.name,
                    initial = discInitial(row.name),
                    lat = lat,
                    lon = lon,
                )
            }
        }

    /* The camera around one point: half the span out each way. Longitude is
       widened by latitude, with the cosine floored so the poles stay finite. */
    fun spanAround(
        lat: Double,
        lon: Double,
        metres: Double = SPAN_METRES,
    ): TrackerBounds {
        val half = metres / 2
        // With the default span this is 750 / 111320 ≈ 0.0067° of latitude either way.
        val dLat = half / METRES_PER_DEGREE
        // The cosine floor of 0.01 caps the longitude widening at 100 times. At 60° latitude, half
        // of 1500 m gives 750 / (111320 × 0.5) ≈ 0.0135° either way.
        val dLon = half / (METRES_PER_DEGREE * cos(Math.toRadians(lat)).coerceAtLeast(0.01))
        return TrackerBounds(
            south = lat - dLat,
            west = lon - dLon,
            north = lat + dLat,
            east = lon + dLon,
        )
    }

    /* Where the camera goes, or null when nobody has a pin.

       The focused member is the point where they have a pin. Otherwise it
       stands over everybody, never tighter than the default span. */
    fun frame(focused: String?, rows: List<TrackerRow>): TrackerBounds? {
        val pins = pins(rows)
        // This also guards minOf and maxOf below, which throw on an empty list.
        if (pins.isEmpty()) return null
        // A null focus, or a focused member who is stale or has no place, falls through to framing
        // everyone.
        pins.firstOrNull { it.id == focused }?.let { only ->
            return spanAround(only.lat, only.lon)
        }
        val south = pins.minOf(TrackerPin::lat)
        val north = pins.maxOf(TrackerPin::lat)
        val west = pins.minOf(TrackerPin::lon)
        val east = pins.maxOf(TrackerPin::lon)
        /* One pin still has to stand somewhere. Give it the default span
           rather than a zero-area box. */
        val padded = spanAround((south + north) / 2, (west + east) / 2)
        // Each edge takes the wider of the pins' extent and the default span around their
        // midpoint. A spread of pins keeps its own edges, and a tight cluster gets the full span.
        return TrackerBounds(
            south = minOf(south, padded.south),
            west = minOf(west, padded.west),
            north = maxOf(north, padded.north),
            east = maxOf(east, padded.east),
        )
    }

    /* Metres in one degree of latitude. */
    private const val METRES_PER_DEGREE = 111_320.0
}
