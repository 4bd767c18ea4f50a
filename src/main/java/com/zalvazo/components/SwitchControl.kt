/*
 * Draws an on/off switch as a row holding an On/Off caption and a rounded track with a sliding
 * circular knob. Tapping anywhere in the row calls onToggle, but the caller owns the checked
 * state, so the knob moves only once a new value is passed in. Colors, spacing and the minimum
 * touch size come from the current theme.
 */
package com.zalvazo.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * The label is never drawn; it reaches accessibility services only as the row's content
 * description.
 */
@Composable
fun SwitchControl(
  checked: Boolean,
  label: String,
  enabled: Boolean = true,
  onToggle: () -> Unit,
) {
  val c = localTheme.current
  // The 40dp track minus the 20dp knob leaves 20dp of travel, so offsets of 2dp and 18dp keep a
  // 2dp gap at either end (18 + 20 = 38).
  val knobOffset by animateDpAsState(if (checked) 18.dp else 2.dp, label = "switch-knob")
  // The whole row is the click target, at least hitMin in each direction; when not enabled, clicks
  // are ignored and only the caption dims.
  Row(
    modifier = Modifier
      .sizeIn(minWidth = c.hitMin.dp, minHeight = c.hitMin.dp)
      .clickable(
        enabled = enabled,
        role = Role.Switch,
        onClick = { onToggle() },
      )
      .padding(horizontal = c.space.s1.dp)
      .semantics {
        contentDescription = label
        stateDescription = if (checked) "On" else "Off"
      },
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
  ) {
    // The fixed width keeps the track from shifting sideways when the caption changes between On
    // and Off.
    Text(
      text = if (checked) "On" else "Off",
      style = typeStyle(TypeStep.CAPTION),
      color = if (enabled) c.text2 else c.text3,
      modifier = Modifier.width(26.dp),
    )
    // A 12dp radius is half the 24dp height, giving fully round ends; CenterStart places the knob
    // at the left edge before its offset.
    Box(
      modifier = Modifier
        .width(40.dp)
        .height(24.dp)
        .background(
          color = if (checked) c.accentSolid else c.line,
          shape = RoundedCornerShape(12.dp),
        ),
      contentAlignment = Alignment.CenterStart,
    ) {
      // A 20dp knob in the 24dp track leaves 2dp above and below, matching the horizontal inset.
      Box(
        modifier = Modifier
          .offset(x = knobOffset)
          .size(20.dp)
          .background(c.raised, CircleShape),
      )
    }
  }
}
