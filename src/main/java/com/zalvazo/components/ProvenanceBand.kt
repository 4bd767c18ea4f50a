package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * The line under a conversation's head saying where its answers come from. [warn] draws it in
 * the danger colour with an alert mark, for a thread the assistant stays out of.
 */
@Composable
fun ProvenanceBand(
    text: String,
    warn: Boolean = false,
) {
    val t = LocalTheme.current
    val tone = if (warn) t.danger else t.text3
    Row(
        Modifier
            .fillMaxWidth()
            .background(t.chipFill, RoundedCornerShape(t.radius.chip.dp))
            .padding(horizontal = t.space.s3.dp, vertical = t.space.s1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
    ) {
        GlyphIcon(if (warn) Glyph.ALERT else Glyph.SHIELD, GlyphSize.TINY, tone)
        Text(text, color = tone, style = typeStyle(TypeStep.CAPTION))
    }
}
