package com.zalvazo.screens

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.location.LocationContext
import com.zalvazo.net.AnswerInProgress
import com.zalvazo.net.AnswersAskedRecording
import com.zalvazo.net.Attachment
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.MessageEmbed
import com.zalvazo.net.MessageQuote
import com.zalvazo.photos.TextInPicture
import com.zalvazo.vision.PictureReader
import com.zalvazo.vision.VisionDraft
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow

class ConversationViewModel(
    private val asked: AnswersAskedRecording,
) {

    private val _thread = MutableStateFlow(ChatThreadSummary())
    // The account's own personId, used to tell the writer's own messages apart.
    private val _mePersonId = MutableStateFlow("")
    private val _draft = MutableStateFlow("")
    private val _answer = MutableStateFlow<AnswerInProgress?>(null)
    private val _replyingTo = MutableStateFlow<ChatMessage?>(null)
    private val _stagedGif = MutableStateFlow<MessageEmbed?>(null)

    // Revision of the composer's contents; a failed send is put back only if it has not moved on.
    private var draftRevision: Int = 0

    private val _reading = MutableStateFlow<TextInPicture.Reading?>(null)

    private var messages: List<ChatMessage> = emptyList()

    /** Remove the locally echoed ("pending-") copy of the message sent with [clientId]. */
    private fun unecho(clientId: String) {
        // Only the local "pending-" copy is dropped; a delivered message with the same clientId
        // stays.
        messages = messages.filterNot { it.clientId == clientId && it.id.startsWith("pending-") }
        if (messages.isEmpty()) {
            _state.value = ConversationState.Empty
        } else {
            _state.value = ConversationState.Populated(messages)
        }
    }

    /** Show a just-sent message right away, under a "pending-" id and the sentinel seq. */
    private fun echo(
        body: String,
        clientId: String,
        attachments: List<Attachment> = emptyList(),
        embed: MessageEmbed? = null,
        quoting: MessageQuote? = null,
    ) {
        messages = messages + ChatMessage(
            id = "pending-$clientId",
            seq = Int.MAX_VALUE,
            author = "person",
            authorPersonId = _mePersonId.value,
            body = body,
            clientId = clientId,
            createdAt = Instant.now().toString(),
            attachments = attachments,
            embedJson = embed?.let { MessageEmbed.wire(it) },
            quoteJson = quoting?.let { MessageQuote.wire(it) },
        )
        _state.value = ConversationState.Populated(messages)
    }

    /**
     * Whether the assistant is expected to answer [body]: never when the thread's `bobbyMode`
     * is `out`; in `mentioned` mode only when the message quotes a live assistant message or
     * mentions the assistant by name.
     */
    fun expectsAnswer(body: String, quoting: MessageQuote? = null): Boolean {
        val bobbyMode = _thread.value.bobbyMode
        // `&&` binds tighter than `||`: in `mentioned` mode either a quote of a live assistant
        // message or a name mention is enough.
        return bobbyMode != "out" && (bobbyMode != "mentioned" ||
            quoting != null && quoting.author == "assistant" && !quoting.deleted ||
            mentions(body, AssistantCopy.render("{assistant}", assistantName)))
    }

    /**
     * If the writer's own last message still awaits an answer, ask for one once; when it was
     * already asked at this cursor, only pick up an answer that is still running.
     */
    suspend fun collectIfPending() {
        // An empty thread has nothing awaiting an answer.
        val message = messages.lastOrNull() ?: return
        if (isAssistant(message)) return
        if (message.authorPersonId != _mePersonId.value) return
        if (isQuietGif(message)) return
        if (!expectsAnswer(message.body, message.quote)) return
        // The ask is keyed by thread and cursor, so a newer message gets its own ask.
        val cursorSeq = cursorSeq(messages)
        if (asked.asked(_thread.value.id, cursorSeq)) {
            resumeIfAnswering()
            return
        }
        // The cursor is recorded before collecting, so a second call at the same cursor resumes
        // instead of asking again.
        asked.record(_thread.value.id, cursorSeq)
        collect()
    }

    /** Rejoin an answer the server is still generating for the writer's last delivered message. */
    suspend fun resumeIfAnswering() {
        val message = messages.lastOrNull() ?: return
        if (message.author != "person" || message.authorPersonId != _mePersonId.value) return
        // A local echo has no server-side answer to resume yet.
        if (message.seq == Int.MAX_VALUE) return
        if (refreshGeneration() != "running") return
        // An answer already in progress is kept, so text streamed so far is not reset on resume.
        if (_answer.value == null) {
            _answer.value = AnswerInProgress()
        }
        collect(messageId = message.id)
    }

    /**
     * Property initializers run in declaration order, so this must stay below `messages`; at
     * construction the list is still empty and the state starts as Empty.
     */
    private val _state = MutableStateFlow<ConversationState>(
        if (messages.isEmpty()) ConversationState.Empty else ConversationState.Populated(messages),
    )

    private val _pending = MutableStateFlow<List<PendingAttachment>>(emptyList())
    private val _failedSends = MutableStateFlow<List<FailedSend>>(emptyList())
    private val _visionReader = MutableStateFlow<PictureReader?>(null)
    private val _visionDraft = MutableStateFlow<VisionDraft?>(null)

    private val _locationContext = MutableStateFlow(LocationContext())

    private val _locationPurpose = MutableStateFlow("")

    /**
     * Undo a send that failed: drop its echo, list it as failed once, and, if the composer is
     * still empty and unchanged since, put everything the writer had staged back into it.
     */
    private fun recover(
        clientId: String,
        failure: FailedSend,
        revision: Int,
        body: String,
        stagedGif: MessageEmbed?,
        replyingTo: ChatMessage?,
        pending: List<PendingAttachment>,
        visionDraft: VisionDraft?,
        locationContext: LocationContext,
        locationPurpose: String,
    ) {
        unecho(clientId)
        // Failures are keyed by clientId, so a repeated failure of the same send is listed once.
        if (_failedSends.value.none { it.id == clientId }) {
            _failedSends.value = _failedSends.value + failure
        }
        // Restoring into a composer the writer has typed in or changed since would overwrite newer
        // input, so both checks must hold.
        if (composerEmpty() && draftRevision == revision) {
            _draft.value = body
            _stagedGif.value = stagedGif
            _replyingTo.value = replyingTo
            _pending.value = pending
            // A send that failed is one the writer meant NOT to lose, and the pictures
            // travel with it.
            _visionDraft.value = visionDraft
            _reading.value = failure.reading
            _visionReader.value = failure.visionReader
            _locationContext.value = locationContext
            _locationPurpose.value = locationPurpose
        }
    }
}
