package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A list of thread categories, plus whether they can be managed.
 */
@Serializable
data class ThreadCategoryPage(
    val categories: List<ThreadCategory> = emptyList(),
    val canManage: Boolean = false,
)
