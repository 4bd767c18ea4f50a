/*
 * Serializable value carrying a slug, title, version id and number, and acceptance time string.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class AcceptedVersion(
    val slug: String,
    val title: String,
    val versionId: String,
    val version: Int,
    val acceptedAt: String,
)
