/*
 * Binds a CalendarSubscribeViewModel as a String callback, so each text passed to invoke goes to
 * setDraftLabel.
 */
package com.zalvazo.screens

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetDraftLabelReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, CalendarSubscribeViewModel::class.java, "setDraftLabel", "setDraftLabel(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as CalendarSubscribeViewModel).setDraftLabel(p0)
    }
}
