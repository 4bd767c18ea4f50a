/*
 * Shows a bottom-anchored toast whenever UnderConstructionState holds a message and composes
 * nothing while it is null. Two paths clear it, and both call dismiss: a timed effect keyed on the
 * current message, and a close box. Setting the message to null makes the next recomposition
 * return early.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

// ── The toast itself ────────────────────────────────────────────────────────
// Anchored bottom-center in the enclosing box; renders nothing while no
// caption is up.

@Composable
fun BoxScope.UnderConstructionToast(state: UnderConstructionState) {
  val theme = LocalTheme.current
  // Returning here also skips the LaunchedEffect below, so a null message leaves no timer behind.
  val message = state.message ?: return

  // Dwells five seconds, then lets go. Keyed on the message so a second
  // caption restarts the clock instead of inheriting the first one's.
  LaunchedEffect(message) {
    // If the close button clears the message first, the effect leaves composition and this delay
    // is cancelled rather than firing a second dismiss.
    kotlinx.coroutines.delay(UnderConstructionState.DWELL_MS)
    state.dismiss()
  }

  // Padding before background sets the outer margin; padding after it insets the content inside
  // the rounded surface.
  Row(
    modifier =
      Modifier
        .align(Alignment.BottomCenter)
        .padding(horizontal = theme.space.s4.dp, vertical = theme.space.s5.dp)
        .fillMaxWidth()
        .background(theme.raised, RoundedCornerShape(theme.radius.inner.dp))
        .padding(horizontal = 14.dp, vertical = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // The Row's Top alignment keeps this icon level with the title when the caption wraps onto
    // several lines.
    GlyphIcon(Glyph.INFO, size = GlyphSize.SMALL, tint = theme.text3)
    // Weight gives the text whatever width the icon and the 32dp close box leave, so long captions
    // wrap instead of pushing the close box out.
    Column(Modifier.weight(1f)) {
      Text(
        "Under construction",
        style = typeStyle(TypeStep.LABEL),
        color = theme.text,
      )
      Text(
        message,
        style = typeStyle(TypeStep.CAPTION),
        color = theme.text2,
        modifier = Modifier.padding(top = 2.dp),
      )
    }
    // The 32dp box widens the tap area beyond the small glyph, and the semantics label names the
    // otherwise textless control for screen readers.
    Box(
      Modifier
        .size(32.dp)
        .clickable(onClick = state::dismiss)
        .semantics { contentDescription = "Close" },
      contentAlignment = Alignment.Center,
    ) { GlyphIcon(Glyph.CLOSE, size = GlyphSize.SMALL, tint = theme.text3) }
  }
}
