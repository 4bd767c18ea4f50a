package com.zalvazo.screens

import com.zalvazo.net.CallerIdentity
import com.zalvazo.net.ChatApi
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListFieldKinds
import com.zalvazo.net.ListType
import com.zalvazo.net.ListsApi
import com.zalvazo.net.NewListType
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The logic behind the list-type screen.
 *
 * The caller gives only a label, and the slug is derived from it.
 */
class ListTypesViewModel(
    val household: Household,
    private val api: ListsApi,
    private val households: HouseholdsApi,
) {
    private val _state = MutableStateFlow<ListTypesState>(ListTypesState.Loading)
    val state: StateFlow<ListTypesState> = _state.asStateFlow()

    /** The words a refusal earned, or empty. */
    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note.asStateFlow()

    private val _working = MutableStateFlow(false)
    val working: StateFlow<Boolean> = _working.asStateFlow()

    /** Fetch the catalogue, and whether the caller may change it. */
    suspend fun load() {
        _state.value = ListTypesState.Loading
        try {
            val types = api.listTypes(household.id)
            // A failed identity lookup counts as no write capability.
            val identity = runCatching { households.me(household.id) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            _state.value = if (mayManage(identity)) {
                ListTypesState.Populated(types)
            } else {
                ListTypesState.ReadOnly(types)
            }
        } catch (error: CancellationException) {
            // Cancellation must propagate, so it is rethrown before the catch-all below can turn
            // it into an Error state.
            throw error
        } catch (error: Exception) {
            _state.value = when {
                // A server without this route yields Unavailable rather than an error message.
                ChatApi.routeIsMissing(error) -> ListTypesState.Unavailable
                else -> ListTypesState.Error(householdErrorMessage(error))
            }
        }
    }

    /** Add a list type named by [label], then reload the catalogue. */
    suspend fun create(label: String) {
        val name = label.trim()
        // A blank or whitespace-only label does nothing, and leaves any earlier note in place.
        if (name.isEmpty()) return
        // A call made while another create is in flight is dropped.
        if (_working.value) return
        _note.value = ""
        _working.value = true
        try {
            try {
                api.createType(
                    household.id,
                    NewListType(slug = ListFieldKinds.slug(name), label = name),
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation is not reported as a refusal.
                throw error
            } catch (error: Exception) {
                _note.value = refusal(error, "That kind was not added.")
                // The finally block still clears working, and the catalogue is not reloaded after
                // a failure.
                return
            }
            // The reload runs inside the try, so working stays true until the refreshed catalogue
            // is in.
            load()
        } finally {
            _working.value = false
        }
    }

    companion object {
        /**
         * The error's own message when the refusal came in words; otherwise
         * [fallback] followed by that message.
         */
        fun refusal(error: Throwable, fallback: String): String = when {
            ListsApi.isRefusalInWords(error) -> householdErrorMessage(error)
            else -> "$fallback ${householdErrorMessage(error)}"
        }

        /** The types a caller may pick: everything not marked as a system type. */
        fun pickable(types: List<ListType>): List<ListType> =
            types.filter { it.isSystem != true }

        /** Whether the caller holds the `lists.write` capability. */
        fun mayManage(identity: CallerIdentity?): Boolean =
            identity?.capabilities?.contains("lists.write") == true
    }
}
