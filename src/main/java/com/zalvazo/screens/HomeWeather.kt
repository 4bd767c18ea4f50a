/*
 * Turns household weather readings into display text and draws the home-screen weather block with
 * the sheets it opens. The top-level formatters are pure: weatherLine and weatherDetailState take
 * a WeatherReading and a moment in time and give back strings, and these depend on
 * weatherLineText, weatherTemperature, weatherCondition, weatherUnavailable and weatherNamed.
 * HomeWeather starts one polling coroutine per household, and each writes into a shared readings
 * map. A once-a-second clock makes freshness get re-checked, and WeatherLayout sorts the
 * households into grid rows, unavailable lines and missing-address entries. Separate mutable flags
 * choose which modal sheet is open. Saving an address bumps reload, which clears every reading and
 * restarts polling.
 */
package com.zalvazo.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvazo.R
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.net.ApiClient
import com.zalvazo.net.Household
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/// Apple's published WeatherKit legal attribution page.
private const val WEATHER_LEGAL_URL =
    "https://weatherkit.apple.com/legal-attribution.html"

/**
 * Public so other screens can use it; weatherLineText and weatherNamed both join with it, while
 * the grid's spoken caption uses "; " and ", " instead.
 */
const val WEATHER_SEPARATOR = " · "

/// Regions whose temperatures are shown in Fahrenheit.
private val FAHRENHEIT_REGIONS = setOf("US", "BS", "BZ", "KY", "PW")

/// A fresh forecast line: {temperature} · {condition} · {location},
/// skipping the parts that are missing or empty.
fun weatherLineText(
    temperatureC: Double,
    conditionCode: String?,
    locality: String?,
    locale: Locale = Locale.getDefault()
): String =
    listOfNotNull(
        weatherTemperature(temperatureC, locale),
        conditionCode?.takeIf { it.isNotEmpty() }?.let { weatherCondition(it) },
        locality?.takeIf { it.isNotEmpty() }
    ).joinToString(WEATHER_SEPARATOR)

/**
 * Example: 21.6 with Locale.US is converted to 21.6 * 9 / 5 + 32 = 70.88 and rounds to "71 °F".
 * The same value with Locale.GERMANY gives "22 °C". roundToLong rounds ties toward positive
 * infinity, so -0.5 becomes 0, and a NaN input makes it throw.
 */
fun weatherTemperature(celsius: Double, locale: Locale = Locale.getDefault()): String {
    // Only the locale's country decides the unit. A locale with no country, such as a bare
    // language tag, has an empty country and shows Celsius.
    val fahrenheit = locale.country in FAHRENHEIT_REGIONS
    val value = if (fahrenheit) celsius * 9 / 5 + 32 else celsius
    // The integer NumberFormat applies the locale's digits, minus sign and grouping, so 1234
    // becomes "1,234" in an English locale.
    return NumberFormat.getIntegerInstance(locale).format(value.roundToLong()) + " " +
        (if (fahrenheit) "°F" else "°C")
}

/// Splits a camel-case condition code into words ("MostlyCloudy" -> "Mostly Cloudy").
fun weatherCondition(code: String): String =
    Regex("([a-z])([A-Z])").replace(code, "\$1 \$2")

/**
 * Any reason not listed, including null, falls to the generic sentence. Failed readings in
 * weatherLine and non-answered readings in the detail sheet pass null on purpose to get it.
 */
fun weatherUnavailable(reason: String?): String =
    when (reason) {
        "not_configured" -> "Apple Weather is not connected yet."
        "address_missing" -> "Add an address"
        "coordinates_missing" -> "The household address has no saved location yet."
        else -> "Weather is unavailable right now."
    }

/**
 * Example: weatherNamed("Cabin", "Add an address") returns "Cabin · Add an address".
 */
fun weatherNamed(home: String, text: String): String = home + WEATHER_SEPARATOR + text

/// One household's Weather line: null while the reading is pending,
/// fixed copy named after the household for every unavailable reason,
/// and a fresh forecast line, prefixed with the household's name when
/// namesHome is set.
fun weatherLine(
    home: Household,
    reading: WeatherReading,
    now: Instant,
    namesHome: Boolean,
    locale: Locale = Locale.getDefault()
): String? =
    when (reading) {
        // Returning null is what makes WeatherLineRow draw no row while the first poll has not
        // answered.
        WeatherReading.Pending -> null
        // A failed request has no reason code, so it gets the generic copy. Unavailable text is
        // prefixed with the name whatever namesHome says.
        WeatherReading.Failed -> weatherNamed(home.name, weatherUnavailable(null))
        is WeatherReading.Answered -> {
            val weather = reading.weather
            // Copied into a local so that the null check below smart-casts it to a non-null Double
            // for weatherLineText.
            val temperatureC = weather.temperatureC
            // Both conditions are needed. An answer with a temperature that has gone stale, or a
            // fresh answer with no temperature, drops to the unavailable branch.
            if (weather.fresh(now) && temperatureC != null) {
                val text = weatherLineText(temperatureC, weather.conditionCode, weather.locality, locale)
                if (namesHome) weatherNamed(home.name, text) else text
            } else {
                // Example: reason "coordinates_missing" for "Cabin" gives "Cabin · The household
                // address has no saved location yet."
                weatherNamed(home.name, weatherUnavailable(weather.reason))
            }
        }
    }

/**
 * Uses the same test as weatherLine's forecast branch, so the detail sheet and the line agree on
 * availability. WeatherDetailSheet compares the result against the literal "available".
 */
fun weatherDetailState(reading: WeatherReading, now: Instant): String =
    if (reading is WeatherReading.Answered && reading.weather.fresh(now) &&
        reading.weather.temperatureC != null) "available" else "unavailable"

/// Picks a glyph by keyword in the condition code; anything unmatched is cloud.
fun weatherGlyph(code: String?): Glyph {
    // A null code becomes an empty string, which matches no keyword and so yields CLOUD.
    // Locale.ROOT keeps lowercasing independent of the device language.
    val text = (code ?: "").lowercase(Locale.ROOT)
    fun any(vararg words: String): Boolean = words.any { text.contains(it) }
    // The first matching branch wins, so the order of the checks matters. "SnowShowers" contains
    // both "snow" and "shower" and gives SNOW; "MostlyClear" gives SUN; "PartlyCloudy" matches
    // nothing and gives CLOUD.
    return when {
        any("thunder", "storm", "hurricane") -> Glyph.STORM
        any("snow", "flurr", "sleet", "wintry", "blizzard") -> Glyph.SNOW
        any("rain", "drizzle", "shower", "hail") -> Glyph.RAIN
        any("fog", "haze", "smok", "dust") -> Glyph.FOG
        any("clear", "sunny", "hot") -> Glyph.SUN
        else -> Glyph.CLOUD
    }
}

/// Weather on home: a forecast grid for households with fresh readings,
/// a line for each household whose weather is unavailable, and an
/// "Add an address" prompt for households without an address.
@Composable
fun HomeWeather(api: ApiClient, homes: List<Household>) {
    val c = LocalTheme.current
    // The id list keys the effects and most of the remembered state. A change in which households
    // are shown restarts polling and resets every open sheet and selection.
    val ids = homes.map { it.id }
    /// Bumped after an address is saved to reload every forecast.
    var reload by remember { mutableStateOf(0) }

    /// Each household's forecast, loaded in parallel and merged as it
    /// arrives.
    val readings = remember { mutableStateOf<Map<String, WeatherReading>>(emptyMap()) }
    // Keyed by ids, like the flags below, so a changed household list closes whatever sheet was
    // open.
    val selected = remember(ids) { mutableStateOf<Household?>(null) }
    val detailOpen = remember(ids) { mutableStateOf(false) }
    /// The household whose address is being edited, and whether the
    /// chooser for households missing an address is open.
    val addressEdit = remember(ids) { mutableStateOf<String?>(null) }
    val pickingForAddress = remember(ids) { mutableStateOf(false) }
    /// Ticks once a second so freshness is re-checked while shown.
    val clock = remember { mutableStateOf(Instant.now()) }
    // When ids or reload change, Compose cancels the previous effect along with its child
    // launches. The map is then cleared, so old readings never show, and each household reads as
    // Pending until its new poll writes.
    LaunchedEffect(ids, reload) {
        readings.value = emptyMap()
        for (id in ids) {
            // One child per household, so a slow household never holds back the others. Each
            // keeps its household's reading fresh while shown.
            launch { pollWeather(api, id, readings) }
        }
    }
    // Runs while HomeWeather stays in composition. delay is cancellable, so the loop stops when
    // the composable leaves.
    LaunchedEffect(Unit) {
        while (true) {
            clock.value = Instant.now()
            delay(1000)
        }
    }
    // Recomputed on every recomposition, including each clock tick. A reading that ages past
    // freshness moves out of rows on the next tick.
    val layout = WeatherLayout.sort(homes, readings.value, clock.value)
    Column(Modifier.fillMaxWidth()) {
        // The grid, its "more" label and the attribution mark appear only when at least one
        // household has a grid row.
        if (layout.rows.isNotEmpty()) {
            // TalkBack reads the grid as one description: each shown
            // row's non-empty cells in order.
            val shown = WeatherRows.shown(layout.rows)
            // mapNotNull drops any household for which WeatherLayout.row returns null, from both
            // the drawn rows and the spoken caption.
            val forecastCells = shown.mapNotNull { household ->
                val reading = readings.value[household.id] ?: WeatherReading.Pending
                WeatherLayout.row(household, reading, clock.value)
            }
            // Example: cells ("Home", "21 °C", "Clear") and ("Cabin", "", "") give "Weather, Home,
            // 21 °C, Clear; Cabin", because empty parts are filtered out.
            val caption = "Weather, " + forecastCells.joinToString("; ") {
                listOf(it.name, it.temperature, it.condition)
                    .filter { text -> text.isNotEmpty() }
                    .joinToString(", ")
            }
            // The whole grid is a single button, so a tap anywhere opens the multi-household
            // detail and accessibility reads only the caption.
            Column(
                Modifier.fillMaxWidth().clickable(role = Role.Button) { detailOpen.value = true }
                    .semantics { contentDescription = caption },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                forecastCells.forEach { forecastCell ->
                    WeatherGridRow(forecastCell)
                }
            }
            // Overflow is judged from the full row count, not the shown subset. A null result
            // means nothing is hidden and no label is drawn.
            val hidden = WeatherRows.overflow(layout.rows.size)
            if (hidden != null) {
                Text(
                    WeatherRows.moreLabel(hidden),
                    Modifier.fillMaxWidth()
                        .heightIn(min = c.hitMin.dp)
                        .clickable(role = Role.Button) { detailOpen.value = true }
                        .padding(vertical = c.space.s2.dp),
                    color = c.accentText,
                    style = TypeStep.BODY_SM.typeStyle()
                )
            }
            // Aligns the compact attribution mark to the end, under the grid.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                WeatherAttributionLink(compact = true)
            }
        }
        // Each unavailable household gets its own named line. Tapping it sets selected, which
        // opens a detail sheet for that household alone.
        layout.unavailable.forEach { household ->
            WeatherLineRow(
                household = household,
                reading = readings.value[household.id] ?: WeatherReading.Pending,
                instant = clock.value,
                namesHome = true,
                onClick = { selected.value = household })
        }
        if (layout.missingAddress.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = c.hitMin.dp)
                    .clickable(role = Role.Button) {
                        // The action is worked out from the missing-address list at tap time. Open
                        // goes straight to the editor, Choose opens the chooser first, and None
                        // does nothing.
                        when (val action = WeatherLayout.addressAction(layout.missingAddress)) {
                            is WeatherLayout.AddressAction.Open -> addressEdit.value = action.id
                            is WeatherLayout.AddressAction.Choose -> pickingForAddress.value = true
                            WeatherLayout.AddressAction.None -> Unit
                        }
                    }
                    .semantics { contentDescription = "Weather, Add an address" },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp)
            ) {
                GlyphIcon(Glyph.PLUS, GlyphSize.SMALL, c.text3)
                Text("Add an address", color = c.text2, style = TypeStep.BODY_SM.typeStyle())
            }
        }
    }
    // Saving an address from this sheet bumps reload, which restarts polling for every household,
    // not only the selected one.
    selected.value?.let { selectedHome ->
        WeatherDetailSheet(
            homes = listOf(selectedHome),
            readings = readings.value,
            api = api,
            onDismiss = { selected.value = null },
            onAddressSaved = { reload += 1 })
    }
    // Passes layout.rows as recomputed on each composition, so the open sheet's household list
    // follows freshness changes.
    if (detailOpen.value) {
        WeatherDetailSheet(
            homes = layout.rows,
            readings = readings.value,
            api = api,
            onDismiss = { detailOpen.value = false },
            onAddressSaved = { reload += 1 })
    }
    // Reached from the prompt directly or through the chooser. Closing only hides the editor,
    // while saving also forces a full reload.
    addressEdit.value?.let { id ->
        HouseholdAddressEditor(
            client = api,
            home = id,
            onClose = { addressEdit.value = null },
            onSaved = {
                addressEdit.value = null
                reload += 1
            })
    }
    // A pick closes the chooser before setting addressEdit, so the editor replaces the chooser
    // instead of stacking on it.
    if (pickingForAddress.value) {
        AddressChooser(
            homes = layout.missingAddress,
            onDismiss = { pickingForAddress.value = false },
            onPick = { id ->
                pickingForAddress.value = false
                addressEdit.value = id
            })
    }
}

/**
 * Draws one grid row: name, condition glyph, temperature and condition. The weights 3 : 1.5 : 3
 * share the width left after the fixed glyph and spacing as 40%, 20% and 40%.
 */
@Composable
private fun WeatherGridRow(cell: WeatherLayout.Row) {
    val c = LocalTheme.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = c.hitMin.dp),
        horizontalArrangement = Arrangement.spacedBy(c.space.s3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            cell.name,
            Modifier.weight(3f), maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = TypeStep.BODY_SM.typeStyle(), color = c.text
        )
        GlyphIcon(cell.glyph, GlyphSize.SMALL, c.text2)
        Text(
            cell.temperature,
            Modifier.weight(1.5f), maxLines = 1,
            textAlign = TextAlign.End,
            style = TypeStep.BODY_SM.typeStyle(), color = c.text
        )
        Text(
            cell.condition,
            Modifier.weight(3f), maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = TypeStep.BODY_SM.typeStyle(), color = c.text2
        )
    }
}

/// Lets the user pick which household without an address to edit.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddressChooser(
    homes: List<Household>,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit
) {
    val c = LocalTheme.current
    // skipPartiallyExpanded opens the chooser fully expanded. It closes only through onDismiss or
    // through the caller reacting to onPick.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.ground
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = c.space.s4.dp).padding(bottom = c.space.s6.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text("Add an address", style = TypeStep.EYEBROW.typeStyle(), color = c.text3)
            // Each household name is a full-width button that passes its id to onPick.
            homes.forEach { home ->
                Text(
                    home.name,
                    Modifier.fillMaxWidth().heightIn(min = c.hitMin.dp)
                        .clickable(role = Role.Button) { onPick(home.id) }
                        .padding(vertical = c.space.s3.dp),
                    style = TypeStep.BODY.typeStyle(), color = c.text
                )
            }
        }
    }
}

/// One household's weather line; draws nothing while its reading is
/// still pending.
@Composable
private fun WeatherLineRow(
    household: Household,
    reading: WeatherReading,
    instant: Instant,
    namesHome: Boolean,
    onClick: () -> Unit
) {
    val c = LocalTheme.current
    // The early return emits nothing at all, neither a row nor the attribution, for a pending
    // reading.
    val line = weatherLine(household, reading, instant, namesHome) ?: return
    // The attribution mark only accompanies a fresh forecast.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            line,
            Modifier.weight(1f).heightIn(min = c.hitMin.dp).clickable(
                role = Role.Button,
                onClick = onClick
            ).padding(vertical = c.space.s2.dp)
                .semantics { contentDescription = "Weather, $line" },
            color = c.text, style = TypeStep.BODY_SM.typeStyle()
        )
        // Only freshness is checked here; having a temperature is not.
        if (reading is WeatherReading.Answered && reading.weather.fresh(instant)) {
            WeatherAttributionLink(compact = true)
        }
    }
}

/// The Apple Weather mark, linking to the legal attribution page; the
/// full form also shows "Weather data sources".
@Composable
private fun WeatherAttributionLink(compact: Boolean) {
    val c = LocalTheme.current
    val context = LocalContext.current
    Row(
        Modifier.heightIn(min = c.hitMin.dp)
            .clickable(role = Role.Button) {
                // Opens the legal attribution page with ACTION_VIEW, so whichever app handles web
                // links shows it.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(WEATHER_LEGAL_URL)
                    )
                )
            }
            .semantics { contentDescription = "Apple Weather, Weather data sources" },
        horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image has no description of its own because the enclosing row's semantics already
        // speak for it.
        Image(
            painterResource(R.drawable.apple_weather_black),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(width = 48.dp, height = 12.dp)
        )
        // Only the full form shows the label. The spoken description names "Weather data sources"
        // in both forms.
        if (!compact) {
            Text(
                "Weather data sources",
                color = c.accentText,
                style = TypeStep.CAPTION.typeStyle()
            )
        }
    }
}

/// Forecast detail: current temperature, condition, location label, and
/// when it was observed — with the household address edit reachable
/// from it. It carries the Apple Weather attribution for fresh forecasts.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeatherDetailSheet(
    homes: List<Household>,
    readings: Map<String, WeatherReading>,
    api: ApiClient,
    onDismiss: () -> Unit,
    onAddressSaved: () -> Unit
) {
    val c = LocalTheme.current
    // The household whose address editor is open, layered above the
    // detail so cancel returns here.
    var editingHome by remember { mutableStateOf<String?>(null) }
    // Ticking keeps an open detail truthful while the forecast ages
    // past the freshness bound.
    val clock = remember { mutableStateOf(Instant.now()) }
    // Runs separately from HomeWeather's clock, so an open sheet re-checks freshness every second
    // by itself and stops when the sheet leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            clock.value = Instant.now()
            delay(1000)
        }
    }
    // Emitted before the sheet. Saving both clears editingHome and calls onAddressSaved, which in
    // HomeWeather bumps reload.
    editingHome?.let { id ->
        HouseholdAddressEditor(
            client = api,
            home = id,
            onClose = { editingHome = null },
            onSaved = {
                editingHome = null
                onAddressSaved()
            })
    }
    // Unlike the chooser, this sheet may rest half-expanded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        containerColor = c.ground
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = c.space.s4.dp).padding(bottom = c.space.s6.dp),
            verticalArrangement = Arrangement.spacedBy(c.space.s4.dp)
        ) {
            Text("Weather", style = TypeStep.EYEBROW.typeStyle(), color = c.text3)
            homes.forEach { home ->
                val reading = readings[home.id] ?: WeatherReading.Pending
                // Only an Answered reading carries a reason. Pending and Failed give null, which
                // means generic copy and the "Edit" button label.
                val fallback = (reading as? WeatherReading.Answered)?.weather?.reason
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)
                ) {
                    Text(home.name, style = TypeStep.TITLE.typeStyle(), color = c.text)
                    if (weatherDetailState(reading, clock.value) == "available") {
                        // The cast holds because "available" is returned only for an Answered
                        // reading. For the same reason, the 0.0 fallback below is never used.
                        val weather = (reading as WeatherReading.Answered).weather
                        Text(
                            weatherLineText(
                                temperatureC = weather.temperatureC ?: 0.0,
                                conditionCode = weather.conditionCode,
                                locality = weather.locality),
                            style = TypeStep.BODY.typeStyle(),
                            color = c.text
                        )
                        // If the timestamp does not parse as an Instant, runCatching yields null
                        // and no "Observed" line is drawn. Otherwise it is shown in the system
                        // zone as a medium date with a short time.
                        weather.observedAt?.let { iso ->
                            runCatching {
                                Instant.parse(iso).atZone(ZoneId.systemDefault())
                                    .format(DateTimeFormatter.ofLocalizedDateTime(
                                        FormatStyle.MEDIUM,
                                        FormatStyle.SHORT))
                            }.getOrNull()
                                ?.let { local ->
                                    Text(
                                        "Observed {time}".replace("{time}", local),
                                        color = c.text2,
                                        style = TypeStep.CAPTION.typeStyle()
                                    )
                                }
                        }
                        WeatherAttributionLink(compact = false)
                    } else {
                        Text(
                            weatherUnavailable(fallback),
                            style = TypeStep.BODY.typeStyle(),
                            color = c.text2
                        )
                    }
                    // Every household gets the address button whatever its state. It reads "Add"
                    // only when the answered reason is "address_missing".
                    TextButton(
                        onClick = { editingHome = home.id }
                    ) {
                        Text(
                            if (fallback == "address_missing") "Add household address"
                            else "Edit household address"
                        )
                    }
                }
            }
            // A fixed footer under all households, shown in every state.
            Text(
                "Weather uses your saved household location.",
                color = c.text3,
                style = TypeStep.CAPTION.typeStyle()
            )
        }
    }
}
