package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.generated.Copy
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

@Composable
private fun StarterCard(
    title: String,
    detail: String,
    caption: String,
    onClick: () -> Unit,
) {
    val theme = localTheme.current
    val shape = RoundedCornerShape(theme.radius.inner.dp)
    // Padding comes after clickable, so the padded area also responds to taps.
    Row(
        modifier = Modifier
            .widthIn(max = 268.dp)
            .heightIn(min = theme.hitMin.dp)
            .background(theme.raised, shape)
            .border(1.dp, theme.line, shape)
            .clickable(onClickLabel = "Opens the thread", onClick = onClick)
            .padding(theme.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        GlyphIcon(glyph = Glyph.THREADS, size = GlyphSize.SMALL, tint = theme.text3)
        // weight(1f) lets the text column take the leftover width, so a long detail ellipsizes and
        // the chevron stays at the end within the 268dp cap.
        Column(Modifier.weight(1f)) {
            Text(title, style = typeStyle(TypeStep.CAPTION), color = theme.text3)
            Text(
                detail,
                style = typeStyle(TypeStep.BODY_SM),
                color = theme.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(caption, style = typeStyle(TypeStep.CAPTION), color = theme.text3)
        }
        GlyphIcon(glyph = Glyph.CHEV, size = GlyphSize.TINY, tint = theme.text3)
    }
}

@Composable
private fun SubthreadsButton(count: Int, unreadChildren: Int, onClick: () -> Unit) {
    val theme = localTheme.current
    val status = Copy.Subthreads.activeCount(count)
    // sizeIn comes before clickable and padding, so the touch target is at least hitMin square
    // even when the label is short.
    Row(
        modifier = Modifier
            .sizeIn(minWidth = theme.hitMin.dp, minHeight = theme.hitMin.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                // The unread dot below has no semantics of its own, so this description is the
                // only way screen readers hear the unread count. It is added only when
                // unreadChildren is above zero.
                contentDescription =
                    "Threads in this conversation, " +
                        if (unreadChildren > 0) {
                            "$status, ${Copy.Subthreads.unreadCount(unreadChildren)}"
                        } else {
                            status
                        }
            }
            .padding(horizontal = theme.space.s2.dp),
        horizontalArrangement = Arrangement.spacedBy(theme.space.s1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(glyph = Glyph.THREADS, size = GlyphSize.SMALL, tint = theme.text2)
        // A zero count shows the word "Threads" rather than "0".
        Text(
            if (count > 0) "$count" else "Threads",
            style = typeStyle(TypeStep.BODY_SM),
            color = theme.text2,
        )
        if (unreadChildren > 0) {
            Box(
                Modifier
                    .size(8.dp)
                    .background(theme.accentSolid, CircleShape),
            )
        }
    }
}
