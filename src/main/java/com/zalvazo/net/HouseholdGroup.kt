package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A household group with its capabilities and members.
 */
@Serializable
data class HouseholdGroup(
    val id: String,
    val slug: String,
    val label: String,
    val isSeeded: Boolean,
    val capabilities: List<String>,
    val members: List<GroupMember>,
) {
    /** True when the group's capabilities include `groups.manage`. */
    val canManage: Boolean get() = "groups.manage" in capabilities
}
