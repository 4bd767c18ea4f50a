package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Request body carrying the new title. */
@Serializable
data class RenameBody(
    val title: String,
)
