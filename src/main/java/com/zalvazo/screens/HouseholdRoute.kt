/*
 * Lists, as a sealed set of cases, the household screens that can be shown; each case carries its
 * screen's arguments, and every case but Home holds the Household it acts on.
 */
package com.zalvazo.screens

import com.zalvazo.net.Household
import com.zalvazo.net.ListType

/**
 * Because the interface is sealed, a when over it can skip the else branch, and adding a case
 * breaks such when expressions until they handle it.
 */
sealed interface HouseholdRoute {
    /**
     * Home takes no arguments, so it is a single shared object.
     */
    data object Home : HouseholdRoute

    data class HouseholdSettings(val household: Household) : HouseholdRoute

    data class Backup(val household: Household) : HouseholdRoute

    data class AssistantName(val household: Household) : HouseholdRoute

    /**
     * Being data classes, two Reminder routes are equal only when both household and itemId match.
     */
    data class Reminder(val household: Household, val itemId: String) : HouseholdRoute

    data class Delivery(val household: Household) : HouseholdRoute

    data class Destinations(val household: Household) : HouseholdRoute

    data class Groups(val household: Household) : HouseholdRoute

    data class Location(val household: Household) : HouseholdRoute

    data class PersonDetails(val household: Household) : HouseholdRoute

    data class Members(val household: Household) : HouseholdRoute

    data class ListTypes(val household: Household) : HouseholdRoute

    data class ListFields(
        val household: Household,
        val type: ListType,
        val canManage: Boolean,
    ) : HouseholdRoute

    data class Notifications(val household: Household) : HouseholdRoute

    data class HomeThreadSettings(val household: Household) : HouseholdRoute

    data class BackupPreferences(val household: Household) : HouseholdRoute

    data class Storage(val household: Household) : HouseholdRoute

    /**
     * fromRows defaults to false when a caller leaves it out.
     */
    data class Model(
        val household: Household,
        val fromRows: Boolean = false,
    ) : HouseholdRoute

    data class SafeMode(val household: Household) : HouseholdRoute

    data class Receipts(val household: Household) : HouseholdRoute

    data class Receipt(val household: Household, val receiptId: String) : HouseholdRoute

    data class Tools(val household: Household) : HouseholdRoute
}
