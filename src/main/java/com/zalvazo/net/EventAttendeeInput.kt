/*
 * Holds one attendee reference and turns it into a single-key JSON body naming a person, a group
 * or a free-text name.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class EventAttendeeInput(
    val personId: String? = null,
    val groupId: String? = null,
    val displayName: String? = null,
) {
    /**
     * Precedence is personId, then groupId, then displayName; with all three null the body is
     * {"display_name": ""}.
     */
    fun body(): JsonObject = when {
        personId != null -> kotlinx.serialization.json.JsonObject(mapOf("person_id" to kotlinx.serialization.json.JsonPrimitive(personId)))
        groupId != null -> kotlinx.serialization.json.JsonObject(mapOf("group_id" to kotlinx.serialization.json.JsonPrimitive(groupId)))
        else -> kotlinx.serialization.json.JsonObject(mapOf("display_name" to kotlinx.serialization.json.JsonPrimitive(displayName ?: "")))
    }
}
