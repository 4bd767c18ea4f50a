/*
 * Creates a book or a typed list in the household from the draft, and calls onCreated only on
 * success.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import com.zalvazo.net.AggregateHousehold

internal suspend fun submitNewList(
    book: Boolean,
    model: NewListViewModel,
    home: AggregateHousehold,
    draft: String,
    onCreated: () -> Unit,
    typeId: MutableState<String?>,
) {
    val ok =
        if (book) {
            model.createBook(home.id, draft)
        } else {
            // The current typeId value goes to create and may be null; the book path ignores it.
            model.create(home.id, draft, typeId.value)
        }
    if (ok) {
        onCreated()
    }
}
