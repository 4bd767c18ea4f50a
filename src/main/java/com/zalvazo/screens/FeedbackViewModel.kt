package com.zalvazo.screens

import com.zalvazo.net.ApiError
import com.zalvazo.net.FeedbackApi
import com.zalvazo.net.FeedbackDevice
import com.zalvazo.net.FeedbackKind
import com.zalvazo.net.Household
import com.zalvazo.net.NewFeedback
import com.zalvazo.photos.AttachmentUploading
import com.zalvazo.photos.BackupOutcome
import com.zalvazo.photos.BackupReport
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State behind the feedback screen: the composer, the picture-attachment strip, the
 * submit outcome, and the member's own report history.
 *
 * Pictures are uploaded as they are attached and referenced by the asset id the
 * upload returns; a report can only be sent once every attached picture is stored.
 */
internal class FeedbackViewModel(
    private val api: FeedbackApi,
    /** The member's household, when there is one. Attaching needs it. */
    val household: Household?,
    private val uploader: AttachmentUploading? = null,
    private val device: FeedbackDevice = FeedbackDevice.live(),
) {
    private val _kind = MutableStateFlow(FeedbackKind.BUG)
    val kind: StateFlow<FeedbackKind> = _kind.asStateFlow()

    private val _text = MutableStateFlow("")
    val text: StateFlow<String> = _text.asStateFlow()

    private val _send = MutableStateFlow<FeedbackSend>(FeedbackSend.Composing)
    val send: StateFlow<FeedbackSend> = _send.asStateFlow()

    private val _history = MutableStateFlow<FeedbackHistoryState>(FeedbackHistoryState.Loading)
    val history: StateFlow<FeedbackHistoryState> = _history.asStateFlow()

    private val _shots = MutableStateFlow<List<FeedbackShot>>(emptyList())
    val shots: StateFlow<List<FeedbackShot>> = _shots.asStateFlow()

    /** Set when an attachment was refused rather than attached. Cleared by the next try. */
    private val _attachProblem = MutableStateFlow<String?>(null)
    val attachProblem: StateFlow<String?> = _attachProblem.asStateFlow()

    /**
     * Generated once and kept until a report is accepted.
     */
    var clientId: String = UUID.randomUUID().toString()
        private set

    /** Attaching needs both a household and an uploader. */
    val canAttach: Boolean
        get() = household != null && uploader != null

    /**
     * Whether the button is live. It is off while a request is in flight, so a
     * second tap cannot queue a second copy of the same report.
     *
     * Every attached picture must be stored first.
     */
    val canSend: Boolean
        get() = _text.value.isNotBlank() &&
            _send.value != FeedbackSend.Sending &&
            _shots.value.all { it.state is FeedbackShot.State.Stored }

    val bodyLabel: String
        get() = if (_kind.value == FeedbackKind.BUG) "What went wrong?" else "What would you like?"

    val bodyHint: String
        get() =
            if (_kind.value == FeedbackKind.BUG) {
                "What you did, what you expected, and what happened instead."
            } else {
                "What you would like the app to do, and what it would help you with."
            }

    fun setKind(value: FeedbackKind) {
        _kind.value = value
    }

    /**
     * Clearing the field to empty keeps Sent; only non-empty text returns the screen to Composing.
     */
    fun setText(value: String) {
        _text.value = value
        // A "sent" state that survives a fresh draft would read as if the new words had been sent.
        if (_send.value == FeedbackSend.Sent && value.isNotEmpty()) {
            _send.value = FeedbackSend.Composing
        }
    }

    /** Loads the member's report history; a failure shows an error state instead. */
    suspend fun load() {
        // Set first so a reload shows Loading rather than the previous list while the request
        // runs.
        _history.value = FeedbackHistoryState.Loading
        _history.value =
            try {
                val reports = api.history()
                if (reports.isEmpty()) FeedbackHistoryState.Empty else FeedbackHistoryState.Populated(reports)
            } catch (problem: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine ends instead of leaving the
                // error state behind.
                throw problem
            } catch (_: Exception) {
                FeedbackHistoryState.Error("Your reports could not be loaded.")
            }
    }

    /**
     * Adds a picture to the strip as uploading, uploads it, and then settles it
     * into stored or failed from the upload's outcome.
     *
     * A shot that could not be stored stays on the strip as failed.
     */
    suspend fun attach(bytes: ByteArray, filename: String, mimeType: String) {
        // Without an uploader or a household this does nothing and sets no attachProblem.
        val uploader = this.uploader ?: return
        val household = this.household ?: return
        _attachProblem.value = null
        // The cap counts every shot on the strip, uploading and failed ones included, so a failed
        // picture holds a slot until it is removed.
        if (_shots.value.size >= 4) {
            _attachProblem.value = "Up to four pictures per report."
            return
        }
        val shot = FeedbackShot(
            id = UUID.randomUUID().toString(),
            filename = filename,
            state = FeedbackShot.State.Uploading,
        )
        // The shot is on the strip as Uploading before the call, which keeps canSend false until
        // it settles.
        _shots.value = _shots.value + shot
        val report = uploader.upload(bytes, filename, mimeType, household.id)
        // Re-read: Remove may have taken the shot while its request was on the wire.
        _shots.value = _shots.value.map {
            // If remove took the shot meanwhile, no entry matches and the outcome is dropped
            // rather than re-added.
            if (it.id != shot.id) {
                it
            } else {
                it.copy(state = settle(report))
            }
        }
    }

    /** Drops a picture from the strip and clears any attachment problem. */
    fun remove(id: String) {
        _shots.value = _shots.value.filterNot { it.id == id }
        _attachProblem.value = null
    }

    suspend fun submit() {
        // Checked again here so a direct call cannot send a blank draft, a second copy while
        // Sending, or unstored pictures.
        if (!canSend) return
        _send.value = FeedbackSend.Sending
        // canSend required every shot to be Stored, so the asset ids cover the whole strip.
        val request = NewFeedback(
            kind = _kind.value.wire,
            body = _text.value.trim(),
            clientId = clientId,
            householdId = household?.id,
            attachments = _shots.value.mapNotNull { it.assetId },
            appVersion = device.appVersion,
            build = device.build,
            platform = device.platform,
            osVersion = device.osVersion,
            deviceModel = device.deviceModel,
            locale = device.locale,
            timezone = device.timezone,
            screen = "settings",
        )
        try {
            val accepted = api.send(request)
            // Put at the top without another round trip, so the member can see their word landed.
            val current = (_history.value as? FeedbackHistoryState.Populated)?.reports.orEmpty()
            // The accepted report goes first and any entry with the same id is dropped, so it is
            // never listed twice.
            val withoutDuplicate = listOf(accepted) + current.filterNot { it.id == accepted.id }
            _history.value = FeedbackHistoryState.Populated(withoutDuplicate)
            _shots.value = emptyList()
            // A new id is drawn only after the server accepts. A failed send keeps the old one, so
            // a retry goes out under the same client id.
            clientId = UUID.randomUUID().toString()
            _send.value = FeedbackSend.Sent
            // Written straight to the flow rather than through setText, so the Sent state set just
            // above is kept.
            _text.value = ""
        } catch (problem: CancellationException) {
            // As in load, cancellation must propagate rather than become a Failed state.
            throw problem
        } catch (problem: Exception) {
            // The member's text and the client id for the retry are both still held.
            _send.value = FeedbackSend.Failed(failure(problem))
        }
    }

    companion object {
        /**
         * The state a picture settles into once its upload call has answered.
         *
         * A duplicate counts as stored when the server returns the asset id it
         * already held; without an id the picture is failed.
         */
        fun settle(report: BackupReport): FeedbackShot.State =
            when (val outcome = report.outcome) {
                is BackupOutcome.Stored -> FeedbackShot.State.Stored(outcome.assetId)
                is BackupOutcome.AlreadyHeld -> outcome.assetId
                    ?.let { FeedbackShot.State.Stored(it) }
                    ?: FeedbackShot.State.Failed
                else -> FeedbackShot.State.Failed
            }

        /** A member reads "wait", not a status code, when they have been rate limited. */
        fun failure(error: Throwable): String =
            if (error is ApiError && error.status == 429) {
                "You have sent a lot of reports this hour. Try again later."
            } else {
                "This did not send. Your words are still here, so you can try again."
            }
    }
}
