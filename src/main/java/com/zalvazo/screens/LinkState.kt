package com.zalvazo.screens

/**
 * State of the connection link.
 */
sealed interface LinkState {
    /**
     * Sealed, so a when over these three states needs no else branch.
     */
    data object Live : LinkState
    data object Reconnecting : LinkState
    data object Unavailable : LinkState
}
