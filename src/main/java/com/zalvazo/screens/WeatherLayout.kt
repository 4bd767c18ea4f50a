package com.zalvazo.screens

import com.zalvazo.components.Glyph
import com.zalvazo.net.Household
import java.time.Instant
import java.util.Locale

/**
 * Sorts households into weather groups and builds the glyph/condition row for
 * each. Building a row is total: anything without a fresh temperature yields
 * no row, never a throw and never a zero.
 */
object WeatherLayout {

    /** The three home groups, each in input order within itself. */
    data class Sorted(
        val rows: List<Household> = emptyList(),
        val missingAddress: List<Household> = emptyList(),
        val unavailable: List<Household> = emptyList(),
    )

    fun sort(homes: List<Household>, readings: Map<String, WeatherReading>, now: Instant): Sorted {
        val rows = mutableListOf<Household>()
        val address = mutableListOf<Household>()
        val unavailable = mutableListOf<Household>()
        homes.forEach { home ->
            when (val reading = readings[home.id] ?: WeatherReading.Pending) {
                WeatherReading.Pending -> Unit
                is WeatherReading.Answered -> when {
                    // Freshness is checked before the reason, so a fresh reading becomes a row
                    // even when it also carries a reason.
                    reading.weather.fresh(now) -> rows.add(home)
                    reading.weather.reason == "address_missing" -> address.add(home)
                    // Answered but not renderable for any other reason.
                    else -> unavailable.add(home)
                }
                // A failed lookup has no reading, so the home counts as unavailable.
                WeatherReading.Failed -> unavailable.add(home)
            }
        }
        return Sorted(rows, address, unavailable)
    }

    /** The group a home's reading names, or `null` while it is still pending. */
    fun state(reading: WeatherReading, now: Instant): String? = when (reading) {
        WeatherReading.Pending -> null
        WeatherReading.Failed -> "unavailable"
        is WeatherReading.Answered -> when {
            // Checked in the same order as sort, so the state named here always matches the group
            // sort puts the home in.
            reading.weather.fresh(now) -> "available"
            reading.weather.reason == "address_missing" -> "noAddress"
            else -> "unavailable"
        }
    }

    /**
     * The one action a missing-address set gets: open the single household,
     * choose among several, or nothing at all when none is missing.
     */
    fun addressAction(missing: List<Household>): AddressAction = when (missing.size) {
        0 -> AddressAction.None
        // Exactly one missing home is opened directly, while Choose keeps the input order of ids.
        1 -> AddressAction.Open(missing[0].id)
        else -> AddressAction.Choose(missing.map { it.id })
    }

    sealed interface AddressAction {
        data class Open(val id: String) : AddressAction
        data class Choose(val ids: List<String>) : AddressAction
        data object None : AddressAction
    }

    /** A renderable row: name, glyph, formatted temperature, condition text. */
    data class Row(
        val name: String,
        val glyph: Glyph,
        val temperature: String,
        val condition: String,
    )

    /**
     * The row for [home] — absent for any reading that is not fresh or has no
     * temperature.
     */
    fun row(
        home: Household,
        reading: WeatherReading,
        now: Instant,
        locale: Locale = Locale.getDefault(),
    ): Row? {
        /**
         * Pending and Failed readings never produce a row.
         */
        val answered = reading as? WeatherReading.Answered ?: return null
        val weather = answered.weather
        val temperature = weather.temperatureC
        if (!weather.fresh(now) || temperature == null) return null
        /**
         * A missing condition code gives empty condition text rather than dropping the row.
         */
        return Row(
            name = home.name,
            glyph = weatherGlyph(weather.conditionCode),
            temperature = weatherTemperature(temperature, locale),
            condition = weather.conditionCode?.let(::weatherCondition).orEmpty(),
        )
    }
}
