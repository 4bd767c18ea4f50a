/*
 * Drives the screen where a household's storage connection is loaded, edited, checked by the
 * server and disconnected. Every network path ends in apply, which copies the returned
 * StorageSettings into the form and picks the screen state, or else restores the state seen before
 * the call and posts a complaint. The four flows are only written here: state for the screen, form
 * for the inputs, failures for complaints and replacing for the replace mode. A save is checked
 * locally by problems first, so nothing is sent while any field complaint remains.
 */
package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ApiError
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.StorageConfiguration
import com.zalvazo.net.StorageSettings
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Where this household's storage connection is configured.
 *
 * The whole screen is one [StorageState].
 *
 * The secret lives in [form] only until the server answers a save (success or
 * error), and is cleared again when a connection is replaced. Nothing here
 * persists it.
 *
 * [StorageState.Verified] is reached from exactly one place: a
 * `StorageSettings` returned by the API whose `verified` flag is true.
 */
class StorageViewModel(
    val household: Household,
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
) {
    /**
     * Starts as Loading, so the screen shows nothing editable until load or another call settles
     * it.
     */
    private val _state = MutableStateFlow<StorageState>(StorageState.Loading)
    val state: StateFlow<StorageState> = _state.asStateFlow()

    private val _form = MutableStateFlow(StorageForm())
    val form: StateFlow<StorageForm> = _form.asStateFlow()

    /**
     * A complaint with a null field is form-wide and comes from a server refusal or a failed call,
     * not from the local checks.
     */
    private val _failures = MutableStateFlow<List<StorageProblem>>(emptyList())
    val failures: StateFlow<List<StorageProblem>> = _failures.asStateFlow()

    /** Whether an existing connection is being replaced. */
    private val _replacing = MutableStateFlow(false)
    val replacing: StateFlow<Boolean> = _replacing.asStateFlow()

    /** Applies [change] to the form and clears every complaint. */
    fun edit(change: (StorageForm) -> StorageForm) {
        // Any edit drops every complaint, so stale messages vanish as soon as the user types.
        _form.value = change(_form.value)
        _failures.value = emptyList()
    }

    /** The complaint about [field], if there is one. */
    fun errorFor(field: StorageField): String? =
        _failures.value.firstOrNull { it.field == field }?.message

    suspend fun load() {
        _state.value = StorageState.Loading
        try {
            apply(api.storage(household.id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            // A 403 becomes ReadOnly rather than an error; any other API error becomes Error with
            // a message.
            _state.value = if (e.status == FORBIDDEN) {
                StorageState.ReadOnly
            } else {
                StorageState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
            }
        } catch (e: Exception) {
            _state.value = StorageState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
        }
    }

    /**
     * Checks the form locally, then sends it for the server to verify and
     * store.
     */
    suspend fun save() {
        val draft = form.value
        // When there are local problems, save stops here, before the state changes or anything is
        // sent.
        val problems = problems(draft)
        if (problems.isNotEmpty()) {
            _failures.value = problems
            return
        }
        _failures.value = emptyList()
        // The state before Verifying, restored when a failed save has no stored settings worth
        // showing.
        val resting = _state.value

        _state.value = StorageState.Verifying

        // Every text field is trimmed except the secret, which is sent exactly as typed.
        val configuration = StorageConfiguration(
            provider = draft.provider.wire,
            endpointUrl = draft.endpoint.trim(),
            bucket = draft.bucket.trim(),
            region = draft.region.trim(),
            accessKeyId = draft.accessKeyId.trim(),
            secretAccessKey = draft.secret,
        )

        try {
            val settings = api.configureStorage(household.id, configuration)
            // The secret is cleared as soon as the server answers, before apply decides the new
            // state.
            forgetSecret()
            apply(settings)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            forgetSecret()
            // Show the stored settings with the server's refusal, if they can be read.
            val existing = try {
                api.storage(household.id)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (other: Exception) {
                null
            }
            // Only configured but unverified settings carry the refusal as a Failed state. In any
            // other case the old state returns with e.detail as a form-wide complaint. For a first
            // save refused while nothing is stored, configured is false, so the screen goes back
            // to its resting state with the message.
            if (existing != null && existing.configured && !existing.verified) {
                apply(existing, message = e.detail)
            } else {
                _state.value = resting
                _failures.value = listOf(StorageProblem(null, e.detail))
            }
        } catch (e: Exception) {
            forgetSecret()
            _state.value = resting
            _failures.value = listOf(
                StorageProblem(null, householdErrorMessage(e, store.rememberedAssistantName())),
            )
        }
    }

    suspend fun disconnect() {
        val resting = _state.value
        _state.value = StorageState.Loading
        try {
            apply(api.disconnectStorage(household.id))
            // This runs after apply, so it wipes the fields that apply kept and leaves only the
            // provider.
            _form.value = StorageForm(provider = _form.value.provider)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = resting
            _failures.value = listOf(
                StorageProblem(null, householdErrorMessage(e, store.rememberedAssistantName())),
            )
        }
    }

    /** Opens the form again to replace the current connection. */
    fun replace() {
        // Unconfigured makes isEditing true. The replacing flag stays set until the next server
        // answer passes through apply.
        _state.value = StorageState.Unconfigured
        _replacing.value = true
        _failures.value = emptyList()
        forgetSecret()
    }

    private fun forgetSecret() {
        _form.value = _form.value.copy(secret = "")
    }

    private fun apply(settings: StorageSettings, message: String? = null) {
        // A provider string that StorageProvider.of does not match keeps the provider already in
        // the form.
        val provider = StorageProvider.of(settings.provider) ?: form.value.provider
        // Null fields from the server keep what the form already held, and unconfigured settings
        // keep every field except the provider.
        val kept = if (settings.configured) {
            form.value.copy(
                provider = provider,
                endpoint = settings.endpointUrl ?: form.value.endpoint,
                bucket = settings.bucket ?: form.value.bucket,
                region = settings.region ?: form.value.region,
                accessKeyId = settings.accessKeyId ?: form.value.accessKeyId,
            )
        } else {
            form.value.copy(provider = provider)
        }
        _form.value = kept
        // Any server answer ends the replace mode.
        _replacing.value = false
        // The configured check comes first, so settings flagged verified but not configured still
        // give Unconfigured.
        _state.value = when {
            !settings.configured -> StorageState.Unconfigured
            settings.verified -> StorageState.Verified(settings)
            else -> StorageState.Failed(settings, message)
        }
    }

    companion object {
        const val FORBIDDEN = 403

        /** The scheme a public endpoint must use. */
        const val ENDPOINT_SCHEME = "https://"

        /** The complaints one [form] earns before it is sent. */
        fun problems(form: StorageForm): List<StorageProblem> {
            val problems = mutableListOf<StorageProblem>()

            val endpoint = form.endpoint.trim()
            when {
                endpoint.isEmpty() -> problems += StorageProblem(
                    StorageField.ENDPOINT,
                    "This one is needed before the bucket can be checked.",
                )
                !endpoint.startsWith(ENDPOINT_SCHEME) -> problems += StorageProblem(
                    StorageField.ENDPOINT,
                    "The endpoint has to start with $ENDPOINT_SCHEME",
                )
            }

            if (form.bucket.isBlank()) problems += StorageProblem(
                StorageField.BUCKET,
                "This one is needed before the bucket can be checked.",
            )
            if (form.region.isBlank()) problems += StorageProblem(
                StorageField.REGION,
                "This one is needed before the bucket can be checked.",
            )
            if (form.accessKeyId.isBlank()) problems += StorageProblem(
                StorageField.ACCESS_KEY,
                "This one is needed before the bucket can be checked.",
            )
            // The secret uses isEmpty, not isBlank, so a secret made only of spaces passes and is
            // sent unchanged.
            if (form.secret.isEmpty()) problems += StorageProblem(
                StorageField.SECRET,
                "The secret is needed before the bucket can be checked.",
            )

            // Complaints come back in field order, and errorFor shows the first one for each
            // field.
            return problems
        }

        /** Whether [state] shows the editable form. */
        fun isEditing(state: StorageState): Boolean =
            state is StorageState.Unconfigured || state is StorageState.Failed
    }
}
