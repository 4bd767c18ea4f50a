/*
 * Holds one household alert as an immutable value that kotlinx.serialization can encode and
 * decode, with timestamps kept as plain strings.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, kind, createdAt, gone, addressedTo or label is absent, since they have
 * no defaults; every other field falls back to null when its key is missing.
 */
@Serializable
data class HouseholdAlert(
    val id: String,
    val kind: String,
    val subjectId: String? = null,
    val listId: String? = null,
    val createdAt: String,
    val readAt: String? = null,
    val dismissedAt: String? = null,
    val gone: Boolean,
    val addressedTo: AlertAudience,
    val label: String,
    val subjectTitle: String? = null,
    val listTitle: String? = null,
    val occursAt: String? = null,
    val audienceLabel: String? = null,
    val subjectKind: String? = null,
    val parentThreadId: String? = null,
    val body: String? = null,
    val bodyMarkdown: String? = null,
    val authorKind: String? = null,
    val authorName: String? = null,
    val recipients: List<String>? = null,
    val firedAt: String? = null,
    val bodyHidden: Boolean? = null,
)
