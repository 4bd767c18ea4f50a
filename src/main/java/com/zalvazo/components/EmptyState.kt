package com.zalvazo.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * Shown when a panel has nothing to render yet: a centered title and body.
 */
@Composable
fun EmptyState(
    title: String,
    body: String,
) {
    val c = LocalTheme.current
    // The s2 gap sits only between title and body, and s4 padding surrounds both.
    Column(
        modifier = Modifier.fillMaxWidth().padding(c.space.s4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(c.space.s2.dp),
    ) {
        // Centre alignment of the column places each Text. TextAlign.Center is still needed so
        // wrapped lines inside a long title or body are centred too.
        Text(title, color = c.text, style = typeStyle(TypeStep.TITLE), textAlign = TextAlign.Center)
        Text(
            body,
            color = c.text2,
            style = typeStyle(TypeStep.BODY),
            textAlign = TextAlign.Center,
        )
    }
}
