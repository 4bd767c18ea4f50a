/*
 * Serializable stop record; isOptional defaults to false, and the date, detour minutes and notes
 * default to null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class NewStop(val place: String, val isOptional: Boolean = false, val notes: String? = null,
                   val onDate: String? = null, val detourMinutes: Int? = null)
