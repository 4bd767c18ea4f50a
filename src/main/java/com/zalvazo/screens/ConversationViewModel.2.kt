package com.zalvazo.screens

import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.MessageEmbed
import com.zalvazo.net.SubthreadCard
import com.zalvazo.net.SubthreadRow
import com.zalvazo.photos.AttachmentUploading
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConversationViewModel(
    thread: ChatThreadSummary,
    private val household: Household,
    private val chat: ChatApi,
    /** Null where there is no photo store to upload to. */
    private val uploader: AttachmentUploading?,
) {

    /**
     * The thread this screen shows. A subthread is a normal
     * [ChatThreadSummary] with [ChatThreadSummary.parentThreadId] set.
     */
    private val _thread = MutableStateFlow(thread)

    val thread: StateFlow<ChatThreadSummary> = _thread.asStateFlow()

    /** A subthread the user chose to open. */
    private val _openThread = MutableStateFlow<ChatThreadSummary?>(null)

    private val _subthreads = MutableStateFlow<List<SubthreadRow>>(emptyList())
    val subthreads: StateFlow<List<SubthreadRow>> = _subthreads.asStateFlow()

    private val _subthreadsFailed = MutableStateFlow(false)

    private val _subthreadsLoaded = MutableStateFlow(false)
    val subthreadsLoaded: StateFlow<Boolean> = _subthreadsLoaded.asStateFlow()

    /**
     * The message a subthread branched from — `null` for a top-level thread,
     * and while it has not been resolved.
     */
    private val _starter = MutableStateFlow<ChatMessage?>(null)
    val starter: StateFlow<ChatMessage?> = _starter.asStateFlow()

    /** The subthread names a starter message that could not be resolved. */
    private val _starterGone = MutableStateFlow(false)
    val starterGone: StateFlow<Boolean> = _starterGone.asStateFlow()

    /**
     * The title of a subthread's PARENT thread. Resolved client-side from the
     * thread list rather than carried in the payload.
     */
    private val _parentTitle = MutableStateFlow<String?>(null)
    val parentTitle: StateFlow<String?> = _parentTitle.asStateFlow()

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

    /** The GIF staged in the composer, if any. */
    val stagedGif: StateFlow<MessageEmbed?>

    val sendProblem: StateFlow<String?>

    /** The attachments staged in the composer. */
    val pending: StateFlow<List<PendingAttachment>>

    private val _attachProblem = MutableStateFlow<String?>(null)
    val attachProblem: StateFlow<String?> = _attachProblem.asStateFlow()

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

}
