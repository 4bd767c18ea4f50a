/*
 * Form states for joining a household; only Error overrides messages, and Idle and Submitting keep
 * the empty default list.
 */
package com.zalvazo.screens

sealed interface JoinHouseholdState {
    val name: String
    val messages: List<String> get() = emptyList()

    data object Idle : JoinHouseholdState {
        override val name: String get() = "idle"
    }

    data object Submitting : JoinHouseholdState {
        override val name: String get() = "submitting"
    }

    data class Error(override val messages: List<String>) : JoinHouseholdState {
        override val name: String get() = "error"
    }
}
