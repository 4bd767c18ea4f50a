/*
 * Bundles the lists screen's models, API, callbacks, coroutine scope and state holders into an
 * object that can be called as a function of a Composer and an Int. Each call passes all thirteen
 * captured values, followed by the Composer and Int it receives, unchanged to listsScreenLambda17,
 * so this class adds no logic of its own.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.ListsApi
import com.zalvazo.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope

/**
 * selectedHousehold and renameState are MutableState handles shared with the creator, so the
 * callee can write them as well as read them; the other State fields only allow reading.
 */
internal class ListsScreenLambda17(
    private val colors: ThemeColors,
    private val model: AggregateViewModel,
    private val householdModel: HouseholdListsViewModel,
    private val api: ListsApi,
    private val onBack: (String) -> Unit,
    private val scope: CoroutineScope,
    private val draft: String,
    private val selectedHousehold: MutableState<AggregateHousehold?>,
    private val householdsState: State<AggregateState<List<AggregateHousehold>>>,
    private val listsState: State<AggregateState<List<ListRow>>>,
    private val busyState: State<Boolean>,
    private val renameState: MutableState<ListRow?>,
    private val drafts: State<Map<String, ComposerDraft>>,
) : Function2<Composer, Int, Unit> {

    /**
     * The it and idx arguments go through as the last two parameters.
     */
    override operator fun invoke(
        it: Composer,
        idx: Int,
    ): Unit = listsScreenLambda17(
        colors = colors,
        model = model,
        householdModel = householdModel,
        api = api,
        onBack = onBack,
        scope = scope,
        draft = draft,
        selectedHousehold = selectedHousehold,
        householdsState = householdsState,
        listsState = listsState,
        busyState = busyState,
        renameState = renameState,
        drafts = drafts,
        it = it,
        idx = idx,
    )
}
