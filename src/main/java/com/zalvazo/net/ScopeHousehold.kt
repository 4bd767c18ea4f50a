package com.zalvazo.net

import kotlinx.serialization.Serializable

/** A household with its display name and the caller's role in it. */
@Serializable
data class ScopeHousehold(val id: String, val name: String, val role: String)
