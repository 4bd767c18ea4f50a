package com.zalvazo.screens

import com.zalvazo.net.HouseholdList

/**
 * Phase of the attach-list sheet: loading the household's lists, a failed load, the loaded
 * lists, or an attach in progress.
 */
sealed interface AttachListPhase {
    /** Short name of the phase. */
    val name: String

    /** The list index has not answered yet. */
    data object Loading : AttachListPhase {
        /**
         * Each phase gives a fixed lower-case label distinct from the others, independent of the
         * class name.
         */
        override val name: String
            get() = "loading"
    }

    /** Loading the list index failed. */
    data class Error(
        val message: String,
    ) : AttachListPhase {
        override val name: String
            get() = "error"
    }

    /** The list index answered with [lists]. */
    data class Populated(
        val lists: List<HouseholdList>,
    ) : AttachListPhase {
        override val name: String
            get() = "populated"
    }

    /** An attach is in progress. */
    data object Submitting : AttachListPhase {
        override val name: String
            get() = "submitting"
    }
}
