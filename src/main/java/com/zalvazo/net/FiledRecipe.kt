package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * The result of filing a recipe, wrapping the filed [entry].
 */
@Serializable
data class FiledRecipe(val entry: RecipeEntry)
