package com.zalvazo.screens

import com.zalvazo.net.Recipe

/**
 * The recipe reader screen's state machine, sealed like [RecipeBookState] but
 * kept separate from it.
 *
 * [name] is a stable string identifying each state.
 */
sealed interface RecipeState {
    /**
     * The values match RecipeBookState's names for the counterpart states, and a payload never
     * changes the name.
     */
    val name: String

    /** Initial state, before the first fetch starts. */
    data object Loading : RecipeState { override val name = "loading" }

    /** The loaded recipe. */
    data class Populated(val recipe: Recipe) : RecipeState { override val name = "populated" }

    /** The recipe could not be found. */
    data object Missing : RecipeState { override val name = "missing" }

    /** The caller was turned away. */
    data object Refused : RecipeState { override val name = "refused" }

    /** The service is not available right now. */
    data object Unavailable : RecipeState { override val name = "unavailable" }

    /** Any other failure, with a message to show. */
    data class Error(val message: String) : RecipeState { override val name = "error" }
}
