package com.zalvazo.screens

import com.zalvazo.location.LocatedAsk
import com.zalvazo.net.AnswerInProgress
import com.zalvazo.net.ApiError
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive

class ConversationViewModel(
    private val household: Household,
    private val chat: ChatApi,
) {

    private val _locationPurpose = MutableStateFlow<String?>(null)
    private val _thread = MutableStateFlow(ChatThreadSummary("unread", household.id, "Conversation with Bootsy", "", ""))
    private val _mePersonId = MutableStateFlow<String?>(null)
    private val _answer = MutableStateFlow<AnswerInProgress?>(null)
    private val _link = MutableStateFlow<LinkState>(LinkState.Checking)
    private val _retryable = MutableStateFlow(false)
    private val _answerProblem = MutableStateFlow<String?>(null)
    private var messages: List<ChatMessage> = emptyList()

    // Sends a message and streams the reply. If streaming fails, it polls for the answer
    // with growing pauses until it arrives or the attempts run out.
    suspend fun collect(locatedAsk: LocatedAsk? = null, putAway: Boolean = false, messageId: String? = null) {
        // With no explicit id, this uses the newest message this person wrote. If there is none,
        // it returns without sending or changing any state.
        val msgId = messageId ?: locatedAsk?.messageId ?: (messages.lastOrNull { it.author == "person" && it.authorPersonId == _mePersonId.value }?.id ?: return)
        _retryable.value = false
        var attempt = 0
        while (coroutineContext.isActive) {
            // Only a failed stream sets attempt above zero, so the stream runs once and every
            // later pass only polls. The polls follow pauses of backoff(1) through backoff(6), six
            // in all, before giving up.
            if (attempt > 0) {
                // After a failed stream only poll for the answer.
                catchUp()
                if (answered(messages)) { _answer.value = null; _answerProblem.value = null; _link.value = LinkState.Live; return }
                if (attempt >= 6) {
                    refreshGeneration()
                    _answer.value = null
                    _answerProblem.value = answerFailure(null)
                    _link.value = LinkState.Live
                    return
                }
                attempt++
                _link.value = LinkState.Reconnecting
                delay(backoff(attempt))
                continue
            }
            // An expired location ends the call with a message and no retry. The link state is
            // left as it was.
            if (locatedAsk != null && !locatedAsk.locationContext.fresh()) {
                _answer.value = null
                _answerProblem.value = "Location expired. Share it again before sending."
                return
            }
            try {
                _link.value = LinkState.Live
                chat.stream(
                    household.id,
                    _thread.value.id,
                    locatedAsk,
                    msgId,
                    putAway,
                    catchUp = { catchUp() },
                    onEvent = { apply(it) },
                )
                catchUp()
                _answer.value = null
                return
            } catch (c: CancellationException) {
                throw c
            } catch (cause: Exception) {
                // A missing route means the feature is unavailable, so polling would not help.
                if (ChatApi.routeIsMissing(cause)) {
                    _link.value = LinkState.Unavailable
                    _answer.value = null
                    return
                }
                // An API error on a located ask is not retried. The refusal and its purpose are
                // kept so the location can be asked for again.
                if (locatedAsk != null && cause is ApiError) {
                    catchUp()
                    _answer.value = null
                    _link.value = LinkState.Live
                    _answerProblem.value = locationRefusal(cause, assistantName)
                    _locationPurpose.value = locatedAsk.purpose
                    return
                }
                // An answer may have arrived despite the failure. If so, retrying stops here.
                catchUp()
                if (answered(messages)) { _answer.value = null; _link.value = LinkState.Live; return }
                attempt++
                if (attempt > 6) {
                    catchUp()
                    if (_answer.value != null) {
                        _answer.value = null
                        _answerProblem.value = answerFailure(null)
                    }
                    _link.value = LinkState.Live
                    return
                }
                if (attempt >= 2) _link.value = LinkState.Reconnecting
                delay(backoff(attempt))
            }
        }
    }
}
