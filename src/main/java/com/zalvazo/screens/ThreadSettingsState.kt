/*
 * Models the stages of saving thread settings as a closed set: editing, saving, saved, or an error
 * that carries its message. Each case exposes a fixed lowercase name.
 */
package com.zalvazo.screens

sealed interface ThreadSettingsState {
    val name: String

    data object Editing : ThreadSettingsState {
        override val name: String
            get() = "editing"
    }

    data object Saving : ThreadSettingsState {
        override val name: String
            get() = "saving"
    }

    data object Saved : ThreadSettingsState {
        override val name: String
            get() = "saved"
    }

    data class Error(val message: String) : ThreadSettingsState {
        override val name: String
            get() = "error"
    }
}
