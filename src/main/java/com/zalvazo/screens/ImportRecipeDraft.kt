package com.zalvazo.screens

import androidx.compose.runtime.MutableState

/**
 * Imports a recipe from [draft] and clears [link] on success.
 */
internal suspend fun importRecipeDraft(
    model: RecipeBookViewModel,
    draft: String,
    link: MutableState<String>
) {
    // On false, link keeps its text; only a true result clears it.
    if (model.importRecipe(draft)) link.value = ""
}
