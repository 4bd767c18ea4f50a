package com.zalvazo.net

import kotlinx.serialization.Serializable

// A tool entry with its toggle state, the capability it requires, and its grouped contents.
@Serializable
data class HouseholdTool(
    val name: String,
    val enabled: Boolean,
    val builtin: Boolean = true,
    val connected: Boolean = false,
    val requiredCapability: String,
    val capabilities: List<String> = emptyList(),
    val groups: List<ReachingGroup> = emptyList()
)
