/*
 * Serializable payload holding one optional role string, null when absent.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateInviteBody(val role: String? = null)
