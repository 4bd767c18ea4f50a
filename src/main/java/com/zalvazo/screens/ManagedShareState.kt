package com.zalvazo.screens

/**
 * The `ManagedShareState` of a managed member's location-sharing toggle.
 */
sealed interface ManagedShareState {
    /** A short lowercase name for the state. */
    val name: String

    /** The toggle is hidden. */
    data object Hidden : ManagedShareState {
        /**
         * Fixed lowercase tag, unlike the data object's own `toString`.
         */
        override val name: String
            get() = "hidden"
    }

    /** Loading the member's current share. */
    data object Loading : ManagedShareState {
        override val name: String
            get() = "loading"
    }

    /** The member's share is off. */
    data object Off : ManagedShareState {
        override val name: String
            get() = "off"
    }

    /** The member's share is on. */
    data object On : ManagedShareState {
        override val name: String
            get() = "on"
    }

    /** A failure, with [message] to show. */
    data class Error(val message: String) : ManagedShareState {
        /**
         * Always "error" whatever the message, so `name` alone can't tell two errors apart.
         */
        override val name: String
            get() = "error"
    }
}
