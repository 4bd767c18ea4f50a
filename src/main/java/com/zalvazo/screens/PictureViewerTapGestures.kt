/*
 * Toggles the viewer's shared zoom and pan state when the user double-taps.
 */
package com.zalvazo.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.pictureViewerTapGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    // Above 1x a double tap drops to 1x and clears the offset; otherwise it zooms to 2.5x and
    // keeps the offset, e.g. 3.0 goes to 1.0, 1.0 goes to 2.5.
    detectTapGestures(
        onDoubleTap = {
            scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f
            if (scale.floatValue == 1f) offset.value = Offset.Zero
        }
    )
}
