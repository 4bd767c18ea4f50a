/*
 * Models the past-feedback screen as one of four closed states, each with a fixed name; only
 * Populated and Error carry data.
 */
package com.zalvazo.screens

import com.zalvazo.net.FeedbackReport

/** How the past-feedback screen stands. */
sealed interface FeedbackHistoryState {
    /**
     * Each state overrides this with its own constant string, distinct from the other three.
     */
    val name: String

    data object Loading : FeedbackHistoryState {
        override val name = "historyLoading"
    }
    data object Empty : FeedbackHistoryState {
        override val name = "historyEmpty"
    }
    data class Populated(val reports: List<FeedbackReport>) : FeedbackHistoryState {
        override val name = "historyPopulated"
    }
    data class Error(val message: String) : FeedbackHistoryState {
        override val name = "historyError"
    }
}
