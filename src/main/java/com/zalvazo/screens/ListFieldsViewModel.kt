/*
 * Loads the fields of one list type for a household, and adds or removes them, showing the screen
 * shape through state and any server refusal through note. Each add or remove first puts the
 * screen in Saving, which blocks another save, then makes its call. It calls load afterwards
 * whether or not the call failed, so the state ends as a fresh load result while the note outlasts
 * the reload.
 */
package com.zalvazo.screens

import com.zalvazo.net.ChatApi
import com.zalvazo.net.Household
import com.zalvazo.net.ListField
import com.zalvazo.net.ListFieldKinds
import com.zalvazo.net.ListType
import com.zalvazo.net.ListsApi
import com.zalvazo.net.NewListField
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the fields screen of one list type: load, add and remove.
 */
class ListFieldsViewModel(
    val household: Household,
    val type: ListType,
    val canManage: Boolean,
    private val api: ListsApi,
) {
    /**
     * Starts as Loading and is written only by load, add and remove.
     */
    private val _state = MutableStateFlow<ListFieldsState>(ListFieldsState.Loading)
    val state: StateFlow<ListFieldsState> = _state.asStateFlow()

    /**
     * Empty means no refusal. Add and remove clear it at their start, and load leaves it alone, so
     * a refusal stays visible after the reload.
     */
    private val _note = MutableStateFlow("")
    /** The server refusal, plain, from the most recent add or remove. */
    val note: StateFlow<String> = _note.asStateFlow()

    suspend fun load() {
        _state.value = ListFieldsState.Loading
        try {
            // Fields marked removed are dropped before a state is chosen, so a type whose fields
            // are all removed shows as Empty.
            val fields = live(api.fields(household.id, type.id))
            _state.value =
                when {
                    // Empty is checked before canManage, so managers and others see the same empty
                    // screen.
                    fields.isEmpty() -> ListFieldsState.Empty
                    canManage -> ListFieldsState.Populated(fields)
                    else -> ListFieldsState.ReadOnly(fields)
                }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of landing in Error below.
            throw cancelled
        } catch (error: Exception) {
            // A missing route gives Unavailable rather than an error message.
            if (ChatApi.routeIsMissing(error)) {
                _state.value = ListFieldsState.Unavailable
                return
            }
            _state.value = ListFieldsState.Error(householdErrorMessage(error))
        }
    }

    /** Adds a field; a refusal is shown as the note, then the fields are reloaded. */
    suspend fun add(name: String, kind: String, options: String, isPrivate: Boolean) {
        val clean = name.trim()
        // A blank name, or a save already running, makes the call do nothing, so two saves never
        // overlap.
        if (clean.isEmpty() || _state.value is ListFieldsState.Saving) return
        _note.value = ""
        // Saving keeps the fields already on screen while the call runs.
        _state.value = ListFieldsState.Saving(_state.value.fields)

        // For example, options "red\n  blue \n\n" gives ["red", "blue"]. The list is sent only for
        // the select kind; for any other kind, options is null.
        val choices =
            options.lines().map(String::trim).filter(String::isNotEmpty)

        try {
            // The trimmed name is the label, and the slug is derived from it.
            api.addField(
                household.id,
                type.id,
                NewListField(
                    slug = ListFieldKinds.slug(clean),
                    label = clean,
                    kind = kind,
                    options = if (kind == "select") choices else null,
                    isPrivate = isPrivate,
                ),
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // The refusal goes to the note rather than the state, so the reload below still shows
            // the fields.
            _note.value = ListTypesViewModel.refusal(error, "That field was not added.")
        }
        // Runs after success or refusal, replacing Saving with the result of a fresh load.
        load()
    }

    /** Removes a field; a refusal is shown as the note, then the fields are reloaded. */
    suspend fun remove(field: ListField) {
        // There is no blank check here; only a save in progress blocks removal.
        if (_state.value is ListFieldsState.Saving) return
        _note.value = ""
        _state.value = ListFieldsState.Saving(_state.value.fields)
        try {
            api.removeField(household.id, type.id, field.id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            _note.value = ListTypesViewModel.refusal(error, "That field was not removed.")
        }
        load()
    }

    /**
     * In live, a removed flag of null counts as not removed, so only fields with removed set to
     * true are dropped.
     */
    companion object {
        /** Drops the fields marked as removed. */
        fun live(fields: List<ListField>): List<ListField> =
            fields.filter { it.removed != true }
    }
}
