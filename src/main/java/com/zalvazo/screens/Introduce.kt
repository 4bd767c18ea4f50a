/*
 * Wraps one call that marks a household as introduced, as a suspending function of a coroutine
 * scope.
 */
package com.zalvazo.screens

import com.zalvazo.net.Household
import kotlinx.coroutines.CoroutineScope

/** Marks the owed household as introduced. */
internal class Introduce(
    private val model: HomeViewModel,
    private val owed: Household,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes only the household's id, captured at construction.
        model.introduced(owed.id)
    }
}
