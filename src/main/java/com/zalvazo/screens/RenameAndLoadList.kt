package com.zalvazo.screens

/**
 * Renames the list to [draft], then reloads [model].
 */
internal suspend fun renameAndLoadList(
    manage: ListItemsViewModel,
    draft: String,
    model: RecipeBookViewModel
) {
    manage.rename(draft)
    // Runs only after rename returns; if rename throws, no reload happens.
    model.load()
}
