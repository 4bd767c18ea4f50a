package com.zalvazo.screens

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ChatApi
import com.zalvazo.net.householdErrorMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the draft of a question to the household assistant and sends it
 * in a new private thread.
 */
class BobbyAsk(
    private val chat: ChatApi,
    private val assistant: () -> String? = { null },
) {
    private val _draft = MutableStateFlow("")
    val draft: StateFlow<String> = _draft.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _problem = MutableStateFlow<String?>(null)
    val problem: StateFlow<String?> = _problem.asStateFlow()

    /** Whether a household is being chosen for the question. */
    private val _choosingHome = MutableStateFlow(false)
    val choosingHome: StateFlow<Boolean> = _choosingHome.asStateFlow()

    val question: String get() = _draft.value.trim()

    val canSend: Boolean get() = question.isNotEmpty() && !_sending.value

    fun edit(text: String) {
        _draft.value = text
    }

    fun chooseHome(choosing: Boolean) {
        _choosingHome.value = choosing
    }

    /** Where a sent question landed. */
    data class Asked(val householdId: String, val threadId: String, val messageId: String)

    /**
     * Opens a private thread titled after the question and sends the
     * question in it. Returns where it landed, or null when there was
     * nothing to send, a send was already running, or a call failed; in
     * the last case [problem] is set and the draft is kept.
     */
    suspend fun post(householdId: String): Asked? {
        /**
         * Trimmed once, so the title and the sent text match even if the draft changes during the
         * calls.
         */
        val words = question
        /**
         * A running send makes this return null instead of opening a second thread.
         */
        if (words.isEmpty() || _sending.value) return null
        _sending.value = true
        _problem.value = null
        return try {
            val thread = chat.openThread(
                householdId = householdId,
                title = title(words),
                bobbyMode = "automatic",
                visibility = "private",
            )
            // A fresh random UUID per post, so a retry after a failure also opens a new thread.
            val message = chat.send(householdId, thread.id, words, UUID.randomUUID().toString())
            // Cleared only after both calls succeed; a failure leaves the draft for sending again.
            _draft.value = ""
            Asked(householdId = householdId, threadId = thread.id, messageId = message.id)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            _problem.value = AssistantCopy.render("That question did not reach {assistant}. It is still here to send again.", assistant()) + " " + householdErrorMessage(e, assistant())
            null
        } finally {
            // Runs on cancellation too, so sending never stays stuck at true.
            _sending.value = false
        }
    }

    companion object {
        /** The question with whitespace collapsed, cut at a word boundary past 60 characters. */
        fun title(question: String): String {
            val collapsed = question.trim().split(Regex("\\s+")).joinToString(" ")
            if (collapsed.length <= 60) return collapsed
            val cut = collapsed.take(60)
            val space = cut.lastIndexOf(' ')
            // With no space in the first 60 characters this is a hard cut; otherwise a last space
            // at 52 gives 52 characters plus the ellipsis.
            return (if (space > 0) cut.take(space) else cut) + '\u2026'
        }
    }
}
