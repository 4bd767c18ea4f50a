/*
 * Stores every input of the Bobby hub screen and passes them, together with the Composer and
 * change flags from each call, to bobbyHubScreenContent, so the screen's content can be used
 * wherever a function of a Composer and an Int is expected.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.photos.AssetLedgerStore
import com.zalvazo.theme.ThemeColors

class BobbyHubScreenLambda0(
    val colors: ThemeColors,
    val model: AggregateViewModel,
    val label: String,
    val onRoute: (BobbyRoute) -> Unit,
    val selectedRoute: MutableState<BobbyRoute>,
    val hubState: State<*>,
    val calendarState: State<*>,
    val listsState: State<*>,
    val ahead: CalendarAhead,
    val items: List<*>,
    val store: AssetLedgerStore,
    val photosState: MutableState<*>,
    val receiptsState: MutableState<*>,
    val tripsState: State<*>,
    val notifyState: State<*>,
    val trackerState: State<*>,
) : Function2<Composer, Int, Unit> {

    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        // Several arguments share the type State<*>, so swapping two of them would still compile
        // but would feed the wrong state to bobbyHubScreenContent.
        bobbyHubScreenContent(this.colors, this.model, this.label, this.onRoute, this.selectedRoute, this.hubState, this.calendarState, this.listsState, this.ahead, this.items, this.store, this.photosState, this.receiptsState, this.tripsState, this.notifyState, this.trackerState, `$composer`, `$changed`)
    }

}
