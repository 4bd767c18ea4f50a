/*
 * Two theme-driven composables for showing status: StateChip draws a label as an uppercase,
 * bordered, rounded badge whose text color follows a ChipTone, and BigStat stacks a large value
 * above a muted caption. Both take colors, spacing and corner radius from LocalTheme.current and
 * text styles from typeStyle.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

@Composable
public fun StateChip(text: String, tone: ChipTone) {
    val c = LocalTheme.current
    // With no else branch, a new ChipTone value needs its own color case here before this when
    // compiles.
    val toneColor = when (tone) {
        ChipTone.SAFE -> c.safe
        ChipTone.BUSY -> c.accentText
        ChipTone.WAITING -> c.text3
        ChipTone.STOP -> c.danger
    }
    // Only the visible text is uppercased; the semantics block sets contentDescription to the
    // caller's original text.
    val upper = text.uppercase()
    Text(
        text = upper,
        style = typeStyle(TypeStep.EYEBROW),
        color = toneColor,
        modifier = Modifier
            .background(c.raised, RoundedCornerShape(c.radius.chip.dp))
            .border(1.dp, c.line, RoundedCornerShape(c.radius.chip.dp))
            .padding(horizontal = c.space.s2.dp, vertical = c.space.s1.dp)
            .semantics { contentDescription = text },
    )
}

@Composable
public fun BigStat(value: String, caption: String, modifier: Modifier = Modifier) {
    val c = LocalTheme.current
    // The caller's modifier is applied before fillMaxWidth, so the column fills whatever width
    // that modifier leaves.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(c.space.s1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = value,
            style = typeStyle(TypeStep.DISPLAY),
            color = c.text,
        )
        Text(
            text = caption,
            style = typeStyle(TypeStep.CAPTION),
            color = c.text3,
        )
    }
}
