/*
 * Lists the states the library screen can show, each with a fixed name string; only Error carries
 * data.
 */
package com.zalvazo.screens

/**
 * What the library can be showing, distinct from what it has.
 */
sealed interface LibraryPhase {
    /**
     * All six names differ, and Error's name stays "error" whatever its message.
     */
    val name: String

    data object Loading : LibraryPhase {
        override val name: String
            get() = "loading"
    }

    data object Populated : LibraryPhase {
        override val name: String
            get() = "populated"
    }

    data object Empty : LibraryPhase {
        override val name: String
            get() = "empty"
    }

    data class Error(val message: String) : LibraryPhase {
        override val name: String
            get() = "error"
    }

    data object Refused : LibraryPhase {
        override val name: String
            get() = "refused"
    }

    data object LoadingMore : LibraryPhase {
        override val name: String
            get() = "loadingMore"
    }
}
