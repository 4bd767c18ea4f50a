/*
 * Serializable payload carrying one grantee person id, visible only within this module.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class GrantRecordAccess(val granteePersonId: String)
