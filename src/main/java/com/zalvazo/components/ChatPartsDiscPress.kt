package com.zalvazo.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Waits for a touch-down on the disc (seen in the initial pass, even if already
 * consumed); if that contact is held past the long-press timeout, the change is
 * consumed and the disc switches to naming.
 */
internal suspend fun AwaitPointerEventScope.awaitDiscPress(naming: MutableState<Boolean>) {
    // requireUnconsumed = false with the Initial pass lets the disc see a press that a child has
    // already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // This is null when the finger lifts or is cancelled before the timeout, so naming stays
    // unchanged.
    val longPress = awaitLongPressOrCancellation(down.id)
    if (longPress != null) {
        longPress.consume()
        naming.value = true
    }
}
