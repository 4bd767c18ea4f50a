package com.zalvazo.net

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A rich card the assistant surfaced with its answer, parsed from the
 * turn's `actions[]` array:
 *
 * - [ListCard] — a list (`kind:"list"`),
 * - [Trip] — a travel window (`kind:"trip"`),
 * - [Event] — a calendar event (`kind:"event"`),
 * - [Place] — a destination (`kind:"place"`),
 * - [Route] — an ordered stop list for a trip (`kind:"route"`).
 *
 * Cards with an unknown kind or missing required fields are dropped by
 * [parse]; a `route` with a stop that doesn't parse is dropped as a whole.
 */
sealed class ChatCard {
    /** Position of the card in the `actions[]` array. */
    abstract val index: Int

    /** `kind:"list"` — a list. */
    data class ListCard(
        override val index: Int,
        val listId: String,
        val householdId: String,
        val title: String,
        val listKind: String?,
        val openItems: Int,
        val shared: Boolean,
    ) : ChatCard()

    /** `kind:"trip"` — a travel window. */
    data class Trip(
        override val index: Int,
        val tripId: String,
        val title: String,
        val startsOn: String,
        val endsOn: String,
    ) : ChatCard()

    /** `kind:"event"` — a calendar event. */
    data class Event(
        override val index: Int,
        val eventId: String,
        val householdId: String,
        val title: String,
        val startsAt: String,
        val endsAt: String?,
        val allDay: Boolean,
        val location: String?,
    ) : ChatCard()

    /**
     * `kind:"place"` — a destination from the request. [point] is only
     * available for `home` places that carry [latitude]/[longitude].
     */
    data class Place(
        override val index: Int,
        val name: String,
        val address: String?,
        val mapsUrl: String,
        val source: String,
        val latitude: Double?,
        val longitude: Double?,
    ) : ChatCard() {
        /** A plottable coordinate, or null when the place must be resolved by name. */
        val point: Point?
            get() = if (source == "home" && latitude != null && longitude != null) {
                // Only `home` places plot from coordinates. Any other source resolves by name even
                // when latitude and longitude are sent.
                Point(latitude, longitude)
            } else {
                null
            }
    }

    /** `kind:"route"` — an ordered stop list for a trip. */
    data class Route(
        override val index: Int,
        val tripId: String,
        val title: String,
        val stops: List<Stop>,
    ) : ChatCard()

    /** An order-preserved stop of a [Route], with optional coordinates. */
    data class Stop(
        val name: String,
        val optional: Boolean,
        val latitude: Double?,
        val longitude: Double?,
    ) {
        /** A plottable coordinate, or null when the stop has no coordinates. */
        val point: Point?
            get() = if (latitude != null && longitude != null) {
                Point(latitude, longitude)
            } else {
                null
            }
    }

    /** A coordinate pair. */
    data class Point(val latitude: Double, val longitude: Double)

    companion object {
        /**
         * Parses the turn's `actions` array into zero or more cards,
         * returning an empty list when [element] is not an array. Cards
         * are independent: an unknown kind or a card missing its required
         * fields is dropped alone.
         */
        fun parseAll(element: JsonElement?): List<ChatCard> {
            val array = element as? JsonArray ?: return emptyList()
            // The index is the position in the original array, so dropped cards leave gaps. For
            // example, [list, bad, trip] yields cards with indices 0 and 2.
            return array.mapIndexedNotNull { index, item -> parse(item, index) }
        }

        /** Parses one action, or null for an unknown / drifted kind. */
        fun parse(element: JsonElement, index: Int): ChatCard? {
            val obj = element as? JsonObject ?: return null
            // `kind` must be a JSON string. An absent or non-string kind drops the card.
            val kind = obj.text("kind") ?: return null
            // Any throw from the required-field asserts or casts below turns into null for this
            // card only.
            return try {
                when (kind) {
                    "list" -> ListCard(
                        index = index,
                        listId = obj.text("list_id")!!,
                        householdId = obj.text("household_id")!!,
                        title = obj.text("title")!!,
                        listKind = obj.text("list_kind"),
                        openItems = obj.number("open_items")!!.toInt(),
                        shared = obj.flag("shared") ?: false,
                    )
                    "trip" -> Trip(
                        index = index,
                        tripId = obj.text("trip_id")!!,
                        title = obj.text("title")!!,
                        startsOn = obj.text("starts_on")!!,
                        endsOn = obj.text("ends_on")!!,
                    )
                    "event" -> Event(
                        index = index,
                        eventId = obj.text("event_id")!!,
                        householdId = obj.text("household_id")!!,
                        title = obj.text("title")!!,
                        startsAt = obj.text("starts_at")!!,
                        endsAt = obj.text("ends_at"),
                        allDay = obj.flag("all_day") ?: false,
                        location = obj.text("location"),
                    )
                    "place" -> Place(
                        index = index,
                        name = obj.text("name")!!,
                        address = obj.text("address"),
                        mapsUrl = obj.text("maps_url")!!,
                        source = obj.text("source")!!,
                        latitude = obj.number("latitude"),
                        longitude = obj.number("longitude"),
                    )
                    "route" -> {
                        // A missing or non-array `stops` fails this cast. A stop that isn't an
                        // object or has no primitive `name` fails too. Either way the whole route
                        // is dropped, not just the stop.
                        val stops = (obj["stops"] as JsonArray).map { raw ->
                            val stop = raw as JsonObject
                            // Unlike text(), this accepts any primitive. A bare number such as 5
                            // becomes the name "5".
                            val name = (stop["name"] as JsonPrimitive).content
                            // This accepts both a quoted "true" and a bare true. Any other value,
                            // or a missing key, counts as not optional.
                            val optional = (stop["optional"] as? JsonPrimitive)?.content
                                ?.toBooleanStrictOrNull() ?: false
                            // Quoted numbers are not read as coordinates. If only one of the pair
                            // is present, the stop has no point.
                            val lat = stop.number("latitude")
                            val lng = stop.number("longitude")
                            Stop(name, optional, lat, lng)
                        }
                        // Stops that parse but leave an empty list still drop the route.
                        if (stops.isEmpty()) {
                            null // a route with no stops has nothing to render
                        } else {
                            Route(
                                index = index,
                                tripId = obj.text("trip_id")!!,
                                title = obj.text("title")!!,
                                stops = stops,
                            )
                        }
                    }
                    else -> null
                }
            } catch (ignore: Throwable) {
                // Null-asserting required fields (and casts on drifted
                // types) can throw — missing or typed-wrong fields drop
                // this card, not the whole parse.
                null
            }
        }

        /**
         * This returns a value only for JSON strings. A bare number or JSON null gives null, which
         * fails the required-field asserts.
         */
        private fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * This rejects quoted numbers. JSON null and booleans also give null because their text is
         * not numeric.
         */
        private fun JsonObject.number(key: String): Double? =
            (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()

        /**
         * Only bare `true` or `false` parse. A quoted "true" gives null, and the callers then
         * default to false.
         */
        private fun JsonObject.flag(key: String): Boolean? =
            (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull()
    }
}
