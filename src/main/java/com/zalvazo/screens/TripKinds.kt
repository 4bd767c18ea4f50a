package com.zalvazo.screens

// Display labels for trip item kinds.
object TripKinds {
    /**
     * Null stays null, and matching is exact and case-sensitive.
     */
    fun label(kind: String?): String? = when (kind) {
        "travel" -> "Travel"
        "meal" -> "Meal"
        "note" -> "Note"
        "stay" -> "Stay"
        "booking" -> "Booking"
        // A kind without a label is shown as it is.
        else -> kind
    }
}
