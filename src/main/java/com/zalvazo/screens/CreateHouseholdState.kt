/*
 * Models the create-household form's phases, each with a fixed name label.
 */
package com.zalvazo.screens

sealed interface CreateHouseholdState {
    val name: String
    /**
     * Empty unless overridden, as Error does.
     */
    val messages: List<String> get() = emptyList()

    data object Idle : CreateHouseholdState {
        override val name = "idle"
    }
    data object Submitting : CreateHouseholdState {
        override val name = "submitting"
    }
    data class Error(override val messages: List<String>) : CreateHouseholdState {
        override val name = "error"
    }
}
