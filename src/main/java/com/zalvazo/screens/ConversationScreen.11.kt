package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.generated.Copy
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

fun subthreadDetail(count: Int, lastActivityAt: String, now: ZonedDateTime): String {
    val messages = Copy.Subthreads.messages(count)
    // A timestamp that does not parse as an ISO offset date-time drops the suffix, and only the
    // count text is returned.
    val last = runCatching {
        // Converted to the zone of now so the same-day check compares calendar dates where the
        // viewer is, not at the sender's offset.
        OffsetDateTime.parse(lastActivityAt)
            .atZoneSameInstant(now.zone)
    }.getOrNull() ?: return messages
    val short = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    val medium = DateTimeFormatter.ofLocalizedDateTime(
        FormatStyle.MEDIUM,
        FormatStyle.SHORT
    )
    // Time only for activity today, date and time otherwise.
    val stamp = if (last.toLocalDate() == now.toLocalDate()) {
        last.format(short)
    } else {
        last.format(medium)
    }
    // The stamp is joined to the count with a middle dot. A stamp of "2:05 PM" ends the text with
    // "· last 2:05 PM".
    return "$messages · ${"last {time}".replace("{time}", stamp)}"
}

@Composable
private fun QuoteBar(
    label: String,
    text: String,
    actionable: Boolean,
    onClick: () -> Unit,
) {

    val theme = LocalTheme.current
    // The minimum height of theme.hitMin keeps the whole row a usable touch target, even though
    // the caption text is shorter.
    Row(
        modifier = Modifier
            .widthIn(max = 268.dp)
            .heightIn(min = theme.hitMin.dp)
            .clickable(
                onClickLabel = "Shows the original message",
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(20.dp)
                .background(theme.line, RoundedCornerShape(2.dp)),
        )
        GlyphIcon(Glyph.REPLY, GlyphSize.TINY, theme.text3)
        // The label appears only when the quote is not actionable. The quoted text is always
        // shown.
        if (!actionable) {
            Text(
                text = label,
                color = theme.text2,
                style = typeStyle(TypeStep.CAPTION),
                maxLines = 1,
            )
        }
        // The ellipsis marks quotes cut off by the 268 dp width cap.
        Text(
            text = text,
            color = theme.text3,
            style = typeStyle(TypeStep.CAPTION),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
