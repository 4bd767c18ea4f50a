/*
 * Serializable storage connection settings; no field has a default, so decoding fails if any is
 * absent.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class StorageConfiguration(
    val provider: String,
    val endpointUrl: String,
    val bucket: String,
    val region: String,
    val accessKeyId: String,
    val secretAccessKey: String
)
