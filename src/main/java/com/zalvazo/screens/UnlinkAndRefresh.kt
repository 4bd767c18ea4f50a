/*
 * Removes one list from the current thread and then reloads the linked lists, using the same busy
 * flag and failure note handling as refreshThreadLists.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.ThreadListPage
import com.zalvazo.net.ThreadListsApi
import java.util.concurrent.CancellationException

/** Unlinks one list and reloads. */
internal suspend fun unlinkAndRefresh(
    api: ThreadListsApi,
    household: Household,
    listId: String,
    thread: State<ChatThreadSummary>,
    page: MutableState<ThreadListPage?>,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    busy.value = true
    try {
        // Unlink runs first so the reload shows the removal; if it throws, the reload is skipped
        // and only the note changes.
        api.unlink(household.id, thread.value.id, listId)
        refreshLists(api, household, thread, page)
        note.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        note.value = "Could not update the linked lists. Try again."
    } finally {
        busy.value = false
    }
}
