package com.zalvazo.screens

import com.zalvazo.net.TrackerRow

/* What the screen has to draw.

   Five states, each with a name. */
sealed interface TrackerState {
    /**
     * Each state has one fixed name. The name ignores any rows or message the state carries.
     */
    val name: String

    /* Still waiting for data. */
    data object Loading : TrackerState {
        override val name = "loading"
    }

    /* Members to show. */
    data class Populated(val rows: List<TrackerRow>) : TrackerState {
        /**
         * Nothing here stops rows from being empty, even though Empty is its own state.
         */
        override val name = "populated"
    }

    /* Nobody has reported. */
    data object Empty : TrackerState {
        override val name = "empty"
    }

    /* The tracker is not available here. */
    data object Unavailable : TrackerState {
        override val name = "unavailable"
    }

    /* Something went wrong; the message says what. */
    data class Error(val message: String) : TrackerState {
        override val name = "error"
    }
}
