package com.zalvazo.screens

/**
 * The phase a photos screen is in, each with a stable name.
 */
sealed interface PhotosPhase {
    val name: String

    /** Data is still loading. */
    data object Loading : PhotosPhase {
        override val name = "loading"
    }

    /** Normal working state. */
    data object Ready : PhotosPhase {
        override val name = "ready"
    }

    /** A failure, with a message to show. */
    data class Error(val message: String) : PhotosPhase {
        /**
         * Every Error shares this name whatever its message, so the name alone cannot tell errors
         * apart.
         */
        override val name = "error"
    }
}
