package com.zalvazo.net

import kotlinx.serialization.Serializable

/** A single terms document; `body` holds its full text. */
@Serializable
data class TermsDocument(
    val slug: String,
    val title: String,
    val versionId: String,
    val version: Int,
    val format: String,
    val body: String,
    val bodySha256: String? = null,
    val sourceUrl: String? = null,
    val placeholder: Boolean = false,
    val lawyerReviewed: Boolean = false,
    val publishedAt: String? = null,
)
