/*
 * Holds a chat's last message summary; a missing authorPersonId decodes to null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class ChatLastMessage(
    val seq: Int,
    val author: String,
    val authorPersonId: String? = null,
    val preview: String,
    val createdAt: String,
)
