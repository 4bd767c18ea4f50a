/*
 * Wraps the household reminder and alert endpoints behind suspend calls on a shared ApiClient.
 * Each method builds a path under /households/{home}, sends it through client.fetchBody, and
 * decodes the reply with client.json. A decode failure becomes an ApiError carrying the response
 * status and one generic message. Writes pass a JSON body and RequestTimeout.STANDARD, while reads
 * pass a null body and no timeout. unreadCount is the only method that chains calls: it lists
 * households through HouseholdsApi and then reads each one's first alert page.
 */
package com.zalvazo.net

import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Reminders and alerts. */
class AlertsApi(val client: ApiClient) {

    /** Your household's reminder clock + zone. */
    suspend fun clock(home: String): ReminderClock {
        // fetchBody yields the body text and the status as a pair. The status is kept only so it
        // can be attached to an ApiError if decoding fails.
        val (text, status) = client.fetchBody(
            "/households/$home/settings/timezone", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString<ReminderClock>(text)
        } catch (e: SerializationException) {
            // Only SerializationException is converted here. Any other exception, including one
            // thrown inside fetchBody, passes through unchanged.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Set who a reminder notifies. */
    @Throws(ApiError::class)
    suspend fun audience(home: String, list: String, item: String, value: AlertAudience): AlertAudience {
        // The caller's AlertAudience is encoded with the same client.json instance that decodes
        // the server's reply.
        val body = client.json.encodeToString(value)
        val (text, status) = client.fetchBody(
            "/households/$home/lists/$list/items/$item/audience",
            Method.PUT, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<AlertAudience>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** One page of the reminder inbox (50 per page). */
    suspend fun page(home: String, offset: Int = 0): AlertsPage {
        // Query values must be strings, so the offset is converted with toString. The limit is
        // fixed at 50, leaving paging entirely to the offset the caller passes.
        val (text, status) = client.fetchBody(
            "/households/$home/alerts", Method.GET, null, true, null,
            mapOf("limit" to "50", "offset" to offset.toString()),
        )
        return try {
            client.json.decodeFromString<AlertsPage>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Unread alerts summed across every household the caller belongs to. As on the home
     * screen's bell, a household whose page cannot be read is skipped, and the count is null
     * when nothing could be read.
     */
    suspend fun unreadCount(): Int? {
        // total stays null until at least one page is read, so "nothing readable" differs from
        // zero. With two households where the first fails and the second reports 3 unread, the
        // result is 3. If both fail, or there are no households, it is null.
        var total: Int? = null
        try {
            // Only the first page (offset 0) of each household is fetched. Its unreadCount field
            // is used, rather than counting the alerts on the page.
            for (home in HouseholdsApi(client).list()) {
                try {
                    total = (total ?: 0) + page(home.id).unreadCount
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        return total
    }

    /** Mark one alert read, or dismiss it. */
    suspend fun mark(home: String, alert: String, dismiss: Boolean): JsonObject {
        // These endpoints take no fields, so an empty object "{}" is sent as the POST body.
        val body = client.json.encodeToString(JsonObject(emptyMap()))
        val (text, status) = client.fetchBody(
            "/households/$home/alerts/$alert/${if (dismiss) "dismiss" else "read"}",
            Method.POST, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<JsonObject>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Mark every unread alert read; returns how many were marked. */
    @Throws(ApiError::class)
    suspend fun markAllRead(home: String): Int {
        val body = client.json.encodeToString(JsonObject(emptyMap()))
        val (text, status) = client.fetchBody(
            "/households/$home/alerts/read",
            Method.POST, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        val result = try {
            client.json.decodeFromString<MarkAllReadResult>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
        // The rest of the decoded result is dropped, and only the read count reaches the caller.
        return result.read
    }

    /** Your per-member toggles. */
    suspend fun preferences(home: String): NotificationPreferences {
        val (text, status) = client.fetchBody(
            "/households/$home/me/notification-prefs", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString<NotificationPreferences>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Replace the reminder toggles. */
    suspend fun save(home: String, prefs: NotificationPreferences): NotificationPreferences {
        // The whole preference object is sent as a PUT, and the copy the server returns is handed
        // back.
        val body = client.json.encodeToString(prefs)
        val (text, status) = client.fetchBody(
            "/households/$home/me/notification-prefs",
            Method.PUT, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<NotificationPreferences>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Stamp a due date + optional recurrence onto an item by its list. */
    @Throws(ApiError::class)
    suspend fun schedule(
        home: String,
        list: String,
        item: String,
        dueAt: String?,
        recurrence: ReminderRecurrence?,
    ): ListItem {
        // Both keys are always written. A null argument becomes an explicit JsonNull rather than
        // an omitted key, so the PATCH body always names due_at and recurrence.
        val payload = buildJsonObject {
            put("due_at", dueAt?.let(::JsonPrimitive) ?: JsonNull)
            // The recurrence supplies its own JSON shape through body().
            put("recurrence", recurrence?.body() ?: JsonNull)
        }
        val body = client.json.encodeToString(payload)
        val (text, status) = client.fetchBody(
            "/households/$home/lists/$list/items/$item",
            Method.PATCH, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ListItem>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Every active reminder. */
    @Throws(ApiError::class)
    suspend fun reminders(home: String): List<Reminder> {
        val (text, status) = client.fetchBody(
            "/households/$home/reminders", Method.GET, null, true, null, emptyMap(),
        )
        val page = try {
            client.json.decodeFromString<RemindersPage>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
        // The list is unwrapped from the page object, and any other page fields are discarded.
        return page.items
    }

    /** One reminder. */
    suspend fun reminder(home: String, item: String): Reminder {
        val (text, status) = client.fetchBody(
            "/households/$home/reminders/$item", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString<Reminder>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Unlike schedule, which reaches the item through its list path, this PATCH addresses the
     * reminder directly by id. The body comes from ReminderUpdate.body().
     */
    suspend fun update(home: String, item: String, value: ReminderUpdate): Reminder {
        val body = client.json.encodeToString(value.body())
        val (text, status) = client.fetchBody(
            "/households/$home/reminders/$item",
            Method.PATCH, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<Reminder>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Removal is a POST to a .../remove action on the list item, with an empty object body, rather
     * than an HTTP DELETE.
     */
    suspend fun removeReminder(home: String, list: String, item: String): JsonObject {
        val body = client.json.encodeToString(JsonObject(emptyMap()))
        val (text, status) = client.fetchBody(
            "/households/$home/lists/$list/items/$item/remove",
            Method.POST, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<JsonObject>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Who receives this reminder. */
    @Throws(ApiError::class)
    suspend fun subscribers(home: String, list: String, item: String): List<ReminderSubscriber> {
        val (text, status) = client.fetchBody(
            "/households/$home/lists/$list/items/$item/subscribers", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            // The response is decoded as a bare JSON array of subscribers, with no wrapping page
            // object.
            client.json.decodeFromString<List<ReminderSubscriber>>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    suspend fun subscribe(
        home: String,
        list: String,
        item: String,
        person: String,
        on: Boolean,
    ): JsonObject {
        // The same path serves both directions. Only the HTTP method chosen below changes.
        val path = "/households/$home/lists/$list/items/$item/subscribers/$person"
        val body = client.json.encodeToString(JsonObject(emptyMap()))
        val (text, status) = client.fetchBody(
            path, if (on) Method.PUT else Method.DELETE, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<JsonObject>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }
}
