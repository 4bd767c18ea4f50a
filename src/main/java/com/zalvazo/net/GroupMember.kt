/*
 * Serializable member entry: person id required, name optional and null when absent.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class GroupMember(val personId: String, val name: String? = null)
