/*
 * Sealed set of screen destinations, where each object or data class names one screen and carries
 * the rows or ids that screen needs, so a when over BobbyStack can be checked exhaustively by the
 * compiler. Compose and PickAskHome nest another BobbyStack value inside themselves.
 */
package com.zalvazo.screens

import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.AggregateList
import com.zalvazo.net.CalendarEvent

internal sealed interface BobbyStack {
    data object Hub : BobbyStack

    data object Calendar : BobbyStack

    data object Lists : BobbyStack

    data class ListDetail(
        val list: AggregateList,
    ) : BobbyStack

    data object NotificationsHub : BobbyStack

    data class PickHome(
        val tool: HouseTool,
    ) : BobbyStack

    data class InNotifications(
        val route: NotificationsHubRoute,
    ) : BobbyStack

    data class Event(
        val row: AggregateEvent,
    ) : BobbyStack

    /**
     * existing is null when there is no event to start from, and backTo carries a full BobbyStack
     * value, which may itself hold its own backTo, so chains can nest.
     */
    data class Compose(
        val householdId: String,
        val householdName: String,
        val existing: CalendarEvent?,
        val backTo: BobbyStack,
    ) : BobbyStack

    data class PickAskHome(
        val backTo: BobbyStack,
    ) : BobbyStack

    data class Photos(
        val home: AggregateHousehold,
    ) : BobbyStack

    data class Receipts(
        val home: AggregateHousehold,
    ) : BobbyStack

    /**
     * Receipt and Trip pair the household with an id string rather than a loaded row.
     */
    data class Receipt(
        val home: AggregateHousehold,
        val receiptId: String,
    ) : BobbyStack

    data class Trips(
        val home: AggregateHousehold,
    ) : BobbyStack

    data class Trip(
        val home: AggregateHousehold,
        val tripId: String,
    ) : BobbyStack

    data class Tracker(
        val home: AggregateHousehold,
    ) : BobbyStack

    data class ShareLocation(
        val home: AggregateHousehold,
    ) : BobbyStack
}
