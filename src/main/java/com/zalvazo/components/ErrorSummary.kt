/*
 * Renders a bordered block that lists messages in the theme's danger color, under a title built by
 * errorSummaryTitle from the message count. If onClick is supplied, each message becomes an
 * underlined, tappable row that reports its position in the list. Otherwise the messages are shown
 * as plain text. An empty list renders nothing at all.
 */
package com.zalvazo.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

const val COUNT_PLACEHOLDER = "{count}"

fun errorSummaryTitle(count: Int): String {
    if (count == 1) return "One thing needs fixing"
    // The placeholder in the template is replaced with the count, so 3 gives "3 things need
    // fixing". Zero and negative counts also take this path, so 0 gives "0 things need fixing".
    return "$COUNT_PLACEHOLDER things need fixing".replace(COUNT_PLACEHOLDER, count.toString())
}

@Composable
fun ErrorSummary(
    messages: List<String>,
    onClick: ((Int) -> Unit)? = null,
) {
    // Returning before Column is called means no border or title is drawn when there is nothing to
    // report.
    if (messages.isEmpty()) return
    val t = LocalTheme.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.5.dp, t.danger, RoundedCornerShape(t.radius.inner.dp))
            .padding(horizontal = t.space.s4.dp, vertical = t.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = errorSummaryTitle(messages.size),
            color = t.danger,
            style = typeStyle(TypeStep.LABEL),
        )
        messages.forEachIndexed { index, message ->
            if (onClick != null) {
                // sizeIn keeps each row at least hitMin tall, and wrapContentHeight centers the
                // text vertically inside that box. The lambda passes back the message's index in
                // messages.
                Text(
                    text = message,
                    color = t.danger,
                    style = typeStyle(TypeStep.BODY_SM).copy(textDecoration = TextDecoration.Underline),
                    modifier = Modifier
                        .fillMaxWidth()
                        .sizeIn(minHeight = t.hitMin.dp)
                        .wrapContentHeight()
                        .clickable { onClick(index) },
                )
            } else {
                Text(
                    text = message,
                    color = t.danger,
                    style = typeStyle(TypeStep.BODY_SM),
                )
            }
        }
    }
}
