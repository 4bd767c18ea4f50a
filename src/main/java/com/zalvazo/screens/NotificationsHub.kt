package com.zalvazo.screens

import com.zalvazo.net.AlertsApi
import com.zalvazo.net.ApiClient
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.Reminder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** The notifications hub's rules, shared by the Home bell and the hub itself. */
object NotificationsHub {
    /** With more than one household in view the bell opens the hub; with one, that home's alerts. */
    fun bellOpensHub(householdCount: Int): Boolean = householdCount > 1

    /**
     * Each home in view with its unread count, its reminders and whether the caller may write to
     * its lists. A read that fails leaves that part unknown (null) rather than failing the hub.
     */
    internal suspend fun load(scope: HouseholdScope, directory: HouseholdDirectory, client: ApiClient): NotificationsHubPhase {
        val homes = scope.homesInView(directory.open())
        if (homes.isEmpty()) return NotificationsHubPhase.NoScope
        val alerts = AlertsApi(client)
        val households = HouseholdsApi(client)
        return try {
            NotificationsHubPhase.Populated(
                coroutineScope {
                    homes.map { home ->
                        async {
                            HomeNotifications(
                                home = home,
                                unread = readOrNull { alerts.page(home.id).unreadCount },
                                reminders = readOrNull { alerts.reminders(home.id) },
                                mayWrite = readOrNull { households.me(home.id) }
                                    ?.capabilities?.contains("lists.write") == true,
                            )
                        }
                    }.awaitAll()
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            NotificationsHubPhase.Error(e.message ?: "The notifications did not load.")
        }
    }

    /** The unread alerts across [homeIds], or null when any home's count could not be read. */
    suspend fun unread(homeIds: List<String>, api: AlertsApi): Int? {
        val counts = homeIds.map { readOrNull { api.page(it).unreadCount } }
        return if (null in counts) null else counts.sumOf { it ?: 0 }
    }

    /** When a reminder next comes round, as its row in the hub says it. */
    fun nextOccurrence(reminder: Reminder): String = reminderRowSummary(reminder)
}
