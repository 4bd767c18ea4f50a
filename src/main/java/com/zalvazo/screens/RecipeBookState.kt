package com.zalvazo.screens

import com.zalvazo.net.RecipeEntry

/**
 * The recipe book screen's state machine, modeled as a `sealed interface` so
 * every state is a distinct, un-conflatable type.
 *
 * [name] is a stable string identifying each state.
 */
sealed interface RecipeBookState {
    /**
     * Each state fixes its own literal, so the name can be compared or logged without matching on
     * the type; Populated and Error keep the same name whatever they carry.
     */
    val name: String

    /** Initial state, before the first fetch starts. */
    data object Loading : RecipeBookState { override val name = "loading" }

    /** The loaded recipe entries. */
    data class Populated(val entries: List<RecipeEntry>) : RecipeBookState { override val name = "populated" }

    /** Loaded, with no entries. Not an error. */
    data object Empty : RecipeBookState { override val name = "empty" }

    /** The caller was turned away. */
    data object Refused : RecipeBookState { override val name = "refused" }

    /** The household could not be found. */
    data object Missing : RecipeBookState { override val name = "missing" }

    /** The service is not available right now. */
    data object Unavailable : RecipeBookState { override val name = "unavailable" }

    /** Any other failure, with a message to show. */
    data class Error(val message: String) : RecipeBookState { override val name = "error" }
}
