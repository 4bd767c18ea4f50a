package com.zalvazo.screens

import com.zalvazo.net.ApiError
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.MyShare
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The `LocationSharingViewModel` drives the own location-sharing switch:
 * load the caller's `MyShare` and map it to a `LocationSharingState`,
 * and turn the own share on or off — or show the locked state when a
 * Creator or Manager turned it on.
 *
 * Load and toggle failures surface as `Error`.
 *
 * [permissionDeclined] flips the UI into the inline `PermissionNeeded`
 * explanation.
 */
class LocationSharingViewModel(
    private val api: LocationSharingApi,
    private val householdId: String,
    private val authorization: LocationAuthorizationReading,
) {
    private val _state = MutableStateFlow<LocationSharingState>(LocationSharingState.Loading)

    /** The current `LocationSharingState`, driving the switch chip. */
    val state: StateFlow<LocationSharingState> = _state.asStateFlow()

    private val _isSharing = MutableStateFlow(false)

    /** Whether the caller's own share is currently on. */
    val isSharing: StateFlow<Boolean> = _isSharing.asStateFlow()

    /** Load the caller's share and map it to the switch state. */
    suspend fun load() {
        // Show `Loading` for the whole fetch; the second assignment replaces it with the result or
        // an `Error`.
        _state.value = LocationSharingState.Loading
        _state.value =
            try {
                resolved(api.mine(householdId))
            } catch (e: CancellationException) {
                // Rethrow cancellation before the generic catch so a cancelled load propagates
                // instead of becoming an `Error` state.
                throw e
            } catch (e: Exception) {
                LocationSharingState.Error(householdErrorMessage(e))
            }
    }

    /** Turn the caller's share on. */
    suspend fun turnOn() {
        _state.value =
            try {
                api.turnOn(householdId)
                // Re-read rather than assume on, since `resolved` may still give `Locked` or
                // `PermissionNeeded`. If this read fails after the turn-on, `_isSharing` keeps its
                // old value.
                resolved(api.mine(householdId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LocationSharingState.Error(householdErrorMessage(e))
            }
    }

    /**
     * Turn the caller's own share off. A 403 with the manager-lock
     * detail is the locked share — a Creator or Manager turned it on;
     * the share is re-read for the name.
     */
    suspend fun turnOff() {
        try {
            api.turnOff(householdId)
            // Re-read so `state` and `_isSharing` match the server's
            // share after the turn-off.
            _state.value = resolved(api.mine(householdId))
            // Skip the locked path after a successful turn-off.
            return
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            // Only the exact 403 plus manager-lock detail falls through to the locked path; any
            // other API failure is an `Error`.
            if (e.status != 403 || e.detail != TURNED_ON_BY_A_MANAGER_DETAIL) {
                _state.value = LocationSharingState.Error(householdErrorMessage(e))
                return
            }
        } catch (e: Exception) {
            _state.value = LocationSharingState.Error(householdErrorMessage(e))
            return
        }
        // The 403 "turned on by a manager" path — re-read for the name
        // that made the share locked.
        val turnedOnBy =
            try {
                api.mine(householdId).turnedOnBy
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed name lookup is not fatal; null gives the generic locked message.
                null
            }
        // This path leaves `_isSharing` unchanged.
        _state.value =
            LocationSharingState.Locked(
                message = lockedMessage(turnedOnBy),
                permissionMissing = !authorization.isAuthorizedAlways(),
            )
    }

    /** The OS permission was declined — show the inline explanation. */
    fun permissionDeclined() {
        // Cleared locally without asking the server.
        _isSharing.value = false
        _state.value = LocationSharingState.PermissionNeeded
    }

    /**
     * Map a loaded share to the switch state, latching `_isSharing`: a
     * manager-locked share is `Locked`, an off share `Off`, and an on
     * share `On` only with "always" OS authorization, else
     * `PermissionNeeded`.
     */
    private fun resolved(share: MyShare): LocationSharingState {
        // Latch the server's value before branching, so a `Locked` or `PermissionNeeded` share
        // still reports its real sharing flag.
        _isSharing.value = share.sharing
        // The manager lock wins over both off and missing permission.
        if (share.managerLock) {
            return LocationSharingState.Locked(
                message = lockedMessage(share.turnedOnBy),
                permissionMissing = !authorization.isAuthorizedAlways(),
            )
        }
        if (!share.sharing) {
            return LocationSharingState.Off
        }
        // An on share needs "always" authorization to show `On`.
        return if (authorization.isAuthorizedAlways()) {
            LocationSharingState.On
        } else {
            LocationSharingState.PermissionNeeded
        }
    }

    companion object {
        /** The 403 detail body naming the manager lock. */
        private const val TURNED_ON_BY_A_MANAGER_DETAIL = "turned on by a manager"

        private fun lockedMessage(turnedOnBy: String?): String {
            if (turnedOnBy == null) {
                return "A Creator or Manager turned this on. Only a Creator or Manager can turn it off."
            }
            return "Turned on by {name}. Only a Creator or Manager can turn this off."
                .replace("{name}", turnedOnBy)
        }
    }
}

/**
 * Run [read], or return null if it fails with anything other than
 * cancellation.
 */
internal suspend fun <T> readOrNull(read: suspend () -> T): T? =
    try {
        read()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
