/*
 * Holds one trip for kotlinx.serialization; days and notes default to null when absent from input.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class Trip(
    val id: String,
    val title: String,
    val startsOn: String,
    val endsOn: String,
    val timeZone: String,
    val status: String,
    val days: Int? = null,
    val notes: String? = null,
)
