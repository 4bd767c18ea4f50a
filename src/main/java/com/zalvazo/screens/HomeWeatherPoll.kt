package com.zalvazo.screens

import androidx.compose.runtime.MutableState

import com.zalvazo.net.ApiClient
import com.zalvazo.net.ApiError
import com.zalvazo.net.HouseholdWeather
import com.zalvazo.net.Method

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException

/**
 * Keeps the weather reading for one household fresh while the calling coroutine runs.
 *
 * It checks for a newer answer every 60 seconds. A failed check records [WeatherReading.Failed]
 * for the household; cancellation is passed on.
 */
internal suspend fun pollWeather(
    api: ApiClient,
    householdId: String,
    readings: MutableState<Map<String, WeatherReading>>
) {
    // The loop ends only when cancellation propagates out of the fetch or the delay.
    while (true) {
        try {
            val (body, status) =
                api.fetchBody("/households/$householdId/weather", Method.GET, null, true, null, emptyMap())
            // A body that fails to decode becomes an ApiError carrying the response status, so the
            // outer catch records Failed.
            val fresh = try {
                api.json.decodeFromString<HouseholdWeather>(body)
            } catch (e: SerializationException) {
                throw ApiError(status, "Something went wrong. Try again.")
            }
            // Replaces only this household's entry in a new map, so the state sees a new value and
            // other households' readings are kept.
            readings.value = readings.value + (householdId to WeatherReading.Answered(fresh))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure marks the reading as failed until the next check.
            readings.value = readings.value + (householdId to WeatherReading.Failed)
        }

        // The first check runs at once. The wait starts after each check ends, so request time
        // adds to the interval.
        delay(60_000L)
    }
}
