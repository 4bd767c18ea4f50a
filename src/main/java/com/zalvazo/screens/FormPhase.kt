/*
 * Models a form's phase: idle, submitting, or failed with a message, each reporting a fixed
 * lowercase name.
 */
package com.zalvazo.screens

internal sealed interface FormPhase {
    val name: String
    data object Idle : FormPhase { override val name get() = "idle" }
    data object Submitting : FormPhase { override val name get() = "submitting" }
    data class Error(val message: String) : FormPhase { override val name get() = "error" }
}
