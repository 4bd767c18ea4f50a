/*
 * Turns a push route into on-screen state. It takes the household from directory.open() and lets
 * PushResolver map the route to a destination, passing chat and list fetches in as lambdas. It
 * then writes the result into shared Compose state or hands it to the router. Thread and subthread
 * destinations first make sure their household is in scope, then switch to the threads tab, then
 * open the thread through the router. A reminder sets the reminder state after a write-permission
 * lookup. Gone and failed routes only post a notice.
 */
package com.zalvazo

import androidx.compose.runtime.MutableState
import com.zalvazo.net.ChatApi
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListsApi
import com.zalvazo.notifications.PushDestination
import com.zalvazo.notifications.PushNotice
import com.zalvazo.notifications.PushResolver
import com.zalvazo.notifications.PushRoute
import com.zalvazo.notifications.PushRouter
import com.zalvazo.screens.HouseholdDirectory
import com.zalvazo.screens.HouseholdScope
import java.util.concurrent.CancellationException

internal suspend fun openPushDestination(
    directory: HouseholdDirectory,
    route: PushRoute,
    scope: HouseholdScope,
    router: PushRouter,
    households: HouseholdsApi,
    chat: ChatApi,
    lists: ListsApi,
    tab: MutableState<Tab>,
    reminder: MutableState<ReminderOpening?>,
    notice: MutableState<PushNotice?>,
) {
    // This household goes both to the resolver and, as the second argument, to scope.toggle below.
    val household = directory.open()
    when (
        val destination = PushResolver.resolve(
            route,
            household,
            { householdId -> chat.threads(householdId) },
            { householdId, listId -> lists.list(householdId, listId).items },
            { householdId, threadId -> chat.subthreads(householdId, threadId) },
        )
    ) {
        is PushDestination.Thread -> {
            // Toggle runs only when the id is absent, so a household already in scope is never
            // toggled out; scope changes before the tab and the router call.
            if (!scope.contains(destination.household.id)) scope.toggle(destination.household.id, household)
            tab.value = Tab.THREADS
            router.open(
                PushRouter.ThreadOpening(
                    destination.household,
                    destination.thread,
                    destination.messageId,
                ),
            )
        }

        is PushDestination.Subthread -> {
            // Same scope guard as threads; the opening also carries the parent so the router can
            // target the subthread.
            if (!scope.contains(destination.household.id)) scope.toggle(destination.household.id, household)
            tab.value = Tab.THREADS
            router.open(
                PushRouter.ThreadOpening(
                    destination.household,
                    destination.thread,
                    destination.messageId,
                    destination.parent,
                ),
            )
        }

        is PushDestination.Reminder -> {
            // Without a readable identity the reminder still opens, read-only.
            val mayWrite = try {
                val me = households.me(destination.household.id)
                // Write access rests only on the "lists.write" capability string being present.
                me.capabilities.contains("lists.write")
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops rather than counting as a
                // failed lookup.
                throw cause
            } catch (_: Exception) {
                false
            }
            reminder.value = ReminderOpening(destination.household, destination.item, mayWrite)
        }

        // Gone and Failed leave the tab, the router and the reminder untouched.
        PushDestination.Gone -> notice.value = PushNotice.GONE

        PushDestination.Failed -> notice.value = PushNotice.FAILED
    }
}
