/*
 * Holds serializable storage state: three required flags, plus optional connection fields that
 * default to null when missing from decoded input.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class StorageSettings(
    val configured: Boolean,
    val verified: Boolean,
    val isOperator: Boolean,
    val provider: String? = null,
    val endpointUrl: String? = null,
    val bucket: String? = null,
    val region: String? = null,
    val accessKeyId: String? = null,
    val verifiedAt: String? = null,
)
