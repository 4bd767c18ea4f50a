package com.zalvazo.screens

import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.AggregateList
import com.zalvazo.net.ApiError
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ListsApi
import com.zalvazo.net.householdErrorMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

/**
 * Loads one household's lists from the assistant.
 */
class HouseholdListsViewModel(private val api: ListsApi) {
    private val _state = MutableStateFlow<HouseholdListsState>(HouseholdListsState.Loading)

    /** The household's lists, or the reason there are none to read. */
    val state: StateFlow<HouseholdListsState> = _state.asStateFlow()

    /**
     * Fetch the household's lists.
     * [quietly] skips showing the loading state.
     */
    suspend fun load(
        household: AggregateHousehold,
        quietly: Boolean = false,
    ) {
        // A quiet reload keeps the current lists on screen until the new result replaces them.
        if (!quietly) {
            _state.value = HouseholdListsState.Loading
        }
        _state.value =
            try {
                // Items can be added only to lists this household owns, and only with the
                // lists.write grant.
                val agreedToWrite = household.holds("lists.write")
                // Lists owned by another household are marked joined and carry that owner's name,
                // falling back to this household's name when none is given.
                val lists =
                    api.lists(household.id).map { list ->
                        AggregateList(
                            id = list.id,
                            householdId = household.id,
                            household = household.name,
                            ownerHousehold = list.ownerHousehold ?: household.name,
                            shared = !list.ownedByUs,
                            title = list.title,
                            kind = list.kind,
                            openItems = list.openItems,
                            canWrite = agreedToWrite && list.ownedByUs,
                            favorite = list.favorite,
                            icon = list.icon,
                        )
                    }
                if (lists.isEmpty()) HouseholdListsState.Empty else HouseholdListsState.Populated(lists)
            } catch (cause: CancellationException) {
                // Must precede the Exception catch, which would otherwise turn cancellation into
                // an Error state.
                throw cause
            } catch (failure: Exception) {
                // The first matching case wins: a 403 becomes Refused even if the route check
                // would also match, and anything else becomes a message.
                when {
                    // The assistant answered 403 Forbidden.
                    failure is ApiError && failure.status == 403 -> HouseholdListsState.Refused
                    // The lists route is missing.
                    ChatApi.routeIsMissing(failure) -> HouseholdListsState.Unavailable
                    else -> HouseholdListsState.Error(householdErrorMessage(failure))
                }
            }
    }
}
