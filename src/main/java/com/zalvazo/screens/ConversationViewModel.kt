package com.zalvazo.screens

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.location.LocationContext
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.AnswerInProgress
import com.zalvazo.net.AnswersAsked
import com.zalvazo.net.AnswersAskedRecording
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.Member
import com.zalvazo.net.MessageEmbed
import com.zalvazo.net.MessageQuote
import com.zalvazo.net.SubthreadRow
import com.zalvazo.photos.AttachmentUploading
import com.zalvazo.photos.TextInPicture
import com.zalvazo.vision.PictureReader
import com.zalvazo.vision.VisionDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConversationViewModel(
    val household: Household,
    initialThread: ChatThreadSummary,
    private val api: HouseholdsApi,
    private val chat: ChatApi,
    private val store: ActiveHouseholdStore,
    private val uploader: AttachmentUploading? = null,
    private val asked: AnswersAskedRecording = AnswersAsked.shared,
    private val work: CoroutineScope? = null,
) {
    private var askFromStore = false

    var beginDictation = false

    private var draftRevision = 0

    private var lastSeq = 0

    private var markedSeq = 0

    private val _locationContext = MutableStateFlow<LocationContext?>(null)
    val locationContext: StateFlow<LocationContext?> = _locationContext.asStateFlow()

    private val _locationPurpose = MutableStateFlow<String?>(null)
    val locationPurpose: StateFlow<String?> = _locationPurpose.asStateFlow()

    /** Set when this thread was flagged to focus the composer on open. */
    var focusComposer = false

    /**
     * This runs before the properties declared below it are initialized, so nothing called from
     * here may read them.
     */
    init {
        if (consumeFocusOnOpen(initialThread.id)) {
            focusComposer = true
        }
    }

    private val _state = MutableStateFlow<ConversationState>(ConversationState.Loading)
    val state: StateFlow<ConversationState> = _state.asStateFlow()

    private val _thread = MutableStateFlow(initialThread)
    val thread: StateFlow<ChatThreadSummary> = _thread.asStateFlow()

    private val _accessApplied = MutableStateFlow(false)
    val accessApplied: StateFlow<Boolean> = _accessApplied.asStateFlow()

    private val _avoidProfanity = MutableStateFlow(false)
    val avoidProfanity: StateFlow<Boolean> = _avoidProfanity.asStateFlow()

    /** Which roster member this device is; null until known. */
    private val _mePersonId = MutableStateFlow<String?>(null)
    val mePersonId: StateFlow<String?> = _mePersonId.asStateFlow()

    private val _roster = MutableStateFlow<List<Member>>(emptyList())
    val roster: StateFlow<List<Member>> = _roster.asStateFlow()

    private val _draft = MutableStateFlow("")
    val draft: StateFlow<String> = _draft.asStateFlow()

    private val _dictationSendRevision = MutableStateFlow(0L)
    val dictationSendRevision: StateFlow<Long> = _dictationSendRevision.asStateFlow()

    /** A send is in flight. */
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _answer = MutableStateFlow<AnswerInProgress?>(null)
    val answer: StateFlow<AnswerInProgress?> = _answer.asStateFlow()

    private val _link = MutableStateFlow<LinkState>(LinkState.Live)
    val link: StateFlow<LinkState> = _link.asStateFlow()

    private val _retryable = MutableStateFlow(false)
    val retryable: StateFlow<Boolean> = _retryable.asStateFlow()

    private val _actionNotice = MutableStateFlow<String?>(null)
    val actionNotice: StateFlow<String?> = _actionNotice.asStateFlow()

    private val _answerProblem = MutableStateFlow<String?>(null)
    val answerProblem: StateFlow<String?> = _answerProblem.asStateFlow()

    private val _mayManage = MutableStateFlow(false)
    val mayManage: StateFlow<Boolean> = _mayManage.asStateFlow()

    private val _openThread = MutableStateFlow<ChatThreadSummary?>(null)
    val openThread: StateFlow<ChatThreadSummary?> = _openThread.asStateFlow()

    private val _replyingTo = MutableStateFlow<ChatMessage?>(null)
    val replyingTo: StateFlow<ChatMessage?> = _replyingTo.asStateFlow()

    private val _jumpTo = MutableStateFlow<String?>(null)
    val jumpTo: StateFlow<String?> = _jumpTo.asStateFlow()

    private val _highlighted = MutableStateFlow<String?>(null)
    val highlighted: StateFlow<String?> = _highlighted.asStateFlow()

    private val _replyFocus = MutableStateFlow(false)
    val replyFocusRequest: StateFlow<Boolean> = _replyFocus.asStateFlow()

    private val _subthreads = MutableStateFlow<List<SubthreadRow>>(emptyList())
    val subthreads: StateFlow<List<SubthreadRow>> = _subthreads.asStateFlow()

    private val _subthreadsFailed = MutableStateFlow(false)
    val subthreadsFailed: StateFlow<Boolean> = _subthreadsFailed.asStateFlow()

    private val _subthreadsLoaded = MutableStateFlow(false)
    val subthreadsLoaded: StateFlow<Boolean> = _subthreadsLoaded.asStateFlow()

    private val _starter = MutableStateFlow<ChatMessage?>(null)
    val starter: StateFlow<ChatMessage?> = _starter.asStateFlow()

    private val _starterGone = MutableStateFlow(false)
    val starterGone: StateFlow<Boolean> = _starterGone.asStateFlow()

    private val _parentTitle = MutableStateFlow<String?>(null)
    val parentTitle: StateFlow<String?> = _parentTitle.asStateFlow()

    private val _stagedGif = MutableStateFlow<MessageEmbed?>(null)
    val stagedGif: StateFlow<MessageEmbed?> = _stagedGif.asStateFlow()

    private var messages: List<ChatMessage> = emptyList()

    private val _sendProblem = MutableStateFlow<String?>(null)
    val sendProblem: StateFlow<String?> = _sendProblem.asStateFlow()

    private val _pending = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val pending: StateFlow<List<PendingAttachment>> = _pending.asStateFlow()

    private val _attachProblem = MutableStateFlow<String?>(null)
    val attachProblem: StateFlow<String?> = _attachProblem.asStateFlow()

    private val held: MutableMap<String, PickedFile> = mutableMapOf()

    /**
     * Until this is replaced, every picture gets no depiction.
     */
    private var depict: suspend (PickedFile) -> Depiction? = { null }

    private val sentPictures: MutableMap<String, ByteArray> = mutableMapOf()

    /**
     * A LinkedHashMap keeps entries in insertion order, so iteration follows the order the
     * pictures were added.
     */
    private val localPictures = LinkedHashMap<String, ByteArray>()

    /**
     * Until this is replaced, a video yields no frames.
     */
    private var videoFrames: suspend (ByteArray) -> List<ByteArray> = { emptyList() }

    private var deviceFrameReader: suspend () -> (suspend (ByteArray) -> VisionDraft)? = { null }

    private val _visionReader = MutableStateFlow<PictureReader?>(null)
    val visionReader: StateFlow<PictureReader?> = _visionReader.asStateFlow()

    private val _readingVideo = MutableStateFlow(false)
    val readingVideo: StateFlow<Boolean> = _readingVideo.asStateFlow()

    private val _reading = MutableStateFlow<TextInPicture.Reading?>(null)
    val reading: StateFlow<TextInPicture.Reading?> = _reading.asStateFlow()

    private val _visionDraft = MutableStateFlow<VisionDraft?>(null)
    val visionDraft: StateFlow<VisionDraft?> = _visionDraft.asStateFlow()

    private val _failedSends = MutableStateFlow<List<FailedSend>>(emptyList())
    val failedSends: StateFlow<List<FailedSend>> = _failedSends.asStateFlow()

    /**
     * Until this is replaced, every picture fetch returns null.
     */
    private var fetchPicture: suspend (String, Int) -> ByteArray? = { _, _ -> null }

    fun setLocation(value: LocationContext?) {
        // A location only lands while no send is in flight and a location purpose is set.
        if (value != null && (_sending.value || _locationPurpose.value == null)) return
        // A null value always gets past the guard above, so a location can be cleared even while a
        // send is in flight or no purpose is set.
        _locationContext.value = value
        // The location sentence is only prefilled into an empty or whitespace-only draft, so text
        // the user already typed is never replaced.
        if (value != null && _locationPurpose.value != null && _draft.value.isBlank()) {
            draftChanged(AssistantCopy.render("{assistant}, here’s my current location for that.", assistantName))
        }
    }

    /**
     * Acknowledges the one-shot open request so the same thread isn't opened again when the state
     * is collected anew.
     */
    fun threadOpened() {
        _openThread.value = null
    }

    /**
     * Acknowledges the scroll target after the UI has jumped. The highlight is separate and is
     * cleared through unhighlight().
     */
    fun jumped() {
        _jumpTo.value = null
    }

    fun replyFocused() {
        _replyFocus.value = false
    }

    fun startReply(message: ChatMessage) {
        // Messages still pending can't be replied to.
        if (message.seq == Int.MAX_VALUE || message.id.startsWith(PENDING_PREFIX)) return
        // Setting the reply target also raises a one-shot focus request. The UI acknowledges it
        // through replyFocused().
        _replyingTo.value = message
        _replyFocus.value = true
    }

    fun cancelReply() {
        _replyingTo.value = null
    }

    /**
     * A deleted quote is reported first, even if its message is still in the loaded list.
     */
    fun jump(quote: MessageQuote) {
        if (quote.deleted) {
            _actionNotice.value = "Original message was deleted"
            return
        }
        // Only messages already loaded into `messages` can be jumped to. A quote of an older
        // message gets a notice instead of a scroll.
        if (messages.any { it.id == quote.id }) {
            // Clears any earlier notice so it doesn't linger after a successful jump.
            _actionNotice.value = null
            _jumpTo.value = quote.id
            _highlighted.value = quote.id
        } else {
            _actionNotice.value = "The original message is further back in this conversation."
        }
    }

    /**
     * This only clears the highlight if it still points at this id. A late call for an older jump
     * then can't remove the highlight of a newer one.
     */
    fun unhighlight(id: String) {
        if (_highlighted.value == id) _highlighted.value = null
    }

}
