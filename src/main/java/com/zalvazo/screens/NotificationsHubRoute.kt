package com.zalvazo.screens

import com.zalvazo.net.Household

/**
 * A navigation target within the notifications hub.
 */
sealed interface NotificationsHubRoute {

    /** Delivery-target configuration for [home]. */
    data class Delivery(val home: Household) : NotificationsHubRoute

    /** Alerts configuration for [home]. */
    data class Alerts(val home: Household) : NotificationsHubRoute

    /**
     * The item-reminder drill-in for [item] in [home]. [mayWrite] tells whether
     * the user may edit.
     */
    data class Reminder(
        val home: Household,
        val item: com.zalvazo.net.Reminder,
        val mayWrite: Boolean,
    ) : NotificationsHubRoute
}
