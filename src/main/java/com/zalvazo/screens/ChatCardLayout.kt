package com.zalvazo.screens

import android.net.Uri
import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.AggregateList
import com.zalvazo.net.ChatCard
import com.zalvazo.net.Household
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Pure presentation logic for a ChatCard: which cards share the one "Places" map,
 * where each pin goes, the launch links, and the list/event rows a saved card is
 * persisted as.
 */
object ChatCardLayout {

    // ── static map ──────────────────────────────────────────────────────────

    /** Static-map dimensions. */
    const val MAP_WIDTH = 600
    const val MAP_HEIGHT = 360

    /**
     * One of the cards to render for a message, in order. Every Place folds into a
     * single shared "Places" group at the first place's position; the other kinds
     * stand alone.
     */
    sealed class Group {
        data class Places(val places: List<ChatCard.Place>) : Group()
        data class RouteGroup(val route: ChatCard.Route) : Group()
        data class TripGroup(val trip: ChatCard.Trip) : Group()
        data class ListGroup(val list: ChatCard.ListCard) : Group()
        data class EventGroup(val event: ChatCard.Event) : Group()
    }

    fun groups(cards: List<ChatCard>): List<Group> {
        // Collected before the walk so the single Places group also holds places that come after
        // other cards.
        val places = cards.filterIsInstance<ChatCard.Place>()
        // Only the first Place emits a group; later ones map to null and vanish. For example,
        // [Place A, Route, Place B] gives [Places(A, B), RouteGroup].
        var placesEmitted = false
        return cards.mapNotNull { card ->
            when (card) {
                is ChatCard.Place -> if (placesEmitted) null else {
                    placesEmitted = true
                    Group.Places(places)
                }
                is ChatCard.Route -> Group.RouteGroup(card)
                is ChatCard.Trip -> Group.TripGroup(card)
                is ChatCard.ListCard -> Group.ListGroup(card)
                is ChatCard.Event -> Group.EventGroup(card)
            }
        }
    }

    // ── map pins ────────────────────────────────────────────────────────────

    /** Pins for the shared Places map, numbered in card order. Cards with no coordinate are dropped. */
    fun pins(places: List<ChatCard.Place>): List<ChatCardPin> =
        places.mapIndexedNotNull { index, p ->
            p.point?.let { ChatCardPin(number = index + 1, name = p.name, point = it) }
        }

    /** Pins for a route's stops, numbered in order. Stops with no coordinate are dropped. */
    fun pins(route: ChatCard.Route): List<ChatCardPin> =
        route.stops.mapIndexedNotNull { index, stop ->
            stop.point?.let { ChatCardPin(number = index + 1, name = stop.name, point = it) }
        }

    // ── tap-to-open links ───────────────────────────────────────────────────

    /**
     * The intent URI for one place card. A geocoded place opens at its coordinate
     * (`geo:lat,lng?q=lat,lng(Name)` draws a pin); an ungeocoded one searches by
     * name and address.
     */
    fun placeUri(place: ChatCard.Place): String {
        val p = place.point
        return if (p != null) {
            "geo:${p.latitude},${p.longitude}" +
                "?q=${p.latitude},${p.longitude}(${place.name.encode()})"
        } else {
            // A null address is dropped, so a place with no address searches by name alone.
            val query = listOfNotNull(place.name, place.address).joinToString(", ")
            "geo:0,0?q=${query.encode()}"
        }
    }

    fun pinUri(pin: ChatCardPin): String =
        "geo:${pin.point.latitude},${pin.point.longitude}" +
            "?q=${pin.point.latitude},${pin.point.longitude}(${pin.name.encode()})"

    /**
     * A driving-directions link for a route's ordered stops: the first pin is the
     * origin, the last the destination, and the ones between are waypoints. A single
     * pin opens as a plain pin; no pins give null.
     */
    fun routeUri(pins: List<ChatCardPin>): String? {
        if (pins.isEmpty()) return null
        // A single stop has no leg to drive, so it opens as a plain geo pin instead of a
        // directions link.
        if (pins.size == 1) return pinUri(pins[0])
        // With four pins, pin 1 is the origin, pin 4 the destination and pins 2 and 3 are
        // waypoints. Two pins give no waypoints.
        val waypoints = pins.drop(1).dropLast(1)
        return buildString {
            append("https://www.google.com/maps/dir/?api=1")
            append("&travelmode=driving")
            append("&origin=").append(pinCoords(pins.first()))
            append("&destination=").append(pinCoords(pins.last()))
            if (waypoints.isNotEmpty()) {
                // The whole '|'-joined list goes through encode() as one value. Origin and
                // destination are left unencoded.
                append("&waypoints=").append(waypoints.joinToString("|") { pinCoords(it) }.encode())
            }
        }
    }

    /** Percent-encoded for a link's query. */
    private fun String.encode(): String = Uri.encode(this)

    private fun pinCoords(pin: ChatCardPin): String =
        "${pin.point.latitude},${pin.point.longitude}"

    // ── saving ──────────────────────────────────────────────────────────────

    /**
     * The aggregate list row a saved list card becomes, under [household]. A shared
     * card is not marked as ours and carries no mirrored room name.
     */
    fun listRow(card: ChatCard.ListCard, household: Household): AggregateList =
        AggregateList(
            id = card.listId,
            householdId = household.id,
            household = household.name,
            ownerHousehold = household.name.takeUnless { card.shared },
            shared = card.shared,
            title = card.title,
            kind = card.listKind,
            openItems = card.openItems,
            canWrite = !card.shared,
        )

    /**
     * The aggregate event row a saved event card becomes. An event from this room
     * counts as shared to its calendar; one from another room as an agent share.
     */
    fun eventRow(card: ChatCard.Event, household: Household): AggregateEvent {
        // Only a matching householdId counts as this room's event. Any other id marks the row as
        // an agent share and not shared to the calendar.
        val mine = card.householdId == household.id
        return AggregateEvent(
            id = card.eventId,
            householdId = household.id,
            household = household.name,
            shared = !mine,
            title = card.title,
            startsAt = card.startsAt,
            endsAt = card.endsAt,
            allDay = card.allDay,
            location = card.location,
            canWrite = mine,
        )
    }

    // ── card copy ───────────────────────────────────────────────────────────

    /** "3 to do" / "Nothing left to do" / the singular. */
    fun openItems(count: Int): String = when (count) {
        0 -> "Nothing left to do"
        1 -> "1 to do"
        else -> "{count} to do".replace("{count}", count.toString())
    }

    /** "Jun 1 to Jun 8". Falls back to the raw token when one doesn't parse. */
    fun tripDates(trip: ChatCard.Trip): String {
        // The localized medium style follows the default locale, so the order and month names vary
        // by device.
        val day = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        val startsOn = tripDatesDay(day, trip.startsOn)
        val endsOn = tripDatesDay(day, trip.endsOn)
        return "{start} to {end}".replace("{start}", startsOn).replace("{end}", endsOn)
    }

    /**
     * Any parse failure, including a non-ISO yyyy-MM-dd token, returns the raw token unchanged and
     * never throws.
     */
    private fun tripDatesDay(day: DateTimeFormatter, raw: String): String =
        runCatching { LocalDate.parse(raw).format(day) }.getOrElse { raw }

    /**
     * "Aug 3, 2026, 6:00 PM" in the caller's zone. An all-day event shows the day
     * alone. A start that doesn't parse is shown as it came.
     */
    fun eventWhen(event: ChatCard.Event, zone: ZoneId = ZoneId.systemDefault()): String {
        // The offset form is tried first, then the Instant form. If neither parses, the raw start
        // string is shown as it came.
        val instant = runCatching { OffsetDateTime.parse(event.startsAt).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(event.startsAt) }.getOrNull()
            ?: return event.startsAt
        return if (event.allDay) {
            // The day shown is the start's day in [zone], which can differ from its day in the
            // offset it was sent with.
            instant.atZone(zone)
                .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)) + " · All day"
        } else {
            instant.atZone(zone)
                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT))
        }
    }
}
