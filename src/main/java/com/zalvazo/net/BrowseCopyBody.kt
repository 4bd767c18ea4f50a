/*
 * Serializable body carrying a byte size and a nullable width and height.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class BrowseCopyBody(
    val byteSize: Long,
    val width: Int?,
    val height: Int?,
)
