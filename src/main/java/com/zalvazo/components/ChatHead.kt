/*
 * Draws a one-row header on the raised colour: a square back target at the left and a title over a
 * subtitle filling the rest. The theme read at the start supplies every colour, gap and the
 * target's side, and onBack is called only from the back box.
 */
package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * The fixed head of a settings page reached from a conversation: a back arrow, the page's
 * [title] and, under it, what it belongs to.
 */
@Composable
fun ChatHead(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
) {
    val t = LocalTheme.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(t.raised)
            .padding(horizontal = t.space.s2.dp, vertical = t.space.s1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        // The back box is a square of the theme's hit minimum, so the small chevron still has a
        // full-size target, and its semantics give this icon-only control the spoken name "Back".
        Box(
            Modifier
                .size(t.hitMin.dp)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = "Back" },
            contentAlignment = Alignment.Center,
        ) { GlyphIcon(Glyph.CHEV_LEFT, tint = t.text2) }
        // Weight 1 gives the text column all the width left after the back box and gap, so a long
        // title is cut short here instead of widening the row.
        Column(Modifier.weight(1f)) {
            // Both lines are capped at one line and end in an ellipsis, which keeps the head's
            // height the same whatever the title or subtitle length.
            Text(title, color = t.text, style = typeStyle(TypeStep.TITLE), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = t.text3, style = typeStyle(TypeStep.CAPTION), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
