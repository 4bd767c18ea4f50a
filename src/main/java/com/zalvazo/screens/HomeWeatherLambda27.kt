/*
 * Wraps a Compose column-content lambda as a class: it captures theme colors, household rows,
 * readings and two string states, then hands each call to homeWeatherColumn.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zalvazo.theme.ThemeColors

class HomeWeatherLambda27(
    private val colors: ThemeColors,
    private val list: List<HouseholdRow>,
    private val map: Map<String?, WeatherReading?>,
    private val state: MutableState<String?>,
    private val otherState: MutableState<String?>
) : Function3<ColumnScope?, Composer?, Int, Unit?> {
    override fun invoke(scope: ColumnScope?, composer: Composer?, changed: Int): Unit? {
        // The captured values go through unchanged, followed by the call's scope, composer and
        // changed flags.
        return homeWeatherColumn(this.colors, this.list, this.map, this.state, this.otherState, scope, composer, changed)
    }
}
