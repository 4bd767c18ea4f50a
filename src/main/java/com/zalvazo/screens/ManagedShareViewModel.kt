package com.zalvazo.screens

import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The managed dependent's own "share my location to the home" toggle. A small state
 * machine over the household: Hidden → Off ⇄ On, with the sharing state re-read from
 * the tracker after every toggle.
 */
class ManagedShareViewModel(
    private val api: LocationSharingApi,
    private val households: HouseholdsApi,
    private val householdId: String,
    private val personId: String?,
    private val safeMode: Boolean?,
) {
    private val _state = MutableStateFlow<ManagedShareState>(ManagedShareState.Hidden)
    val state: StateFlow<ManagedShareState> = _state.asStateFlow()

    private val _note = MutableStateFlow<String?>(null)
    val note: StateFlow<String?> = _note.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Safe mode present-AND-true + own (non-empty) person + group-manage → the row exists. */
    suspend fun load() {
        if (safeMode != true) return set(ManagedShareState.Hidden)
        val me = personId?.takeIf { it.isNotEmpty() } ?: return set(ManagedShareState.Hidden)
        // A failed capability read hides the row instead of showing an error.
        val capabilities = readOrNull { households.me(householdId) }?.capabilities
        if (capabilities == null || "groups.manage" !in capabilities) return set(ManagedShareState.Hidden)
        set(ManagedShareState.Loading)
        read(me)
    }

    suspend fun toggle() {
        // Off and On are set only by read, which load reaches after requiring a non-empty id, so
        // no empty check is needed here.
        val me = personId ?: return
        // A tap that arrives while a toggle is still running is dropped.
        if (_busy.value) return
        // Hidden, Loading and Error cannot be toggled.
        val turningOn = when (_state.value) {
            ManagedShareState.Off -> true
            ManagedShareState.On -> false
            else -> return
        }
        _busy.value = true
        // Clear the previous note so a stale failure message is not shown after a new attempt.
        _note.value = null
        try {
            try {
                if (turningOn) api.turnOn(householdId, me) else api.turnOff(householdId, me)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The read below is the truth; a failed mutation shows up as the
                // switch reflecting the re-read state.
                _note.value = "That didn't save. The switch shows what the home has now."
            }
            // Re-read even after a failed mutation, so the switch matches the tracker.
            read(me)
        } finally {
            _busy.value = false
        }
    }

    private suspend fun read(me: String) {
        set(
            try {
                val tracker = api.tracker(householdId)
                // On exactly when the tracker lists this person.
                if (tracker.any { it.personId == me }) ManagedShareState.On else ManagedShareState.Off
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ManagedShareState.Error(householdErrorMessage(e))
            },
        )
    }

    private fun set(value: ManagedShareState) {
        _state.value = value
    }

    companion object {
        /** The switch's help line, with the person's name and the home filled in. */
        fun help(name: String, home: String): String =
            "Share {name}'s location with {home}. {name} will see that you turned it on."
                .replace("{name}", name)
                .replace("{home}", home)
    }
}
