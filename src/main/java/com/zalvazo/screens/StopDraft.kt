package com.zalvazo.screens

import com.zalvazo.net.NewStop

/**
 * A stop being added. It defaults to optional.
 */
internal data class StopDraft(
    val place: String = "",
    /** Which day of the route, or null for not pinned to one. */
    val onDate: String? = null,
    /** Going off the road for it, in minutes; blank is no detour. */
    val detour: String = "",
    val isOptional: Boolean = true,
    val notes: String = "",
) {
    fun asNew(refuse: (FormPhase) -> Unit): NewStop? {
        val place = place.trim()
        if (place.isEmpty()) {
            refuse(FormPhase.Error("a stop needs a place"))
            return null
        }
        val detour = detour.trim()
        // Blank stays null (no detour); "90" gives 90, while "1.5", "abc" or "-5" are refused
        // below.
        val detourMinutes = detour.takeIf { it.isNotEmpty() }?.toIntOrNull()
        if (detour.isNotEmpty() && (detourMinutes == null || detourMinutes < 0)) {
            refuse(FormPhase.Error("a detour is a whole number of minutes"))
            return null
        }
        // Unlike the text fields, onDate is passed on untrimmed.
        return NewStop(
            place = place,
            isOptional = isOptional,
            notes = notes.trim().ifEmpty { null },
            onDate = onDate,
            detourMinutes = detourMinutes,
        )
    }
}
