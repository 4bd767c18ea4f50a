/*
 * Serializable record tying a household id to its assistant name.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class AssistantNameResult(val householdId: String, val assistantName: String)
