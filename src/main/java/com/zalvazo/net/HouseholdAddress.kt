/*
 * A household's postal address as serializable fields; each defaults to null, so absent JSON keys
 * still decode.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class HouseholdAddress(
    val addressLine1: String? = null,
    val addressLine2: String? = null,
    val locality: String? = null,
    val region: String? = null,
    val postalCode: String? = null,
    val country: String? = null,
)
