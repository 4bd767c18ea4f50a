package com.zalvazo.screens

import com.zalvazo.net.AnswerEvent
import com.zalvazo.net.AnswerInProgress
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ConversationViewModel
    internal constructor(
        private val household: Household,
        private val chat: ChatApi,
    ) {

    private var askFromStore = false

    private var lastSeq = 0

    private val _locationPurpose: MutableStateFlow<String?>

    val locationPurpose: StateFlow<String?>

    private val _state: MutableStateFlow<ConversationState>

    private val _thread: MutableStateFlow<ChatThreadSummary>

    private val _mePersonId: MutableStateFlow<String?>

    private val _sending: MutableStateFlow<Boolean>

    private val _answer: MutableStateFlow<AnswerInProgress?>

    private val _actionNotice: MutableStateFlow<String?>

    private val _answerProblem: MutableStateFlow<String?>

    private val _mayManage: MutableStateFlow<Boolean>

    /** The messages this screen holds, in order. */
    private var messages: List<ChatMessage> = emptyList()

    /** Whether Retry is offered for this message. */
    fun canRetry(message: ChatMessage): Boolean {
        // No Retry while a send or an answer is still in progress, so two runs never overlap.
        if (_sending.value || _answer.value != null) return false
        if (message.seq == Int.MAX_VALUE) return false
        val latest = latestQuestion(messages) ?: return false
        // Only the latest question, or an assistant reply that comes after it, counts as
        // retryable.
        val mine = message.id == latest.id ||
            (message.author == "assistant" && message.seq > latest.seq)
        if (!mine) return false
        // The latest question must be the reader's own unless the reader may manage the household.
        return isMine(latest) || _mayManage.value
    }

    /**
     * Asks the server to retry the answer to [message], reloads the
     * thread and follows the new answer.
     */
    suspend fun retry(message: ChatMessage) {
        // Checked again because sending or answer state can change between showing Retry and
        // tapping it.
        if (!canRetry(message)) return

        try {
            val reply = chat.retryMessage(household.id, _thread.value.id, message.id)
            // Reload the whole thread so it replaces what is shown.
            val echo = chat.messages(household.id, _thread.value.id)
            show(echo, replacing = true)
            _actionNotice.value = null
            _answerProblem.value = null
            collect(retrying = true, messageId = reply.messageId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _actionNotice.value = retryRefusal(e)
        }
    }

    /**
     * Reports [message] with [reason] and tells the reader whether
     * the report went through.
     */
    suspend fun report(message: ChatMessage, reason: String) {
        try {
            chat.report(household.id, _thread.value.id, message.id, reason)
            _actionNotice.value = "Report received. Thank you."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _actionNotice.value = "Could not complete this action. Try again."
        }
    }

    /**
     * Fetches the rows after the last known seq, shows them and marks
     * the thread read. A failed fetch is dropped quietly.
     */
    suspend fun catchUp() {
        val latest = try {
            // Only rows after lastSeq are asked for. On failure the thread is not marked read.
            chat.messages(household.id, _thread.value.id, lastSeq)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }
        show(latest, replacing = false)
        markRead()
    }

    private suspend fun apply(event: AnswerEvent) {
        when (event) {
            is AnswerEvent.Tool -> {
                // Only a non-null purpose overwrites the one shown.
                event.step.locationPurpose?.let { _locationPurpose.value = it }
                // A finished step that touched the calendar refreshes Ahead's events.
                if (event.step.done && AheadRead.touchesCalendar(event.step.tool)) {
                    AheadRead.eventsChanged()
                }
                _answer.value = (_answer.value ?: AnswerInProgress()).with(event)
            }
            is AnswerEvent.Notice -> {
                if (event.reason == "generation_failed" || event.reason == "generation_interrupted") {
                    // A failed or interrupted run reports a problem and
                    // refreshes the generation.
                    _answerProblem.value = answerFailure(null)
                    refreshGeneration()
                }
                // A notice that is no longer working ends the answer in progress.
                _answer.value = if (event.isWorking) {
                    (_answer.value ?: AnswerInProgress()).with(event)
                } else {
                    null
                }
            }
            is AnswerEvent.Finished -> {
                catchUp()
                // Cleared here as well, because catchUp returns quietly on a failed fetch and show
                // would then never clear it.
                _answer.value = null
            }
            is AnswerEvent.Failed -> {
                _answer.value = null
                _answerProblem.value = answerFailure(event.detail)
            }
            is AnswerEvent.Ignored -> {}
            else -> _answer.value = (_answer.value ?: AnswerInProgress()).with(event)
        }
    }

    /**
     * Puts fetched rows on screen. When replacing, the rows become the
     * whole list; otherwise rows already held (matched by id) are left
     * out and the rest are appended.
     */
    private fun show(rows: List<ChatMessage>, replacing: Boolean) {
        val settledMessages = settled(messages, rows)
        messages = settledMessages
        // When replacing, nothing counts as known, so every fetched row is fresh.
        val known = if (replacing) emptySet() else settledMessages.map { it.id }.toSet()
        val fresh = rows.filter { it.id !in known }
        if (replacing) {
            // Replacing drops the settled list and keeps only the fetched rows.
            messages = fresh
        } else {
            // With no new rows, the state is still published because settled may have changed held
            // rows. lastSeq stays as it was.
            if (fresh.isEmpty()) {
                _state.value = when {
                    messages.isEmpty() -> ConversationState.Empty
                    else -> ConversationState.Populated(messages)
                }
                syncStoredAsk()
                return
            }
            messages = messages + fresh
        }

        // catchUp uses this as its cursor for the next fetch.
        lastSeq = cursorSeq(messages)
        // A reply from the assistant ends the answer in progress.
        if (fresh.any { isAssistant(it) }) _answer.value = null

        _state.value = when {
            messages.isEmpty() -> ConversationState.Empty
            else -> ConversationState.Populated(messages)
        }
        syncStoredAsk()
    }

    /**
     * Shows the location purpose stored in the loaded messages. One
     * taken from there is cleared again once none is stored any more.
     */
    private fun syncStoredAsk() {
        val ask = storedAsk(messages, _mePersonId.value)
        if (ask != null) {
            _locationPurpose.value = ask
            askFromStore = true
        } else if (askFromStore) {
            _locationPurpose.value = null
            askFromStore = false
        }
    }

}
