/*
 * Serializable member record where account id and role are required and every other field defaults
 * to null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val accountId: String,
    val role: String,
    val name: String? = null,
    val personId: String? = null,
    val safeMode: Boolean? = null,
    val isMinor: Boolean? = null,
    val avatar: Avatar? = null
)
