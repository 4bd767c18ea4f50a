/*
 * Draws one option row made selectable with the radio-button role, so a tap anywhere on it calls
 * onClick and accessibility reports the selected flag. That flag drives the border's width and
 * colour, the ring's colour and whether the inner dot appears. The caller holds which row of the
 * group is selected and must update every row's flag itself.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * One choice of several: a radio mark, the [title], its [help] and, when given, a [note] under
 * them. The selected row takes the accent border.
 */
@Composable
fun RadioRow(
    title: String,
    help: String,
    selected: Boolean,
    note: String? = null,
    onClick: () -> Unit,
) {
    val t = LocalTheme.current
    val shape = RoundedCornerShape(t.radius.inner.dp)
    // A selected row gets a 2 dp accent border against 1 dp in the line colour; padding after
    // selectable makes the padded area part of the target.
    Row(
        Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(t.raised, shape)
            .border(if (selected) 2.dp else 1.dp, if (selected) t.accent else t.line, shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp),
        horizontalArrangement = Arrangement.spacedBy(t.space.s3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The ring, with the accent dot inside when selected.
        Box(
            Modifier
                .padding(top = 2.dp)
                .size(18.dp)
                .border(1.5.dp, if (selected) t.accent else t.text3, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The 9 dp dot is centred in the 18 dp ring, leaving a gap inside the 1.5 dp border.
            if (selected) Box(Modifier.size(9.dp).background(t.accent, CircleShape))
        }
        // The text column takes the width left after the ring and its gap, so long text wraps
        // beside the ring.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(t.space.s1.dp)) {
            Text(title, color = t.text, style = typeStyle(TypeStep.BODY))
            // An empty help string draws nothing, while the note is skipped only when null, so an
            // empty note would still add an empty caption line.
            if (help.isNotEmpty()) Text(help, color = t.text3, style = typeStyle(TypeStep.CAPTION))
            note?.let { Text(it, color = t.text2, style = typeStyle(TypeStep.CAPTION)) }
        }
    }
}
