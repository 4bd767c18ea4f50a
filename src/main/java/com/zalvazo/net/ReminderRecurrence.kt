/*
 * Holds a reminder recurrence rule as a serializable data class, checks its shape locally through
 * the valid getter, and turns it into a JSON request object with body(). body() does not consult
 * valid, so a rule that fails the check still serializes.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Typed client view of a reminder recurrence rule.
 */
@Serializable
data class ReminderRecurrence(
    val frequency: String,
    val interval: Int,
    val weekdays: List<Int>,
    val monthDay: Int? = null,
    val until: String? = null,
    val count: Int? = null,
) {
    /** Client-side check of the recurrence shape. */
    val valid: Boolean
        get() {
            // An interval of 0 or below, or above 365, fails.
            if (interval !in 1..365) return false
            // until and count exclude each other; giving both fails, giving neither passes.
            if (until != null && count != null) return false
            if (count != null && count !in 1..10_000) return false
            // Only these three frequencies pass: weekly needs distinct weekdays within 1..7 (for
            // example, [1,3,5] passes, [1,1] fails), monthly needs monthDay within 1..31, and
            // daily ignores both.
            return when (frequency) {
                "daily" -> true
                "weekly" -> weekdays.isNotEmpty() &&
                    weekdays.distinct().size == weekdays.size &&
                    weekdays.all { it in 1..7 }
                "monthly" -> monthDay != null && monthDay in 1..31
                else -> false
            }
        }

    /** Request body; absent optional fields are sent as JSON null. */
    fun body(): JsonObject = buildJsonObject {
        put("frequency", frequency)
        put("interval", interval)
        put("weekdays", JsonArray(weekdays.map { JsonPrimitive(it) }))
        // Null optionals become explicit JSON null instead of being left out, so every key is
        // always present.
        put("month_day", monthDay?.let { JsonPrimitive(it) } ?: JsonNull)
        put("until", until?.let { JsonPrimitive(it) } ?: JsonNull)
        put("count", count?.let { JsonPrimitive(it) } ?: JsonNull)
    }
}
