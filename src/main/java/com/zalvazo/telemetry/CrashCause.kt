package com.zalvazo.telemetry

import kotlinx.serialization.Serializable

/**
 * A throwable flattened to serializable primitives: its class name, message and stack frames.
 */
@Serializable
data class CrashCause(
    val exceptionClass: String,
    val message: String?,
    val frames: List<String>,
)
