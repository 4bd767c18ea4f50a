package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ApiError
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.StorageSettings
import com.zalvazo.net.householdErrorMessage
import com.zalvazo.photos.AssetLedgerReading
import com.zalvazo.photos.LedgerEntry
import com.zalvazo.photos.StoredState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Backup screen state: this phone's ledger counts and the storage destination the server reports. */
internal class BackupViewModel(
    private val household: Household,
    private val api: HouseholdsApi,
    private val ledger: AssetLedgerReading,
    private val store: ActiveHouseholdStore,
) {
    private val _state = MutableStateFlow<BackupState>(BackupState.Loading)
    val state: StateFlow<BackupState> = _state.asStateFlow()

    private val _storage = MutableStateFlow<StorageSettings?>(null)
    val storage: StateFlow<StorageSettings?> = _storage.asStateFlow()

    private val _counts = MutableStateFlow(DeviceCounts())
    val counts: StateFlow<DeviceCounts> = _counts.asStateFlow()

    private val _destinationRefused = MutableStateFlow(false)

    /** True when the server refused the storage settings with a 403. */
    val destinationRefused: StateFlow<Boolean> = _destinationRefused.asStateFlow()

    /**
     * Counts this phone's ledger first, then asks the server for the
     * storage settings. A 403 leaves the destination unknown instead of
     * failing the screen.
     */
    suspend fun load() {
        _state.value = BackupState.Loading
        _destinationRefused.value = false
        // Counted before the server call and outside its try, so counts still show when the
        // storage request fails, and settled() reads them.
        _counts.value = count(ledger.entries(household.id))

        try {
            _storage.value = api.storage(household.id)
            _state.value = settled()
        } catch (cancel: CancellationException) {
            // Cancellation is not a failure to show.
            throw cancel
        } catch (operatorOnly: ApiError) {
            // Only a 403 keeps the screen usable; any other API status becomes an error state.
            if (operatorOnly.status == 403) {
                // Clears settings left from an earlier load so a refused reload shows no stale
                // destination.
                _storage.value = null
                _destinationRefused.value = true
                _state.value = settled()
            } else {
                _state.value = BackupState.Error(householdErrorMessage(operatorOnly, store.rememberedAssistantName()))
            }
        } catch (unreachable: Exception) {
            _state.value = BackupState.Error(householdErrorMessage(unreachable, store.rememberedAssistantName()))
        }
    }

    /**
     * Empty versus Populated depends only on this phone's ledger, never on the storage settings.
     */
    private fun settled(): BackupState =
        if (_counts.value.total == 0) BackupState.Empty else BackupState.Populated

    companion object {
        /**
         * Each StoredState lands in one bucket; STORED, ALREADY_HELD, SENDING, FAILED gives 2
         * stored, 1 waiting, 1 stuck.
         */
        fun count(entries: List<LedgerEntry>): DeviceCounts {
            var stored = 0
            var waiting = 0
            var stuck = 0
            for (entry in entries) {
                when (entry.stored) {
                    StoredState.STORED, StoredState.ALREADY_HELD -> stored++
                    StoredState.WAITING, StoredState.SENDING -> waiting++
                    StoredState.DECLINED, StoredState.FAILED -> stuck++
                }
            }
            return DeviceCounts(stored, waiting, stuck)
        }

        /** A count line, or null when the count is zero or less. */
        fun line(
            count: Int,
            one: String,
            many: String,
        ): String? = when {
            count <= 0 -> null
            // The singular string is returned untouched; only the plural gets {count} filled, so 3
            // with "{count} photos" gives "3 photos".
            count == 1 -> one
            else -> many.replace("{count}", count.toString())
        }

        /**
         * Where the camera roll is being sent, or null when the storage
         * settings are not known.
         */
        fun destination(storage: StorageSettings?): String? = when {
            storage == null -> null

            !storage.isOperator -> {
                // The elvis chain skips only nulls, so an empty bucket name stops it and yields
                // the sentence without a location.
                val where = storage.bucket ?: storage.endpointUrl ?: storage.provider ?: ""
                if (where.isEmpty()) {
                    "Your own bucket, at {where}.".replace(", at {where}", "")
                } else {
                    "Your own bucket, at {where}.".replace("{where}", where)
                }
            }

            // Operator storage with configured set means the household's own bucket exists but has
            // not verified yet.
            storage.configured ->
                "Your own bucket is configured and has not verified yet, so objects are still going to Zalvazo's."

            else ->
                "Zalvazo's bucket, until you connect your own."
        }
    }
}
