/*
 * Pairs a string id with a boolean; decoding fails if either key is missing.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteAnswer(
    val id: String,
    val favorite: Boolean,
)
