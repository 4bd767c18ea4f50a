package com.zalvazo.screens

import androidx.compose.runtime.State

import com.zalvazo.net.RecipeBook
import com.zalvazo.net.RecipeEntry

/**
 * Copies the entry into the book at [index] of the other books.
 */
internal suspend fun copyRecipeEntry(
    model: RecipeBookViewModel,
    entry: RecipeEntry,
    index: Int,
    otherBooks: State<List<RecipeBook>>
) {
    // index must fit the list as read now, or indexing throws.
    model.copy(entry, otherBooks.value[index])
}
