/*
 * Serializable onboarded flag with an optional person id that decodes as null when absent.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class OnboardedState(
    val personId: String? = null,
    val onboarded: Boolean,
)
