/*
 * Wraps a call to homeScreenContent as a two-argument function object. The constructor captures
 * eighteen screen values: the households, the API, the view model, the dictation engine, the query
 * and the mutable and read-only state holders. Each invoke forwards all of them in a fixed order,
 * along with its own two arguments.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.speech.OnDeviceDictation

/** Composable body of the Home screen, bound to the values it captures. */
class HomeScreenContentLambda(
    private val households: List<Household>,
    private val api: HouseholdsApi,
    private val nextUp: NextUp,
    private val expandedState: MutableState<*>,
    private val editingState: MutableState<*>,
    private val sheetState: MutableState<*>,
    private val viewModel: HomeViewModel,
    private val activeHousehold: ActiveHouseholdStore,
    private val dictation: OnDeviceDictation,
    private val query: String,
    private val draftState: MutableState<*>,
    private val listeningState: MutableState<*>,
    private val errorState: MutableState<*>,
    private val greetingState: MutableState<*>,
    private val homeState: State<*>,
    private val householdsState: State<*>,
    private val transcriptState: State<*>,
    private val violationState: State<*>,
) : Function2<Any, Any, Any> {
    /**
     * Both arguments are typed Any to fit Function2, so the first must be a Composer and the
     * second an Int, or the casts below throw ClassCastException.
     */
    public override fun invoke(p1: Any, p2: Any): Any {
        // Captured values are passed by position, so this order must match homeScreenContent's
        // parameter order. The query String is fixed at construction, while the state holders can
        // hold new values between calls.
        return homeScreenContent(
            households,
            api,
            nextUp,
            expandedState,
            editingState,
            sheetState,
            viewModel,
            activeHousehold,
            dictation,
            query,
            draftState,
            listeningState,
            errorState,
            greetingState,
            homeState,
            householdsState,
            transcriptState,
            violationState,
            p1 as Composer,
            p2 as Int,
        )
    }
}
