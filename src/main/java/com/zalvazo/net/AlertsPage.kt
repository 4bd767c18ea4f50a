/*
 * Serializable page of household alerts with an unread count and push delivery details.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class AlertsPage(
    val items: List<HouseholdAlert>,
    val unreadCount: Int,
    val delivery: PushDelivery,
)
