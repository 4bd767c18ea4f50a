package com.zalvazo.screens

import com.zalvazo.location.LocatedAsk
import com.zalvazo.location.LocationContext
import com.zalvazo.net.AnswerInProgress
import com.zalvazo.net.AnswersAskedRecording
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.MessageEmbed
import com.zalvazo.net.MessageQuote
import com.zalvazo.net.householdErrorMessage
import com.zalvazo.photos.TextInPicture
import com.zalvazo.vision.PictureReader
import com.zalvazo.vision.VisionDraft
import com.zalvazo.vision.wire
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class ConversationViewModel(
  private val household: Household,
  private val chat: ChatApi,
  private val asked: AnswersAskedRecording,
) {
  private val _thread = MutableStateFlow(ChatThreadSummary(id = "", title = "", pinned = false, provider = "openai", model = "gpt-5.4-mini", reasoningEffort = "medium", mode = "ask", connectorIds = emptyList(), updatedAt = 0, lastMessagePreview = null))
  private val _draft = MutableStateFlow("")
  private var draftRevision = 0
  private val _dictationSendRevision = MutableStateFlow(0L)
  private val _pending = MutableStateFlow(emptyList<PendingAttachment>())
  private val _attachProblem = MutableStateFlow<String?>(null)
  private val _visionDraft = MutableStateFlow<VisionDraft?>(null)
  private val _visionReader = MutableStateFlow<PictureReader?>(null)
  private val _reading = MutableStateFlow<TextInPicture.Reading?>(null)
  private val _readingVideo = MutableStateFlow(false)
  private val _replyingTo = MutableStateFlow<ChatMessage?>(null)
  private val _stagedGif = MutableStateFlow<MessageEmbed?>(null)
  private val _locationContext = MutableStateFlow<LocationContext?>(null)
  private val _locationPurpose = MutableStateFlow<String?>(null)
  private val _sending = MutableStateFlow(false)
  private val _answer = MutableStateFlow<AnswerInProgress?>(null)
  private val _answerProblem = MutableStateFlow<String?>(null)
  private val _retryable = MutableStateFlow(false)
  private val _sendProblem = MutableStateFlow<String?>(null)
  // Sends that failed, kept so they can be tried again without anything re-entered.
  private val _failedSends = MutableStateFlow(emptyList<FailedSend>())

  suspend fun send(failed: FailedSend? = null) {
        val body = failed?.body ?: _draft.value.trim()
        // A retry uses only what it saved, so a retry without a location never picks up a location
        // now sitting in the composer.
        val context = if (failed == null) _locationContext.value else failed.location
        val actionId = if (failed == null) _locationPurpose.value else failed.locationPurpose
        val located = context != null && actionId != null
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
          actionId,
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
            _locationPurpose.value = actionId
          }
          _retryable.value = true
        }
        try {
          val sent = chat.send(household.id, _thread.value.id, body, clientMessageId = clientId, attachments = assets, vision = vision?.wire(), embed = staged, quotedMessageId = replying?.id)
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
              pending = context?.let { LocatedAsk(clientMessageId = sent.id, context = it, hasLocation = located, locationPurpose = actionId) },
              archiveMessageId = sent.id,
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
            _sendProblem.value = error.householdErrorMessage(assistantName)
          }
        }
  }
}
