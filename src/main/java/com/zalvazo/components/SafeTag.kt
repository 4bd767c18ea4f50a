package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * A short tag in the safe colour: filled when [filled], outlined otherwise. [modifier] goes on
 * first, so a click the caller adds covers the whole tag.
 */
@Composable
fun SafeTag(
    text: String,
    filled: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val t = LocalTheme.current
    val shape = RoundedCornerShape(t.radius.chip.dp)
    Text(
        text,
        color = if (filled) t.onAccent else t.safe,
        style = typeStyle(TypeStep.LABEL),
        modifier = modifier
            .background(if (filled) t.safe else t.raised, shape)
            .border(1.dp, t.safe, shape)
            .padding(horizontal = t.space.s2.dp, vertical = 2.dp),
    )
}
