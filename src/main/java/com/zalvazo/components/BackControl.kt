package com.zalvazo.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.sizeIn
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
 * A back link: a left chevron and [label], which says where it goes ("Back to threads"). The
 * whole row, at least the hit minimum tall, is the target.
 */
@Composable
fun BackControl(
    label: String,
    onBack: () -> Unit,
) {
    val t = LocalTheme.current
    Row(
        Modifier
            .sizeIn(minHeight = t.hitMin.dp)
            .clickable(role = Role.Button, onClick = onBack),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        GlyphIcon(Glyph.CHEV_LEFT, GlyphSize.SMALL, t.accentText)
        Text(label, color = t.accentText, style = typeStyle(TypeStep.LABEL))
    }
}
