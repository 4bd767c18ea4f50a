package com.zalvazo.screens

import com.zalvazo.net.Household
import com.zalvazo.net.ListItem

/**
 * A navigation target within the notifications hub.
 */
internal sealed interface NotificationsHubRoute {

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
        val item: ListItem,
        val mayWrite: Boolean,
    ) : NotificationsHubRoute
}
