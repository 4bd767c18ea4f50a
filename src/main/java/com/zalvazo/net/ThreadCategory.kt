/*
 * Serializable thread category with an id, a name and a sort order.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing sortOrder becomes 0.
 */
@Serializable
data class ThreadCategory(
    val id: String,
    val name: String,
    val sortOrder: Int = 0,
)
