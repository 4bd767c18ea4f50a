package com.zalvazo.screens

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ApiError
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.Member
import com.zalvazo.photos.BackupOutcome
import com.zalvazo.photos.BackupReport
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.flow.StateFlow

class ConversationViewModel {
    private val state: StateFlow<ConversationState>
    private val roster: StateFlow<List<Member>>
    private var messages: List<ChatMessage>

    companion object {
        // Threads whose composer should open focused the next time they are shown.
        private val focusOnOpen = mutableSetOf<String>()

        /** Remembers that a thread's composer should open focused. */
        fun focusComposerOnOpen(threadId: String) {
            // The set belongs to the companion, so it is shared by every instance for the life of
            // the process. Adding the same id twice keeps one entry, and one consume clears it.
            focusOnOpen.add(threadId)
        }

        /** Reports and forgets, once, whether the thread's composer should open focused. */
        internal fun consumeFocusOnOpen(threadId: String): Boolean = focusOnOpen.remove(threadId)

        fun isQuietGif(message: ChatMessage): Boolean =
            message.gif != null && message.body.isBlank() && message.attachments.isEmpty()

        /** The default name for a started thread: the first non-empty line of the
         * message that opened it, clipped to forty characters, at a word break when
         * one falls late enough. */
        fun defaultSubthreadName(message: ChatMessage?): String {
            // A null message, or one whose lines are all blank, yields an empty name.
            val line = message?.body?.lines()?.map { it.trim() }
                ?.firstOrNull { it.isNotEmpty() } ?: return ""
            // A line of exactly forty characters is kept whole, with no ellipsis.
            if (line.length <= 40) return line
            val clipped = line.take(40)
            val breakAt = clipped.lastIndexOf(' ')
            // A word break is used only when at least twenty characters stay before it. Otherwise
            // the line is cut mid-word at forty.
            val atWord = if (breakAt >= 20) clipped.substring(0, breakAt) else clipped
            // Trailing punctuation is stripped so the ellipsis never follows a comma or colon. For
            // example, a fifty-character line whose last space within forty falls at index 33
            // gives 33 characters plus "…".
            return atWord.trim(' ', ',', '.', ';', ':', '-') + "…"
        }

        /** The newest confirmed question from a person, when only assistant
         * messages follow it. */
        fun latestQuestion(messages: List<ChatMessage>): ChatMessage? {
            // A seq of Int.MAX_VALUE is passed over here, but such a message after the found
            // question is not an assistant's, so the result is then null.
            val question = messages.indexOfLast { it.author == "person" && it.seq != Int.MAX_VALUE }
            if (question < 0) return null
            // Nothing after the question gives an empty list, and all() on it is true, so a
            // question with no reply yet is returned.
            val settled = messages.drop(question + 1)
                .all { it.author == "assistant" }
            return if (settled) messages[question] else null
        }

        /** Retry's refusal words, by the server's status and detail. */
        fun retryRefusal(error: Exception): String = when {
            error !is ApiError -> "Could not complete this action. Try again."
            error.status == 403 -> "Only the person who asked, or a manager, can retry this answer."
            // A 409 with any other detail falls through to the generic wording.
            error.status == 409 && error.detail == "not_latest" ->
                "Only the latest answer can be retried. Reply to it, or start a thread from it, " +
                    "to take it somewhere else."
            error.status == 409 && error.detail == "acted" -> "This answer already changed something. Undo that first."
            error.status == 409 && error.detail == "answering" -> "Wait for the current answer to finish, then try again."
            else -> "Could not complete this action. Try again."
        }

        /** The purpose of the unspent location ask held by the last message, when
         * that message is the assistant's and the purpose is a known one. */
        fun storedAsk(messages: List<ChatMessage>, me: String?): String? {
            val last = messages.lastOrNull() ?: return null
            if (last.author != "assistant") return null
            val ask = last.ask ?: return null
            // A spent ask is never offered again.
            if (ask.action != "share_current_location" || ask.spent) return null
            if (!ChatApi.locationPurposes.contains(ask.purpose)) return null
            // A question above the ask from someone other than this person keeps
            // the ask from being offered here.
            if (me != null) {
                // The last message is the assistant's holding the ask, so the question is looked
                // for above it. A question with no authorPersonId never equals me and also blocks
                // the ask.
                val question = messages.dropLast(1).lastOrNull { it.author == "person" }
                if (question != null && question.authorPersonId != me) return null
            }
            return ask.purpose
        }

        fun isVideo(mimeType: String): Boolean = mimeType.startsWith("video/")

        // Only the four-byte "GIF8" prefix is checked. Shorter input is never a GIF.
        fun isGif(bytes: ByteArray): Boolean = bytes.size >= 4 && bytes[0] == 'G'.code.toByte() &&
            bytes[1] == 'I'.code.toByte() && bytes[2] == 'F'.code.toByte() && bytes[3] == '8'.code.toByte()

        /** A picked file with its type set to image/gif when its bytes are a GIF. */
        fun sniffed(file: PickedFile): PickedFile = if (isGif(file.bytes) && file.mimeType != "image/gif") {
            // The size flag carries over unchanged. Only the type is replaced.
            PickedFile(file.filename, "image/gif", file.bytes, file.tooLarge)
        } else {
            file
        }

        /** The bubbles that stay: every held message, minus the pending echoes whose
         * client ids came back confirmed. */
        fun settled(existing: List<ChatMessage>, confirmedBy: List<ChatMessage>): List<ChatMessage> {
            val confirmedIds = confirmedBy.mapNotNull { it.clientId }.toSet()
            // With nothing confirmed, the same list comes back unfiltered.
            if (confirmedIds.isEmpty()) return existing
            return existing.filterNot {
                // Only pending echoes are removed. A confirmed message with the same clientId
                // stays, and an echo with no clientId never matches, because the set holds no
                // nulls.
                it.id.startsWith("pending-") && it.clientId in confirmedIds
            }
        }

        /** The highest seq among confirmed messages, or 0; pending echoes are not counted. */
        fun cursorSeq(messages: List<ChatMessage>): Int =
            messages.filterNot { it.id.startsWith("pending-") }.maxOfOrNull { it.seq } ?: 0

        /** Delay before attempt [attempt] of a drain, off a half second that doubles to
         * a ten-second ceiling. */
        fun backoff(attempt: Int): Long = if (attempt <= 0) 0L else minOf(500L shl (attempt - 1).coerceAtMost(5), 10_000L)

        /** Whether a body addresses the assistant: by @name anywhere, or by name as its
         * first word, ignoring case. */
        fun mentions(body: String, assistant: String): Boolean {
            val name = assistant.trim()
            // Without this check, startsWith("") would be true for every body, and each message
            // would address the assistant.
            if (name.isEmpty()) return false
            if (body.contains("@$name", ignoreCase = true)) return true
            val stripped = body.trimStart()
            if (!stripped.startsWith(name, ignoreCase = true)) return false
            // Only a prefix that IS the whole first word counts: "Bobbygate is cut" must
            // not wake an assistant named Bobby.
            return stripped.getOrNull(name.length)?.let { !it.isLetterOrDigit() } ?: true
        }

        /** The pending state a finished backup leaves an attachment in. */
        fun settle(report: BackupReport): PendingState = when (val outcome = report.outcome) {
            is BackupOutcome.Stored -> PendingState.Stored(outcome.assetId)
            is BackupOutcome.AlreadyHeld -> {
                val assetId = outcome.assetId
                // An AlreadyHeld outcome with no asset id leaves nothing to attach, so it reads as
                // a failure.
                if (assetId != null) {
                    PendingState.Stored(assetId)
                } else {
                    PendingState.Failed(
                        "That file did not go up, and nothing was attached. Nothing changed in the thread.",
                    )
                }
            }
            is BackupOutcome.Declined -> PendingState.Failed(
                outcome.reason
                    ?: "That file did not go up, and nothing was attached. Nothing changed in the thread.",
            )
            is BackupOutcome.Failed -> PendingState.Failed(
                "That file did not go up, and nothing was attached. Nothing changed in the thread.",
            )
        }

        /** The notice shown when more files were picked than one message carries. */
        val tooMany: String get() = "One message carries up to {limit} files. The rest were not added."
            .replace("{limit}", "10")

        /** The notice for an answer that stopped, with the server's detail when there is one. */
        fun answerFailure(detail: String?): String = listOfNotNull(
            "That answer stopped before it finished.",
            detail?.takeIf { it.isNotBlank() },
        ).joinToString(" ")

        /** The notice for a location share the server refused. */
        fun locationRefusal(error: ApiError, assistant: String?): String = when (error.status) {
            // 409 means the answer came before the location. 422 means the location itself
            // expired.
            409 -> AssistantCopy.render(
                "{assistant} replied before your location arrived. Share it again " +
                    "to send it with a new request.",
                assistant,
            )
            422 -> "Location expired. Share it again before sending."
            else -> answerFailure(error.detail)
        }

        /** Where this thread's messages go, as quiet text under the conversation. */
        fun provenance(bobbyMode: String, assistant: String?): String = when (bobbyMode) {
            "out" -> AssistantCopy.render(
                "{assistant} is out of this thread. Nothing here reaches the model.",
                assistant,
            )
            "mentioned" -> AssistantCopy.render(
                "{assistant} answers from your box, and only when someone types @{assistant}",
                assistant,
            ) + "."
            else -> AssistantCopy.render("{assistant} answers from your box", assistant) + "."
        }

        /** The composer's placeholder. Out in this thread it says so rather than asks. */
        fun composerHint(bobbyMode: String, assistant: String?): String = AssistantCopy.render(
            when (bobbyMode) {
                "mentioned" -> "Message, or @{assistant} to ask"
                "out" -> "Message. {assistant} does not read this thread."
                else -> "Message, or ask {assistant}"
            },
            assistant,
        )

        /** The notice for a message that did not send. */
        fun sendFailure(detail: String): String = "That message did not send. $detail"

        /** Whether the assistant wrote the message. */
        fun isAssistant(message: ChatMessage): Boolean = message.author == "assistant"

        /** Whether the last message is the assistant's. */
        fun answered(messages: List<ChatMessage>): Boolean = messages.lastOrNull()?.let(::isAssistant) ?: false

        /** The name shown for a message's author. */
        fun author(
            message: ChatMessage,
            roster: List<Member>,
            assistant: String?,
            mine: Boolean = false,
        ): String = when {
            isAssistant(message) -> AssistantCopy.render("{assistant}", assistant)
            // Your own messages read as "You", whether or not the roster has loaded.
            mine -> "You"
            else -> {
                // The null check keeps a message with no authorPersonId from matching a member who
                // also has no personId.
                val member = roster.firstOrNull { it.personId != null && it.personId == message.authorPersonId }
                // A missing or blank roster name falls back to the household wording.
                member?.name?.trim().orEmpty().ifEmpty { "Someone in this household" }
            }
        }

        /** The message's local short time, or empty when it cannot be parsed. */
        fun time(message: ChatMessage): String = try {
            // DateTimeParseException is a DateTimeException, so a malformed createdAt is caught
            // below.
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                .format(Instant.parse(message.createdAt).atZone(ZoneId.systemDefault()))
        } catch (failure: DateTimeException) {
            ""
        }

        /** The byline below a message: its author and, when known, its time. */
        fun byline(message: ChatMessage, roster: List<Member>, assistant: String?, mine: Boolean): String {
            val who = author(message, roster, assistant, mine)
            val clock = time(message)
            // The separator appears only when a time was parsed.
            return if (clock.isEmpty()) who else "$who · $clock"
        }
    }
}
