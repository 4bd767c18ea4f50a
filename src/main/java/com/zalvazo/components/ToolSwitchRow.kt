/*
 * Draws a full-width row with the tool's glyph, its label and a switch track, the whole row being
 * one click target with the switch role. The on flag is both handed to SwitchTrack and published
 * as the toggleable state, so the row only changes when the caller flips on in response to
 * onToggle.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/** One tool the assistant may use: its glyph, its [label] and a switch; the row is the target. */
@Composable
fun ToolSwitchRow(
    glyph: Glyph,
    label: String,
    on: Boolean,
    onToggle: () -> Unit,
) {
    val t = LocalTheme.current
    val shape = RoundedCornerShape(t.radius.inner.dp)
    // The click and toggle state sit on the row, so a tap anywhere on it, not just on the track,
    // calls onToggle; padding after clickable makes the padded area part of the target.
    Row(
        Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(t.raised, shape)
            .border(1.dp, t.line, shape)
            .clickable(role = Role.Switch, onClick = onToggle)
            .semantics { toggleableState = ToggleableState(on) }
            .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(t.space.s3.dp),
    ) {
        GlyphIcon(glyph, GlyphSize.SMALL, t.text2)
        // The label's weight pushes the switch to the right edge and lets a long label wrap in the
        // space between.
        Text(label, color = t.text, style = typeStyle(TypeStep.BODY), modifier = Modifier.weight(1f))
        SwitchTrack(on)
    }
}
