package com.zalvazo.screens

/**
 * The two things a person without a household can do. Whether they are on offer is decided by
 * [HouseholdDirectory.offersCreateAndJoin].
 */
enum class HouseholdAction(val title: String) {
    /**
     * Reordering entries changes their ordinal and entries order.
     */
    CREATE("Create a household"),
    JOIN("Join with an invite code")
}
