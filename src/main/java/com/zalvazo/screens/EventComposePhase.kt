package com.zalvazo.screens

/**
 * The lifecycle phase of the event compose screen.
 *
 *     Idle ──submit──▶ Submitting ──ok──▶ Saved
 *                          │
 *                          └─error─▶ Error
 */
sealed interface EventComposePhase {
    /**
     * A fixed label per phase; every Error shares the label "error", so the message never becomes
     * part of it.
     */
    val name: String

    /** The form is editable. */
    data object Idle : EventComposePhase {
        override val name = "idle"
    }

    /** A save is in flight. */
    data object Submitting : EventComposePhase {
        override val name = "submitting"
    }

    /** The event saved. */
    data object Saved : EventComposePhase {
        override val name = "saved"
    }

    /** The save failed with [message]. */
    data class Error(val message: String) : EventComposePhase {
        override val name = "error"
    }
}
