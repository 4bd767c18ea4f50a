package com.zalvazo.screens

import androidx.compose.runtime.State

import com.zalvazo.net.RecipeBook
import com.zalvazo.net.RecipeEntry

/**
 * Moves the entry into the book at [index] of the other books.
 */
internal suspend fun moveRecipeEntry(
    model: RecipeBookViewModel,
    entry: RecipeEntry,
    index: Int,
    otherBooks: State<List<RecipeBook>>
) {
    // otherBooks is read when this runs; an out-of-range index throws.
    model.move(entry, otherBooks.value[index])
}
