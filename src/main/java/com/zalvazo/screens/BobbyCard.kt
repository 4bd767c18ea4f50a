package com.zalvazo.screens

import com.zalvazo.components.Glyph

/** A card that opens one of the [BobbyRoute]s, with its title and glyph. */
enum class BobbyCard(
    val route: BobbyRoute,
    val title: String,
    val glyph: Glyph,
) {
    /**
     * Declaration order sets the order of entries; TRACKER is titled Locations, not after its
     * route.
     */
    CALENDAR(BobbyRoute.CALENDAR, "Calendar", Glyph.CAL),
    LISTS(BobbyRoute.LISTS, "Lists", Glyph.LIST),
    NOTIFICATIONS(BobbyRoute.NOTIFICATIONS, "Notifications", Glyph.BELL),
    TRIPS(BobbyRoute.TRIPS, "Trips", Glyph.SUITCASE),
    PHOTOS(BobbyRoute.PHOTOS, "Photos", Glyph.PHOTO),
    RECEIPTS(BobbyRoute.RECEIPTS, "Receipts", Glyph.RECEIPT),
    TRACKER(BobbyRoute.TRACKER, "Locations", Glyph.PIN),
}
