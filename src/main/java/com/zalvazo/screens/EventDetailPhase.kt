package com.zalvazo.screens

/**
 * The lifecycle phase of the event detail screen — what is showing, not what
 * is pending. One value instead of boolean flags that could both be read at
 * once (loading AND removing).
 */
sealed interface EventDetailPhase {
    /**
     * One fixed label per phase, distinct across phases; every Error shares one label whatever its
     * message.
     */
    val name: String

    /** The member has not arrived yet. */
    data object Loading : EventDetailPhase {
        override val name = "loading"
    }

    /** The member has arrived. */
    data object Populated : EventDetailPhase {
        override val name = "populated"
    }

    /** The membership can no longer be changed from here. */
    data object ReadOnly : EventDetailPhase {
        override val name = "readOnly"
    }

    /** The event detail cannot be shown. */
    data object Unavailable : EventDetailPhase {
        override val name = "unavailable"
    }

    /** A remove is in flight. */
    data object Removing : EventDetailPhase {
        /**
         * Removing is its own phase, so a remove in flight is never also read as Loading or
         * Populated.
         */
        override val name = "removing"
    }

    /** Loading or acting failed with [message]. */
    data class Error(val message: String) : EventDetailPhase {
        override val name = "error"
    }
}
