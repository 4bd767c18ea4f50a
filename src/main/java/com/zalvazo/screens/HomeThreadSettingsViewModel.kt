/*
 * Drives a household's thread-category settings screen by fetching the category page and mapping
 * it to a screen state. Create, rename, delete and move each pass through mutate, which sets the
 * busy flag, makes the server call, reloads on success and turns a failure into a note. Every
 * mutating call returns early while the busy flag is set. The companion functions are pure and
 * hold the state mapping, reordering and message logic.
 */
package com.zalvazo.screens

import com.zalvazo.net.ApiError
import com.zalvazo.net.ChatApi
import com.zalvazo.net.Household
import com.zalvazo.net.ThreadCategoriesApi
import com.zalvazo.net.ThreadCategory
import com.zalvazo.net.ThreadCategoryPage
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Presentation-independent controller for the household's thread categories.
 * A requested move is sent to the server as one reorder write per changed
 * position, and every successful mutation reloads the page from the server.
 */
class HomeThreadSettingsViewModel(
    val household: Household,
    private val api: ThreadCategoriesApi,
) {
    private val _state = MutableStateFlow<HomeThreadSettingsState>(HomeThreadSettingsState.Loading)
    val state: StateFlow<HomeThreadSettingsState> = _state.asStateFlow()

    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note.asStateFlow()

    /**
     * Busy flag that the mutating entry points check; mutate sets it and clears it.
     */
    private val _working = MutableStateFlow(false)
    val working: StateFlow<Boolean> = _working.asStateFlow()

    suspend fun load() {
        _state.value = HomeThreadSettingsState.Loading
        try {
            val page = api.page(household.id)
            _state.value = stateFor(page)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A missing route shows as unavailable rather than as an error.
            _state.value = if (ChatApi.routeIsMissing(error)) {
                HomeThreadSettingsState.Unavailable
            } else {
                HomeThreadSettingsState.Error(householdErrorMessage(error))
            }
        }
    }

    suspend fun create(name: String) {
        val cleaned = name.trim()
        // Blank input after trimming, such as "  ", is dropped without a note.
        if (cleaned.isEmpty() || _working.value) return
        mutate(failed = "That category was not saved.") {
            api.create(household.id, cleaned)
        }
    }

    suspend fun rename(category: ThreadCategory, name: String) {
        val cleaned = name.trim()
        // A name equal to the current one after trimming makes no server call.
        if (cleaned.isEmpty() || cleaned == category.name || _working.value) return
        mutate(failed = "That category was not saved.") {
            api.rename(household.id, category.id, cleaned)
        }
    }

    suspend fun delete(category: ThreadCategory) {
        if (_working.value) return
        mutate(failed = "That category was not deleted.") {
            api.remove(household.id, category.id)
        }
    }

    suspend fun move(category: ThreadCategory, up: Boolean) {
        if (_working.value) return
        // Moves are only computed from a Populated state, so other states ignore the request.
        val populated = _state.value as? HomeThreadSettingsState.Populated ?: return
        val categories = populated.categories ?: return
        val requested = moved(categories, category.id, up)
        // If sort orders are 0,1,2 for A,B,C and C moves up, the list becomes A,C,B, giving two
        // writes: C at 1 and B at 2.
        val writes = writes(requested)
        if (writes.isEmpty()) return
        mutate(failed = "That move did not go through.") {
            writes.forEach { write ->
                api.reorder(household.id, write.id, write.sortOrder)
            }
        }
    }

    private suspend fun mutate(failed: String, action: suspend () -> Unit) {
        _note.value = ""
        _working.value = true
        try {
            action()
            // The reload runs only after the whole action succeeds, so a failed reorder write
            // skips it. Earlier writes in the same move stay on the server.
            load()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // load catches its own errors, so this note comes only from the action.
            _note.value = refusal(error, failed)
        } finally {
            // The busy flag is cleared even on cancellation.
            _working.value = false
        }
    }

    companion object {
        fun stateFor(page: ThreadCategoryPage): HomeThreadSettingsState = when {
            // Lack of manage rights wins over emptiness, so an empty read-only page shows as
            // ReadOnly.
            !page.canManage -> HomeThreadSettingsState.ReadOnly(page.categories)
            page.categories.isEmpty() -> HomeThreadSettingsState.Empty
            else -> HomeThreadSettingsState.Populated(page.categories)
        }

        /** The desired absolute vocabulary for a one-place local move. */
        fun moved(categories: List<ThreadCategory>, id: String, up: Boolean): List<ThreadCategory> {
            val index = categories.indexOfFirst { it.id == id }
            // An unknown id returns the input list unchanged.
            if (index < 0) return categories

            val destination = if (up) index - 1 else index + 1
            // Moving the first item up or the last item down is a no-op.
            if (destination !in categories.indices) return categories

            // Swaps on a copy, so the caller's list is never changed.
            val reordered = categories.toMutableList()
            reordered[index] = categories[destination]
            reordered[destination] = categories[index]
            return reordered
        }

        /** Only a category whose sort order differs from its position becomes a write. */
        fun writes(after: List<ThreadCategory>): List<OrderWrite> =
            after.mapIndexedNotNull { index, category ->
                if (category.sortOrder == index) null else OrderWrite(category.id, index)
            }

        fun refusal(error: Throwable, fallback: String): String {
            // A 409 shows the server's detail text alone; other errors get the fallback followed
            // by the general household message.
            if (error is ApiError && error.status == 409) return error.detail
            return "$fallback ${householdErrorMessage(error)}"
        }
    }
}
