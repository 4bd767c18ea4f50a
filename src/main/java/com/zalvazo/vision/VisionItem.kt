/*
 * Immutable value holding a description, plus a quantity and whole-number amount that may each be
 * null.
 */
package com.zalvazo.vision

data class VisionItem(
    val description: String,
    val quantity: Double?,
    val amountCents: Long?
)
