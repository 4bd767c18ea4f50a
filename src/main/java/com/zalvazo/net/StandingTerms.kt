package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Where the signed-in person stands with the terms: the documents still to
 * agree to and the versions already accepted.
 */
@Serializable
data class StandingTerms(
    val notice: String? = null,
    val outstanding: List<TermsDocument> = emptyList(),
    val accepted: List<AcceptedVersion> = emptyList(),
)
