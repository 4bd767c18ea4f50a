package com.zalvazo.net

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Presentation-time formatting of the ISO timestamps passkey rows carry.
 */
object PasskeyDates {
    /** "Last used <date>", or "Not used yet". */
    fun lastUsed(row: PasskeyRow): String {
        val used = row.lastUsedAt ?: return "Not used yet"
        return "Last used {date}".replace("{date}", day(used))
    }

    fun day(iso: String): String {
        // Only the date part is shown; when it does not parse, show it raw.
        return try {
            // Keeps only the yyyy-MM-dd prefix (the first 10 characters) and formats it in the
            // default locale's medium style.
            LocalDate.parse(iso.take("yyyy-MM-dd".length))
                .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
        } catch (_: Exception) {
            // Shows that prefix, not the full string.
            iso.take("yyyy-MM-dd".length)
        }
    }
}
