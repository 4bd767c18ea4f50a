package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Fields without a default must be present in the JSON, or decoding fails. Each element of members
 * is decoded with ThreadMemberSerializer.
 */
@Serializable
data class ChatThreadSummary(
    val id: String,
    val kind: String,
    val title: String? = null,
    val bobbyMode: String,
    val createdAt: String,
    val updatedAt: String,
    val unread: Int,
    val lastSeq: Int,
    val visibility: String? = null,
    val members: List<@Serializable(with = ThreadMemberSerializer::class) ThreadMember>? = null,
    val lastMessage: ChatLastMessage? = null,
    val categoryId: String? = null,
    val canManage: Boolean = false,
    val parentThreadId: String? = null,
    val starterMessageId: String? = null,
) {
    /** A subthread is a thread with a parent. */
    val isSubthread: Boolean get() = parentThreadId != null

    /**
     * Visibility is not taken from the thread: it comes only from the caller and stays null when
     * omitted. lastSeq is always zero here.
     */
    companion object {
        /** Build a summary from a full thread, with no unread messages and no members or last message. */
        fun made(thread: ChatThread, visibility: String? = null) = ChatThreadSummary(
            id = thread.id, kind = thread.kind, title = thread.title, bobbyMode = thread.bobbyMode,
            createdAt = thread.createdAt, updatedAt = thread.updatedAt, unread = 0, lastSeq = 0,
            visibility = visibility, categoryId = thread.categoryId, canManage = thread.canManage,
            parentThreadId = thread.parentThreadId, starterMessageId = thread.starterMessageId,
        )
    }
}
