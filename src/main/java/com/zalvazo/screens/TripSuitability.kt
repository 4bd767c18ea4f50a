package com.zalvazo.screens

import com.zalvazo.net.StayNeeds

// Whether a stay suits the people and pets sleeping there, as a sentence.
object TripSuitability {
    // One sentence about whether the camp suits who is sleeping. Null needs means we do not know who is travelling.
    fun sentence(needs: StayNeeds?, amenities: List<String>?): String {
        // Order matters: unknown travellers first, then no needs, before amenities are consulted,
        // so a camp with no amenity list can still read "nothing in particular needed".
        if (needs == null) return "we do not know who is travelling"
        if (needs.pets.isEmpty() && needs.minors == 0) return "nothing in particular needed"
        // A missing or empty amenity list means nothing is known about the place.
        if (amenities.isNullOrEmpty()) return "amenities unknown"

        val parts = buildList {
            if (needs.pets.isNotEmpty()) add(
                if ("pets" in amenities) "takes ${names(needs.pets)}"
                else "does not list pets",
            )
            if (needs.minors > 0) add(if ("cot" in amenities) "has a cot" else "no cot")
        }
        // Example: "takes Bean and Pip; no cot".
        return parts.joinToString("; ")
    }

    // Names in a sentence: "Bean", "Bean and Pip", "Bean, Pip and Juno".
    fun names(names: List<String>): String {
        // An empty list gives "".
        val last = names.lastOrNull() ?: return ""
        return if (names.size == 1) last else names.dropLast(1).joinToString(", ") + " and " + last
    }
}
