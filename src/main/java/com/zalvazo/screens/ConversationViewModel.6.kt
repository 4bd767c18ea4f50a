package com.zalvazo.screens

import com.zalvazo.location.LocationContext
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.MessageEmbed
import com.zalvazo.vision.PictureReader
import com.zalvazo.vision.VisionDraft
import com.zalvazo.vision.visionFromWire
import com.zalvazo.vision.wire
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ConversationViewModel(
    private val household: Household,
    private val chat: ChatApi,
    private val work: CoroutineScope?,
    initialThread: ChatThreadSummary,
) {
    private val _thread = MutableStateFlow(initialThread)
    private val _accessApplied = MutableStateFlow(false)

    private val _locationContext = MutableStateFlow<LocationContext?>(null)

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
    private val _draft = MutableStateFlow("")
    private val draft: StateFlow<String> = _draft
    private val _replyingTo = MutableStateFlow<ChatMessage?>(null)
    private val _stagedGif = MutableStateFlow<MessageEmbed?>(null)
    private val _pending = MutableStateFlow<List<PendingAttachment>>(emptyList())
    private val _visionReader = MutableStateFlow<PictureReader?>(null)
    private val _visionDraft = MutableStateFlow<VisionDraft?>(null)
    val visionDraft: StateFlow<VisionDraft?> = _visionDraft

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

    fun launchSend(): Job = (work ?: AnswerWork.scope).launch { send() }

    fun launchRetry(): Job = (work ?: AnswerWork.scope).launch { retryAnswer() }
    val failedSends: StateFlow<List<FailedSend>> = MutableStateFlow(emptyList())

    fun retrySend(failed: FailedSend): Job = (work ?: AnswerWork.scope).launch { send(failed) }
    /**
     * A reply target, staged GIF or location context alone keeps the composer non-empty, even with
     * no text.
     */
    private fun composerEmpty(): Boolean =
        _draft.value.isEmpty() && _pending.value.isEmpty() && _visionDraft.value == null && _stagedGif.value == null && _replyingTo.value == null && _locationContext.value == null
}
