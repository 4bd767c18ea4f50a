package com.zalvazo.screens

/**
 * The hub's load phase.
 */
internal sealed interface NotificationsHubPhase {

    /** String discriminator for the phase. */
    val name: String

    data object Loading : NotificationsHubPhase {
        override val name: String get() = "loading"
    }

    /** No Household in scope. */
    data object NoScope : NotificationsHubPhase {
        override val name: String get() = "noScope"
    }

    /** Failed load, with its message. */
    data class Error(val message: String) : NotificationsHubPhase {
        /**
         * Every error shares this name; the message never appears in it.
         */
        override val name: String get() = "error"
    }

    /** Loaded notifications, grouped per Household. */
    data class Populated(val homes: List<HomeNotifications>) : NotificationsHubPhase {
        /**
         * Reports "populated" even when homes is empty, so name alone cannot detect an empty
         * result.
         */
        override val name: String get() = "populated"
    }
}
