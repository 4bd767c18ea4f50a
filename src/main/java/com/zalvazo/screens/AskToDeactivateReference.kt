/*
 * Binds a CalendarSubscribeViewModel as a String callback that forwards each value to
 * askToDeactivate.
 */
package com.zalvazo.screens

import kotlin.jvm.internal.FunctionReferenceImpl

private class AskToDeactivateReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, CalendarSubscribeViewModel::class.java, "askToDeactivate", "askToDeactivate(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    /**
     * A bound receiver of any other type throws ClassCastException here.
     */
    override fun invoke(p0: String) {
        (receiver as CalendarSubscribeViewModel).askToDeactivate(p0)
    }
}
