/*
 * Serializable pairing of a recipe with its entry and an optional kept flag.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Input that lacks alreadyKept still decodes, and the flag is left null.
 */
@Serializable
data class ImportedRecipe(
    val recipe: Recipe,
    val entry: RecipeEntry,
    val alreadyKept: Boolean? = null,
)
