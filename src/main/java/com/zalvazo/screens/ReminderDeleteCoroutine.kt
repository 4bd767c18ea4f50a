/*
 * Removes a reminder through the API while Compose state tracks progress. On success it posts a
 * note and then calls onBack; on failure it posts a retry note.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.Reminder
import java.util.concurrent.CancellationException

internal suspend fun deleteReminder(
    api: AlertsApi, householdId: String, current: Reminder, onBack: () -> Unit,
    saving: MutableState<Boolean>, note: MutableState<String?>,
    confirmingRemove: MutableState<Boolean>
) {
    saving.value = true
    try {
        api.removeReminder(householdId, current.listId, current.id)
        note.value = "Reminder removed."
        onBack()
    } catch (ce: CancellationException) {
        // Rethrowing cancellation lets the coroutine stop instead of showing the failure note.
        throw ce
    } catch (_: Exception) {
        note.value = "Could not remove this reminder. Try again."
    } finally {
        // Runs on every outcome, cancellation included, so the busy flag and confirmation prompt
        // never stay set.
        saving.value = false
        confirmingRemove.value = false
    }
}
