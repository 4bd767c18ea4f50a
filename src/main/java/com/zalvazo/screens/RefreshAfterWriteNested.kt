package com.zalvazo.screens

import kotlinx.coroutines.CoroutineScope

/** Reloads the Home data after a write. */
internal class RefreshAfterWriteNested internal constructor(
    private val model: HomeViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Same as RefreshAfterWrite: the scope is unused and the caller waits for completion.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.refreshAfterWrite()
    }
}
