package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Body of the join call: the invite code. */
@Serializable
data class JoinBody(val code: String)
