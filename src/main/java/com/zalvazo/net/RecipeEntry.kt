/*
 * Serializable entry record: decoding requires only itemId and title, and any other field that is
 * absent becomes null, or zero for ingredientCount.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class RecipeEntry(
    val itemId: String,
    val recipeId: String? = null,
    val title: String,
    val ingredientCount: Int = 0,
    val serves: String? = null,
    val sourceUrl: String? = null,
    val addedAt: String? = null,
    val addedBy: AddedBy? = null,
)
