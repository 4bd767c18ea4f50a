/*
 * Renders one terms document as a title and version header, then the body as styled blocks, then a
 * tappable label that calls onClose. markdownBlocks reads the body line by line and turns it into
 * a list of MarkdownBlock values. MarkdownBlockView picks a layout and text style for each kind of
 * block, and styled bolds the `**` runs inside each block's text. The body is parsed again on
 * every composition, and no state is kept between calls.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ScreenView
import com.zalvazo.net.TermsDocument
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * Full-screen, read-only render of one terms document. Tapping the label at the bottom
 * invokes [onClose].
 */
@Composable
fun TermsDocumentScreen(
    document: TermsDocument,
    backToRegisterLabel: String = "Back to the form",
    onClose: () -> Unit,
) {
    val c = LocalTheme.current
    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
            Text(
                document.title,
                color = c.text,
                style = TypeStep.DISPLAY.typeStyle(),
            )
            // The version is put into the template by text replacement, so version 3 gives
            // "Version 3".
            Text(
                "Version {version}".replace("{version}", document.version.toString()),
                color = c.text3,
                style = TypeStep.CAPTION.typeStyle(),
            )
        }

        markdownBlocks(document.body).forEach { block -> MarkdownBlockView(block) }

        // The minimum height of c.hitMin keeps the tap target at least that tall, and
        // wrapContentHeight centres the shorter text vertically inside it.
        Text(
            backToRegisterLabel,
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = c.hitMin.dp)
                .wrapContentHeight()
                .clickable(onClick = onClose),
            color = c.accentText,
            textAlign = TextAlign.Center,
            style = TypeStep.LABEL.typeStyle(),
        )
    }
}

@Composable
private fun MarkdownBlockView(block: MarkdownBlock) {
    val c = LocalTheme.current
    // Headings of level 1 use TITLE, and deeper levels use a bold BODY style, so "###" and "##"
    // look the same.
    when (block) {
        is MarkdownBlock.Heading -> Text(
            styled(block.text),
            modifier = Modifier.padding(top = c.space.s2.dp),
            color = c.text,
            style = if (block.level <= 1) TypeStep.TITLE.typeStyle() else TypeStep.BODY.typeStyle().copy(fontWeight = FontWeight.Bold),
        )
        is MarkdownBlock.Paragraph -> Text(
            styled(block.text),
            color = c.text2,
            style = TypeStep.BODY_SM.typeStyle(),
        )
        is MarkdownBlock.Bullet -> Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
        ) {
            // A small filled dot stands in for the bullet glyph.
            Column(
                modifier = Modifier
                    .padding(top = 7.dp)
                    .size(4.dp)
                    .clip(CircleShape)
                    .background(c.text3),
            ) {}
            Text(
                styled(block.text),
                color = c.text2,
                style = TypeStep.BODY_SM.typeStyle(),
            )
        }
        // Rule is a singleton, so it is matched by value rather than with `is`. An empty column
        // with a background draws it as a full-width line at least 1dp tall.
        MarkdownBlock.Rule -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 1.dp)
                .background(c.line),
        ) {}
    }
}

/** Splits [body] into headings, bullets, rules and paragraphs of joined lines. */
internal fun markdownBlocks(body: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()

    // Buffered lines are joined with single spaces, and the result is added only if it is not
    // blank. The buffer is cleared every time, so a block never repeats text.
    fun flushParagraph() {
        val text = paragraph.joinToString(" ").trim()
        if (text.isNotEmpty()) blocks.add(MarkdownBlock.Paragraph(text))
        paragraph.clear()
    }

    // The body is split only on "\n", and the trim below strips any trailing "\r". Leading
    // indentation is lost, so indented lines are treated like any other line.
    for (raw in body.split("\n")) {
        val line = raw.trim()
        when {
            line.isEmpty() -> flushParagraph()
            // This check comes before the heading and bullet checks, and only an exact "---" makes
            // a rule. A paragraph that is still open is flushed first so it keeps its place in the
            // order.
            line == "---" -> {
                flushParagraph()
                blocks.add(MarkdownBlock.Rule)
            }
            line.startsWith("#") -> {
                flushParagraph()
                // The level counts the leading '#' characters, so "## Fees" gives level 2 with the
                // text "Fees". "#Fees" with no space is also a heading, and a lone "#" gives an
                // empty level-1 heading.
                val level = line.takeWhile { it == '#' }.length
                blocks.add(MarkdownBlock.Heading(line.drop(level).trim(), level))
            }
            // Only "- " followed by a space starts a bullet. A line like "-x" falls through and
            // joins the current paragraph.
            line.startsWith("- ") -> {
                flushParagraph()
                blocks.add(MarkdownBlock.Bullet(line.drop(2)))
            }
            else -> paragraph.add(line)
        }
    }
    // This final flush keeps a last paragraph that has no blank line after it.
    flushParagraph()
    return blocks
}

/**
 * Builds an [AnnotatedString] for [text], applying [SpanStyle] weight for `**…**` runs. A
 * malformed (unmatched) delimiter renders its text verbatim rather than throwing or
 * swallowing characters.
 */
@Composable
private fun styled(text: String): AnnotatedString {
    // For example, "a **b** c" splits into ["a ", "b", " c"]. That is an odd count of 3, so the
    // odd-index segment "b" is bolded. "a **b" gives 2 segments and renders as written, and text
    // with no "**" gives 1 segment and renders as plain text.
    val segments = text.split("**")
    val balanced = segments.size >= 2 && segments.size % 2 != 0
    return buildAnnotatedString {
        if (!balanced) {
            append(text)
            // This label leaves only the builder lambda, so the verbatim text is still returned.
            return@buildAnnotatedString
        }
        segments.forEachIndexed { index, segment ->
            if (index % 2 == 0) {
                append(segment)
            } else {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(segment) }
            }
        }
    }
}
