package com.zalvazo.screens

/**
 * Progress of the household-wide actions: idle, leaving, closing, or failed
 * with a message.
 */
sealed interface HouseholdStep {
    /**
     * A fixed label for each step. Every Error shares "error", whatever its message.
     */
    val name: String

    data object Idle : HouseholdStep { override val name = "idle" }
    data object Leaving : HouseholdStep { override val name = "leaving" }
    data object Closing : HouseholdStep { override val name = "closing" }
    data class Error(val message: String) : HouseholdStep { override val name = "error" }
}
