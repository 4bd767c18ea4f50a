/*
 * Draws a settings row with a title, an optional caption and a switch graphic, where the whole row
 * is the tap target. SwitchRow reads sizes and colors from LocalTheme and hands the switch drawing
 * to SwitchTrack, which only shows state and takes no input. The caller owns the checked value: a
 * tap calls onToggle, and the row shows whatever checked value it gets on the next recomposition.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

@Composable
fun SwitchRow(
    title: String,
    help: String,
    checked: Boolean,
    disabled: Boolean = false,
    monospace: Boolean = false,
    onToggle: () -> Unit
) {
    val colors = LocalTheme.current
    // Background and border come before padding so they cover the full row. The clickable and
    // semantics modifiers sit on the Row, so the whole row toggles and reports its on/off state as
    // a switch. When disabled, taps are ignored but the state is still exposed.
    Row(
        Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = colors.hitMin.dp)
            .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
            .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
            .clickable(enabled = !disabled, role = Role.Switch, onClick = { onToggle() })
            .semantics { toggleableState = ToggleableState(checked) }
            .padding(horizontal = colors.space.s3.dp, vertical = colors.space.s2.dp),
        horizontalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the text the width left after the switch, so a long title wraps instead
        // of pushing the switch out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp)) {
            val bodyStyle = typeStyle(TypeStep.BODY)
            Text(
                title,
                color = colors.text,
                style = if (monospace) bodyStyle.copy(fontFamily = FontFamily.Monospace) else bodyStyle
            )
            // An empty help string skips the caption, so no extra s1 gap is added.
            if (help.isNotEmpty()) Text(help, color = colors.text3, style = typeStyle(TypeStep.CAPTION))
        }
        SwitchTrack(checked, disabled)
    }
}

/**
 * The 2dp padding leaves a 36dp-wide inner area, so the 20dp thumb moves 16dp between CenterStart
 * and CenterEnd. Alpha at 0.5 dims both the track and the thumb when disabled.
 */
@Composable
fun SwitchTrack(checked: Boolean, disabled: Boolean = false) {
    val colors = LocalTheme.current
    Box(
        Modifier
            .width(40.dp)
            .sizeIn(minHeight = 24.dp)
            .alpha(if (disabled) 0.5f else 1f)
            .background(if (checked) colors.accentSolid else colors.line, CircleShape)
            .padding(2.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(Modifier.size(20.dp).background(colors.raised, CircleShape))
    }
}
