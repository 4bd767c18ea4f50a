package com.zalvazo.screens

/** The bounded set of markdown blocks supported by the app's own copy. */
sealed interface MarkdownBlock {
    data class Heading(
        val text: String,
        val level: Int,
    ) : MarkdownBlock

    /**
     * A rule has no text, so one shared object serves.
     */
    data object Rule : MarkdownBlock

    data class Bullet(
        val text: String,
    ) : MarkdownBlock

    data class Paragraph(
        val text: String,
    ) : MarkdownBlock
}
