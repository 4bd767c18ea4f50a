package com.zalvazo.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.zalvazo.net.AggregateList
import com.zalvazo.net.Household
import com.zalvazo.net.TripList

// A trip list shown as a row of the household's aggregate lists.
private fun listRow(h: Household, tl: TripList): AggregateList = AggregateList(
    id = tl.id, householdId = h.id, householdName = h.name,
    ownerDisplayName = h.name, isOwnedByCurrentUser = false,
    title = tl.title, type = tl.kind, openItemCount = tl.openItems,
    isExternallyShared = true,
)

/**
 * Both Cancel and a tap outside the dialog call onDismiss, so onConfirm runs only from the confirm
 * button.
 */
@Composable
private fun ConfirmDialog(
    message: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The dialog stays up while this is composed; callers must stop composing it in their
    // callbacks to close it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        text = { Text(message) },
    )
}
