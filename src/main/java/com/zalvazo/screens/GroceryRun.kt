package com.zalvazo.screens

import com.zalvazo.net.AggregateList
import com.zalvazo.net.Household

/**
 * The grocery-run anchor: decides which list kind offers a grocery run and
 * resolves the home a list belongs to.
 */
object GroceryRun {
    /** The one list kind that offers a grocery run. */
    const val KIND: String = "grocery"

    /**
     * Case-sensitive equality with KIND, so a null or differently cased kind never offers a
     * grocery run.
     */
    fun offered(kind: String?): Boolean = kind == KIND

    /**
     * The home a list points at: a matching aggregate household, else a
     * matching directory household, else one built from the list's
     * `householdId` and household name.
     */
    fun home(list: AggregateList, model: AggregateViewModel): Household =
        model.homes().firstOrNull { it.id == list.householdId }?.asHousehold()
            ?: model.directory.households.value.firstOrNull { it.id == list.householdId }
            ?: Household(list.householdId, list.household, "")
}
