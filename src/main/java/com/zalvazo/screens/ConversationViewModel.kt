package com.zalvazo.screens

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.location.LocatedAsk
import com.zalvazo.location.LocationContext
import com.zalvazo.media.GifMedia
import com.zalvazo.media.GiphyClient
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.AggregateApi
import com.zalvazo.net.AnswerEvent
import com.zalvazo.net.AnswerInProgress
import com.zalvazo.net.AnswersAsked
import com.zalvazo.net.AnswersAskedRecording
import com.zalvazo.net.ApiClient
import com.zalvazo.net.ApiError
import com.zalvazo.net.Attachment
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatCard
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.ContentPreferencesApi
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListsApi
import com.zalvazo.net.Member
import com.zalvazo.net.MessageEmbed
import com.zalvazo.net.MessageQuote
import com.zalvazo.net.SubthreadCard
import com.zalvazo.net.SubthreadRow
import com.zalvazo.net.ThreadListsApi
import com.zalvazo.net.householdErrorMessage
import com.zalvazo.photos.AttachmentUploading
import com.zalvazo.photos.BackupOutcome
import com.zalvazo.photos.BackupReport
import com.zalvazo.photos.TextInPicture
import com.zalvazo.photos.VideoReading
import com.zalvazo.vision.PictureReader
import com.zalvazo.vision.VisionDraft
import com.zalvazo.vision.visionFromWire
import com.zalvazo.vision.wire
import java.io.IOException
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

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

    /** Reads the thumbnail and the picture to send for a picked file, off the main thread. */
    private var depict: suspend (PickedFile) -> Depiction? = { file -> com.zalvazo.screens.depict(file) }

    private val sentPictures: MutableMap<String, ByteArray> = mutableMapOf()

    /**
     * A LinkedHashMap keeps entries in insertion order, so iteration follows the order the
     * pictures were added.
     */
    private val localPictures = LinkedHashMap<String, ByteArray>()

    /**
     * Turns a video into the frames that are read from it. It is suspend because
     * getting the frames can wait on the platform.
     */
    private var videoFrames: suspend (ByteArray) -> List<ByteArray> = { bytes -> com.zalvazo.screens.videoFrames(bytes) }

    /** Supplies the reader that describes a still frame on the device. */
    private var deviceFrameReader: suspend () -> (suspend (ByteArray) -> VisionDraft)? = { com.zalvazo.screens.deviceFrameReader() }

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
     * Fetch the bytes behind one URL, up to a byte limit. Settable so the picture path can be
     * replaced.
     */
    var fetchPicture: suspend (url: String, limit: Int) -> ByteArray = { url, limit ->
        com.zalvazo.screens.fetchPicture(url, limit)
    }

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


    /** Is this thread a sub-thread? */
    val isSubthread: Boolean get() = _thread.value.isSubthread

    /**
     * How many sub-threads hang off the thread, and how many messages are unread
     * among them.
     */
    fun subthreadCount(): Int = _subthreads.value.size
    /**
     * Zero when there are no subthreads.
     */
    fun subthreadUnread(): Int = _subthreads.value.sumOf { it.unread }

    /**
     * Fetch — or reload — the sub-threads of this thread. A no-op inside a
     * sub-thread. [_subthreadsFailed] records whether the fetch failed;
     * [_subthreadsLoaded] is set once a fetch has been attempted, whatever
     * its outcome.
     */
    suspend fun loadSubthreads() {
        if (isSubthread) return
        try {
            // On failure the previously fetched list stays in place.
            _subthreads.value = chat.subthreads(household.id, _thread.value.id)
            _subthreadsFailed.value = false
        } catch (e: CancellationException) {
            // Cancellation must propagate, not be caught below as an ordinary failure, or a
            // cancelled load would be recorded as a failed fetch.
            throw e
        } catch (e: Exception) {
            _subthreadsFailed.value = true
        }
        // Set after either branch, so a failed fetch still counts as loaded.
        _subthreadsLoaded.value = true
    }

    /**
     * For a sub-thread, resolve the message it branched from, by looking up
     * its own row in the parent's sub-thread list. Leaves the starter blank
     * when the row is absent.
     *
     * Also resolves the parent's title from the thread list. The two lookups
     * fail independently.
     */
    suspend fun loadStarter() {
        val parent = _thread.value.parentThreadId ?: return
        try {
            // Queries the parent's list, since this thread's own row lives there.
            val row = chat.subthreads(household.id, parent)
                .firstOrNull { it.id == _thread.value.id }
            // When the row is absent, the starter and starterGone keep whatever values they held
            // before.
            if (row != null) {
                _starter.value = row.starter
                // A starter id with no message behind it means the starter is gone.
                _starterGone.value = row.starterMessageId != null && row.starter == null
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller also stops the title lookup that follows.
            throw e
        } catch (e: Exception) {
            // The starter is optional; a failure leaves it blank.
        }

        try {
            _parentTitle.value = chat.threads(household.id)
                .firstOrNull { it.id == parent }?.title
        } catch (e: CancellationException) {
            // Rethrown for the same reason as the starter lookup above.
            throw e
        } catch (e: Exception) {
            // A parent missing from the list also leaves the title null.
            _parentTitle.value = null
        }
    }

    /**
     * Descend into a sub-thread from its card. Prefers the already-fetched row,
     * falling back to reloading the list and looking again.
     */
    suspend fun openSubthread(card: SubthreadCard) {
        val hit = _subthreads.value.firstOrNull { it.id == card.threadId }
        if (hit != null) {
            _openThread.value = hit.summary
            return
        }
        // Not in the list we hold — it may not have been fetched yet.
        loadSubthreads()
        // This may still miss, in which case no thread is opened.
        _subthreads.value.firstOrNull { it.id == card.threadId }
            ?.let { _openThread.value = it.summary }
    }

    /** Descend into a row the view already holds. */
    fun openSubthread(row: SubthreadRow) {
        _openThread.value = row.summary
    }

    /**
     * Does this message offer to branch? Only in a top-level thread, and only
     * from a message that has landed and has no sub-thread yet.
     */
    fun canStartSubthread(message: ChatMessage): Boolean =
        !isSubthread &&
            message.seq != Int.MAX_VALUE &&
            // A message still being sent cannot be branched from.
            !message.id.startsWith("pending-") &&
            message.subthreadCard == null

    /**
     * Branch this thread into a sub-thread, named [title] and/or started from
     * [from]. A blank name with no source message is refused.
     *
     * Returns an error message to show, or `null` on success.
     */
    suspend fun createSubthread(title: String, from: ChatMessage?): String? {
        val trimmed = title.trim()
        // A blank name is allowed when a source message is given, e.g. "  " with a message sends
        // no title.
        if (trimmed.isEmpty() && from == null) return "A thread needs a name."
        return try {
            // An empty name is sent as null rather than "".
            val thread = chat.openSubthread(household.id, _thread.value.id, trimmed.ifEmpty { null }, from?.id)
            focusComposerOnOpen(thread.id)
            // The new subthread takes the current thread's visibility.
            _openThread.value = ChatThreadSummary.made(thread, _thread.value.visibility)
            // loadSubthreads catches its own errors, so a failed reload still returns success here
            // and only sets the failed flag.
            loadSubthreads()
            null
        } catch (e: CancellationException) {
            // Rethrown so a cancelled create is not reported to the user as a failure.
            throw e
        } catch (e: Exception) {
            "Could not create this thread. Try again."
        }
    }

    /** A picked attachment could not be read. */
    fun attachmentReadFailed() {
        _attachProblem.value = "Could not load this attachment."
    }

    /** Attaching needs a room to post into and somewhere to put the bytes. */
    fun canAttach(): Boolean = uploader != null && canCompose()

    /** Stage a batch of picked files. */
    suspend fun attach(files: List<PickedFile>) {
        // Every picked file is treated as ready to stage.
        attachAll(files.map { AttachmentIntake.Outcome.Ready(it) })
    }

    /**
     * Stages picked files as pending rows, reads their pictures, then uploads them one after
     * another. At most 10 rows are pending at once; files beyond that are dropped and reported.
     */
    suspend fun attachAll(outcomes: List<AttachmentIntake.Outcome>) {
        // Without an uploader nothing is staged and no problem is reported.
        val engine = uploader ?: return
        // A problem left over from an earlier attempt is cleared first.
        _attachProblem.value = null

        // Rows already pending count against the cap of 10: with 7 pending and 5 picked, room is 3
        // and the last 2 are dropped.
        val room = 10 - _pending.value.size
        if (room <= 0) {
            _attachProblem.value = tooMany
            return
        }
        // The problem is reported, but the first files that fit are still staged.
        if (outcomes.size > room) _attachProblem.value = tooMany

        val uploading = mutableListOf<String>()

        for (outcome in outcomes.take(room)) {
            when (outcome) {
                is AttachmentIntake.Outcome.Refused -> _pending.value = _pending.value + PendingAttachment(
                    id = UUID.randomUUID().toString(),
                    filename = outcome.name,
                    byteSize = 0,
                    state = PendingState.Failed(outcome.reason),
                    retryable = false,
                )

                is AttachmentIntake.Outcome.Ready -> {
                    // The declared type is not trusted: sniff what the bytes are, then check the
                    // size against that type's limit.
                    val file = sniffed(outcome.file)

                    if (file.tooLarge || file.bytes.size > AttachmentIntake.limit(file.mimeType, Int.MAX_VALUE)) {
                        _pending.value = _pending.value + PendingAttachment(
                            id = UUID.randomUUID().toString(),
                            filename = file.filename,
                            byteSize = file.bytes.size.toLong(),
                            state = PendingState.Failed(
                                AttachmentIntake.tooLarge(file.mimeType, Long.MAX_VALUE),
                            ),
                            retryable = false,
                        )
                        // An oversized file is never held or queued, so it cannot be retried.
                        continue
                    }

                    val id = UUID.randomUUID().toString()

                    // GIF previews of all pending rows together are kept to 10 MiB.
                    val keep = file.mimeType == "image/gif" && file.bytes.size <= 10_485_760
                    // The new GIF gets a preview only if the total stays within 10 MiB: with 6 MiB
                    // already held, a 5 MiB GIF gets none but still uploads.
                    val others = _pending.value.sumOf { it.gifPreview?.size ?: 0 }

                    _pending.value = _pending.value + PendingAttachment(
                        id = id,
                        filename = file.filename,
                        byteSize = file.bytes.size.toLong(),
                        state = PendingState.Uploading,
                        gifPreview = if (keep && others + file.bytes.size <= 10_485_760) {
                            file.bytes
                        } else {
                            null
                        },
                        mimeType = file.mimeType,
                    )
                    // Bytes stay held until their upload stores, so a failed upload can be retried
                    // without picking the file again.
                    held[id] = file
                    uploading += id
                }
            }
        }

        // Read each file's pictures before its upload starts. A GIF of at most 10 MiB is kept
        // whole as the picture it is sent with.
        for (id in uploading) {
            val file = held[id] ?: continue
            val found = try {
                depict(file)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }

            found?.thumbnail?.let { thumbnail -> update(id) { it.copy(thumbnail = thumbnail) } }

            val image = when {
                // A GIF within 10 MiB is sent whole, ignoring whatever the depiction returned.
                file.mimeType == "image/gif" && file.bytes.size <= 10_485_760 -> file.bytes
                else -> found?.sent
            }
            image?.let { sentPictures[id] = it }
        }

        // One after another, in the order the files were picked.
        for (id in uploading) upload(id, engine)
    }

    fun stageGif(item: GiphyClient.Result) {
        val embed = item.embed
        // A missing embed and one that cannot play are refused alike, and the previous staged GIF
        // is kept.
        if (embed == null || !embed.playable) {
            _attachProblem.value = "That GIF can’t be sent from here. Try another one."
            return
        }

        _attachProblem.value = null
        _stagedGif.value = embed
    }

    /** Puts the staged GIF back down. */
    fun unstageGif() {
        _stagedGif.value = null
    }

    /** The bytes of a picture sent from this device, by its asset id, or null. */
    fun localPicture(assetId: String): ByteArray? = localPictures[assetId]

    /**
     * Moves a sent picture's bytes from [sentPictures] into [localPictures] under its asset id,
     * once its upload has stored.
     */
    private fun keepSentPicture(id: String) {
        val bytes = sentPictures[id] ?: return
        // With no assetId on the row yet, the bytes stay in sentPictures.
        val assetId = _pending.value.firstOrNull { it.id == id }?.assetId ?: return

        // Removing before re-inserting moves a repeated asset id to the newest end.
        sentPictures.remove(id)
        localPictures.remove(assetId)
        localPictures[assetId] = bytes

        // Insertion order keeps the oldest at the front.
        while (localPictures.size > 20) {
            // The first key is the oldest, so the cap of 20 drops the least recent.
            localPictures.remove(localPictures.keys.first())
        }
    }

    /**
     * Attachments built from the pending files whose uploads have stored, one per asset id
     * found in [files], positioned by their order in [assetIds].
     */
    private fun echoAttachments(assetIds: List<String>, files: List<PendingAttachment>): List<Attachment> =
        assetIds.mapIndexedNotNull { index, assetId ->
            val file = files.firstOrNull { it.assetId == assetId } ?: return@mapIndexedNotNull null

            Attachment(
                id = "pending-$assetId",
                assetId = assetId,
                ordinal = index,
                // Sent by the person using this device.
                addedByPersonId = _mePersonId.value,
                kind = when {
                    file.mimeType.startsWith("image/") -> "image"
                    isVideo(file.mimeType) -> "video"
                    else -> "document"
                },
                mimeType = file.mimeType,
                byteSize = file.byteSize,
                contentHash = "",
            )
        }

    /** Retry a failed upload with the bytes still held for it. */
    suspend fun retryAttachment(id: String) {
        val engine = uploader ?: return
        val attachment = _pending.value.firstOrNull { it.id == id } ?: return
        // Only failed rows whose bytes are still held qualify. Refused and oversized rows were
        // never held.
        if (attachment.state !is PendingState.Failed || id !in held) return

        // The row shows as uploading again before the upload suspends.
        update(id) { it.copy(state = PendingState.Uploading) }
        upload(id, engine)
    }

    private suspend fun upload(id: String, engine: AttachmentUploading) {
        val file = held[id] ?: return

        val report = engine.upload(file.bytes, file.filename, file.mimeType, household.id)

        val outcome = settle(report)
        update(id) { it.copy(state = outcome) }

        if (outcome is PendingState.Stored) {
            // Bytes are released only once stored. On failure they stay held for a retry.
            held.remove(id)
            // This runs after the row is updated, because it looks up the row's assetId in the
            // pending list.
            keepSentPicture(id)

            if (isVideo(file.mimeType)) {
                readVideo(file.bytes)
            }
        }
    }

    /**
     * Reads a video's frames into a single vision draft. Nothing happens when a
     * draft already exists, a video is already being read, or the bytes are a GIF.
     */
    suspend fun readVideo(bytes: ByteArray) {
        if (_visionDraft.value != null || _readingVideo.value) return
        // A GIF is not read as a video.
        if (isGif(bytes)) return
        // Set before the first suspending call, so a call on the same thread that starts while
        // this one waits returns at the check above.
        _readingVideo.value = true
        try {
            // A video that cannot be turned into frames is left unread; cancellation
            // still propagates.
            val frames =
                try {
                    videoFrames(bytes)
                } catch (e: CancellationException) {
                    // Cancellation must be caught before the generic Exception clause, or that
                    // clause would swallow it and the video would just look unreadable.
                    throw e
                } catch (e: Exception) {
                    // The finally block still runs on this early return, and on every other one
                    // here, so readingVideo is always reset to false.
                    return
                }
            if (frames.isEmpty()) return
            // The source reported by the provider for frames read over the network.
            var source: String? = null
            val deviceReader = deviceFrameReader()
            val result =
                VideoReading.read(frames, deviceReader) { frame ->
                    readVisionReporting(frame, previous = null).let {
                        // Overwritten on each network read, so the reported source is that of the
                        // last frame read over the network, or null if none was.
                        source = it.second
                        it.first
                    }
                } ?: return
            // Another draft may have arrived while the frames were being read.
            if (_visionDraft.value != null) return
            _visionDraft.value = result.draft
            _visionReader.value =
                if (result.source == VideoReading.Source.DEVICE) {
                    PictureReader.DEVICE
                } else {
                    PictureReader.fromProviderSource(source)
                }
        } finally {
            _readingVideo.value = false
        }
    }

    /**
     * Reads the text in a picture into the draft and attaches the picture. A GIF
     * is attached as a GIF without reading its text.
     */
    suspend fun scan(
        picture: ByteArray,
        filename: String,
        mimeType: String,
    ) {
        if (isGif(picture)) {
            // The given mimeType is ignored for a GIF; it is always attached as image/gif.
            attach(listOf(PickedFile(filename, "image/gif", picture)))
            return
        }
        val reading = TextInPicture.read(picture)
        _reading.value = reading
        // Does not bump draftRevision, which counts only edits made through draftChanged.
        _draft.value = TextInPicture.draft(_draft.value, reading)
        attach(listOf(PickedFile(filename, mimeType, picture)))
    }

    /** Attaches a picture from the clipboard, or reports that there was none. */
    suspend fun pastePicture(picture: PickedFile?) {
        if (picture == null) {
            _attachProblem.value = "There was no picture on the clipboard, and nothing was attached."
            return
        }
        attach(listOf(picture))
    }

    fun removeAttachment(id: String) {
        // An unknown id leaves the list unchanged, though any attach problem is still cleared.
        _pending.value = _pending.value.filterNot { pending -> pending.id == id }
        held.remove(id)
        sentPictures.remove(id)
        _attachProblem.value = null
    }

    /** Edits one attachment in place, leaving the rest alone. */
    private fun update(
        id: String,
        change: (PendingAttachment) -> PendingAttachment,
    ) {
        // Keeps order and every other entry; an unknown id changes nothing, and every entry
        // sharing the id is changed.
        _pending.value = _pending.value.map { if (it.id == id) change(it) else it }
    }

    /** What to call the thing being asked. */
    val assistantName: String
        get() = store.rememberedAssistantName().orEmpty()

    fun draftChanged(text: String) {
        draftRevision++
        _draft.value = text
    }

    /**
     * Whether the assistant could not be reached for an answer in a thread where
     * it is not switched out.
     */
    fun answerNotCollected(): Boolean = _link.value is LinkState.Unavailable && _thread.value.bobbyMode != "out"

    fun provenanceLine(): String = provenance(_thread.value.bobbyMode, assistantName)

    fun composerPlaceholder(): String = composerHint(_thread.value.bobbyMode, assistantName)

    /** Writing is possible once the conversation is known to be empty or populated. */
    fun canCompose(): Boolean {
        // Read once so both checks see the same state.
        val value = _state.value
        return value is ConversationState.Empty || value is ConversationState.Populated
    }

    /**
     * Load the member's content preferences. A failure leaves profanity filtering off.
     */
    suspend fun loadContentPreferences() {
        _avoidProfanity.value =
            try {
                ContentPreferencesApi(api.client).read().avoidProfanity
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of being turned into a
                // default value.
                throw e
            } catch (_: Exception) {
                false
            }
    }

    /** Load the messages, then the roster and the caller. */
    suspend fun load() {
        _state.value = ConversationState.Loading
        try {
            show(chat.messages(household.id, _thread.value.id), replacing = true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A missing route reads as unavailable, a 404 as absent; anything else is an error.
            _state.value = errorStateFor(e)
            // When the messages fail, the roster, caller, starter and read mark are all skipped.
            return
        }
        // Best-effort pieces: a failure leaves an empty roster or no caller.
        _roster.value =
            try {
                api.members(household.id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
        val caller =
            try {
                api.me(household.id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        _mePersonId.value = caller?.personId
        // Management needs the capability and no safe mode. An unknown caller never manages.
        _mayManage.value = caller != null && "groups.manage" in caller.capabilities && !caller.safeMode
        if (isSubthread) loadStarter()
        syncStoredAsk()
        markRead()
    }

    /**
     * Tell the server the newest message seen. A failure is silently ignored.
     */
    private suspend fun markRead() {
        val seq = lastSeq
        // markedSeq only advances after a successful call, so a failed mark is retried on the next
        // load, and a seq at or below the last mark sends nothing.
        if (seq <= markedSeq) return

        try {
            chat.markRead(household.id, _thread.value.id, seq)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }

        markedSeq = seq
    }

    /**
     * Stays false until the caller is known, and assistant messages never count as mine.
     */
    fun isMine(message: ChatMessage): Boolean = _mePersonId.value?.let { !isAssistant(message) && message.authorPersonId == it } ?: false

    /** Prefill the composer with the configured assistant's handle, client-side only. */
    fun raiseAssistant() {
        val cue = "@" + AssistantCopy.render("{assistant}", assistantName)
        // The check ignores case, so a handle typed in another case still counts and is not added
        // twice.
        if (_draft.value.contains(cue, ignoreCase = true)) return

        // With an empty draft this gives the cue plus one space. With "hi" it gives "<cue> hi ".
        // The trailing space leaves the cursor ready for the next word.
        _draft.value = "$cue ${_draft.value}".trim() + " "
    }

    /** Set the group's Bobby mode. */
    suspend fun setBobbyMode(mode: String) {
        val current = _thread.value
        if (mode == current.bobbyMode) return

        val updated =
            try {
                chat.setBobbyMode(household.id, current.id, mode)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Failure leaves the mode as it was.
                return
            }
        // Only the server's kind, title, mode and update time replace the current values. Other
        // thread fields are kept.
        _thread.value = current.copy(kind = updated.kind, title = updated.title, bobbyMode = updated.bobbyMode, updatedAt = updated.updatedAt)

        _accessApplied.value = true
    }

    private fun errorStateFor(e: Exception): ConversationState =
        when {
            ChatApi.routeIsMissing(e) -> ConversationState.Unavailable
            e is ApiError && e.status == 404 -> ConversationState.Absent
            else -> ConversationState.Error(householdErrorMessage(e, assistant = assistantName))
        }

    suspend fun setVisibility(visibility: String) {
        val current = _thread.value
        if (visibility == current.visibility) return
        val updated = try {
            chat.setVisibility(household.id, current.id, visibility)
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's coroutine still stops; any other failure
            // leaves the thread and the access flag unchanged.
            if (e is CancellationException) throw e
            return
        }
        // Kind, title, bobbyMode and updatedAt come from the server's reply, but visibility is the
        // requested value, not the reply's.
        _thread.value = current.copy(
            kind = updated.kind,
            title = updated.title,
            bobbyMode = updated.bobbyMode,
            updatedAt = updated.updatedAt,
            visibility = visibility,
        )
        // Set only after the server accepted a real change; an unchanged visibility returns before
        // any call.
        _accessApplied.value = true
    }

    fun adopt(updated: ChatThreadSummary) {
        _thread.value = updated
    }

    /** Reads video frames on the device with [read] from now on. */
    fun setDeviceFrameReader(read: suspend (ByteArray) -> VisionDraft) {
        deviceFrameReader = { read }
    }

    // Clearing the vision draft also drops the picture reader.
    fun setVisionDraft(value: VisionDraft?) {
        _visionDraft.value = value
        if (value == null) _visionReader.value = null
    }

    // Reads the picture again; with a previous draft, the fresh reading is merged into it when possible.
    suspend fun recheckVision(bytes: ByteArray, previous: VisionDraft?): VisionDraft {
        val (response, _) = readVisionReporting(bytes, previous)
        return previous?.rechecked(response) ?: response
    }

    // Reads the picture and returns the draft together with the provider source, if the server names one.
    suspend fun readVisionReporting(bytes: ByteArray, previous: VisionDraft?): Pair<VisionDraft, String?> {
        // The picture travels as standard Base64 text inside the request.
        val encoded = Base64.getEncoder().encodeToString(bytes)
        val obj = chat.readVision(household.id, encoded, previous?.wire())
        // A reply without a "draft" object throws here, so no draft is returned.
        val draft = visionFromWire(obj["draft"] as JsonObject)
        // A missing value, JSON null, or a number or boolean all give a null source.
        val source = (obj["provider_source"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        return draft to source
    }

    /** The send or retry last launched, so its answer can be stopped. */
    private var answering: Job? = null

    fun launchSend(): Job = (work ?: AnswerWork.scope).launch { send() }.also { answering = it }

    /** Stops following the answer to the last send; what the server already stored stays. */
    fun stopAnswer() {
        answering?.cancel()
        _answer.value = null
    }

    fun launchRetry(): Job = launchRetry { retryAnswer() }

    fun launchRetry(action: suspend () -> Unit): Job = (work ?: AnswerWork.scope).launch { action() }.also { answering = it }

    fun retrySend(failed: FailedSend): Job = launchRetry { send(failed) }
    /**
     * A reply target, staged GIF or location context alone keeps the composer non-empty, even with
     * no text.
     */
    private fun composerEmpty(): Boolean =
        _draft.value.isEmpty() && _pending.value.isEmpty() && _visionDraft.value == null && _stagedGif.value == null && _replyingTo.value == null && _locationContext.value == null

  suspend fun send(failed: FailedSend? = null) {
        val body = failed?.body ?: _draft.value.trim()
        // A retry uses only what it saved, so a retry without a location never picks up a location
        // now sitting in the composer.
        val context = if (failed == null) _locationContext.value else failed.location
        val purpose = if (failed == null) _locationPurpose.value else failed.locationPurpose
        val located = context != null && purpose != null
        // Location checks run before anything is cleared or marked as sending, so a rejected send
        // leaves the composer exactly as it was.
        if (context != null && !context.fresh()) {
          _sendProblem.value = "Location expired. Share it again before sending."
          return
        }
        if (context != null && body.isEmpty()) {
          _sendProblem.value = "Add a question before sharing your location."
          return
        }
        if (context != null && !expectsAnswer(body)) {
          _sendProblem.value = "Ask the assistant in this message to use your location."
          return
        }
        val vision = if (failed == null) _visionDraft.value else failed.vision
        val files = failed?.files ?: _pending.value
        // Files without an asset id are left out of what goes up, and also out of the retry match
        // below.
        val assets = files.mapNotNull { it.assetId }
        // Nothing is sent while a file is still uploading.
        if (files.any { it.state is PendingState.Uploading }) {
          _sendProblem.value = "A file is still going up. Send once it says Stored."
          return
        }
        // While a video is being read, the send is dropped with no problem shown.
        if (_readingVideo.value) return
        val staged = if (failed == null) _stagedGif.value else failed.embed
        val replying = if (failed == null) _replyingTo.value else failed.replying
        // Because && binds before ||, this returns when there is nothing to send, when composing
        // is not allowed, or while a send is already running.
        if (body.isEmpty() && assets.isEmpty() && vision == null && staged == null || !canCompose() || _sending.value) return
        // A retry reuses the id of the failed send it repeats, so the same client message id goes up again.
        val failedArchive = failed ?: _failedSends.value.firstOrNull {
          // Replies are matched by id only and assets by order, so a fresh send identical to an
          // earlier failed one reuses that send's id.
          it.body == body &&
            it.files.mapNotNull(PendingAttachment::assetId) == assets &&
            it.vision == vision &&
            it.embed == staged &&
            it.replying?.id == replying?.id
        }
        val clientId = failedArchive?.id ?: UUID.randomUUID().toString()
        val archived = FailedSend(
          clientId,
          body,
          files,
          vision,
          staged,
          replying,
          context,
          purpose,
          if (failed == null) _reading.value else failed.reading,
          if (failed == null) _visionReader.value else failed.visionReader,
        )
        _dictationSendRevision.value += 1
        _sending.value = true
        _retryable.value = false
        _sendProblem.value = null
        echo(
          body,
          clientId,
          echoAttachments(assets, files),
          staged,
          replying?.let { MessageQuote.of(it) },
        )
        // A retry clears the composer only when it still holds the same content, so a different
        // draft started since is kept.
        if (failed == null || (_draft.value.trim() == body && _pending.value == files && _visionDraft.value == vision && _stagedGif.value == staged && _replyingTo.value?.id == replying?.id)) {
          _draft.value = ""
          _stagedGif.value = null
          _replyingTo.value = null
          // Only sent files leave the list; the attach problem is cleared only when no files
          // remain.
          _pending.value = _pending.value.filter { it.assetId !in assets }
          _reading.value = null
          if (_pending.value.isEmpty()) _attachProblem.value = null
          _visionDraft.value = null
          _visionReader.value = null
          _locationContext.value = null
          _locationPurpose.value = null
        }
        // Read after the composer is cleared, so recover restores the composer only if the
        // revision has not changed since that point.
        val revision = draftRevision
        var accepted = false
        // Keeps the failed send for a retry and puts it back in the composer if the draft was not touched since.
        fun recover() {
          // The echo of a send that did not go through leaves the transcript; the send is listed
          // as failed instead.
          unecho(clientId)
          // Drops any older entry with this id before adding, so each client id is kept at most
          // once, at the end.
          _failedSends.value = _failedSends.value.filterNot { it.id == clientId } + archived
          if (draftRevision == revision && _draft.value.isEmpty()) {
            _draft.value = body
            _stagedGif.value = staged
            _replyingTo.value = replying
            _pending.value = files
            _visionDraft.value = vision
            _locationContext.value = context
            _locationPurpose.value = purpose
          }
          _retryable.value = true
        }
        try {
          val sent = chat.send(household.id, _thread.value.id, body, clientId = clientId, attachmentAssetIds = assets, visionDraft = vision?.wire(), embed = staged, replyTo = replying?.id)
          // Once the server returns, the message is stored; later failures while waiting or
          // catching up never restore the draft, so it is not sent twice.
          accepted = true
          _failedSends.value = _failedSends.value.filterNot { it.id == clientId }
          _sending.value = false
          _answerProblem.value = null
          // An embed sent on its own waits for no answer; the thread is only caught up.
          val waiting = !(staged != null && body.isEmpty() && assets.isEmpty() && vision == null)
            && expectsAnswer(body, replying?.let { MessageQuote.of(it) })
          if (waiting) {
            asked.record(_thread.value.id, sent.seq)
            _answer.value = AnswerInProgress()
            collect(
              locatedAsk = context?.let { LocatedAsk(messageId = sent.id, locationContext = it, purpose = purpose) },
              messageId = sent.id,
            )
          } else {
            catchUp()
          }
        } catch (cause: CancellationException) {
          _sending.value = false
          if (!accepted) recover()
          throw cause
        } catch (error: Exception) {
          _sending.value = false
          if (!accepted) {
            recover()
            _sendProblem.value = householdErrorMessage(error, assistantName)
          }
        }
  }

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
            embed = embed?.let { MessageEmbed.wire(it) },
            replyTo = quoting?.let { MessageQuote.wire(it) },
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

    // Sends a message and streams the reply. If streaming fails, it polls for the answer
    // with growing pauses until it arrives or the attempts run out.
    suspend fun collect(locatedAsk: LocatedAsk? = null, retrying: Boolean = false, messageId: String? = null) {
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
                    retrying,
                    onOpen = { catchUp() },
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

    /**
     * Fetch one attachment, by whichever means the bubble needs.
     *
     * [full] asks for the original; otherwise the server's thumbnail is tried first, with the
     * original as a fallback. A local copy of a picture sent from this device is used where held.
     *
     * Throws for pictures that cannot be loaded.
     */
    suspend fun pictureBytes(
        message: ChatMessage,
        attachment: Attachment,
        full: Boolean,
    ): ByteArray {
        val bytes = localPictures[attachment.assetId]
        // A thumbnail request is answered from the local copy with no network call.
        if (!full && bytes != null) return bytes
        // Our own pending send has only the local copy; there is no network path to fall back on.
        if (message.id.startsWith("pending-")) {
            return bytes ?: throw IOException("not sent yet")
        }
        if (full && bytes != null) {
            // The full image is best, but a fetch failure falls back to the bytes already held.
            // Cancellation still has to propagate.
            return try {
                remotePictureBytes(message, attachment, wantOriginal = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                bytes
            }
        }
        // This point is reached only when no local copy is held.
        return remotePictureBytes(message, attachment, full)
    }

    private suspend fun remotePictureBytes(
        message: ChatMessage,
        attachment: Attachment,
        wantOriginal: Boolean,
    ): ByteArray {
        // The thread id is read once, so every mint in this call uses the same thread.
        val threadId = _thread.value.id

        if (!wantOriginal) {
            val thumb = try {
                // Thumbnails are capped at 4 MiB (4 × 1,048,576 bytes).
                twice(4_194_304) {
                    chat.artefactUrl(household.id, threadId, message.id, attachment.id,
                        "thumb.webp").url
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (thumb != null) return thumb
            // No thumbnail and the original is too big for a bubble.
            if (attachment.byteSize.toLong() > 12_582_912L) {
                throw IOException("too large for a bubble")
            }
        }
        // This check applies on both paths, so nothing above 40 MiB is fetched.
        if (attachment.byteSize.toLong() > 41_943_040L) {
            throw IOException("too large to open")
        }
        // The original gets the wider cap.
        val limit = if (wantOriginal) 41_943_040 else 12_582_912
        // The cap is 40 MiB for the original, or 12 MiB when it stands in for a missing thumbnail.
        return twice(limit) {
            val minted = chat.attachmentUrl(household.id, threadId, message.id, attachment.id)
            // A mismatched id throws from inside the mint step, so it is not retried.
            require(minted.attachmentId == attachment.id)
            minted.url
        }
    }

    /**
     * Mint a URL and fetch its bytes, again once if the fetch fails. A failure to mint the URL
     * is not retried.
     */
    private suspend fun twice(limit: Int, mint: suspend () -> String): ByteArray {
        // This starting value is never thrown: every pass of the loop returns, rethrows or
        // overwrites it, so the error thrown is the second fetch failure.
        var error: Exception = IOException()
        repeat(2) {
            // A fresh URL is minted for each attempt. A mint failure sits outside the catch, so it
            // propagates at once.
            val url = mint()
            try {
                return fetchPicture(url, limit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e
            }
        }
        throw error
    }

    suspend fun gifBytes(message: ChatMessage, attachment: Attachment): ByteArray? {
        // A locally held picture is used as-is when its bytes carry the GIF signature.
        localPictures[attachment.assetId]?.let {
            // The size check keeps the four-byte read in bounds.
            if (it.size >= 4 && String(it, 0, 4, Charsets.US_ASCII) == "GIF8") return it
        }
        // GIFs are limited to 10 MiB.
        require(attachment.mimeType == "image/gif" && attachment.byteSize <= GifMedia.MAX_BYTES)
        val link = chat.attachmentUrl(household.id, _thread.value.id, message.id, attachment.id)
        // The link's own metadata is checked again; require throws if it is not a GIF or exceeds
        // the limit.
        require(link.mimeType == "image/gif" && link.byteSize <= GifMedia.MAX_BYTES)
        return GifMedia.fetch(link.url)
    }

    suspend fun refreshGeneration(): String? {
        val message = messages.lastOrNull() ?: return null
        // Only the viewer's own person-authored message at the end of the thread has a generation
        // to check or retry.
        if (message.authorPersonId != _mePersonId.value || message.author != "person") {
            _retryable.value = false
            return null
        }
        return try {
            val generation = chat.generation(household.id, _thread.value.id, message.id)
            // catchUp may add messages, so a retry is offered only if this message is still last
            // and nothing is being sent.
            catchUp()
            val latest = messages.lastOrNull()
            val canRetry = latest?.id == message.id && !_sending.value
            _retryable.value = canRetry && generation.retryable
            // The status is returned only while a retry is possible; otherwise the caller gets
            // null.
            generation.status.takeIf { canRetry }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            _retryable.value = false
            null
        }
    }

    suspend fun retryAnswer() {
        if (_retryable.value && !_sending.value) {
            _answerProblem.value = null
            collect(retrying = true)
        }
    }

    suspend fun edit(message: ChatMessage, body: String): String? {
        // The null check comes first so a message with no author id cannot match an unknown
        // viewer.
        if (_mePersonId.value == null || message.author != "person" || message.authorPersonId != _mePersonId.value) {
            return "Could not complete this action. Try again."
        }
        return try {
            // The current body goes along with the new one, and a 409 reply gets its own message
            // below.
            val edited = chat.editMessage(household.id, _thread.value.id, message.id, body, message.body)
            show(messages.map { if (it.id == edited.id) edited else it }, replacing = true)
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiError) {
            if (error.status == 409) "This message changed or is still being answered. Refresh and try again."
            else "Could not complete this action. Try again."
        } catch (_: Exception) {
            "Could not complete this action. Try again."
        }
    }

    val client: ApiClient get() = api.client

    suspend fun cardMap(
        message: ChatMessage,
        card: ChatCard,
        width: Int,
        height: Int,
        scale: Int,
    ): ByteArray =
        chat.cardMap(
            household.id,
            _thread.value.id,
            message.id,
            card.index,
            width,
            height,
            scale,
            "dark",
        )

    /**
     * Each access builds a new instance.
     */
    val threadListsApi: ThreadListsApi get() = ThreadListsApi(api.client)

    val listsApi: ListsApi get() = ListsApi(api.client)

    fun linkedListModel(): AggregateViewModel {
        val scope = HouseholdScope(
            object : ScopeStoring {
                // Scope is fixed to this household, and remember is a no-op, so nothing is
                // persisted.
                override fun scope(): Set<String>? = setOf(household.id)

                override fun remember(householdIds: Set<String>?) {}
            },
        )
        return AggregateViewModel(
            AggregateApi(api.client),
            store,
            scope,
            HouseholdDirectory(api, scope),
        )
    }

    suspend fun remove(message: ChatMessage) {
        try {
            chat.removeMessage(household.id, _thread.value.id, message.id)
            // After removal the whole list is fetched again rather than dropping the message
            // locally.
            val latest = chat.messages(household.id, _thread.value.id)
            show(latest, replacing = true)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            _actionNotice.value = "Could not complete this action. Try again."
        }
    }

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

    companion object {
        /** The id prefix of a message echoed locally until the server confirms it. */
        const val PENDING_PREFIX = "pending-"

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

    /** A message whose send failed, kept with everything needed to retry it. */
    data class FailedSend(
        val id: String,
        val body: String,
        val files: List<PendingAttachment>,
        val vision: VisionDraft?,
        val embed: MessageEmbed?,
        val replying: ChatMessage?,
        val location: LocationContext?,
        val locationPurpose: String?,
        val reading: TextInPicture.Reading?,
        val visionReader: PictureReader?,
    )
}
