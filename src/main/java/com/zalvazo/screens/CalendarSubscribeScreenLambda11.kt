package com.zalvazo.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import com.zalvazo.net.AggregateHousehold
import kotlinx.coroutines.CoroutineScope

// Content lambda of the calendar subscribe screen: holds the captured values and forwards to the body.
internal class CalendarSubscribeScreenLambda11(
    val household: AggregateHousehold?,
    val model: CalendarSubscribeViewModel,
    val scope: CoroutineScope,
    val state0: State<*>,
    val state1: State<*>,
    val state2: State<*>,
    val state3: State<*>,
    val state4: State<*>,
    val state5: State<*>
) : (Composer, Int) -> Any? {
    /**
     * Passes every captured value, the composer and the changed flags straight through, so their
     * order must match the content function's parameters.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        calendarSubscribeScreenContent(
            household, model, scope, state0, state1, state2, state3, state4, state5, composer, changed
        )
}
