package com.zalvazo.screens

import com.zalvazo.net.Reminder

/**
 * What the household-scoped notifications screen has to show for its reminders
 * section:
 *
 *  - [Populated] — this household has reminders scheduled.
 *  - [Empty]     — the fetch succeeded and found none.
 *  - [Error]     — the fetch failed.
 *  - [Loading]   — not yet known.
 */
sealed interface HouseholdRemindersPhase {
    data object Loading : HouseholdRemindersPhase
    data class Populated(val reminders: List<Reminder>) : HouseholdRemindersPhase
    data object Empty : HouseholdRemindersPhase
    data class Error(val message: String) : HouseholdRemindersPhase

    companion object {
        /**
         * Maps a loaded reminder list to a phase; `null` means the load failed.
         */
        fun of(reminders: List<Reminder>?): HouseholdRemindersPhase = when {
            // The cause is dropped; every failure shows this one fixed message.
            reminders == null -> Error("Could not load or save this reminder. Try again.")
            // A successful empty fetch is Empty, never Error, so no retry is offered.
            reminders.isEmpty() -> Empty
            else -> Populated(reminders)
        }
    }
}
