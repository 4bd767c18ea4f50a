package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.photos.TextInPicture
import com.zalvazo.photos.VideoReading
import com.zalvazo.vision.PictureReader
import com.zalvazo.vision.VisionDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConversationViewModel(
    private val store: ActiveHouseholdStore,
    /**
     * Turns a video into the frames that are read from it. It is suspend because
     * getting the frames can wait on the platform.
     */
    var videoFrames: suspend (ByteArray) -> List<ByteArray> = { emptyList() },
    /** Supplies the reader that describes a still frame on the device. */
    var deviceFrameReader: suspend () -> suspend (ByteArray) -> VisionDraft = { { VisionDraft() } },
) {
    /** Which reader described the current picture. */
    private val _visionReader = MutableStateFlow<PictureReader?>(null)
    val visionReader: StateFlow<PictureReader?> = _visionReader.asStateFlow()

    private val _readingVideo = MutableStateFlow(false)
    val readingVideo: StateFlow<Boolean> = _readingVideo.asStateFlow()

    private val _reading = MutableStateFlow<TextInPicture.Reading?>(null)
    val reading: StateFlow<TextInPicture.Reading?> = _reading.asStateFlow()

    /**
     * Reads a video's frames into a single vision draft. Nothing happens when a
     * draft already exists, a video is already being read, or the bytes are a GIF.
     */
    suspend fun readVideo(bytes: ByteArray) {
        if (_visionDraft.value != null || _readingVideo.value) return
        // A GIF is not read as a video.
        if (bytes.isGif()) return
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
        if (picture.isGif()) {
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
        get() = store.rememberedAssistantName()

    /** Counts the user's edits to the draft. */
    private var draftRevision = 0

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

    /** The state this screen owns. */
    private val _state = MutableStateFlow<ConversationState>(ConversationState.Loading)
}
