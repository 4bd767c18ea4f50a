/*
 * Draws a household's safe-mode screen: a roster of people with safe-mode switches and
 * date-of-birth entry, followed by fixed notes on what safe mode changes. SafeModeScreen builds a
 * SafeModeViewModel, starts its load and collects its state, failure and mayRecordDates flows.
 * People chooses what to draw from the state. Roster lays out the rows and notes and holds which
 * row's date sheet is open. PersonRow decides, row by row, whether the switch and the date link
 * can be used. Edits travel back up as callbacks that launch the model's suspend setters on the
 * screen's coroutine scope. DateOfBirthSheet converts days to and from UTC milliseconds and passes
 * the model's wire form of the chosen date to the save callback.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.SwitchControl
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.RecordGrantsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

import kotlinx.coroutines.launch

@Composable
fun SafeModeScreen(
    household: Household,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    assistantName: String?,
) {
    // Keyed on household, api and store, so changing any of them builds a new model with fresh
    // state, while plain recompositions keep the same one.
    val model = remember(household, api, store) { SafeModeViewModel(household, api, store) }
    val state by model.state.collectAsState()
    val failure by model.failure.collectAsState()
    val mayRecordDates by model.mayRecordDates.collectAsState()
    val scope = rememberCoroutineScope()

    // Keyed on the model, so load runs once for each model instance and is cancelled if the model
    // is replaced.
    LaunchedEffect(model) { model.load() }

    ScreenView {
        val c = LocalTheme.current
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
            Text("Safe mode", color = c.text, style = typeStyle(TypeStep.DISPLAY))
            Text(
                "Safe mode is set per person. Moving somebody between groups does not change it.",
                color = c.text3, style = typeStyle(TypeStep.BODY_SM),
            )
        }

        SectionLabel("Who is in safe mode")

        // RecordGrantsApi is remembered against api so it is not rebuilt on every recomposition.
        // Both callbacks launch on a scope that is cancelled when the screen leaves composition,
        // which can cut off a write still in flight.
        People(
            state = state,
            canManage = mayRecordDates,
            recordGrants = remember(api) { RecordGrantsApi(api.client) },
            householdId = household.id,
            onSaveDate = { person, value -> scope.launch { model.setDateOfBirth(value, person) } },
            onSwitch = { on, person -> scope.launch { model.setSafeMode(on, person) } },
        )

        // listOfNotNull turns an absent failure into an empty list and a present one into a
        // one-item list.
        ErrorSummary(listOfNotNull(failure))

        SectionLabel("What changes")
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s3.dp)) {
            NotePanel(
                title = "Spending and sending stop being possible.",
                body = AssistantCopy.render(
                    "{assistant} is not offered the tool at all.",
                    assistantName,
                ),
            )
            NotePanel(
                title = "A photo the house flagged is not shown.",
                body = "Even to someone who may otherwise see photos.",
            )
            Text(
                "Safe mode is not a group capability, and no group can switch it off.",
                color = c.text3, style = typeStyle(TypeStep.CAPTION),
            )
        }
    }
}

@Composable
private fun People(
    state: SafeModeState,
    canManage: Boolean,
    recordGrants: RecordGrantsApi,
    householdId: String,
    onSaveDate: (SafeModePerson, String?) -> Unit,
    onSwitch: (Boolean, SafeModePerson) -> Unit,
) {
    val c = LocalTheme.current
    // Populated and ReadOnly differ only in editable, which drives the switches. canManage goes to
    // both unchanged, so date entry follows mayRecordDates and not the state kind.
    when (state) {
        SafeModeState.Loading -> CircularProgressIndicator(color = c.accent)
        SafeModeState.Empty -> EmptyState("No one else yet", "Create an invite and share it with whoever should be here.")
        is SafeModeState.Populated ->
            Roster(
                state.people, editable = true, canManage = canManage,
                onSaveDate = onSaveDate, onSwitch = onSwitch,
                recordGrants = recordGrants, householdId = householdId,
            )

        is SafeModeState.ReadOnly ->
            Column(verticalArrangement = Arrangement.spacedBy(c.space.s3.dp)) {
                NotePanel(
                    "Safe mode is not yours to change here",
                    "Turning safe mode on or off belongs to whoever manages this household. " +
                        "You can see who is in it.",
                )
                Roster(
                    state.people, editable = false, canManage = canManage,
                    onSaveDate = onSaveDate, onSwitch = onSwitch,
                    recordGrants = recordGrants, householdId = householdId,
                )
            }

        is SafeModeState.Error -> EmptyState("That did not load.", state.message)
    }
}

@Composable
private fun Roster(
    people: List<SafeModePerson>,
    editable: Boolean,
    canManage: Boolean,
    onSaveDate: (SafeModePerson, String?) -> Unit,
    onSwitch: (Boolean, SafeModePerson) -> Unit,
    recordGrants: RecordGrantsApi,
    householdId: String,
) {
    val c = LocalTheme.current
    // Which row's date sheet is open. Null is closed.
    var dateFor by remember { mutableStateOf<SafeModePerson?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
        // All rows share the one dateFor, so tapping a second row's date link replaces the first
        // and at most one sheet is open.
        people.forEach { person ->
            PersonRow(person, editable, canManage, { dateFor = person }, onSwitch)

            // Under someone who is on, show who may read their record.
            val personId = person.member.personId
            // The readers panel needs all three conditions: the viewer may manage, the person is
            // on, and a personId exists. The whole member list is passed so readers can be chosen
            // from everyone shown.
            if (canManage && person.isOn && personId != null) {
                RecordReaders(
                    recordGrants, householdId, personId,
                    person.member.name ?: "Someone in this household",
                    people.map { it.member },
                )
            }
        }

        // Shown once if any row is a minor, however many minors there are.
        if (people.any { it.isMinor }) {
            Note("Safe mode starts on for anyone this household registered as a minor.")
        }

        // Because of the else branch, the note about a child's own date appears only to someone
        // who may manage.
        if (!canManage) {
            Note("Recording a date of birth belongs to whoever may invite people into this household.")
        } else if (people.any { it.isYou && it.isMinor }) {
            Note(
                "You cannot change your own date of birth while the app has you down as a child. " +
                    "Somebody who may invite people here can correct it.",
            )
        }

        // Read-only rosters skip this panel, since every switch there is already disabled.
        if (editable) {
            if (people.any { it.isYou && it.isOn }) {
                NotePanel(
                    "You cannot lift your own safe mode.",
                    "Ask somebody who manages this household.",
                )
            }
        }

        // One shared panel covers any number of rows without a person. Each such row also hides
        // its switch (see PersonRow).
        if (people.any { !it.isSwitchable }) {
            NotePanel(
                "This row has no person behind it yet.",
                "This member's seat has not come back from the server yet. " +
                    "There is nothing to switch until it does.",
            )
        }
    }

    // The sheet sits outside the Column, so it never takes up roster space. Save clears dateFor
    // before calling onSaveDate, so the sheet closes straight away whatever the write's outcome.
    dateFor?.let { person ->
        DateOfBirthSheet(
            person = person,
            onSave = { date ->
                dateFor = null
                onSaveDate(person, date)
            },
            onDismiss = { dateFor = null },
        )
    }
}

/**
 * Bottom sheet with a calendar for recording or clearing a date of birth.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateOfBirthSheet(
    person: SafeModePerson,
    onSave: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = LocalTheme.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val name = person.member.name ?: person.member.role
    // Remembered once, so floor, initial date and year range agree with each other even if the day
    // rolls over while the sheet is open.
    val today = remember { LocalDate.now() }

    // The floor and the initial date both come from this one `today`.
    val floor = remember(today) { SafeModeViewModel.dateFloor(today) }
    // Converted at UTC midnight to match the picker's UTC day cells.
    val initial = remember(today) { SafeModeViewModel.dateOpensOn(today).toUtcMillis() }
    // The range is inclusive at both ends. If the floor falls in year Y, the years offered run
    // from Y through the current year.
    val yearRange = floor.year..today.year

    val pickerState = rememberDatePickerState(
        initialSelectedDateMillis = initial,
        yearRange = yearRange,
        selectableDates = remember(today, floor) {
            // A day can be picked only if it is on or after floor and on or before today, both
            // bounds inclusive. Future days and days before the floor are greyed out.
            object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    // Read in UTC because a cell's millis are that day's UTC midnight. In a zone
                    // west of UTC, reading it in local time would give the day before.
                    val day = utcTimeMillis.toLocalDateUtc()
                    return !day.isBefore(floor) && !day.isAfter(today)
                }

                override fun isSelectableYear(year: Int): Boolean = year in yearRange
            }
        },
    )

    // Dismissing by swipe or scrim calls onDismiss, which clears dateFor, so no save happens.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.ground,
    ) {
        // Scrollable because the picker alone can be 420dp tall, and with the text around it the
        // content can outgrow the sheet.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(c.space.s4.dp),
            verticalArrangement = Arrangement.spacedBy(c.space.s3.dp),
        ) {
            Text("Date of birth", color = c.text, style = typeStyle(TypeStep.DISPLAY_SM))
            Text(name, color = c.text2, style = typeStyle(TypeStep.TITLE))

            Text(SafeModeViewModel.dateAnswer(person), color = c.text, style = typeStyle(TypeStep.BODY))

            Text(
                "The date decides whether this household treats somebody as a child. " +
                    "It is recorded and never shown back.",
                color = c.text3, style = typeStyle(TypeStep.BODY_SM),
            )

            // Theme colours, not the library's defaults.
            DatePicker(
                state = pickerState,
                modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                title = null,
                headline = null,
                showModeToggle = false,
                colors = DatePickerDefaults.colors(
                    containerColor = c.ground,
                    weekdayContentColor = c.text3,
                    subheadContentColor = c.text3,
                    navigationContentColor = c.text2,
                    yearContentColor = c.text2,
                    currentYearContentColor = c.accentText,
                    selectedYearContentColor = c.onAccent,
                    selectedYearContainerColor = c.accentSolid,
                    dayContentColor = c.text,
                    selectedDayContentColor = c.onAccent,
                    selectedDayContainerColor = c.accentSolid,
                    todayContentColor = c.accentText,
                    todayDateBorderColor = c.accent,
                    dividerColor = c.line,
                ),
            )

            Note(
                "A date of birth is kept only for somebody under eighteen. " +
                    "For an adult, leave it empty.",
            )
            Note(
                "Recording a date for a child turns safe mode on. Taking the date away does not turn it off.",
            )

            // Read during composition so the button's enabled state recomposes when the selection
            // changes. The click handler reads the state again when it fires.
            val selected = pickerState.selectedDateMillis

            PrimaryButton(
                label = "Record this date",
                enabled = selected != null,
                onClick = {
                    pickerState.selectedDateMillis?.let {
                        // The UTC round trip means the day sent is exactly the day that was
                        // tapped.
                        onSave(SafeModeViewModel.wireDate(it.toLocalDateUtc()))
                    }
                },
            )

            // Passes null, which reaches setDateOfBirth as a null value for this person, clearing
            // the recorded date.
            TextAction("There is no date for this person", c.danger) { onSave(null) }
            TextAction("Cancel", c.text3, onDismiss)
        }
    }
}

@Composable
private fun TextAction(label: String, color: Color, onClick: () -> Unit) {
    val c = LocalTheme.current
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = c.hitMin.dp)
            .clickable(onClick = onClick)
            .padding(vertical = c.space.s2.dp),
        color = color,
        style = typeStyle(TypeStep.BODY),
    )
}

@Composable
private fun Note(text: String) {
    val c = LocalTheme.current
    Text(text, color = c.text3, style = typeStyle(TypeStep.CAPTION))
}

// The picker counts in UTC days; the selection is read back the same way, so
// the date that was tapped is the date that is sent.
private fun LocalDate.toUtcMillis(): Long =
    atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Inverse of toUtcMillis: for any day d, d.toUtcMillis().toLocalDateUtc() gives back d.
 */
private fun Long.toLocalDateUtc(): LocalDate =
    Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()

@Composable
private fun PersonRow(
    person: SafeModePerson,
    editable: Boolean,
    canManage: Boolean,
    onDateClick: () -> Unit,
    onSwitch: (Boolean, SafeModePerson) -> Unit,
) {
    val c = LocalTheme.current
    val name = person.member.name ?: person.member.role

    // Nobody may switch off their own safe mode.
    val switchEnabled = editable && !person.isSaving && !(person.isYou && person.isOn)

    // A non-null refusal hides the date link. canSetDate also needs a personId, so a row without a
    // person never offers a date.
    val refusal = SafeModeViewModel.refusalForDate(person, canManage)
    val canSetDate = person.member.personId != null && refusal == null

    // A row is shown as saving while either its switch or its date is being written.
    val busy = person.isSaving || person.isSavingDate
    // While busy, the subtitle shows "Saving" in place of the role.
    val subtitle = if (busy) "Saving" else person.member.role

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = c.hitMin.dp)
            .background(c.raised, RoundedCornerShape(c.radius.inner.dp))
            .padding(horizontal = c.space.s3.dp, vertical = c.space.s2.dp),
        horizontalArrangement = Arrangement.spacedBy(c.space.s3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(c.space.s1.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(name, color = c.text, style = typeStyle(TypeStep.TITLE))
                if (person.isYou) Tag("You")
                if (person.isMinor) Tag("Child")
            }
            Text(subtitle, color = c.text3, style = typeStyle(TypeStep.CAPTION))

            if (canSetDate) {
                // A row already marked as a minor is offered a correction, and any other row is
                // offered a new date.
                val label = if (person.isMinor) {
                    "Correct the date of birth"
                } else {
                    "Set a date of birth"
                }
                Text(
                    label,
                    modifier = Modifier
                        .sizeIn(minHeight = c.hitMin.dp)
                        .clickable(enabled = !person.isSavingDate, onClick = onDateClick)
                        .alpha(if (person.isSavingDate) 0.4f else 1f)
                        .padding(vertical = c.space.s2.dp),
                    color = c.accentText,
                    style = typeStyle(TypeStep.CAPTION).copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }

        // Rows that are not switchable show no switch at all. A toggle sends the opposite of the
        // current isOn together with the person.
        if (person.isSwitchable) {
            SwitchControl(person.isOn, name, switchEnabled) { onSwitch(!person.isOn, person) }
        }
    }
}

@Composable
private fun Tag(label: String) {
    val c = LocalTheme.current
    Text(
        label,
        modifier = Modifier
            .border(1.dp, c.line, RoundedCornerShape(c.radius.chip.dp))
            .padding(horizontal = c.space.s2.dp, vertical = c.space.s1.dp),
        color = c.accentText,
        style = typeStyle(TypeStep.CAPTION),
    )
}
