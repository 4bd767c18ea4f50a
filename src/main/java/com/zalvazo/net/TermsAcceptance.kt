package com.zalvazo.net

import kotlinx.serialization.Serializable

/** The Terms `versionId`s being accepted. */
@Serializable
data class TermsAcceptance(val versionIds: List<String>)
