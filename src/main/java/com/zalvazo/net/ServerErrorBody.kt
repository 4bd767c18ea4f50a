package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Error body shape: {"detail": "..."}. */
@Serializable
internal data class ServerErrorBody(val detail: String)
