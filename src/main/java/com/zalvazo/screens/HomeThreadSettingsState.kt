/*
 * Models the screen's possible states as one interface with six implementations, each returning a
 * fixed string from name. Populated and ReadOnly both carry a category list, and Error carries a
 * message.
 */
package com.zalvazo.screens

import com.zalvazo.net.ThreadCategory

/**
 * This interface is not sealed, so any `when` expression over it needs an else branch.
 */
interface HomeThreadSettingsState {
    val name: String

    data object Empty: HomeThreadSettingsState {
        override val name: String
            get() = "empty"
    }

    data class Error(val message: String): HomeThreadSettingsState {
        override val name: String
            get() = "error"
    }

    data object Loading : HomeThreadSettingsState {
        override val name: String
            get() = "loading"
    }

    data class Populated(val categories: List<ThreadCategory>) : HomeThreadSettingsState {
        override val name: String
            get() = "populated"
    }

    /**
     * Has the same payload as Populated, so only the type and name tell them apart.
     */
    data class ReadOnly(val categories: List<ThreadCategory>) : HomeThreadSettingsState {
        override val name: String
            get() = "readOnly"
    }

    data object Unavailable : HomeThreadSettingsState{
        override val name: String
            get() = "unavailable"
    }
}
