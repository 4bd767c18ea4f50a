package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Terms as a host presents them: a notice and the documents it covers, kept in the order given.
 */
@Serializable
data class PresentedTerms(
    val notice: String,
    val documents: List<TermsDocument>,
) {
    /** The version ids of the documents, in the order they are presented. */
    val versionIds: List<String> get() = documents.map { it.versionId }
}
