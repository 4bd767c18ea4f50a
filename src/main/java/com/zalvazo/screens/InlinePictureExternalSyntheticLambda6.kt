/*
 * Holds the picture viewer's bitmap, name, shared viewer states, colors, close callback, coroutine
 * scope, context and message state, so a caller can later run the viewer content by supplying only
 * the composer and an Int.
 */
package com.zalvazo.screens

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import com.zalvazo.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope

// Composable content of the picture viewer, bound to the state it captures.
class InlinePictureExternalSyntheticLambda6(
    private val bitmap: ImageBitmap,
    private val name: String,
    private val visible: MutableState<String?>,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val selection: MutableState<Boolean>,
    private val colors: ThemeColors,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val message: MutableState<String?>
) : Function2<Composer?, Int, Unit> {
    /**
     * Passes every captured value to pictureViewerContent in constructor order, then the composer
     * and the Int; that order must match pictureViewerContent's parameter list.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        pictureViewerContent(
          this.bitmap,
          this.name,
          this.visible,
          this.scale,
          this.offset,
          this.selection,
          this.colors,
          this.onClose,
          this.scope,
          this.context,
          this.message,
          p1,
          p2
        )
    }
}
