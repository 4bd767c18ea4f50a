package com.zalvazo.screens

import android.content.Context

import com.zalvazo.net.Household

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Which [Household]s the app is working with: a **set** of homes to act across,
 * kept apart from the single active household in
 * [com.zalvazo.net.ActiveHouseholdStore].
 *
 * The choice is persisted through [ScopeStoring] and shared process-wide via
 * [shared].
 *
 * @property selected `null` means **everything** (the default, which keeps a
 *   new home in scope by existing). An empty set is a real, stable state and is
 *   what the screen reads as **none**.
 */
class HouseholdScope(private val store: ScopeStoring) {

    /**
     * The stored scope is read once, here; from then on this flow is the source and the store only
     * receives writes.
     */
    private val _selected = MutableStateFlow(store.scope())

    /** The chosen homes, or `null` for everything. Observe this, not the store. */
    val selected: StateFlow<Set<String>?> = _selected.asStateFlow()

    /**
     * True only for a *stored* empty set. Distinguished from `null` because the
     * two mean opposite things.
     */
    val isNone: Boolean get() = _selected.value?.isEmpty() == true

    /** Is work for [householdId] in scope? Everything, when nothing is stored. */
    operator fun contains(householdId: String): Boolean =
        _selected.value?.contains(householdId) ?: true

    /**
     * Is every one of [households] in scope? Always true when nothing is
     * stored.
     */
    fun isEverything(households: List<Household>): Boolean = _selected.value == null ||
        _selected.value?.containsAll(households.map { it.id })?.not() == false

    /** The households a scoped view should actually render. */
    fun homesInView(households: List<Household>): List<Household> =
        households.filter { contains(it.id) }

    /**
     * How many of [households] are in scope, counted against what was given
     * rather than against everything ever stored.
     */
    fun count(households: List<Household>): Int =
        _selected.value?.let { chosen -> households.count { it.id in chosen } }
            ?: households.size

    /** Whether more than one of [households] is in scope. */
    fun namesHouseholds(households: List<Household>): Boolean = count(households) > 1

    /**
     * Switches one home in or out. Toggling from **everything** starts from the
     * full set rather than from empty, so turning the first one off does not
     * drop all the others.
     */
    fun toggle(householdId: String, households: List<Household>) {
        // From everything, the start is every given id. With homes A, B and C, toggling B gives
        // {A, C}.
        val next = _selected.value?.toMutableSet()
            ?: households.map { it.id }.toMutableSet()
        if (next.contains(householdId)) next.remove(householdId) else next.add(householdId)
        set(next)
    }

    /** The default: every home in scope. */
    fun selectAll() {
        // Null, not an empty set, is stored, so a new home stays in scope.
        _selected.value = null
        store.remember(null)
    }

    /** None: a stable resting state with no home in scope. */
    fun deselectAll() = set(emptySet())

    /**
     * Flips between all and none. "All" is tested against the households that
     * are actually here rather than against "nothing is stored".
     */
    fun toggleAll(households: List<Household>) {
        if (isEverything(households)) deselectAll() else selectAll()
    }

    /** Leaves exactly one home in scope. */
    fun only(householdId: String) = set(setOf(householdId))

    /**
     * The flow changes before the store is written, so observers see the new scope even if the
     * write is slow.
     */
    private fun set(next: Set<String>) {
        _selected.value = next
        store.remember(next)
    }

    /**
     * Drops ids for homes that no longer exist, keeping a stale id out of
     * [selected] and out of [store].
     */
    fun reconcile(households: List<Household>) {
        // Everything holds no ids, so nothing can be stale.
        val current = _selected.value ?: return
        // An empty list would intersect to nothing and reset to everything. A stored none is also
        // kept as it is.
        if (current.isEmpty() || households.isEmpty()) return
        val known = households.map { it.id }.toSet()
        // Chosen {A, X} against homes {A, B} keeps {A}.
        val kept = current.intersect(known)
        when {
            // None of the chosen homes is left: fall back to everything.
            kept.isEmpty() -> selectAll()
            // Writes only when an id was dropped, so an unchanged scope is not stored again.
            kept != current -> set(kept)
        }
    }

    /**
     * The instance is checked again inside the lock, so two first callers still share one scope.
     */
    companion object {
        @Volatile private var instance: HouseholdScope? = null

        /** The one scope the whole process shares, backed by [ScopeStore]. */
        fun shared(context: Context): HouseholdScope {
            instance?.let { return it }
            return synchronized(this) {
                // Holding the application context keeps no screen alive.
                instance ?: HouseholdScope(ScopeStore(context.applicationContext))
                    .also { instance = it }
            }
        }
    }
}
