/*
 * Wraps one lifecycle and one observer, so disposing the effect removes exactly that observer.
 */
package com.zalvazo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Detaches the lifecycle observer when the guarding `DisposableEffect` leaves the composition. */
private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removal happens on every dispose.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
