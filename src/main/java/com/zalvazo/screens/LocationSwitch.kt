package com.zalvazo.screens

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.location.BackgroundReporter
import com.zalvazo.location.asSharingServer
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.LocationSharingApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The share-my-location switch for one household.
 *
 * Turning on always shows the disclosure first. Only once it is accepted are
 * the fine and background location permissions asked for, and the home is
 * written last. A missing grant leaves the switch on PermissionNeeded.
 */
class LocationSwitch(
    val household: Household,
    private val api: LocationSharingApi,
    private val households: HouseholdsApi,
    /** The name the assistant goes by, or null. Only used in the copy. */
    val assistant: String?,
    private val authorization: LocationAuthorizationReading,
    private val permission: LocationPermissionAsking,
    private val reporter: LocationReporting,
    /** Reads the person's homes, or null if they cannot be read. Used when
     * turning off, to learn whether location is still shared elsewhere. */
    private val homes: suspend () -> List<Household>? = { readOrNull { households.list() } },
) {
    /** The switch state as the home reports it. */
    val model = LocationSharingViewModel(api, household.id, authorization)

    /** True while the disclosure sheet is up. */
    private val _disclosing = MutableStateFlow(false)
    val disclosing: StateFlow<Boolean> = _disclosing.asStateFlow()

    /** A line saying that the home did not save, or null. */
    private val _note = MutableStateFlow<String?>(null)
    val note: StateFlow<String?> = _note.asStateFlow()

    /** The count of other members of the home, or null while it is not
     * known yet or cannot be read. */
    private val _others = MutableStateFlow<Int?>(null)
    val others: StateFlow<Int?> = _others.asStateFlow()

    /** True while a press is being carried out; other presses are ignored
     * meanwhile. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** The running [proceed], so it can be cancelled. */
    private var proceeding: Job? = null

    /** Loads the switch state, then the count of other members. */
    suspend fun load() {
        model.load()
        val members = readOrNull { households.members(household.id) }
        // The person is not counted. For example, 3 members gives 2 others, and an empty list
        // gives 0 rather than -1. Null means the members could not be read.
        _others.value = if (members != null) maxOf(members.size - 1, 0) else null
    }

    /**
     * Reloads the state, unless a press or the disclosure is in progress.
     *
     * If the switch was waiting for permission while not sharing, and the
     * home now reports Off without the always grant, the permission is
     * reported as declined again.
     */
    suspend fun reread() {
        if (_busy.value || _disclosing.value) return
        // Read before load() replaces the state. Only a switch that was waiting for permission
        // while not sharing can be marked declined again.
        val pressed = model.state.value == LocationSharingState.PermissionNeeded && !model.isSharing.value
        model.load()
        if (pressed && model.state.value == LocationSharingState.Off && !authorization.isAuthorizedAlways()) {
            model.permissionDeclined()
        }
    }

    /**
     * What pressing the switch does.
     *
     * Off, and PermissionNeeded while not sharing, show the disclosure. On,
     * and PermissionNeeded while sharing, turn off. The other states do
     * nothing.
     */
    suspend fun toggle() {
        // Presses are ignored while another press or the disclosure is in progress.
        if (_busy.value || _disclosing.value) return
        when (model.state.value) {
            LocationSharingState.Off ->
                _disclosing.value = true
            LocationSharingState.PermissionNeeded ->
                if (model.isSharing.value) {
                    turnOff()
                } else {
                    _disclosing.value = true
                }
            LocationSharingState.On ->
                turnOff()
            is LocationSharingState.Locked,
            LocationSharingState.Loading,
            is LocationSharingState.Error,
            -> {
                // Inert while the state is not settled.
            }
        }
    }

    /**
     * The sheet was dismissed. Nothing turned, and nothing crossed the wire.
     */
    fun cancel() {
        _disclosing.value = false
    }

    fun startProceeding(scope: CoroutineScope): Job {
        // Only one proceed runs at a time. Starting another cancels the previous one.
        proceeding?.cancel()
        val job = scope.launch { proceed() }
        proceeding = job
        return job
    }

    fun cancelPending() {
        proceeding?.cancel()
        proceeding = null
    }

    fun appStopped() {
        // While a permission answer is awaited, the pending proceed is kept. Otherwise it is
        // cancelled, which counts as declined.
        if (!permission.awaitingAnswer) cancelPending()
    }

    /**
     * After the disclosure was accepted: ask for the permissions, then turn on.
     */
    suspend fun proceed() {
        // Runs only once per accepted disclosure. The flag is cleared first, so a second call
        // returns at once.
        if (!_disclosing.value) return
        _disclosing.value = false
        _busy.value = true
        _note.value = null
        var turningOn = false
        try {
            var ok = permission.fine()
            if (!ok) ok = permission.requestFine()

            // Background location is asked for only once fine location is granted.
            if (ok && !permission.background()) ok = permission.requestBackground()
            // Checked after the permission prompts. A cancel while they were up stops here, before
            // the home is written, and the catch below then records the permission as declined.
            currentCoroutineContext().ensureActive()

            if (ok) {
                // Set before turnOn, so a cancel during the write to the home is not reported as a
                // declined permission.
                turningOn = true
                model.turnOn()
                when (model.state.value) {
                    LocationSharingState.On -> reporter.reconcile(true)
                    is LocationSharingState.Error -> {
                        _note.value = ERROR_NOTE
                        // Reloaded so the switch shows what the home has now, as the note says.
                        model.load()
                    }
                    else -> {}
                }
            } else {
                model.permissionDeclined()
            }
        } catch (e: CancellationException) {
            // Cancelled before the home was asked: the permission counts as declined.
            if (!turningOn) model.permissionDeclined()
            // Rethrown so the cancellation still reaches the caller once the state is recorded.
            throw e
        } finally {
            _busy.value = false
        }
    }

    /**
     * Turns off even if the caller is cancelled. Background reporting is
     * kept only if location is still shared with this or another home.
     */
    private suspend fun turnOff() {
        // Runs to the end even if the caller is cancelled, so busy is always cleared and
        // background reporting is always settled.
        withContext(NonCancellable) {
            _busy.value = true
            _note.value = null
            try {
                // Reporting stops before the home is written. It is turned back on below only if
                // this home or another home still shares.
                reporter.reconcile(false)
                model.turnOff()
                when (model.state.value) {
                    is LocationSharingState.Error -> {
                        _note.value = ERROR_NOTE
                        model.load()
                    }
                    else -> {}
                }
                // This household is left out. A null from homes() makes elsewhere null, and
                // reporting then stays off unless this home still shares.
                val spans = homes()?.filter { it.id != household.id }
                val elsewhere = if (spans != null)
                    BackgroundReporter.sharingAnywhere(spans, api.asSharingServer())
                else null
                val here = model.isSharing.value || model.state.value == LocationSharingState.On ||
                    model.state.value is LocationSharingState.Locked
                reporter.reconcile(here || (elsewhere ?: false))
            } finally {
                _busy.value = false
            }
        }
    }

    companion object {
        /** The switch's title. */
        fun title(home: String) = "Share my location with {home}".replace("{home}", home)

        /**
         * The line under the switch, naming who can see the location.
         * [others] is null when the member count cannot be read, and the
         * sentence then leaves the count out.
         */
        fun help(home: String, others: Int?, assistant: String?): String {
            val seen = when {
                // With 0 others the count is left out, the same as when it is unknown.
                others == 1 -> "Everyone in {home} can see where you are (1 person). {assistant} can tell them."
                others != null && others > 1 -> "Everyone in {home} can see where you are ({count} people). {assistant} can tell them."
                    .replace("{count}", others.toString())
                else -> "Everyone in {home} can see where you are. {assistant} can tell them."
            }
            // {home} is replaced after render, so the home name never passes through
            // AssistantCopy.render.
            return AssistantCopy.render(seen, assistant).replace("{home}", home)
        }

        /** The text of the disclosure sheet. */
        fun disclosureBody(home: String): String =
            "Zalvazo will send your location to {home} while you move, even when the app is closed, until you turn this off. Only the latest spot is kept.".replace("{home}", home)

        /** What the screen draws for a state. */
        fun face(state: LocationSharingState, isSharing: Boolean): LocationSharingFace = when (state) {
            LocationSharingState.Loading -> LocationSharingFace(
                body = LocationSharingFace.Body.Loading,
                isOn = false, isLocked = true, lines = emptyList(), opensSettings = false,
            )
            is LocationSharingState.Error -> LocationSharingFace(
                body = LocationSharingFace.Body.Error(state.message),
                isOn = false, isLocked = true, lines = emptyList(), opensSettings = false,
            )
            LocationSharingState.Off -> LocationSharingFace(
                body = LocationSharingFace.Body.Shown,
                isOn = false, isLocked = false, lines = emptyList(), opensSettings = false,
            )
            LocationSharingState.On -> LocationSharingFace(
                body = LocationSharingFace.Body.Shown,
                isOn = true, isLocked = false, lines = emptyList(), opensSettings = false,
            )
            is LocationSharingState.Locked -> LocationSharingFace(
                body = LocationSharingFace.Body.Shown,
                isOn = true,
                isLocked = true,
                lines = listOf(state.message) + if (state.permissionMissing)
                    listOf(NEEDS_PERMISSION, PERMISSION_REASON) else emptyList(),
                opensSettings = state.permissionMissing,
            )
            // The switch follows isSharing, as toggle() turns off rather than asks when sharing.
            LocationSharingState.PermissionNeeded -> LocationSharingFace(
                body = LocationSharingFace.Body.Shown,
                isOn = isSharing,
                isLocked = false,
                lines = listOf(NEEDS_PERMISSION, PERMISSION_REASON),
                opensSettings = true,
            )
        }
    }
}

private const val NEEDS_PERMISSION = "Needs location permission"
private const val PERMISSION_REASON = "Allow location all the time, with precise location on, so your location updates while Zalvazo is closed."

private const val ERROR_NOTE = "That didn't save. The switch shows what the home has now."
