package com.zalvazo.screens

/**
 * Where one request is, so the screen can watch it and offer a retry when it
 * does not land.
 */
public sealed interface ItemComposePhase {

    /** The phase's name. */
    public val name: String

    /** A request is in flight. */
    public data object Submitting : ItemComposePhase {
        override val name: String get() = "submitting"
    }

    /** The request did not land. [message] is human-readable. */
    public data class Error(val message: String) : ItemComposePhase {
        /**
         * This is the only phase that carries data. Its name stays "error" whatever the message.
         */
        override val name: String get() = "error"
    }

    /** Nothing in flight and nothing failed. */
    public data object Idle : ItemComposePhase {
        override val name: String get() = "idle"
    }
}
