/*
 * Renders a message body as selectable Compose text, turning each parsed MessageSpan into an
 * annotated string run with its style and optional link.
 */
package com.zalvazo.screens

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

@Composable
fun MessageRichText(
    body: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Keyed on body only, so parsing reruns only when the text changes; color and style are
    // applied on Text and need no rebuild.
    val text = remember(body) {
        buildAnnotatedString {
            // Unset flags map to null in SpanStyle, so those runs inherit weight, style and font
            // from the style parameter.
            MessageMarkdown.parse(body).forEach { span ->
                withStyle(
                    SpanStyle(
                        fontWeight = if (span.bold) FontWeight.Bold else null,
                        fontStyle = if (span.italic) FontStyle.Italic else null,
                        fontFamily = if (span.code) FontFamily.Monospace else null,
                    ),
                ) {
                    // Links become LinkAnnotation.Url runs, which Text renders as clickable; only
                    // URLs that passed safeUrl reach here.
                    val url = span.url
                    if (url == null) append(span.text)
                    else withLink(LinkAnnotation.Url(url)) { append(span.text) }
                }
            }
        }
    }
    SelectionContainer {
        Text(text, modifier = modifier, color = color, style = style)
    }
}
