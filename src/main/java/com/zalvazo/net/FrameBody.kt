/*
 * Serializable record of two strings: image data and its MIME type.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class FrameBody(val imageBase64: String, val mimeType: String)
