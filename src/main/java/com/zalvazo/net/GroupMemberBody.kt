/*
 * Serializable body holding just a person id, unlike the member's optional name.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class GroupMemberBody(val personId: String)
