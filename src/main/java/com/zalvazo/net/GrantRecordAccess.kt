package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Serializes to a single granteePersonId field; file-private, so visible only here.
 */
@Serializable
private data class GrantRecordAccess(val granteePersonId: String)
