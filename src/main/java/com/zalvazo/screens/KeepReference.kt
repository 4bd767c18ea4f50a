/*
 * Binds a CalendarSubscribeViewModel as a no-argument callback whose every invoke calls its keep
 * method.
 */
package com.zalvazo.screens

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeepReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, CalendarSubscribeViewModel::class.java, "keep", "keep()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as CalendarSubscribeViewModel).keep()
    }
}
