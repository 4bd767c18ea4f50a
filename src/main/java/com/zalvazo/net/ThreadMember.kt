package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A participant as the wire sends one: either an object with `personId` / `name`, or a bare string.
 * Both deserialize here.
 */
@Serializable(with = ThreadMemberSerializer::class)
data class ThreadMember(
    val personId: String? = null,
    val name: String? = null,
)
