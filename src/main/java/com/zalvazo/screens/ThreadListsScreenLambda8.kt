/*
 * Wraps the composable body of the thread lists screen as a function object taking a composer and
 * an integer, capturing the page, selection, dialog, draft and index states together with both
 * APIs, then delegating to threadListsScreenLambda8.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.ListsApi
import com.zalvazo.net.ThreadLinkedList
import com.zalvazo.net.ThreadListPage
import com.zalvazo.net.ThreadListsApi
import kotlinx.coroutines.CoroutineScope

/**
 * Both view models are nullable, and selected holds a nullable linked list rather than one fixed
 * list.
 */
internal class ThreadListsScreenLambda8(
    private val page: MutableState<ThreadListPage?>,
    private val aggregateModel: AggregateViewModel?,
    private val household: Household,
    private val conversationModel: ConversationViewModel?,
    private val listsApi: ListsApi,
    private val onDone: () -> Unit,
    private val scope: CoroutineScope,
    private val selected: MutableState<ThreadLinkedList?>,
    private val threadListsApi: ThreadListsApi,
    private val thread: State<ChatThreadSummary>,
    private val note: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val showDialog: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val index: MutableState<Int>,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Order must match the delegate's parameters, since several neighbours share types such as
        // MutableState<Boolean>.
        threadListsScreenLambda8(page, aggregateModel, household, conversationModel, listsApi, onDone, scope, selected, threadListsApi, thread, note, busy, showDialog, draft, index, p1, p2)
    }
}
