/*
 * Draws a check in the safe colour next to the text in the secondary colour, centred vertically
 * with the theme's smallest gap between them.
 */
package com.zalvazo.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/** One line saying that something went through: a check mark and [text]. */
@Composable
fun StatusLine(text: String) {
    val t = LocalTheme.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        GlyphIcon(Glyph.CHECK, GlyphSize.SMALL, t.safe)
        // The row sets no width, so it is only as wide as its content.
        Text(text, color = t.text2, style = typeStyle(TypeStep.BODY_SM))
    }
}
