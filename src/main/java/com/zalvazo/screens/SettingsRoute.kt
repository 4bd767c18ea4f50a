/*
 * Defines a closed set of Settings destinations, so a when over them can be checked exhaustively.
 */
package com.zalvazo.screens

/** Destinations reachable from Settings. */
internal sealed interface SettingsRoute {
    data object Root : SettingsRoute
    /**
     * Wraps a HouseholdRoute, so household destinations can also be reached from within Settings.
     */
    data class Inside(val route: HouseholdRoute) : SettingsRoute
    data object Households : SettingsRoute
    data object AccountDetails : SettingsRoute
    data object SignInMethods : SettingsRoute
    data object DeviceVision : SettingsRoute
    data object ClearRecord : SettingsRoute
    data object Feedback : SettingsRoute
    data object Terms : SettingsRoute
    data object CrashReport : SettingsRoute
    data class Action(val action: HouseholdAction) : SettingsRoute
}
