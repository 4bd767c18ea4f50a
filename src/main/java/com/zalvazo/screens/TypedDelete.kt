/*
 * Guards a destructive action behind a dialog that needs typed confirmation. rememberTypedDelete
 * keeps two remembered states, the pending title and callback pair and the text typed so far.
 * Calling the returned function fills both, which makes the dialog compose, and every dismiss path
 * clears both. typedDeleteMatches is the one check used both to enable the confirm button and to
 * gate its click.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlin.Pair

/**
 * The comparison is exact and case-sensitive, so "Delete" or "delete " with a trailing space
 * returns false.
 */
fun typedDeleteMatches(value: String): Boolean = value == "delete"

/**
 * A destructive-action guard: confirming a delete requires the user to type "delete" exactly.
 * Returns a show function — `requestDelete(title, onConfirm)` opens a dialog showing [title]
 * (also used as the confirm button's label), and only an exact "delete" match runs [onConfirm].
 */
@Composable
fun rememberTypedDelete(): (title: String, onConfirm: () -> Unit) -> Unit {
    // A null value means no dialog is shown; a non-null value holds the pending request.
    val target = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val typed = remember { mutableStateOf("") }

    target.value?.let { (title, onConfirm) ->
        fun dismiss() {
            target.value = null
            typed.value = ""
        }
        AlertDialog(
            onDismissRequest = ::dismiss,
            confirmButton = {
                TextButton(
                    enabled = typedDeleteMatches(typed.value),
                    onClick = {
                        if (typedDeleteMatches(typed.value)) {
                            // Clearing state before calling onConfirm means a new request opened
                            // from inside onConfirm is not wiped out afterwards.
                            dismiss()
                            onConfirm()
                        }
                    },
                ) { Text(title) }
            },
            dismissButton = { TextButton(onClick = ::dismiss) { Text("Cancel") } },
            title = { Text("Type “delete” to confirm") },
            text = {
                Column {
                    Text(title)
                    OutlinedTextField(
                        value = typed.value,
                        onValueChange = { typed.value = it },
                        label = { Text("delete") },
                        singleLine = true,
                    )
                }
            },
        )
    }

    // Resetting typed before setting target means a new request never starts with text left from
    // an earlier one.
    return { title, onConfirm ->
        typed.value = ""
        target.value = title to onConfirm
    }
}
