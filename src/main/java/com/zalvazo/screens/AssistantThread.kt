package com.zalvazo.screens

import com.zalvazo.net.ChatThreadSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * How the assistant entry point picks the household's thread: the remembered binding if it is
 * still among the threads, otherwise the "General" thread, otherwise the first thread.
 */
object AssistantThread {
    /** Title of the household's common thread. */
    const val GENERAL_TITLE = "General"

    /** @param threads the household's threads. */
    fun pick(
        threads: List<ChatThreadSummary>,
        bound: String? = null,
    ): ChatThreadSummary? {
        // A binding no longer among the threads yields to the fallback below rather than
        // failing the open.
        bound?.let { id -> threads.firstOrNull { it.id == id }?.let { return it } }
        // Case-insensitive match, so "general" also counts. With no such thread the first one
        // wins. An empty list yields null, which becomes NoThread.
        return threads.firstOrNull { it.title.equals(GENERAL_TITLE, ignoreCase = true) }
            ?: threads.firstOrNull()
    }

    /** What opening the assistant entry point did. */
    sealed interface Outcome {
        /**
         * Land in [thread]. [among] is the threads it was picked from. [staleBinding] means a
         * remembered binding was given but a different thread was opened.
         */
        data class Open(
            val thread: ChatThreadSummary,
            val among: List<ChatThreadSummary> = listOf(thread),
            val staleBinding: Boolean = false,
        ) : Outcome

        /** There was no thread to open. */
        data object NoThread : Outcome

        /** Reading the threads failed. */
        data object Failed : Outcome
    }

    /**
     * Open the assistant entry point: reads the remembered binding alongside the thread list
     * and decides which thread to open.
     */
    suspend fun outcome(
        bound: (suspend () -> String?)? = null,
        read: suspend () -> List<ChatThreadSummary>,
    ): Outcome =
        coroutineScope {
            // The binding is read concurrently with the thread list.
            val boundDeferred = async { readBinding(bound) }
            try {
                val threads = read()
                // Awaited only after the list succeeds. readBinding swallows its own errors, so
                // this throws only on cancellation.
                val boundId = boundDeferred.await()
                pick(threads, boundId)
                    ?.let {
                        // staleBinding is true only when a binding id was read and a different
                        // thread won. No binding, or an unreadable one, never counts as stale.
                        Outcome.Open(
                            it,
                            among = threads,
                            staleBinding = boundId != null && it.id != boundId,
                        )
                    } ?: Outcome.NoThread
            } catch (e: CancellationException) {
                // Rethrow cancellation so a cancelled caller is not reported as a failed read.
                throw e
            } catch (e: Exception) {
                // Cancel the pending binding read, otherwise coroutineScope would wait for it
                // before returning Failed.
                boundDeferred.cancel()
                Outcome.Failed
            }
        }

    /**
     * Best-effort: a binding that cannot be read just means no binding, and must never fail
     * the open.
     */
    private suspend fun readBinding(bound: (suspend () -> String?)?): String? =
        if (bound == null) {
            null
        } else {
            try {
                bound()
            } catch (e: CancellationException) {
                // Rethrow so the cancel from outcome stops the read instead of yielding null.
                throw e
            } catch (e: Exception) {
                null
            }
        }

    /**
     * The footer line for whether the thread was kept for next time, or null when there is
     * nothing to say.
     */
    fun keptLine(kept: AssistantEntryModel.Kept): String? =
        when (kept) {
            AssistantEntryModel.Kept.REMEMBERED -> "Opens here next time, for everyone in this home."
            AssistantEntryModel.Kept.NOT_REMEMBERED -> "Could not keep this thread for next time. You are still in it."
            AssistantEntryModel.Kept.NONE -> null
        }
}
