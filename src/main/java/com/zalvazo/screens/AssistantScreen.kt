/*
 * Draws the assistant screen inside ScreenView: a centred column holding the assistant's mark and
 * its name in display type, followed by an empty-state block. Every piece of text passes its
 * template through AssistantCopy.render with the optional assistantName, so what appears when the
 * name is null is left to render.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.components.BobbyMark
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ScreenView
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * The assistant surface: the assistant's mark and name, followed by an empty
 * state saying the assistant is not in this build.
 */
@Composable
fun AssistantScreen(assistantName: String? = null) {
    ScreenView {
        // The theme supplies both the colours and the s3 spacing step, which becomes the gap in dp
        // between the mark and the name.
        val colors = LocalTheme.current
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BobbyMark(assistantName)
            Text(
                AssistantCopy.render("{assistant}", assistantName),
                color = colors.text,
                style = typeStyle(TypeStep.DISPLAY),
            )
        }
        // This sits outside the Column, so the s3 spacing and the horizontal centring above do not
        // apply to it.
        EmptyState(
            AssistantCopy.render("{assistant} is not in this build", assistantName),
            AssistantCopy.render(
                "The server does not carry {assistant}'s answers yet.",
                assistantName,
            ),
        )
    }
}
