/*
 * Serializable record pairing a recipeId with an optional fromBookId that defaults to null.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class FileRecipe(
    val recipeId: String,
    val fromBookId: String? = null,
)
