package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Body of a new fact about a person. */
@Serializable
data class NewFact(val body: String)
