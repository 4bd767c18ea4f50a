/*
 * Hands removal of one entry to the recipe book model, inside a suspending call.
 */
package com.zalvazo.screens

import com.zalvazo.net.RecipeEntry

/**
 * Removes the entry.
 */
internal suspend fun removeRecipeEntry(model: RecipeBookViewModel, entry: RecipeEntry) {
    model.remove(entry)
}
