/*
 * Holds a group's id, slug and label as one serializable data value.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any of the three fields is missing, since none has a default.
 */
@Serializable
data class ReachingGroup(
    val id: String,
    val slug: String,
    val label: String,
)
