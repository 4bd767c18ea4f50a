package com.zalvazo.screens

import com.zalvazo.net.ChatApi
import com.zalvazo.net.ListDetail
import com.zalvazo.net.ListItem
import com.zalvazo.net.ListsApi
import com.zalvazo.net.NewListItem
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Loads one list's items, adds, ticks, deletes, clears, renames. No Compose
 * state, so it can be exercised with a fake [ListsApi].
 */
class ListItemsViewModel(
    private val api: ListsApi,
    private val householdId: String,
    private val listId: String,
    /**
     * Whether the operator may write to the household's lists. Shaping only.
     */
    val canWrite: Boolean,
    /**
     * The name of the home these lists were shared from, when the open list
     * is a received one. Null on the household's own lists. It only decides
     * whether the write controls show.
     */
    val sharedFrom: String? = null,
) {
    private val _state = MutableStateFlow<ListItemsState>(ListItemsState.Loading)
    val state: StateFlow<ListItemsState> = _state.asStateFlow()

    /**
     * The list's header, loaded with the items. Null until the first
     * successful read.
     */
    private val _detail = MutableStateFlow<ListDetail?>(null)
    val detail: StateFlow<ListDetail?> = _detail.asStateFlow()

    /** The advisory from the last write: a dedup, or a refused spend. Blank
     *  when there is nothing to say. */
    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note.asStateFlow()

    /** True while a write round-trip is in flight, so the screen can disable
     *  its controls instead of double-posting. */
    private val _working = MutableStateFlow(false)
    val working: StateFlow<Boolean> = _working.asStateFlow()

    /**
     * Flips true once the whole list has been removed.
     */
    private val _removed = MutableStateFlow(false)
    val removed: StateFlow<Boolean> = _removed.asStateFlow()

    /**
     * Whether the write controls should show at all: only when writing is
     * allowed and the open list is not one received from another home.
     */
    val mayWrite: Boolean get() = canWrite && sharedFrom == null

    suspend fun load() {
        _state.value = ListItemsState.Loading
        read()
    }

    /**
     * Re-read the open list without blanking to the loading state first.
     */
    suspend fun refresh() {
        // Unlike load(), this leaves the current items showing until the read settles.
        read()
    }

    /**
     * Shared read: the items and the header together. A missing route falls
     * back to the unavailable state; any other failure becomes an error
     * message.
     */
    private suspend fun read() {
        try {
            val detail = api.list(householdId, listId)
            _detail.value = detail
            // A list with no items is Empty, never Populated with an empty list.
            _state.value =
                if (detail.items.isEmpty()) ListItemsState.Empty
                else ListItemsState.Populated(detail.items)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Returning here keeps the Unavailable state from being overwritten by the Error
            // branch below.
            if (ChatApi.routeIsMissing(e)) {
                _state.value = ListItemsState.Unavailable
                return
            }
            _state.value = ListItemsState.Error(householdErrorMessage(e))
        }
    }

    /** Add one line. An add that comes back `created: false` was already on
     *  the list, which is noted; the list is re-read either way.
     *
     *  [values] are trimmed, blank ones are not sent, and none at all are
     *  sent as null. */
    suspend fun add(body: String, values: Map<String, String> = emptyMap()) {
        val trimmed = body.trim()
        // A second write while one is in flight returns without sending, and so does a body that
        // trims to nothing.
        if (trimmed.isEmpty() || _working.value) return
        // Clearing first keeps an advisory from an earlier write from lingering beside this one.
        _note.value = ""
        _working.value = true
        try {
            // For example, {"qty": " 2 ", "note": "  "} becomes {"qty": "2"}. A map left empty is
            // sent as null.
            val cleaned = values.mapValues { (_, v) -> v.trim() }.filterValues { it.isNotEmpty() }
            val item = api.add(
                householdId,
                listId,
                NewListItem(trimmed, values = cleaned.ifEmpty { null }),
            )
            // Only an explicit false counts as a dedup. A null created value adds no note.
            if (item.created == false) {
                _note.value = "That was already on the list, so nothing was added twice."
            }
            // read() handles its own failures, so a failed re-read shows in the state and does not
            // replace the dedup note.
            load()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            _note.value = refusal(e, "That was not added.")
        } finally {
            // This runs on success, failure and cancellation, so the controls never stay disabled.
            _working.value = false
        }
    }

    /**
     * Tick or untick one line, then re-read the list.
     */
    suspend fun setChecked(checked: Boolean, item: ListItem) {
        if (_working.value) return
        _note.value = ""
        _working.value = true
        try {
            api.setChecked(householdId, listId, item.id, checked)
            // The tick is not applied locally. The re-read is what shows it.
            load()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            _note.value = refusal(e, "That tick did not save.")
        } finally {
            _working.value = false
        }
    }

    /** Delete one line, then re-read the list. */
    suspend fun remove(item: ListItem) {
        if (_working.value) return
        _note.value = ""
        _working.value = true
        try {
            api.remove(householdId, listId, item.id)
            load()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            _note.value = refusal(e, "That was not removed.")
        } finally {
            _working.value = false
        }
    }

    /** Clear every line, then re-read the list. */
    suspend fun clear() {
        if (_working.value) return
        _note.value = ""
        _working.value = true
        try {
            api.clear(householdId, listId)
            load()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            _note.value = refusal(e, "The list was not cleared.")
        } finally {
            _working.value = false
        }
    }

    /** Rename the open list, then re-read so the header shows the kept
     *  title. */
    suspend fun rename(title: String) {
        val cleaned = title.trim()
        if (cleaned.isEmpty() || _working.value) return
        _note.value = ""
        _working.value = true
        try {
            api.rename(householdId, listId, cleaned)
            load()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            _note.value = refusal(e, "The list was not renamed.")
        } finally {
            _working.value = false
        }
    }

    /** Delete the whole open list. Returns true when it is gone, at which
     *  point [removed] flips for the screen to close on. */
    suspend fun removeList(): Boolean {
        if (_working.value) return false
        _note.value = ""
        _working.value = true
        try {
            api.removeList(householdId, listId)
            // There is no re-read here because the list no longer exists. The screen closes on
            // this flag.
            _removed.value = true
            return true
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            _note.value = refusal(e, "The list was not removed.")
            return false
        } finally {
            _working.value = false
        }
    }

    /**
     * A write refused. A refusal that carries its own sentence is shown as
     * is; one about somebody else's list names the owning home; anything
     * else gets the fallback line followed by the error message.
     */
    private fun refusal(e: Throwable, fallback: String): String {
        // A refusal with its own sentence is checked first, so it wins over the
        // somebody-else's-list wording.
        if (ListsApi.isRefusalInWords(e)) return householdErrorMessage(e)
        if (ListsApi.isSomebodyElsesList(e)) {
            // Prefer the name the list was shared under, then the owner from
            // the loaded header, before falling to the generic line.
            val home = sharedFrom ?: _detail.value?.ownerHousehold
                ?: return "You can read this household’s lists. Changing them is not part of your seat."
            // The placeholder is literal text in the string and is swapped for the home name.
            return "This list belongs to {home}. You can read it here and change it there.".replace("{home}", home)
        }
        // For example, "That was not added." followed by the error message, separated by one
        // space.
        return "$fallback ${householdErrorMessage(e)}"
    }
}
