package com.zalvazo.screens

import com.zalvazo.media.GiphyClient
import com.zalvazo.net.Attachment
import com.zalvazo.net.Household
import com.zalvazo.net.MessageEmbed
import com.zalvazo.photos.AttachmentUploading
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

class ConversationViewModel(
    client: ConversationSource,
    private val household: Household,
    private val backups: BackupRepository? = null,
    private val uploader: AttachmentUploading? = null,
    /** Reads a clip's opening frame, or null where it cannot. */
    private val videoThumbs: ((ByteArray) -> ByteArray?)? = null,
) {

    private val stream: Flow<List<Message>> = MutableStateFlow(emptyList())

    private val _draft = MutableStateFlow("")

    private val _query = MutableStateFlow("")

    private val _mePersonId = MutableStateFlow("")

    private val _pending = MutableStateFlow<List<PendingAttachment>>(emptyList())

    /** Why the last attach or GIF could not be staged, or null. */
    private val _attachProblem = MutableStateFlow<String?>(null)

    private val held = mutableMapOf<String, PickedFile>()

    /** Reads the thumbnail and the picture to send for a picked file, off the main thread. */
    var depict: suspend (PickedFile) -> Depiction = { video ->
        withContext(Dispatchers.IO) {
            // Only files within PICTURE_LIMIT_BYTES get a picture to send. Larger ones get none.
            Depiction(
                thumbnail = videoThumbs?.invoke(video.bytes),
                sent = if (video.bytes.size <= PICTURE_LIMIT_BYTES) video.thumbnail else null,
            )
        }
    }

    /** Pictures picked for sending, by pending id, until their upload has stored. */
    private val sentPictures = mutableMapOf<String, ByteArray>()

    /** Pictures sent from this device, by asset id, bounded to the newest 20. */
    private val localPictures = LinkedHashMap<String, ByteArray>()

    val state: StateFlow<ConversationState> = combineInline(
        stream,
        _draft,
        _query,
        _pending,
        _attachProblem,
    ) { msgs, draft, query, pending, attachProblem ->
        ConversationState(
            loading = false,
            messages = merge(msgs, echoAttachments(pending.mapNotNull { it.assetId }, pending)),
            draft = draft,
            matches = find(msgs, query),
            pendingAttachments = pending,
            attachProblem = attachProblem,
        )
    }.stateIn(scope, SharingStarted.Eagerly, ConversationState())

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

    /** A GIF chosen from search, staged in the compose strip. */
    private val _stagedGif = MutableStateFlow<MessageEmbed?>(null)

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
                position = index,
                // Sent by the person using this device.
                _mePersonId.value,
                kind = when {
                    file.mimeType.startsWith("image/") -> "image"
                    file.mimeType.isVideo() -> "video"
                    else -> "document"
                },
                mimeType = file.mimeType,
                byteSize = file.byteSize,
                createdAt = "",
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

            if (file.mimeType.isVideo()) {
                readVideo(file.bytes)
            }
        }
    }
}
