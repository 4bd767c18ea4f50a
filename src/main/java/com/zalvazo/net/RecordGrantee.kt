package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * One grantee of a record share: the grantee's person id and, when known,
 * a display name.
 */
@Serializable
data class RecordGrantee(
    val granteePersonId: String,
    val name: String? = null,
)
