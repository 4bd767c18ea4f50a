package com.zalvazo.net

import java.util.Locale

/**
 * The small set of field kinds a list row can carry, and how each is shown.
 */
internal object ListFieldKinds {
    val all = listOf("text", "number", "money", "date", "select", "person", "place", "check")

    /** Kinds the composer can collect a plain value for. */
    val composerInputs = setOf("text", "number", "money", "date", "select")

    fun composerAccepts(kind: String): Boolean = kind in composerInputs

    fun label(kind: String): String =
        when (kind) {
            "text" -> "Text"
            "number" -> "Number"
            "money" -> "Money"
            "date" -> "Date"
            "select" -> "Choice"
            "person" -> "Person"
            "place" -> "Place"
            "check" -> "Yes or no"
            else -> kind
        }

    /** The one line a field shows; null when it carries nothing to show. */
    fun line(value: ListFieldValue): String? {
        // A masked field shows "withheld" even when a value is present.
        if (value.masked) return "withheld"
        // Whitespace-only values count as nothing to show.
        return value.value?.trim()?.ifBlank { null }
    }

    /** A key made from the label: snake-case, prefixed if it would not start with a
     *  letter, nonempty and at most 40 characters long. */
    fun slug(label: String): String {
        val raw = label.lowercase(Locale.ROOT)
            .map { c -> if (c in 'a'..'z' || c in '0'..'9') c else '_' }
            .joinToString("")
            .trim('_')
            .replace(Regex("_+"), "_")
        // "3 Bags!" becomes "3_bags" here, then "f_3_bags"; an all-symbol label stays empty.
        val keyed = if (raw.isEmpty() || raw.first() in 'a'..'z') raw else "f_$raw"
        // The cut to 40 comes after the prefix, so "f_" counts toward the limit.
        return keyed.ifEmpty { "field" }.take(40)
    }
}
