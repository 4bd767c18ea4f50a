package com.zalvazo.net

import kotlinx.coroutines.sync.withLock

// Clears the stored credentials only if no other session change happened since `expected`.
internal suspend fun Session.clearIfCurrentCleared(expected: Long): Boolean = Session.state.withLock {
    if (Session.generation != expected) return@withLock false
    // Bumping first makes any other holder of the old generation fail its check.
    Session.generation++
    store.clear()
    true
}
