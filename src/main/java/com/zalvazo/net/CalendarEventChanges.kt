package com.zalvazo.net

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The request body for updating a calendar event. Only the fields set on the
 * builder are serialised; a nullable field set to null is sent as an explicit
 * JSON null, and a field never set is left out of the body.
 */
class CalendarEventChanges {
    private val fields = mutableMapOf<String, JsonElement>()

    /** Rename the event. */
    fun title(value: String) = apply { fields["title"] = JsonPrimitive(value) }

    /** Move the start. */
    fun startsAt(value: String) = apply { fields["starts_at"] = JsonPrimitive(value) }

    /** Move/resize the end; null is sent as JSON null. */
    fun endsAt(value: String?) = apply {
        // Null stores JsonNull instead of removing the key, so the body carries an explicit null.
        fields["ends_at"] = value?.let(::JsonPrimitive) ?: JsonNull
    }

    /** Set the location text; null is sent as JSON null. */
    fun location(value: String?) = apply {
        fields["location"] = value?.let(::JsonPrimitive) ?: JsonNull
    }

    /** Set the description; null is sent as JSON null. */
    fun notes(value: String?) = apply {
        fields["notes"] = value?.let(::JsonPrimitive) ?: JsonNull
    }

    /** Replace the whole attendee list. */
    fun attendees(value: List<EventAttendee>) = apply {
        // An empty list still sends an empty array, which clears every attendee.
        fields["attendees"] = JsonArray(value.map { it.input().body() })
    }

    /**
     * Setting a field to null still makes this false.
     */
    val isEmpty get() = fields.isEmpty()

    /**
     * Copying the map keeps later setter calls out of bodies already returned.
     */
    fun body(): JsonObject = JsonObject(fields.toMap())
}
