package com.zalvazo.screens

import com.zalvazo.net.ApiClient
import com.zalvazo.net.AssistantSubject
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.SubjectThreadsApi

/**
 * The assistant doors the Assistant entry can open onto, passed in rather
 * than reached as globals:
 *
 *  • general: every thread in the household, read through the chat API.
 *  • in-character: one named character of the home. When a subject is given,
 *    its remembered thread is read and bound through the subject threads API.
 */
class AssistantDoor(
    val threads: suspend () -> List<ChatThreadSummary>,
    val binding: SubjectBinding?,
) {
    /** The named object × remembered-thread binding. */
    class SubjectBinding(
        val read: suspend () -> String?,
        val write: suspend (String?) -> Unit,
    )

    companion object {
        fun live(
            household: Household,
            subject: AssistantSubject?,
            client: ApiClient,
        ): AssistantDoor {
            // Each API is built once per door and captured by the lambdas below, so every call
            // through this door reuses them.
            val chat = ChatApi(client)
            val named = SubjectThreadsApi(client)
            // With no subject the binding is null, so this door never reads or writes a remembered
            // thread.
            return AssistantDoor(
                threads = { chat.threads(household.id) },
                binding = subject?.let { who ->
                    SubjectBinding(
                        read = { named.thread(household.id, who) },
                        write = { id -> named.bind(household.id, who, id) },
                    )
                },
            )
        }
    }
}
