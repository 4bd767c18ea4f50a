/*
 * Draws a clickable chip whose fill, border, ink and leading mark all follow the granted and fixed
 * flags. The granted flag is also published to accessibility as the selected state, and a click
 * goes to onClick whatever the flags are.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * One group's chip in a capability row: filled with a check when [granted], outlined when not,
 * and with a lock when [fixed] (a rule decides it, not a choice).
 */
@Composable
fun GrantChip(
    label: String,
    granted: Boolean,
    fixed: Boolean = false,
    onClick: () -> Unit,
) {
    val t = LocalTheme.current
    val shape = RoundedCornerShape(t.radius.chip.dp)
    // One ink serves both the mark and the label: accent text when granted, secondary text when
    // not.
    val ink = if (granted) t.accentText else t.text2
    // A granted chip gets a border in its own fill colour, so the outline vanishes but granted and
    // ungranted chips keep the same size; padding comes last, so the padded area is part of the
    // click target.
    Row(
        Modifier
            .sizeIn(minHeight = 32.dp)
            .background(if (granted) t.chipFill else t.raised, shape)
            .border(1.dp, if (granted) t.chipFill else t.line, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { selected = granted }
            .padding(horizontal = t.space.s2.dp, vertical = t.space.s1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        // The lock wins: a fixed chip shows only the lock even when granted, and a chip neither
        // fixed nor granted shows the label alone.
        if (fixed) GlyphIcon(Glyph.LOCK, GlyphSize.TINY, ink)
        else if (granted) GlyphIcon(Glyph.CHECK, GlyphSize.TINY, ink)
        Text(label, color = ink, style = typeStyle(TypeStep.LABEL))
    }
}
