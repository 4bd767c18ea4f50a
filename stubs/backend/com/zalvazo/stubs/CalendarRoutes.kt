/*
 * Serves household calendars from in-memory state, where each household has one calendar that
 * calendarsOf creates on first lookup, holding its events and feed links. Event routes first check
 * a capability through calendar(). They then list, add, patch or remove events, storing each time
 * as the string sent once instant() has parsed it, and parsing it again to filter and sort. At
 * most five feed links may be live at once. A revoked link stays in the list but no longer lets
 * the unauthenticated .ics route find the calendar, and each fetch stamps lastFetchedAt. The
 * events aggregate part returns up to 25 events that overlap the span from one day ago to seven
 * days ahead.
 */
package com.zalvazo.stubs

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * The backend stand-in's calendars (net/CalendarsApi.kt, net/Calendars.kt): each household's
 * calendar (made on first read), its events, and the iCal feed links another app subscribes to,
 * served at `/calendar-feeds/{token}.ics`. The next seven days of events feed `/aggregate`.
 */
fun Backend.calendarRoutes() {
    aggregateParts["events"] = { household ->
        val person = myself(household)
        val from = backend.now().minus(Duration.ofDays(1))
        val until = backend.now().plus(Duration.ofDays(7))
        backend.calendarsOf(household).flatMap { it.events }
            .filter { overlaps(it, from, until) }
            .sortedBy { startOf(it) }
            .take(25)
            .map { event ->
                obj(
                    "id" to event.id,
                    "household_id" to household.id,
                    "household" to household.name,
                    "shared" to false,
                    "title" to event.title,
                    "starts_at" to event.startsAt,
                    "ends_at" to event.endsAt,
                    "all_day" to event.allDay,
                    "location" to event.location,
                    "owned_by_us" to true,
                    "can_write" to ("calendar.manage" in household.capabilitiesOf(person)),
                )
            }
    }

    route("GET", "/households/{h}/calendars") {
        val household = household()
        require(household, "calendar.read")
        backend.calendarsOf(household).map { obj("id" to it.id, "household_id" to household.id, "owned_by_us" to true, "name" to it.name, "is_default" to true) }
            .let(::element)
    }

    route("GET", "/households/{h}/calendars/{c}/events") {
        val (household, calendar) = calendar("calendar.read")
        val from = query("from")?.let(::instant) ?: Instant.MIN
        val until = query("to")?.let(::instant) ?: Instant.MAX
        calendar.events.filter { overlaps(it, from, until) }.sortedBy { startOf(it) }.map { it.json(household, calendar) }.let(::element)
    }

    route("POST", "/households/{h}/calendars/{c}/events") {
        val (household, calendar) = calendar("calendar.manage")
        val event = CalendarEntry(backend.newId(), string("title").trim(), parsed(string("starts_at")))
        event.endsAt = stringOrNull("ends_at")?.let(::parsed)
        event.allDay = (body["all_day"] as? JsonPrimitive)?.booleanOrNull ?: false
        event.location = stringOrNull("location")
        event.notes = stringOrNull("notes")
        event.attendees = attendees(household, body["attendees"])
        calendar.events += event
        event.json(household, calendar)
    }

    route("PATCH", "/households/{h}/calendars/{c}/events/{e}") {
        val (household, calendar) = calendar("calendar.manage")
        val event = calendar.events.firstOrNull { it.id == param("e") } ?: fail(404, "That event is not on this household's calendar")
        stringOrNull("title")?.let { event.title = it.trim() }
        stringOrNull("starts_at")?.let { event.startsAt = parsed(it) }
        if ("ends_at" in body) event.endsAt = stringOrNull("ends_at")?.let(::parsed)
        if ("location" in body) event.location = stringOrNull("location")
        if ("notes" in body) event.notes = stringOrNull("notes")
        if ("attendees" in body) event.attendees = attendees(household, body["attendees"])
        event.json(household, calendar)
    }

    route("DELETE", "/households/{h}/calendars/{c}/events/{e}") {
        val (_, calendar) = calendar("calendar.manage")
        if (!calendar.events.removeIf { it.id == param("e") }) fail(404, "That event is not on this household's calendar")
        obj("id" to param("e"), "deleted" to true)
    }

    route("GET", "/households/{h}/calendars/{c}/feed-token") {
        val (_, calendar) = calendar("calendar.share")
        obj("feeds" to calendar.feeds.filter { !it.revoked }.map { it.json() }, "limit" to FEED_LIMIT)
    }

    route("POST", "/households/{h}/calendars/{c}/feed-token") {
        val (_, calendar) = calendar("calendar.share")
        if (calendar.feeds.count { !it.revoked } >= FEED_LIMIT) fail(409, "This calendar has $FEED_LIMIT live links. Deactivate one to make another.")
        val token = backend.newId().replace("-", "")
        val person = myself(household())
        val feed = FeedLink(backend.newId(), token, stringOrNull("label")?.trim()?.ifEmpty { null }, person.name, backend.now())
        calendar.feeds += feed
        // The link is handed out once; the list afterwards shows only its last four characters.
        val url = "https://${request.requestUrl!!.host}:${request.requestUrl!!.port}/calendar-feeds/$token.ics"
        obj("id" to feed.id, "calendar_id" to calendar.id, "label" to feed.label, "url" to url, "hint" to token.takeLast(4), "created_at" to feed.createdAt)
    }

    route("DELETE", "/households/{h}/calendars/{c}/feed-token/{t}") {
        val (_, calendar) = calendar("calendar.share")
        val feed = calendar.feeds.firstOrNull { it.id == param("t") && !it.revoked } ?: fail(404, "no such link")
        feed.revoked = true
        obj("id" to feed.id, "revoked" to true)
    }

    // The subscription itself: whoever holds a live link reads the calendar as iCal.
    route("GET", "/calendar-feeds/{file}", authenticated = false) {
        val token = param("file").removeSuffix(".ics")
        val calendar = backend.calendarsState.calendars.values.firstOrNull { cal -> cal.feeds.any { it.token == token && !it.revoked } }
            ?: fail(404, "no such feed")
        calendar.feeds.first { it.token == token }.lastFetchedAt = backend.now()
        val lines = listOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//zalvazo//stand-in//EN") +
            calendar.events.flatMap { event ->
                listOfNotNull(
                    "BEGIN:VEVENT",
                    "UID:${event.id}",
                    "DTSTART:${ical(event.startsAt)}",
                    event.endsAt?.let { "DTEND:${ical(it)}" },
                    "SUMMARY:${event.title}",
                    event.location?.let { "LOCATION:$it" },
                    "END:VEVENT",
                )
            } + "END:VCALENDAR"
        okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "text/calendar").setBody(lines.joinToString("\r\n"))
    }
}

class CalendarsState {
    /** A household's calendar, by household id. */
    val calendars = LinkedHashMap<String, HouseCalendar>()
}

val Backend.calendarsState: CalendarsState get() = state { CalendarsState() }

class HouseCalendar(val id: String, val name: String) {
    val events = mutableListOf<CalendarEntry>()
    val feeds = mutableListOf<FeedLink>()
}

class CalendarEntry(val id: String, var title: String, var startsAt: String) {
    var endsAt: String? = null
    var allDay = false
    var location: String? = null
    var notes: String? = null
    var attendees: List<JsonObject> = emptyList()
}

class FeedLink(val id: String, val token: String, val label: String?, val createdBy: String?, val createdAt: Instant) {
    var revoked = false
    var lastFetchedAt: Instant? = null

    fun json() = obj(
        "id" to id,
        "label" to label,
        "hint" to token.takeLast(4),
        "created_by_name" to createdBy,
        "created_at" to createdAt,
        "last_fetched_at" to lastFetchedAt,
        "revoked" to revoked,
    )
}

private const val FEED_LIMIT = 5

private fun Backend.calendarsOf(household: Household): List<HouseCalendar> =
    listOf(calendarsState.calendars.getOrPut(household.id) { HouseCalendar(newId(), household.name) })

private fun Call.calendar(capability: String): Pair<Household, HouseCalendar> {
    val household = household()
    require(household, capability)
    val calendar = backend.calendarsOf(household).firstOrNull { it.id == param("c") } ?: fail(404, "no such calendar")
    return household to calendar
}

private fun instant(text: String): Instant =
    runCatching { Instant.parse(text) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
        ?: fail(422, "$text is not a time")

/** A time as given, once it is known to parse. */
private fun parsed(text: String): String = text.also { instant(it) }

private fun startOf(event: CalendarEntry): Instant = instant(event.startsAt)

/** Whether [event] touches the span [from, until); an event without an end is its start. */
private fun overlaps(event: CalendarEntry, from: Instant, until: Instant): Boolean {
    val start = startOf(event)
    val end = event.endsAt?.let(::instant) ?: start
    return start < until && (end > from || start >= from)
}

private fun ical(text: String): String =
    instant(text).toString().replace("-", "").replace(":", "").substringBefore('.').removeSuffix("Z") + "Z"

/** Each attendee sent, resolved against the household's people and groups. */
private fun attendees(household: Household, sent: kotlinx.serialization.json.JsonElement?): List<JsonObject> =
    (sent as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { one ->
        val personId = one.string("person_id")
        val groupId = one.string("group_id")
        when {
            personId != null -> obj("person_id" to personId, "name" to (household.people[personId]?.name ?: fail(422, "no such person")))
            groupId != null -> {
                val group = household.groups.firstOrNull { it.id == groupId } ?: fail(422, "no such group")
                obj(
                    "group_id" to groupId,
                    "name" to group.label,
                    "members" to group.members.mapNotNull { household.people[it] }.map { obj("id" to it.id, "display_name" to it.name) },
                )
            }
            else -> obj("display_name" to (one.string("display_name") ?: ""))
        }
    }

private fun CalendarEntry.json(household: Household, calendar: HouseCalendar) = obj(
    "id" to id,
    "household_id" to household.id,
    "owned_by_us" to true,
    "calendar_id" to calendar.id,
    "title" to title,
    "starts_at" to startsAt,
    "ends_at" to endsAt,
    "all_day" to allDay,
    "location" to location,
    "notes" to notes,
    "attendees" to attendees,
)
