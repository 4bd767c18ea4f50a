/*
 * Reloads a thread's linked lists while toggling a shared busy flag, and reports any failure
 * through a note state instead of throwing.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.ThreadListPage
import com.zalvazo.net.ThreadListsApi
import java.util.concurrent.CancellationException

/** Reloads the linked lists, with its own progress flag and a note on failure. */
internal suspend fun refreshThreadLists(
    api: ThreadListsApi,
    household: Household,
    thread: State<ChatThreadSummary>,
    page: MutableState<ThreadListPage?>,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    // Set before the request so anything watching busy shows progress for the whole reload.
    busy.value = true
    try {
        refreshLists(api, household, thread, page)
        note.value = null
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being shown as a failure
        // note.
        throw e
    } catch (e: Exception) {
        note.value = "Could not update the linked lists. Try again."
    } finally {
        busy.value = false
    }
}
