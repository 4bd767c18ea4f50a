/*
 * Wraps one composable column block of the thread lists screen as a function object, holding the
 * screen state it reads or changes and forwarding all of it to threadListsScreenLambda16.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.ThreadLinkedList
import com.zalvazo.net.ThreadListPage
import com.zalvazo.net.ThreadListsApi
import kotlinx.coroutines.CoroutineScope

/**
 * Takes page as a plain value, so the block works with the page captured when it was built.
 */
internal class ThreadListsScreenLambda16(
    private val busy: MutableState<Boolean>,
    private val list: ThreadLinkedList,
    private val page: ThreadListPage,
    private val scope: CoroutineScope,
    private val api: ThreadListsApi,
    private val household: Household,
    private val thread: State<ChatThreadSummary>,
    private val note: MutableState<String?>,
    private val showDialog: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val index: MutableState<Int>,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    override fun invoke(p1: ColumnScope, p2: Composer?, p3: Int) {
        // Passes every captured field first, then the column scope, composer and integer argument.
        threadListsScreenLambda16(busy, list, page, scope, api, household, thread, note, showDialog, draft, index, p1, p2, p3)
    }
}
