package com.zalvazo.net

import kotlinx.serialization.Serializable

/// A discussion subthread row. Carries the starter message plus roll-up
/// counts for the thread card.
@Serializable
data class SubthreadRow(
    val id: String,
    val kind: String,
    val title: String? = null,
    val bobbyMode: String,
    val createdAt: String,
    val updatedAt: String,
    val visibility: String? = null,
    val members: List<@Serializable(with = ThreadMemberSerializer::class) ThreadMember>? = null,
    val canManage: Boolean = false,
    val parentThreadId: String? = null,
    val starterMessageId: String? = null,
    val messageCount: Int,
    val unread: Int,
    val lastSeq: Int,
    val lastActivityAt: String,
    val starter: ChatMessage? = null,
) {
    /// Projected to the thread-summary shape.
    val summary: ChatThreadSummary
        get() = ChatThreadSummary(
            id = id, kind = kind, title = title, bobbyMode = bobbyMode,
            createdAt = createdAt, updatedAt = updatedAt, unread = unread,
            lastSeq = lastSeq, visibility = visibility, members = members,
            canManage = canManage, parentThreadId = parentThreadId,
            starterMessageId = starterMessageId,
        )
}
