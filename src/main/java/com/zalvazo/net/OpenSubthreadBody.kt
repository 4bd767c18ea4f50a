/*
 * Serializable payload whose title and starter message id are both optional and default to null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class OpenSubthreadBody(
    val title: String? = null,
    val starterMessageId: String? = null,
)
