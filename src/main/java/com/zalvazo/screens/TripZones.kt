package com.zalvazo.screens

import java.time.ZoneId
import java.util.Locale

/**
 * The trip-creation timezone match. A pure,
 * dependency-free match over the platform zone list, so the logic is testable
 * off the GUI.
 *
 * Returns the first [limit] zone ids (sorted) whose lower-cased
 * form contains [query], with `_` treated as a space so a city fragment like
 * "new york" finds `America/New_York`. A blank query matches nothing.
 */
object TripZones {
    fun matches(
        query: String,
        limit: Int = 12,
    ): List<String> {
        // Query and candidates are normalized the same way, so "New_York" and "new york" both
        // become "new york".
        val needle = query.trim().lowercase().replace('_', ' ')
        if (needle.isEmpty()) return emptyList()
        // The zone set has no fixed order; sorting before take makes the result repeatable.
        return ZoneId
            .getAvailableZoneIds()
            .sorted()
            .filter { it.lowercase().replace('_', ' ').contains(needle) }
            .take(limit)
    }
}
