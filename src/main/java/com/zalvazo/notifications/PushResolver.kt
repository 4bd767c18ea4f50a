package com.zalvazo.notifications

import com.zalvazo.net.ApiError
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.ListItem
import com.zalvazo.net.SubthreadRow
import java.util.concurrent.CancellationException

/**
 * Resolves a [PushRoute] into a [PushDestination] by looking the target up in the caller's
 * own households: a push names a thread or a reminder, and the client decides what to show.
 */
object PushResolver {
    /**
     * @param open the signed-in user's open households, fetched by the caller.
     * @param threadsIn the user's top-level threads in one household.
     * @param subthreadsIn a thread's subthreads in one household.
     * @param itemsIn the items on one list in one household.
     */
    suspend fun resolve(
        route: PushRoute,
        open: List<Household>,
        threadsIn: suspend (householdId: String) -> List<ChatThreadSummary>,
        itemsIn: suspend (householdId: String, listId: String) -> List<ListItem>,
        subthreadsIn: suspend (householdId: String, threadId: String) -> List<SubthreadRow> =
            { _, _ -> emptyList() },
    ): PushDestination = when (route) {
        is PushRoute.Subthread -> {
            // A subthread resolves through its parent, exactly as a thread does: the parent
            // names the household, so the scoping is the parent resolution's. Only then is
            // the subthread sought, within that same household.
            val parent = resolve(
                route = PushRoute.Thread(route.householdId, route.parentThreadId, null),
                open = open,
                threadsIn = threadsIn,
                itemsIn = itemsIn,
            )
            // A parent that is Gone or Failed is returned as is, so a subthread under a missing or
            // unreachable thread gets the same outcome without a second fetch.
            if (parent !is PushDestination.Thread) {
                parent
            } else {
                try {
                    // This is the household the parent was actually found in, which matters when
                    // the route's householdId is null. With the default subthreadsIn no row ever
                    // matches, so the result is Gone.
                    subthreadsIn(parent.household.id, route.parentThreadId)
                        .firstOrNull { it.id == route.threadId }
                        ?.let {
                            PushDestination.Subthread(
                                household = parent.household,
                                parent = parent.thread,
                                thread = it.summary,
                                messageId = route.messageId,
                            )
                        } ?: PushDestination.Gone
                } catch (e: CancellationException) {
                    // Rethrown ahead of the general catch so coroutine cancellation propagates
                    // instead of being reported as Gone or Failed.
                    throw e
                } catch (e: Exception) {
                    if (e.isAbsent()) PushDestination.Gone else PushDestination.Failed
                }
            }
        }

        is PushRoute.Thread -> {
            // When the push named a household, only that one is consulted — and none at all
            // if it is not among the open ones. Resolving a thread from a *different*
            // household because its id matched elsewhere would be answering for a household
            // the push never referred to.
            val candidates = route.householdId
                ?.let { id -> listOfNotNull(open.firstOrNull { it.id == id }) }
                ?: open

            var found: PushDestination.Thread? = null
            // Stays false for a 403 or 404, which counts as that household having been consulted
            // and the thread being absent there.
            var failed = false
            // With no candidates, because the named household is not open or nothing is open,
            // nothing is fetched and the result is Gone.
            for (household in candidates) {
                try {
                    val hit = threadsIn(household.id).firstOrNull { it.id == route.threadId }
                    if (hit != null) {
                        found = PushDestination.Thread(household, hit, messageId = route.messageId)
                        // Households are searched in the order of open, so if the same thread id
                        // matches in two, the first one wins.
                        break
                    }
                } catch (e: CancellationException) {
                    // Same cancellation rule as in the subthread branch.
                    throw e
                } catch (e: Exception) {
                    // One household failing must not stop the search: the thread may be in
                    // another. Remember that *something* failed, though, so "unresolved" can
                    // be told apart from "provably gone" below.
                    if (!e.isAbsent()) failed = true
                }
            }
            // Not being found is only a fact once every household was actually consulted: a
            // failed fetch leaves the thread's existence unknown.
            found ?: if (failed) PushDestination.Failed else PushDestination.Gone
        }

        is PushRoute.Reminder -> {
            // Membership is checked before anything is fetched.
            val household = open.firstOrNull { it.id == route.householdId }
                ?: return PushDestination.Gone
            try {
                itemsIn(household.id, route.listId)
                    .firstOrNull { it.id == route.itemId }
                    ?.let { PushDestination.Reminder(household, it) }
                    ?: PushDestination.Gone
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 403 or 404 reads here as deletion.
                if (e.isAbsent()) PushDestination.Gone else PushDestination.Failed
            }
        }
    }

    /**
     * True only when the server *positively* said the thing is not there — a 403 or a 404.
     * Any other failure says nothing about whether the thing exists.
     */
    private fun Exception.isAbsent(): Boolean = this is ApiError && (status == 403 || status == 404)
}
