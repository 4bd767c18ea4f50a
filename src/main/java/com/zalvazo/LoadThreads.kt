/*
 * Returns a household's chat thread summaries directly from the chat API.
 */
package com.zalvazo

import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatThreadSummary

private suspend fun loadThreads(chat: ChatApi, householdId: String): List<ChatThreadSummary> =
    chat.threads(householdId)
