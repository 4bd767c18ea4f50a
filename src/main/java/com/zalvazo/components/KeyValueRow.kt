/*
 * Shows a caption above a value inside a bordered, rounded card whose colours, corner radius and
 * spacing all come from the current theme. The caption uses the third text colour at caption size,
 * and the value uses body size beneath it.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

/**
 * Labelled value under a caption, on a raised card with the inner radius;
 * when [emphasized] the value takes the caption colour, and [monospace] sets it in a fixed-width face.
 */
@Composable
fun KeyValueRow(label: String, value: String, emphasized: Boolean = false, monospace: Boolean = false) {
    // The theme is read once here, and every colour, radius and spacing below comes from it.
    val colors = localTheme.current
    // The background and the border take the same corner radius, so the fill stays within the
    // outline. Padding is applied after the border, so it insets the text inside the line.
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
            .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
            .padding(horizontal = colors.space.s3.dp, vertical = colors.space.s2.dp),
        verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
    ) {
        Text(
            text = label,
            color = colors.text3,
            style = typeStyle(TypeStep.CAPTION),
        )
        // When emphasized, the value takes the caption's text3 colour. Monospace copies the body
        // style and swaps only the font family, so size and weight match the plain case.
        Text(
            text = value,
            color = if (emphasized) colors.text3 else colors.text,
            style = if (monospace) typeStyle(TypeStep.BODY).copy(fontFamily = FontFamily.Monospace) else typeStyle(TypeStep.BODY),
            overflow = TextOverflow.Ellipsis,
        )
    }
}
