/*
 * One run of message text with its style flags and optional link target.
 */
package com.zalvazo.screens

data class MessageSpan(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val url: String? = null,
)
