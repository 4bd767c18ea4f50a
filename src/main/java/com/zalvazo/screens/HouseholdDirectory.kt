package com.zalvazo.screens

import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the household list and the reconciliation that follows from it.
 */
class HouseholdDirectory(
    val api: HouseholdsApi,

    /**
     * The client-state half of the selection, reconciled against every list that is loaded.
     * Construction does not touch it.
     */
    val scope: HouseholdScope
) {
    private val _households = MutableStateFlow<List<Household>>(emptyList())

    /**
     * The raw list as the server returned it, closed households and all. Everything else should
     * read [open].
     */
    val households: StateFlow<List<Household>> = _households.asStateFlow()

    /**
     * One buffered slot with DROP_OLDEST means tryEmit never fails or suspends. A slow collector
     * sees only the latest list. Nothing is replayed, so with no collector the list is dropped.
     */
    private val _reads = MutableSharedFlow<List<Household>>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Every list a [reload] completes, emitted after the selection has been reconciled against it.
     */
    val reads: SharedFlow<List<Household>> = _reads.asSharedFlow()

    private val _loaded = MutableStateFlow(false)

    /**
     * Whether the server has answered at all.
     */
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /** The households that are not closed. */
    fun open(): List<Household> = _households.value.filterNot { it.isClosed }

    /** The first open personal household, or null if there is none. */
    fun personal(): Household? = open().firstOrNull { it.isPersonal }

    /**
     * The open households the selection scope keeps in view.
     */
    fun inView(): List<Household> = scope.homesInView(open())

    /**
     * THE policy: create-and-join are offered exactly when the person has nowhere to go. Computed
     * from the loaded list rather than fetched, because it has to agree with what is on screen.
     */
    fun offersCreateAndJoin(): Boolean = Companion.offersCreateAndJoin(open())

    /**
     * Reloads the list, then lets the selection settle against it. Returns the list it read so
     * callers that compute something from it can work from the same read that was reconciled
     * against, rather than taking a second snapshot of [households].
     *
     * Throws on a failed fetch.
     */
    suspend fun reload(): List<Household> {
        // If this throws, the list, loaded flag and selection keep their previous values.
        val all = api.list()

        // Publish the list before the selection is reconciled against it.
        _households.value = all
        // Once true, it never goes back to false; later failed reloads leave it set.
        _loaded.value = true
        // Closed households are filtered out before the scope sees them.
        scope.reconcile(open())

        // Emitted only once the selection has settled.
        _reads.tryEmit(all)

        // The full list, closed households included, not open().
        return all
    }

    /**
     * Reloads the list and swallows any failure other than cancellation.
     */
    suspend fun refresh() {
        // A failed refresh keeps the last loaded list and selection.
        try {
            reload()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed refresh is ignored.
        }
    }

    /**
     * all() on an empty list is true, so having no open households offers create-and-join;
     * [personal, shared] gives false.
     */
    companion object {
        /**
         * THE offer predicate, from an already-loaded list: true when every open household is
         * personal, including when there are none.
         */
        fun offersCreateAndJoin(open: List<Household>): Boolean = open.all { it.isPersonal }
    }
}
