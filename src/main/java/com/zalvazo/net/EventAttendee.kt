package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * An attendee of an event: a person (personId), a group (groupId), or a guest known only by
 * a display name. [members] lists the members of a group attendee and is left out of the
 * JSON when empty.
 */
@Serializable
data class EventAttendee(
    val personId: String? = null,
    val groupId: String? = null,
    val displayName: String? = null,
    val name: String? = null,
    val members: List<EventAttendeeMember> = emptyList(),
) {
    /** Stable identity for de-duplication. */
    val key: String
        get() = when {
            // A personId outranks a groupId, so an attendee carrying both is keyed as a person.
            personId != null -> "person:$personId"
            // Below, guests key on displayName alone, so same-named guests, or guests without any
            // name (all "guest:"), collapse into one when de-duplicating.
            groupId != null -> "group:$groupId"
            else -> "guest:${displayName ?: ""}"
        }

    /** Best human label: the resolved name, else the display name, else a fallback. */
    val label: String
        get() = name ?: displayName ?: "Someone in this household"

    /** The request input identifying this attendee. */
    fun input(): EventAttendeeInput = EventAttendeeInput(
        personId = personId,
        groupId = groupId,
        // A guest with no stable handle is identified by its display name alone.
        displayName = if (personId == null && groupId == null) displayName else null,
    )
}
