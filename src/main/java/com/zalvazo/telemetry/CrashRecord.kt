package com.zalvazo.telemetry

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The serializable shape of the captured crash. [from] bounds the message, the frames and the causes to fixed limits. Rendering lives here too.
 */
@Serializable
data class CrashRecord(
    val exceptionClass: String,
    val message: String?,
    val frames: List<String>,
    val causes: List<CrashCause>,
    val thread: String,
    val appVersion: String,
    val sdkInt: Int,
    val model: String,
    val recordedAt: String,
) {
    /** The first line a skimmer sees: the exception and, when there is one, its message. */
    val headline: String
        get() = if (message.isNullOrBlank()) exceptionClass else "$exceptionClass: $message"

    /** Device facts, dot-separated, for the line under the headline. */
    val facts: String
        get() = "$appVersion · Android $sdkInt · $model"

    /** The readable trace: headline, facts, the frames, then each cause under its own headline. */
    fun render(): String = buildString {
        appendLine(headline)
        appendLine("$recordedAt · $facts · thread $thread")
        // Indented "at" lines and "Caused by:" follow the JVM's own stack trace layout.
        frames.forEach { appendLine("    at $it") }
        causes.forEach { cause ->
            val causeHeadline = if (cause.message.isNullOrBlank()) cause.exceptionClass else "${cause.exceptionClass}: ${cause.message}"
            appendLine("Caused by: $causeHeadline")
            cause.frames.forEach { appendLine("    at $it") }
        }
    }.trimEnd()

    companion object {
        // Worst case the record holds 30 top frames plus 5 causes of 10 frames each, 80 frame
        // lines in all.
        const val FRAME_LIMIT = 30

        const val CAUSE_LIMIT = 5

        const val CAUSE_FRAME_LIMIT = 10

        const val MESSAGE_LIMIT = 200

        // Keys in stored JSON that this class does not declare are skipped rather than making
        // decode fail.
        private val json = Json { ignoreUnknownKeys = true }

        /** Snapshots [throwable] into a bounded record, timestamped at [now]. */
        fun from(throwable: Throwable, thread: String, facts: DeviceFacts, now: Instant = Instant.now()): CrashRecord {
            // Starts at the first cause, so the throwable itself is not repeated; take also caps a
            // cause chain that loops back on itself.
            val causes = generateSequence(throwable.cause) { it.cause }
                .take(CAUSE_LIMIT)
                .map { cause ->
                    CrashCause(
                        exceptionClass = cause.javaClass.name,
                        message = bounded(cause.message),
                        frames = cause.stackTrace.take(CAUSE_FRAME_LIMIT).map(StackTraceElement::toString),
                    )
                }.toList()
            // Frame lists keep the innermost frames, where the throw happened, and drop the outer
            // ones.
            return CrashRecord(
                exceptionClass = throwable.javaClass.name,
                message = bounded(throwable.message),
                frames = throwable.stackTrace.take(FRAME_LIMIT).map(StackTraceElement::toString),
                causes = causes,
                thread = thread,
                appVersion = facts.appVersion,
                sdkInt = facts.sdkInt,
                model = facts.model,
                recordedAt = now.toString(),
            )
        }

        // Cuts at 200 UTF-16 chars, not bytes; a null message stays null.
        fun bounded(message: String?): String? = message?.take(MESSAGE_LIMIT)

        /** Single-line JSON for the store, which never pretty-prints. */
        fun encode(record: CrashRecord): String =
            json.encodeToString(record)

        /** Parses a stored snapshot; anything unreadable is treated as absent rather than fatal. */
        fun decode(text: String): CrashRecord? =
            runCatching { json.decodeFromString<CrashRecord>(text) }.getOrNull()
    }
}
