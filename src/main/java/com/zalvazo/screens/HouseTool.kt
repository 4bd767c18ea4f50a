package com.zalvazo.screens

/**
 * The tools a household offers, each opening its own route.
 */
enum class HouseTool(val route: BobbyRoute) {
    RECEIPTS(BobbyRoute.RECEIPTS),
    TRIPS(BobbyRoute.TRIPS),
    PHOTOS(BobbyRoute.PHOTOS),
    TRACKER(BobbyRoute.TRACKER);

    val title: String
        get() = when (this) {
            RECEIPTS -> "Receipts"
            TRIPS -> "Trips"
            PHOTOS -> "Photos"
            // The title differs from the constant name.
            TRACKER -> "Locations"
        }

    companion object {
        /** The tool behind a route, or null for a route no home tool opens. */
        fun of(route: BobbyRoute): HouseTool? = entries.firstOrNull { it.route == route }
    }
}
