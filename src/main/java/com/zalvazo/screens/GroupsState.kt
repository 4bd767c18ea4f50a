/*
 * Of the five states, Populated, Saving and ReadOnly carry the group list; Loading and Error
 * inherit the empty default instead.
 */
package com.zalvazo.screens

import com.zalvazo.net.HouseholdGroup

// Load states of the household groups, each with its state name.
sealed interface GroupsState {
    val name: String
    /**
     * This default lets callers read groups from any state without checking its type first.
     */
    val groups: List<HouseholdGroup> get() = emptyList()
    data object Loading : GroupsState { override val name get() = "loading" }
    data class Populated(override val groups: List<HouseholdGroup>) : GroupsState {
        override val name get() = "populated"
    }
    data class Saving(override val groups: List<HouseholdGroup>) : GroupsState {
        override val name get() = "saving"
    }
    data class ReadOnly(override val groups: List<HouseholdGroup>) : GroupsState {
        override val name get() = "readOnly"
    }
    data class Error(val message: String) : GroupsState { override val name get() = "error" }
}
