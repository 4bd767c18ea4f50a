/*
 * Wraps the household calendar endpoints. Each call builds a path from the household, calendar and
 * event ids, sends it through ApiClient.fetchBody, and decodes the reply with the client's Json
 * instance. A reply that fails to decode becomes an ApiError carrying the response status and a
 * generic message, so callers see one error type for malformed replies. The find method builds on
 * the others: window turns an event start into from/to bounds, then find lists the calendars and
 * searches each one's events in turn.
 */
package com.zalvazo.net

import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

class CalendarsApi(val client: ApiClient) {

  suspend fun calendars(householdId: String): List<HouseholdCalendar> {
    // The status is kept only to label an ApiError if decoding fails.
    val (body, status) = client.fetchBody("/households/$householdId/calendars", Method.GET, null, true, null, emptyMap())
    return try {
      client.json.decodeFromString(ListSerializer(HouseholdCalendar.serializer()), body)
    } catch (e: SerializationException) {
      throw ApiError(status, "Something went wrong. Try again.")
    }
  }

  suspend fun events(
    householdId: String,
    calendarId: String,
    from: String? = null,
    to: String? = null,
  ): List<CalendarEvent> {
    // Bounds are added only when present, so a null window sends no from or to filter at all.
    val params = mutableMapOf<String, String>()
    if (from != null) params["from"] = from
    if (to != null) params["to"] = to
    val (body, status) = client.fetchBody("/households/$householdId/calendars/$calendarId/events",
      Method.GET, null, true, null, params)
    return try {
      client.json.decodeFromString(ListSerializer(CalendarEvent.serializer()), body)
    } catch (e: SerializationException) {
      throw ApiError(status, "Something went wrong. Try again.")
    }
  }

  /**
   * Finds an event by id inside a window around [nearStartsAt], walking every
   * calendar of the household.
   */
  suspend fun find(householdId: String, eventId: String, nearStartsAt: String): Found {
    val (from, to) = window(nearStartsAt)
    val calendars = calendars(householdId)
    for (calendar in calendars) {
      // Calendars are searched one request at a time in listed order, and the first calendar
      // holding the id wins, so n calendars cost up to n+1 requests.
      val match = events(householdId, calendar.id, from, to).firstOrNull { it.id == eventId }
      if (match != null) return Found(match, calendars)
    }
    // The fetched calendar list is returned whether or not the event was found.
    return Found(event = null, calendars = calendars)
  }

  suspend fun add(householdId: String, calendarId: String, event: NewCalendarEvent): CalendarEvent {
    val (body, status) = client.fetchBody("/households/$householdId/calendars/$calendarId/events",
      Method.POST, client.json.encodeToString(NewCalendarEvent.serializer(), event), true, null, emptyMap(),
      RequestTimeout.STANDARD)
    return try {
      client.json.decodeFromString(CalendarEvent.serializer(), body)
    } catch (e: SerializationException) {
      throw ApiError(status, "Something went wrong. Try again.")
    }
  }

  /** Sends [changes] as a raw JSON object body. */
  suspend fun update(
    householdId: String,
    calendarId: String,
    eventId: String,
    changes: CalendarEventChanges,
  ): CalendarEvent {
    val (body, status) = client.fetchBody(
      "/households/$householdId/calendars/$calendarId/events/$eventId",
      Method.PATCH, client.json.encodeToString(JsonObject.serializer(), changes.body()), true, null, emptyMap(),
      RequestTimeout.STANDARD)
    return try {
      client.json.decodeFromString(CalendarEvent.serializer(), body)
    } catch (e: SerializationException) {
      throw ApiError(status, "Something went wrong. Try again.")
    }
  }

  suspend fun remove(householdId: String, calendarId: String, eventId: String) {
    val (body, status) = client.fetchBody("/households/$householdId/calendars/$calendarId/events/$eventId",
      Method.DELETE, null, true, null, emptyMap())
    try {
      // The decoded DeletedEvent is discarded; decoding only checks that the reply has the
      // expected shape.
      client.json.decodeFromString(DeletedEvent.serializer(), body)
    } catch (e: SerializationException) {
      throw ApiError(status, "Something went wrong. Try again.")
    }
  }

  /**
   * The ISO-8601 window bounding an event to within a day of [startsAt].
   *
   * A `startsAt` that doesn't parse yields an unbounded window rather than
   * refusing to search at all.
   */
  fun window(startsAt: String): Pair<String?, String?> {
    // runCatching turns any parse failure into the null pair, which find passes on to events,
    // where both params are then left out.
    val instant = runCatching { Instant.parse(startsAt) }.getOrNull() ?: return null to null
    // With WINDOW_SECONDS at 86,400, a start instant T gives T minus 86,400 seconds through T plus
    // 86,400 seconds, a 172,800-second span formatted back to ISO instants.
    return DateTimeFormatter.ISO_INSTANT.format(instant.minusSeconds(WINDOW_SECONDS)) to
      DateTimeFormatter.ISO_INSTANT.format(instant.plusSeconds(WINDOW_SECONDS))
  }

  /**
   * The event is null when no calendar held the id inside the window.
   */
  data class Found(val event: CalendarEvent?, val calendars: List<HouseholdCalendar>)

  companion object {
    /** The day either side of the event's start, since only that instant is known. */
    const val WINDOW_SECONDS = 24L * 60 * 60

    /**
     * Nothing in this class reads these capability strings.
     */
    const val READ_CAPABILITY = "calendar.read"

    const val MANAGE_CAPABILITY = "calendar.manage"
  }
}
