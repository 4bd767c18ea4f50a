/*
 * Lists the states a list screen can be in. Populated carries the items to show, Error carries a
 * message, and the rest carry nothing.
 */
package com.zalvazo.screens

import com.zalvazo.net.ListItem

/**
 * The shape of a list screen, as data.
 */
sealed interface ListItemsState {
    /**
     * Each state reports a fixed lowercase label, such as "populated" for Populated.
     */
    val name: String
    data object Loading : ListItemsState { override val name: String get() = "loading" }
    data object Empty : ListItemsState { override val name: String get() = "empty" }
    data class Populated(val items: List<ListItem>) : ListItemsState {
        override val name: String get() = "populated"
    }
    data class Error(val message: String) : ListItemsState {
        override val name: String get() = "error"
    }
    data object Unavailable : ListItemsState { override val name: String get() = "unavailable" }
}
