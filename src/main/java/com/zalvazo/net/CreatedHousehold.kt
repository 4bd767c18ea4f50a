/*
 * Serializable pair of a household id and name, both required when decoding.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class CreatedHousehold(val id: String, val name: String)
