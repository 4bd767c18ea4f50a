package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ApiError
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ModelConfiguration
import com.zalvazo.net.ModelSettings
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The model choice rules for a household.
 *
 * A [ModelViewModel.FORBIDDEN] answer is reported read-only rather than as a failure.
 */
class ModelViewModel(
    val household: Household,
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
) {
    private val _state = MutableStateFlow<ModelState>(ModelState.Loading)
    val state: StateFlow<ModelState> = _state.asStateFlow()

    /** Which model is being chosen: the managed default or the household's own. */
    private val _choice = MutableStateFlow(ModelChoice.MANAGED)
    val choice: StateFlow<ModelChoice> = _choice.asStateFlow()

    private val _form = MutableStateFlow(ModelForm())
    val form: StateFlow<ModelForm> = _form.asStateFlow()

    /** Field errors from the last attempt to save or disconnect. */
    private val _failures = MutableStateFlow<List<ModelProblem>>(emptyList())
    val failures: StateFlow<List<ModelProblem>> = _failures.asStateFlow()

    /** True only while a model is configured and the household is setting another one. */
    private val _replacing = MutableStateFlow(false)
    val replacing: StateFlow<Boolean> = _replacing.asStateFlow()

    fun edit(change: (ModelForm) -> ModelForm) {
        _form.value = change(_form.value)
        // Any edit clears all reported errors.
        _failures.value = emptyList()
    }

    fun errorFor(field: ModelField): String? =
        _failures.value.firstOrNull { it.field == field }?.message

    /**
     * Move between the default and the household's own model. A no-op unless the state is at
     * rest (managed or unconfigured).
     */
    fun choose(next: ModelChoice) {
        // Blocked while loading, verifying, verified, failed or read-only, so a pending request
        // cannot be overtaken by a local switch.
        if (!canChoose(_state.value) || _choice.value == next) return
        _choice.value = next
        _failures.value = emptyList()
        // Switching is local only; nothing is sent until save or disconnect.
        _state.value = if (next == ModelChoice.OWN) ModelState.Unconfigured else ModelState.Managed
    }

    suspend fun load() {
        // Loading also blocks choose until the answer arrives.
        _state.value = ModelState.Loading
        try {
            apply(api.model(household.id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            _state.value = when (e.status) {
                // HTTP 403 means the household may view but not change the model.
                FORBIDDEN -> ModelState.ReadOnly
                else -> ModelState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
            }
        } catch (e: Exception) {
            _state.value = ModelState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
        }
    }

    /** Configure and verify the household's own model. */
    suspend fun save() {
        val draft = _form.value
        val problems = problems(draft)
        if (problems.isNotEmpty()) {
            _failures.value = problems
            return
        }
        _failures.value = emptyList()
        // What was on screen before, restored if the attempt fails.
        val before = _state.value
        // Verifying lasts until the server has sent the test question.
        _state.value = ModelState.Verifying
        // Endpoint and model are trimmed, but the key is sent exactly as typed.
        val request = ModelConfiguration(
            draft.endpoint.trim(),
            draft.model.trim(),
            draft.apiKey,
        )
        try {
            val settings = api.configureModel(household.id, request)
            // The key is cleared from the form once it has been sent.
            forgetKey()
            apply(settings)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            // Read the record back and show it with the server's detail.
            forgetKey()
            // A second read shows what the server kept; a configured but unverified record becomes
            // Failed carrying the server's detail.
            try {
                val kept = api.model(household.id)
                if (kept.configured && !kept.verified) {
                    apply(kept, message = e.detail)
                } else {
                    _state.value = before
                    _failures.value = listOf(ModelProblem(null, e.detail))
                }
            } catch (inner: CancellationException) {
                throw inner
            } catch (inner: Exception) {
                // The record could not be read back either.
                _state.value = before
                _failures.value = listOf(ModelProblem(null, e.detail))
            }
        } catch (e: Exception) {
            forgetKey()
            _state.value = before
            _failures.value = listOf(
                ModelProblem(null, householdErrorMessage(e, store.rememberedAssistantName()))
            )
        }
    }

    /** Use the managed model again. */
    suspend fun disconnect() {
        // On failure, come back to what was shown before rather than to the default.
        val before = _state.value
        _state.value = ModelState.Loading
        try {
            apply(api.disconnectModel(household.id))
            // The form is emptied only after the server confirms the switch back.
            _form.value = ModelForm()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = before
            _failures.value = listOf(
                ModelProblem(null, householdErrorMessage(e, store.rememberedAssistantName()))
            )
        }
    }

    /** Put the household back at the form for its own model, with the key cleared. */
    fun replace() {
        _state.value = ModelState.Unconfigured
        _choice.value = ModelChoice.OWN
        // Stays true until apply runs after the next load, save or disconnect.
        _replacing.value = true
        _failures.value = emptyList()
        forgetKey()
    }

    private fun forgetKey() {
        _form.value = _form.value.copy(apiKey = "")
    }

    private fun apply(
        settings: ModelSettings,
        message: String? = null,
    ) {
        // The form is refilled only for what came back; the key is left as it is.
        _form.value = if (settings.configured) {
            _form.value.copy(
                endpoint = settings.endpointUrl ?: _form.value.endpoint,
                model = settings.model ?: _form.value.model,
            )
        } else {
            _form.value
        }
        _choice.value = if (settings.configured) ModelChoice.OWN else ModelChoice.MANAGED
        // Any server answer ends a replacement.
        _replacing.value = false
        _state.value = when {
            !settings.configured -> ModelState.Managed
            settings.verified -> ModelState.Verified(settings)
            else -> ModelState.Failed(settings, message)
        }
    }

    companion object {
        const val FORBIDDEN = 403

        /** Reported before a request is ever made. */
        fun problems(form: ModelForm): List<ModelProblem> = buildList {
            val endpoint = form.endpoint.trim()
            when {
                endpoint.isEmpty() ->
                    add(ModelProblem(ModelField.ENDPOINT, REQUIRED))
                !endpoint.startsWith("https://") && !endpoint.startsWith("http://") ->
                    add(
                        ModelProblem(
                            ModelField.ENDPOINT,
                            "The endpoint has to be a full address, starting with http:// or https://",
                        )
                    )
            }
            if (form.model.isBlank()) add(ModelProblem(ModelField.MODEL, REQUIRED))
            // The key is checked for emptiness only, so a key of spaces passes and is not trimmed.
            if (form.apiKey.isEmpty()) add(ModelProblem(ModelField.API_KEY, "The key is needed before a test question can be sent."))
        }

        /** The choice moves only from a resting state. */
        fun canChoose(state: ModelState): Boolean =
            state is ModelState.Managed || state is ModelState.Unconfigured

        /**
         * True while the form for the household's own model should be on screen. A failed
         * configuration keeps it.
         */
        fun isEditing(state: ModelState, choice: ModelChoice): Boolean =
            choice == ModelChoice.OWN &&
                (state is ModelState.Unconfigured || state is ModelState.Failed)

        private const val REQUIRED = "This one is needed before a test question can be sent."
    }
}
