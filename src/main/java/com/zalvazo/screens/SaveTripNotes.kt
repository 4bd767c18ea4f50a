/*
 * Reads the notes state's value once, at call time, and hands that string to saveNotes.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState

@Suppress("LocalVariableName")
private suspend fun saveTripNotes(
    `$vm`: TripDetailViewModel,
    notesText: MutableState<String>
) {
    `$vm`.saveNotes(notesText.value)
}
