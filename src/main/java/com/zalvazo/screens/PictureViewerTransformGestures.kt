/*
 * Applies pinch zoom and panning to the viewer's shared scale and offset state.
 */
package com.zalvazo.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.pictureViewerTransformGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    // Centroid and rotation are ignored; each event multiplies scale by zoom, clamped to 1..5,
    // e.g. 4.0 times 1.5 gives 5.0.
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        // Pan accumulates only while zoomed in; once scale clamps back to 1 the offset resets to
        // zero.
        offset.value = if (scale.floatValue > 1f) offset.value + pan else Offset.Zero
    }
}
