/*
 * Holds one chat thread's fields as a serializable record, where the nullable fields and canManage
 * fall back to defaults when absent.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, kind, bobbyMode, createdAt and updatedAt are present, because they
 * have no defaults.
 */
@Serializable
data class ChatThread(
    val id: String,
    val kind: String,
    val title: String? = null,
    val bobbyMode: String,
    val createdAt: String,
    val updatedAt: String,
    val categoryId: String? = null,
    val canManage: Boolean = false,
    val parentThreadId: String? = null,
    val starterMessageId: String? = null,
)
