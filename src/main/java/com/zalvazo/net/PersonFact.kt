/*
 * Serializable record with a required id and body; other fields are optional.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take their null defaults.
 */
@Serializable
data class PersonFact(
    val id: String,
    val subject: String? = null,
    val subjectPersonId: String? = null,
    val body: String,
    val createdAt: String? = null
)
