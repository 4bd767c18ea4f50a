/*
 * Binds a CalendarSubscribeViewModel as a no-argument callback, and each invoke casts the receiver
 * and calls cancelNew.
 */
package com.zalvazo.screens

import kotlin.jvm.internal.FunctionReferenceImpl

private class CancelNewReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, CalendarSubscribeViewModel::class.java, "cancelNew", "cancelNew()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as CalendarSubscribeViewModel).cancelNew()
    }
}
