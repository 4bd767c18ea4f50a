/*
 * Serializable pair of a required platform string and an optional label that decodes as null when
 * absent.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class AlbumDevice(val platform: String, val label: String? = null)
