/*
 * Adapts the view model's resolve call into a suspending function of a coroutine scope.
 */
package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope

internal class Resolve(
    private val model: HomeViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.resolve()
    }
}
