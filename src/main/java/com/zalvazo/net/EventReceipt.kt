/*
 * Pairs accepted and rejected counts; either missing key decodes as zero.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class EventReceipt(
    val accepted: Int = 0,
    val rejected: Int = 0,
)
