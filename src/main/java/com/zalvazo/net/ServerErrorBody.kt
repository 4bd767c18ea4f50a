package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Error body shape: {"detail": "..."}. */
@Serializable
private data class ServerErrorBody(val detail: String)
