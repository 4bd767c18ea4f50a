package com.zalvazo.screens

/**
 * The waitlist form's states, kept apart from the button that drives it.
 */
sealed class WaitlistState(val stateName: String) {
    data object Idle : WaitlistState("idle")

    data object Submitting : WaitlistState("submitting")

    /** `409` from the server folds in here too: the address is on the list, which is the goal. */
    data object Joined : WaitlistState("joined")

    /**
     * offersSite goes with the message that points to the website.
     */
    data class Failed(val message: String, val offersSite: Boolean) : WaitlistState("failed")

    /**
     * Must list each state's stateName; a new state needs its name added here.
     */
    companion object {
        /** Every state's [stateName]. */
        val names = listOf("idle", "submitting", "joined", "failed")
    }
}
