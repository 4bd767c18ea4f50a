package com.zalvazo.screens

import androidx.compose.runtime.MutableState
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.ApiClient
import com.zalvazo.net.TripsApi
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Reads the unread alert count and the trip pages concurrently, then stores
 * the count and the trip glance built from the pages.
 */
internal suspend fun loadHubData(
    homeIds: List<String>,
    client: ApiClient,
    unreadAlerts: MutableState<Int?>,
    trips: MutableState<TripGlance?>,
) = coroutineScope {
    // Both requests start before either is awaited. Under coroutineScope, a failure in one cancels
    // the other and is rethrown.
    val alerts = async { NotificationsHub.unread(homeIds, AlertsApi(client)) }
    val pages = async { tripPages(homeIds, TripsApi(client)) }
    // If trip loading then fails, the count stays stored.
    unreadAlerts.value = alerts.await()
    trips.value = tripGlance(pages.await())
}
