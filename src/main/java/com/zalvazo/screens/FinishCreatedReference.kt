/*
 * Binds a CalendarSubscribeViewModel as a no-argument callback, and each invoke casts the bound
 * receiver and calls finishCreated.
 */
package com.zalvazo.screens

import kotlin.jvm.internal.FunctionReferenceImpl

private class FinishCreatedReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, CalendarSubscribeViewModel::class.java, "finishCreated", "finishCreated()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as CalendarSubscribeViewModel).finishCreated()
    }
}
