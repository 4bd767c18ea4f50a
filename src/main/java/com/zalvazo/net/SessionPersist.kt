/*
 * Saves a token pair under Session.state's lock unless the generation moved past `expected`,
 * returning the generation, incremented first when replacingAccount is true.
 */
package com.zalvazo.net

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

internal suspend fun Session.persist(
    expected: Long,
    pair: TokenPair,
    replacingAccount: Boolean,
    failedWrite: Ref.BooleanRef,
): Long = Session.state.withLock {
    if (Session.generation != expected) throw CancellationException("Session changed")
    try {
        store.save(Credentials(pair.accessToken, pair.refreshToken, pair.deviceId))
    } catch (error: Exception) {
        // A failed write invalidates the session and wipes whatever was stored.
        Session.generation++
        store.clear()
        // Set before rethrowing so the caller can tell a storage failure from the stale-generation
        // CancellationException thrown above.
        failedWrite.element = true
        throw error
    }
    if (replacingAccount) Session.generation++
    Session.generation
}
