package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope

/** Reloads the Home data after a write. */
internal class RefreshAfterWrite(
    private val model: HomeViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused. The caller suspends until the refresh returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.refreshAfterWrite()
    }
}
