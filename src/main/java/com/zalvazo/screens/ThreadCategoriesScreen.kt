/*
 * Shows chat threads grouped into collapsible category sections, using the category page that the
 * API returns for the current home. Until that page loads, the threads appear as a flat list.
 * Threads with no category, or with a category the page does not list, go into a final
 * Uncategorized section. A move dialog reassigns threads that can be managed. Each move shares one
 * busy flag, reloads the page and then calls onRefresh.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.ThreadCategoriesApi
import com.zalvazo.net.ThreadCategoryPage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ThreadCategorySections(
    api: ThreadCategoriesApi,
    home: String,
    threads: List<ChatThreadSummary>,
    onRefresh: suspend () -> Unit,
    row: @Composable (ChatThreadSummary) -> Unit
) {
    // All of this state is keyed on home, so switching homes clears the page, note, collapsed
    // sections and dialog.
    val page = remember(home) { mutableStateOf<ThreadCategoryPage?>(null) }
    val note = remember(home) { mutableStateOf<String?>(null) }
    // Ids in this set are the sections whose rows are hidden, so every section starts open.
    val expanded = remember(home) { mutableStateOf<Set<String>>(emptySet()) }
    val moving = remember(home) { mutableStateOf<ChatThreadSummary?>(null) }
    val busy = remember(home) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    suspend fun reload() { page.value = api.page(home) }
    // Runs the action, then reloads, then calls onRefresh; a failure at any step sets the note,
    // and busy is cleared either way.
    suspend fun mutate(action: suspend () -> Unit) {
        busy.value = true
        try {
            action()
            reload()
            onRefresh()
            note.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            note.value = "Could not update thread categories. Try again."
        } finally {
            busy.value = false
        }
    }
    // If this fails, the page stays null and the flat list keeps showing.
    LaunchedEffect(home) {
        try {
            reload()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            note.value = "Could not update thread categories. Try again."
        }
    }
    note.value?.let { Text(it) }
    val current = page.value ?: run {
        threads.forEach { row(it) }
        return
    }
    // Categories are ordered by sortOrder, with name breaking ties.
    val categories = current.categories.sortedWith(compareBy({ it.sortOrder }, { it.name }))
    // The empty id stands for Uncategorized; a move sends it as null.
    val sections = categories.map { it.id to it.name } + listOf("" to "Uncategorized")
    sections.forEach { (categoryId, title) ->
        val grouped = threads.filter { thread ->
            val assigned = thread.categoryId
            // A thread whose categoryId is not among the page's category ids gets "" here and so
            // appears under Uncategorized.
            val effective = if (assigned != null && assigned !in current.categories.map { it.id }) "" else assigned ?: ""
            effective == categoryId
        }
        TextButton(onClick = {
            expanded.value = if (categoryId in expanded.value) expanded.value - categoryId else expanded.value + categoryId
        }) { Text((if (categoryId in expanded.value) "▸ " else "▾ ") + title + " (" + grouped.size + ")") }
        if (categoryId !in expanded.value) grouped.forEach { thread ->
            row(thread)
            if (thread.canManage) TextButton(onClick = { moving.value = thread }, enabled = !busy.value) { Text("Move…") }
        }
    }
    // Dismissing is ignored while a move is running. The dialog closes only after a successful
    // move, so a failed move leaves it open.
    moving.value?.let { thread ->
        AlertDialog(onDismissRequest = { if (!busy.value) moving.value = null },
            title = { Text("Move thread") },
            text = { Column { sections.forEach { (categoryId, title) -> TextButton(onClick = { scope.launch { mutate { api.move(home, thread.id, categoryId.ifEmpty { null }); moving.value = null } } }, enabled = !busy.value) { Text(title) } } } },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { moving.value = null }, enabled = !busy.value) { Text("Cancel") } })
    }
}
