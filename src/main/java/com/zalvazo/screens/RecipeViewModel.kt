package com.zalvazo.screens

import com.zalvazo.net.RecipeBooksApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

/**
 * Models the recipe reader screen's state machine and the transitions among its
 * states. A plain Kotlin type with a `suspend` [load] entry point and a
 * [StateFlow] of [RecipeState]; the view only renders the state this exposes.
 */
class RecipeViewModel(
    private val api: RecipeBooksApi,
    private val householdId: String,
    private val recipeId: String,
) {
    /**
     * Starts in Loading, so the view shows loading before load is first called.
     */
    private val _state = MutableStateFlow<RecipeState>(RecipeState.Loading)
    val state: StateFlow<RecipeState> = _state.asStateFlow()

    /**
     * Does not reset to Loading, so a repeat call leaves the previous state visible until it
     * finishes.
     */
    suspend fun load() {
        try {
            val recipe = api.recipe(householdId, recipeId)
            _state.value = RecipeState.Populated(recipe)
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as an Error
            // state.
            throw cancellation
        } catch (failure: Exception) {
            // Reuses the book screen's failure mapping; its states with no reader counterpart fall
            // to the generic message.
            _state.value = when (val mapped = RecipeBookViewModel.failedState(failure)) {
                RecipeBookState.Missing -> RecipeState.Missing
                RecipeBookState.Refused -> RecipeState.Refused
                RecipeBookState.Unavailable -> RecipeState.Unavailable
                is RecipeBookState.Error -> RecipeState.Error(mapped.message)
                // Any other mapped state falls back to a generic message
                else -> RecipeState.Error("Something went wrong. Try again.")
            }
        }
    }
}
