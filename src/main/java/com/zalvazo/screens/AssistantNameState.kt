package com.zalvazo.screens

/**
 * Everything the assistant naming screen can be showing. `readOnly` carries
 * the name: it is what a member who cannot manage household settings gets.
 */
sealed interface AssistantNameState {
    /**
     * Each variant returns a fixed tag here, never the assistant's name. A read-only screen's name
     * is in ReadOnly.assistantName.
     */
    val name: String

    data object Idle : AssistantNameState {
        override val name: String get() = "idle"
    }

    data object Loading : AssistantNameState {
        override val name: String get() = "loading"
    }

    data object Submitting : AssistantNameState {
        override val name: String get() = "submitting"
    }

    data object Saved : AssistantNameState {
        override val name: String get() = "saved"
    }

    data class Error(val message: String) : AssistantNameState {
        override val name: String get() = "error"
    }

    data class ReadOnly(val assistantName: String) : AssistantNameState {
        override val name: String get() = "readOnly"
    }
}
