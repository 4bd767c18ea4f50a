/*
 * A serializable body that carries one onboarded flag as a boolean.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class SetOnboardedBody(
    val onboarded: Boolean,
)
