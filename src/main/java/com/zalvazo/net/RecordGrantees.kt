package com.zalvazo.net

import kotlinx.serialization.Serializable

/** The people who can see a person's record; [grantees] defaults to empty when the field is absent. */
@Serializable
data class RecordGrantees(
    val grantees: List<RecordGrantee> = emptyList(),
)
