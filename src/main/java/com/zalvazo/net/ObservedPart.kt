/*
 * Serializable value pairing an integer number with an etag string.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class ObservedPart(val number: Int, val etag: String)
