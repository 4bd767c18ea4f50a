/*
 * Links an existing list to the current thread and shows the returned page, setting busy around
 * the call and a retry note on failure.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.ThreadLinkedList
import com.zalvazo.net.ThreadListPage
import com.zalvazo.net.ThreadListsApi

import java.util.concurrent.CancellationException

internal suspend fun linkThreadList(
    api: ThreadListsApi,
    home: Household,
    list: ThreadLinkedList,
    busy: MutableState<Boolean>,
    thread: State<ChatThreadSummary>,
    page: MutableState<ThreadListPage>,
    note: MutableState<String?>,
    created: MutableState<String?>,
) {
    busy.value = true
    try {
        page.value = api.link(home.id, thread.value.id, list.id)
        note.value = null
        // Linking the list left over from a failed create completes that create, so its held id is
        // dropped.
        if (created.value == list.id) created.value = null
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        note.value = "Could not update the linked lists. Try again."
    } finally {
        busy.value = false
    }
}
