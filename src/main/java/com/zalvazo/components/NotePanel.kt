/*
 * Renders a full-width card that stacks a title above a body, taking every color, corner radius
 * and spacing from the current theme.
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
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

/**
 * Raised surface with a 1 dp border. Long text is never truncated.
 */
@Composable
fun NotePanel(
    title: String,
    body: String,
) {
    val local = localTheme.current
    // Background and border share the same inner-radius shape, so the border follows the filled
    // corners; padding comes after both, so it insets the text, not the surface.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(color = local.raised, shape = RoundedCornerShape(local.radius.inner.dp))
                .border(1.dp, local.line, RoundedCornerShape(local.radius.inner.dp))
                .padding(local.space.s4.dp),
        verticalArrangement = Arrangement.spacedBy(local.space.s2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title and body differ only in color (text versus text2) and type step (BODY versus
        // BODY_SM).
        Text(
            text = title,
            color = local.text,
            style = TypeStep.BODY.typeStyle(),
        )
        Text(
            text = body,
            color = local.text2,
            style = TypeStep.BODY_SM.typeStyle(),
        )
    }
}
