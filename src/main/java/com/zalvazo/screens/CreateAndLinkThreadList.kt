/*
 * Creates a household list from the trimmed title and links it to the current thread, keeping the
 * new list's id in created across attempts so a retry after a failed link reuses it instead of
 * creating again. The busy flag brackets the work, success clears the title and note, and failure
 * picks its message by whether an id is still held.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.ThreadListPage
import com.zalvazo.net.ThreadListsApi

import java.util.concurrent.CancellationException

internal suspend fun createAndLinkThreadList(
    api: ThreadListsApi,
    home: Household,
    busy: MutableState<Boolean>,
    created: MutableState<String?>,
    title: MutableState<String>,
    thread: State<ChatThreadSummary>,
    page: MutableState<ThreadListPage>,
    note: MutableState<String?>,
) {
    busy.value = true
    try {
        val listId = created.value ?: api.create(home.id, title.value.trim()).also {
            // Remember the list so a failed link never creates a second one on retry.
            created.value = it
        }
        // The link call returns the updated page, which replaces the one shown.
        page.value = api.link(home.id, thread.value.id, listId)
        created.value = null
        title.value = ""
        note.value = null
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // A non-null created here means a list exists but its link failed.
        note.value = if (created.value != null) {
            "The list was created in your home, but could not be linked. Select it below to try again."
        } else {
            "Could not update the linked lists. Try again."
        }
        // Reload the lists so a just-created list shows up; failures here are ignored.
        runCatching { refresh(api, home, thread, page) }
    } finally {
        busy.value = false
    }
}
