package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Whether the given person is a minor. */
@Serializable
data class DateOfBirthResult(
    val personId: String,
    val isMinor: Boolean,
)
