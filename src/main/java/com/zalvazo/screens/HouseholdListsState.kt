package com.zalvazo.screens

import com.zalvazo.net.AggregateList

/**
 * What the lists view currently shows: the household's lists, a household with none,
 * a refusal, no route to ask, or a reason it could not load.
 */
sealed interface HouseholdListsState {
    /** Fetching the household's lists. */
    data object Loading : HouseholdListsState

    /** The household returned at least one list. */
    data class Populated(val lists: List<AggregateList>) : HouseholdListsState

    /** The household has no lists. */
    data object Empty : HouseholdListsState

    /** The assistant refused the request. */
    data object Refused : HouseholdListsState

    /** The lists route is missing. */
    data object Unavailable : HouseholdListsState

    /** The request failed, with a message to show. */
    data class Error(val message: String) : HouseholdListsState

    /** The state's name. */
    val name: String
        get() =
            when (this) {
                is Loading -> "loading"
                is Populated -> "populated"
                is Empty -> "empty"
                is Refused -> "refused"
                is Unavailable -> "unavailable"
                is Error -> "error"
            }
}
