/*
 * Turns a message body into a flat, ordered list of styled MessageSpan pieces, line by line. It
 * handles code fences, backslash escapes, bold, italic and code markers, bracketed links and bare
 * http(s) URLs. Every link target must pass safeUrl; a rejected one falls back to plain
 * characters.
 */
package com.zalvazo.screens

import java.net.URI
import java.util.Locale

object MessageMarkdown {
    fun parse(body: String): List<MessageSpan> {
        val spans = mutableListOf<MessageSpan>()
        // Flipped by each line that starts with three backticks after leading spaces; the fence
        // lines themselves are never emitted.
        var inCodeFence = false

        body.split('\n').forEachIndexed { lineIndex, rawLine ->
            if (rawLine.trimStart().startsWith("```")) {
                inCodeFence = !inCodeFence
                return@forEachIndexed
            }
            // Newlines go between lines and are skipped until some span exists, so leading blank
            // lines vanish; e.g. "a", a fence line, then "b" yields "a", "\n", "b", with the last
            // two marked code.
            if (lineIndex > 0 && spans.isNotEmpty()) {
                spans += MessageSpan("\n", code = inCodeFence)
            }
            if (inCodeFence) {
                spans += MessageSpan(rawLine, code = true)
                return@forEachIndexed
            }

            val line = rawLine.replace(Regex(""), "")
            var index = 0
            fun emit(text: String, bold: Boolean = false, italic: Boolean = false, code: Boolean = false, url: String? = null) {
                spans += MessageSpan(text, bold, italic, code, url)
            }
            while (index < line.length) {
                // A trailing lone backslash has no next character, so the fallback below shows it
                // as itself.
                if (line[index] == '\\' && index + 1 < line.length) {
                    emit(line[index + 1].toString())
                    index += 2
                    continue
                }

                val delimiter = when {
                    line.startsWith("**", index) -> "**"
                    line.startsWith("__", index) -> "__"
                    line[index] == '`' -> "`"
                    line[index] == '*' -> "*"
                    line[index] == '_' -> "_"
                    else -> null
                }
                if (delimiter != null) {
                    // Content between the markers must be non-empty, so a lone "``" stays literal;
                    // the content is not parsed again, so nested markers show as text.
                    val end = line.indexOf(delimiter, index + delimiter.length)
                    if (end > index + delimiter.length) {
                        // Example: "__hi__" becomes one bold span "hi".
                        emit(
                            line.substring(index + delimiter.length, end),
                            bold = delimiter.length == 2,
                            italic = delimiter in listOf("*", "_"),
                            code = delimiter == "`",
                        )
                        index = end + delimiter.length
                        continue
                    }
                }

                if (line[index] == '[') {
                    // The target ends at the first ")", so it cannot contain one; if safeUrl
                    // rejects it, the "[" is emitted as plain text.
                    val labelEnd = line.indexOf("](", index + 1)
                    val urlEnd = if (labelEnd >= 0) line.indexOf(')', labelEnd + 2) else -1
                    if (urlEnd > labelEnd && labelEnd > index) {
                        val url = line.substring(labelEnd + 2, urlEnd)
                        if (safeUrl(url)) {
                            emit(line.substring(index + 1, labelEnd), url = url)
                            index = urlEnd + 1
                            continue
                        }
                    }
                }

                val bareEnd = when {
                    // If a bare URL is rejected, only its first character is emitted and the rest
                    // follows as plain characters.
                    line.startsWith("https://", index) || line.startsWith("http://", index) ->
                        line.indexOfFirstFrom(index, Char::isWhitespace).let { if (it < 0) line.length else it }
                            .let { line.substring(index, it).trimEnd(*charArrayOf()) }
                    else -> null
                }
                if (bareEnd != null && safeUrl(bareEnd)) {
                    emit(bareEnd, url = bareEnd)
                    index += bareEnd.length
                    continue
                }

                // Each remaining character becomes its own one-character span.
                emit(line[index].toString())
                index += 1
            }
        }

        return spans
    }

    // Accepts only http(s) URLs that have a host and carry no user info.
    fun safeUrl(value: String): Boolean = runCatching {
        // Malformed input makes URI throw, which runCatching turns into false; the scheme check
        // ignores case, so "HTTPS" passes.
        val uri = URI(value)
        uri.scheme?.lowercase(Locale.ROOT) in setOf("https", "http") &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null
    }.getOrDefault(false)

    private fun String.indexOfFirstFrom(start: Int, predicate: (Char) -> Boolean): Int {
        for (index in start until length) if (predicate(this[index])) return index
        return -1
    }
}
