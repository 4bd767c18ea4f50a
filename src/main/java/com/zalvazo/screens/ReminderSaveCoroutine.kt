/*
 * Sends an edited draft to the API and refreshes the shown reminder, the draft and a status note
 * from the server's reply. The saving flag is set first and cleared on every outcome. Errors
 * become user-facing notes, and cancellation passes through.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.ApiError
import com.zalvazo.net.Reminder
import java.time.ZoneId
import java.util.concurrent.CancellationException

internal suspend fun saveReminder(
    api: AlertsApi, householdId: String, itemId: String, form: ReminderDraft,
    saving: MutableState<Boolean>, me: MutableState<String?>,
    reminderState: MutableState<Reminder?>, zoneState: MutableState<ZoneId?>,
    draftState: MutableState<ReminderDraft?>, note: MutableState<String?>
) {
    saving.value = true
    try {
        val updated = api.update(householdId, itemId, form.update(me.value))
        reminderState.value = updated
        // The draft is rebuilt from the server's copy so the form matches what was stored; with no
        // zone saved, the device default zone is used.
        draftState.value = ReminderDraft.of(updated, me.value, zoneState.value ?: ZoneId.systemDefault())
        note.value = "Reminder saved."
    } catch (ce: CancellationException) {
        // Rethrown so cancellation ends the coroutine without posting an error note.
        throw ce
    } catch (e: ApiError) {
        // Only forbidden and validation errors carry a detail meant for the user
        val msg = if (e.status == 403 || e.status == 422) e.detail.ifEmpty { null } else null
        note.value = msg ?: "Could not load or save this reminder. Try again."
    } catch (_: Exception) {
        note.value = "Could not load or save this reminder. Try again."
    } finally {
        saving.value = false
    }
}
