/*
 * Models the safe-mode screen as one of five states, each with a fixed name string; only ReadOnly
 * and Populated carry a list of people.
 */
package com.zalvazo.screens

sealed interface SafeModeState {
    /**
     * Defaults to an empty list, so Loading, Error and Empty report no people without overriding
     * it.
     */
    val people: List<SafeModePerson>
        get() = emptyList()

    val name: String

    data object Loading : SafeModeState {
        override val name = "loading"
    }

    data class Error(val message: String) : SafeModeState {
        override val name = "error"
    }

    data object Empty : SafeModeState {
        override val name = "empty"
    }

    data class ReadOnly(override val people: List<SafeModePerson>) : SafeModeState {
        override val name = "readOnly"
    }

    data class Populated(override val people: List<SafeModePerson>) : SafeModeState {
        override val name = "populated"
    }
}
