package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * A shape the assistant handed back: one row per item, its text over its sub-line, and under
 * them [trailingLabel], the card's own foot (the way to put it into the household).
 */
@Composable
fun StructureCard(
    items: List<Pair<String, String?>>,
    trailingLabel: @Composable () -> Unit = {},
) {
    val t = LocalTheme.current
    val shape = RoundedCornerShape(t.radius.inner.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(t.raised)
            .border(1.dp, t.line, shape),
    ) {
        items.forEach { (text, sub) ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = t.space.s2.dp)) {
                Text(text, color = t.text, style = typeStyle(TypeStep.BODY))
                // A missing or empty sub-line takes no room.
                if (!sub.isNullOrEmpty()) Text(sub, color = t.text3, style = typeStyle(TypeStep.CAPTION))
            }
        }
        trailingLabel()
    }
}
