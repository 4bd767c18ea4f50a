/*
 * Models the thread list as a sealed set of variants, so an exhaustive `when` must handle all
 * seven; the data variants carry the threads, home rows, error message or combined flag.
 */
package com.zalvazo.screens

import com.zalvazo.net.ChatThreadSummary

// The states the thread list can show; each carries a stable name.
sealed interface ThreadsState {
    /**
     * Fixed per variant and independent of payload, so Error("a") and Error("b") both report
     * "error".
     */
    val name: String

    data object NoScope : ThreadsState { override val name = "noScope" }

    data class Unavailable(val combined: Boolean) : ThreadsState { override val name = "unavailable" }

    data object Empty : ThreadsState { override val name = "empty" }

    data class Error(val message: String) : ThreadsState { override val name = "error" }

    data class Populated(val threads: List<ChatThreadSummary>) : ThreadsState {
        override val name = "populated"
    }

    data class Homes(val rows: List<HomeRow>) : ThreadsState { override val name = "homes" }

    data object Loading : ThreadsState { override val name = "loading" }
}
