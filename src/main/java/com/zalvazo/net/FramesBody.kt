/*
 * Serializable wrapper that nests a list of FrameBody records under a single frames field.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class FramesBody(val frames: List<FrameBody>)
