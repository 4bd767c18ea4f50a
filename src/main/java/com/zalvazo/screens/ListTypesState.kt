/*
 * Lists the states of the list types screen. Populated and ReadOnly carry the same list of types
 * and differ only in their type and label.
 */
package com.zalvazo.screens

import com.zalvazo.net.ListType

/** The shape of the screen, as data. */
sealed interface ListTypesState {
    /**
     * Each state reports a fixed label, and ReadOnly is the only camel-case one, "readOnly".
     */
    val name: String
    data object Loading : ListTypesState { override val name: String get() = "loading" }

    data class Populated(val types: List<ListType>) : ListTypesState {
        override val name: String get() = "populated"
    }

    data class ReadOnly(val types: List<ListType>) : ListTypesState {
        override val name: String get() = "readOnly"
    }
    data class Error(val message: String) : ListTypesState {
        override val name: String get() = "error"
    }
    data object Unavailable : ListTypesState {
        override val name: String get() = "unavailable"
    }
}
