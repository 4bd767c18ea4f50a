/*
 * Serializable record pairing a numbered offset-and-length range with a URL.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Fields serialize under their Kotlin property names.
 */
@Serializable
data class UploadPart(val number: Int, val offset: Long, val length: Long, val url: String)
