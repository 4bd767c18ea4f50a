/*
 * kotlinx.serialization data class wrapping the single string field `who`.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantAdd(val who: String)
