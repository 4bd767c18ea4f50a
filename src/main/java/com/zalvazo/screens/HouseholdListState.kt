package com.zalvazo.screens

import com.zalvazo.net.Household

/**
 * Everything the household list body can show.
 */
sealed interface HouseholdListState {

    /** A short lowercase name for the state. */
    val name: String

    data object Loading : HouseholdListState {
        /**
         * name is the lowercase label; toString gives the capitalized form.
         */
        override val name = "loading"
        override fun toString(): String = "Loading"
    }

    /**
     * Data class equality: two errors with the same message compare equal.
     */
    data class Error(val message: String) : HouseholdListState {
        override val name = "error"
    }

    data object Empty : HouseholdListState {
        override val name = "empty"
        override fun toString(): String = "Empty"
    }

    data class Populated(val households: List<Household>) : HouseholdListState {
        override val name = "populated"
    }
}
