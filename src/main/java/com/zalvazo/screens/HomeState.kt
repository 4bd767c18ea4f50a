/*
 * Models the Home screen as one of four exclusive cases. Populated and Error carry data, and each
 * case's name is a fixed string that does not depend on that data.
 */
package com.zalvazo.screens

import com.zalvazo.net.Household

/**
 * Which body the Home screen shows; [name] identifies the branch.
 */
sealed interface HomeState {
    val name: String

    data object Loading : HomeState {
        public override val name: String
            get() = "loading"
    }

    data object NoScope : HomeState {
        public override val name: String
            get() = "noScope"
    }

    /**
     * Two Populated values are equal when their homes lists are equal.
     */
    data class Populated(
        val homes: List<Household>,
    ) : HomeState {
        public override val name: String
            get() = "populated"
    }

    data class Error(
        val message: String,
    ) : HomeState {
        public override val name: String
            get() = "error"
    }
}
