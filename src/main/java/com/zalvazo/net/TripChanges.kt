package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Set of trip fields to change. Fields left null are skipped when encoding
 * unless the format encodes defaults.
 */
@Serializable
data class TripChanges(
    val title: String? = null,
    val startsOn: String? = null,
    val endsOn: String? = null,
    val timeZone: String? = null,
    val status: String? = null,
) {
    /**
     * True only when all five fields are null; an empty string still counts as a change. Has no
     * backing field, so it is not serialized.
     */
    val isEmpty: Boolean
        get() = title == null && startsOn == null && endsOn == null &&
                timeZone == null && status == null
}
