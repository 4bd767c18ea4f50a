/*
 * A serializable body with one dateOfBirth string, which may be null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class SetDateOfBirthBody(
    val dateOfBirth: String?,
)
