/*
 * Packages a no-argument callback for the thread lists screen that carries the state for acting on
 * one linked list and delegates to threadListsScreenLambda17.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.ThreadLinkedList
import com.zalvazo.net.ThreadListPage
import com.zalvazo.net.ThreadListsApi
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the content block, it holds page as mutable state, so the delegate can replace the loaded
 * page.
 */
internal class ThreadListsScreenLambda17(
    private val scope: CoroutineScope,
    private val api: ThreadListsApi,
    private val household: Household,
    private val list: ThreadLinkedList,
    private val busy: MutableState<Boolean>,
    private val thread: State<ChatThreadSummary>,
    private val page: MutableState<ThreadListPage?>,
    private val note: MutableState<String?>,
    private val showDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        threadListsScreenLambda17(scope, api, household, list, busy, thread, page, note, showDialog)
    }
}
