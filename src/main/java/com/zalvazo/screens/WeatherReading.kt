package com.zalvazo.screens

import com.zalvazo.net.HouseholdWeather

/**
 * Where one household's weather lookup currently stands.
 */
sealed interface WeatherReading {
    /** The lookup has not come back yet. */
    data object Pending : WeatherReading

    /** The lookup ran and failed. */
    data object Failed : WeatherReading

    /** An answer, renderable or not — [WeatherLayout.row] sorts the two apart. */
    data class Answered(val weather: HouseholdWeather) : WeatherReading
}
