package com.zalvazo.screens

import com.zalvazo.net.Attachment
import java.util.Locale

/** The words a saved note's attachment is shown under. */
object AttachmentText {
    /** The last segment of the file's path, or its type when there is none. */
    fun name(attachment: Attachment): String =
        attachment.displayPath.orEmpty().split("/").lastOrNull().orEmpty()
            .ifEmpty { attachment.mimeType }

    /** "mime type · size" on one line, under the name. */
    fun detail(attachment: Attachment): String =
        "${attachment.mimeType} · ${bytes(attachment.byteSize)}"

    /**
     * Whether Zalvazo has read this, given plainly.
     *
     * "ingest state: ready" is server vocabulary, so it is put into words
     * a person does not have to decode.
     */
    fun understanding(attachment: Attachment): String =
        when (attachment.ingestState) {
            "ready" -> "Understood"
            // Null means the server has given no state yet. Any state other than "ready" reads as
            // not read.
            null -> "Not read yet"
            else -> "Not read"
        }

    /** A size a person can read at a glance: "340 KB", "4.2 MB". */
    fun bytes(count: Long): String {
        val units = listOf("B", "KB", "MB", "GB")
        var value = count.toDouble()
        var unit = 0
        // Scaling stops at GB, so very large counts show as thousands of GB.
        while (value >= 1024.0 && unit < units.lastIndex) {
            value /= 1024.0
            unit += 1
        }
        // One decimal is shown below 10 in KB and up: 4,300 bytes is 4.2 KB, and 348,160 bytes is
        // 340 KB. Locale.US keeps the decimal point a dot.
        val shown = if (unit == 0 || value >= 10) Math.round(value).toString()
            else "%.1f".format(Locale.US, value)
        return "$shown ${units[unit]}"
    }
}
