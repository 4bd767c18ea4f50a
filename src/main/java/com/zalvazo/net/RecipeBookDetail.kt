/*
 * Pairs a recipe book with its list of recipe entries.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class RecipeBookDetail(
    val book: RecipeBook,
    val recipes: List<RecipeEntry>,
)
