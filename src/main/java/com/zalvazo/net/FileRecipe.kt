package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Private to this file; input without fromBookId decodes with it null.
 */
@Serializable
private data class FileRecipe(
    val recipeId: String,
    val fromBookId: String? = null,
)
