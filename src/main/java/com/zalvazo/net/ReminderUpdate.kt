package com.zalvazo.net

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// A null dueAt / recurrence is serialized as an explicit JSON null; audience and the
// subscribers list always need concrete values.
data class ReminderUpdate(
  val dueAt: String?,
  val recurrence: ReminderRecurrence?,
  val audience: AlertAudience,
  val subscribers: List<String>,
  val bypassQuietHours: Boolean,
) {
  fun body(): JsonObject =
    buildJsonObject {
      // Absent values become an explicit JSON null rather than a dropped key, so every field is
      // always present.
      put("due_at", dueAt?.let { JsonPrimitive(it) } ?: JsonNull)
      put("recurrence", recurrence?.body() ?: JsonNull)
      put("audience", buildJsonObject {
        put("kind", audience.kind)
        // The audience id may be null even though kind is always set.
        put("id", audience.id?.let { JsonPrimitive(it) } ?: JsonNull)
      })
      put("subscribers", JsonArray(subscribers.map { JsonPrimitive(it) }))
      put("bypass_quiet_hours", bypassQuietHours)
    }
}
