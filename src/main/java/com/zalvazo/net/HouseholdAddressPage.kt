package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Wraps the household's address info. */
@Serializable
data class HouseholdAddressPage(
    val household: HouseholdAddress? = null
)
