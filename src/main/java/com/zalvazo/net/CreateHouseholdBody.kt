/*
 * Serializable request body naming a new household and its timezone.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
public data class CreateHouseholdBody(public val name: String, public val timezone: String)
