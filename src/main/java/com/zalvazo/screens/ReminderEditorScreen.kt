/*
 * Shows one reminder and, when the reminder allows it, lets the user edit its due time, repeat
 * rule, audience and quiet-hours bypass as a ReminderDraft held in Compose state. A LaunchedEffect
 * loads the reminder, the caller's person id, the household zone and, depending on permissions,
 * members and groups, then seeds the draft. The Refresh button bumps a version counter to run that
 * load again. Save and remove run in a remembered coroutine scope through saveReminder and
 * deleteReminder, which take the MutableState holders themselves rather than their values. The
 * top-level helpers build audience choices, audience labels and text summaries that the read-only
 * view and list rows share.
 */
package com.zalvazo.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.SwitchRow
import com.zalvazo.components.TextField
import com.zalvazo.generated.Copy
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.HouseholdGroup
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.Member
import com.zalvazo.net.Reminder
import com.zalvazo.net.ReminderRecurrence
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Edit a reminder's schedule, repetition and audience.
 */
@Composable
fun ReminderEditorScreen(
    api: AlertsApi,
    householdId: String,
    itemId: String,
    onBack: () -> Unit,
) {
    val t = LocalTheme.current
    // State keyed on `itemId` resets when a different reminder is opened.
    // The save and remove coroutines write through these holders.
    val reminderState = remember(itemId) { mutableStateOf<Reminder?>(null) }
    var reminder by reminderState
    val draftState = remember(itemId) { mutableStateOf<ReminderDraft?>(null) }
    var draft by draftState
    var people by remember(itemId) { mutableStateOf<List<Member>>(emptyList()) }
    var groups by remember(itemId) { mutableStateOf<List<HouseholdGroup>>(emptyList()) }
    val zoneState = remember(itemId) { mutableStateOf<ZoneId?>(null) }
    var zone by zoneState
    val personState = remember(itemId) { mutableStateOf<String?>(null) }
    var currentPerson by personState
    // Not keyed on itemId, so the counter carries over between reminders; only its change matters,
    // because each increment restarts the load effect.
    var version by remember { mutableStateOf(0) }
    var loadFailed by remember(itemId) { mutableStateOf(false) }
    // Unlike most state here this is not keyed on itemId, so a save or remove still in flight
    // keeps the buttons in their sending state after another reminder is opened.
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val errorState = remember(itemId) { mutableStateOf<String?>(null) }
    var error by errorState
    val confirmState = remember(itemId) { mutableStateOf(false) }
    var confirmRemove by confirmState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A change to itemId or version cancels the running load and starts a new one, so a retry
    // never overlaps an earlier load.
    LaunchedEffect(itemId, version) {
        // Cleared first so a retry shows the form or spinner again. If a reminder was already
        // loaded it stays visible while the reload runs.
        loadFailed = false
        try {
            val loadedReminder = api.reminder(householdId, itemId)
            val households = HouseholdsApi(api.client)
            // Failures of the person and clock lookups are swallowed into null so the reminder
            // still opens. A null zone hides the zone caption, and the draft then falls back to
            // the device zone.
            currentPerson = runCatching { households.me(householdId).personId }.getOrNull()
            zone = runCatching { ZoneId.of(api.clock(householdId).timezone) }.getOrNull()
            // Members and groups are only read when the reminder allows editing or addressing them.
            if (loadedReminder.mayEdit) {
                // A failed member lookup leaves an empty list rather than failing the whole load.
                // When mayEdit is false the previous list is left as it was.
                people = runCatching { households.members(householdId) }.getOrDefault(emptyList())
            }
            if (loadedReminder.mayAddress) {
                groups = runCatching { households.groups(householdId) }.getOrDefault(emptyList())
            }
            // The form appears only once both reminder and draft are non-null, so the screen keeps
            // the spinner until the draft below is built.
            reminder = loadedReminder
            val initial = ReminderDraft.of(loadedReminder, currentPerson, zone ?: ZoneId.systemDefault())
            // A draft that starts on the group audience with no group chosen gets the first loaded
            // group. With no groups it keeps an empty id.
            draft = if (initial.audience == ReminderDraft.Audience.GROUP && initial.group.isEmpty()) {
                initial.copy(group = groups.firstOrNull()?.id.orEmpty())
            } else {
                initial
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            loadFailed = true
        }
    }
    ScreenView {
        TextButtonBack(onBack)
        // Copied into locals so the null checks below smart-cast the delegated state.
        val loadedReminder = reminder
        val value = draft
        if (loadFailed) {
            ErrorSummary(listOf("Could not load or save this reminder. Try again."))
            QuietButton("Refresh") { version++ }
        } else if (loadedReminder == null || value == null) {
            CircularProgressIndicator(color = t.accent)
        } else {
            Text(loadedReminder.body, style = typeStyle(TypeStep.TITLE), color = t.text)
            loadedReminder.listTitle?.let {
                Text("On {list}".replace("{list}", it), style = typeStyle(TypeStep.CAPTION), color = t.text3)
            }

            // Without edit rights only a read-only summary is shown, and the save and remove
            // controls are never composed.
            if (!loadedReminder.mayEdit) {
                Text(
                    "You can see this reminder but not change it.",
                    style = typeStyle(TypeStep.BODY_SM),
                    color = t.text2,
                )
                ReminderPanel {
                    SectionLabel("When")
                    // The next occurrence is preferred over the original due time, so a repeating
                    // reminder shows its upcoming date.
                    Text(
                        loadedReminder.nextOccurrenceAt?.let(::reminderDueSummary)
                            ?: loadedReminder.dueAt?.let(::reminderDueSummary)
                            ?: "No date yet",
                    )
                    Text(reminderRecurrenceSummary(loadedReminder.recurrence))
                    if (loadedReminder.bypassQuietHours) Text("Comes through quiet hours")
                }
            } else {
                ReminderPanel {
                    SectionLabel("When")
                    SwitchRow("Set a due time", "", checked = value.hasDue) {
                        draft = value.copy(hasDue = !value.hasDue)
                    }
                    if (value.hasDue) {
                        val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                        QuietButton(value.due.format(formatter)) {
                            // The platform date picker uses zero-based months, which is why the
                            // month is passed as monthValue - 1 and read back as monthZero + 1.
                            val dialog = DatePickerDialog(
                                context,
                                { _, year, monthZero, day ->
                                    val dated = value.due.withDayOfMonth(1).withYear(year).withMonth(monthZero + 1).withDayOfMonth(day)
                                    // The date is stored before the time picker opens, so
                                    // cancelling the time dialog still keeps the new date. copy is
                                    // applied to the current draft rather than the captured value,
                                    // so other edits made meanwhile are not overwritten.
                                    draft = draft?.copy(due = dated, dueChanged = true)
                                    // The time picker starts at the hour and minute already on the
                                    // due value. The false argument selects the 12-hour picker.
                                    TimePickerDialog(
                                        context,
                                        { _, hour, minute ->
                                            val timed = dated.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
                                            draft = draft?.copy(due = timed, dueChanged = true)
                                        },
                                        dated.hour,
                                        dated.minute,
                                        false,
                                    ).show()
                                },
                                value.due.year,
                                value.due.monthValue - 1,
                                value.due.dayOfMonth,
                            )
                            dialog.show()
                        }
                    }
                    zone?.let {
                        Text(
                            "Times and repeats use the household clock: {zone}.".replace("{zone}", it.id),
                            style = typeStyle(TypeStep.CAPTION),
                            color = t.text3,
                        )
                    }
                }

                // The repeat section is offered only while a due time is set.
                if (value.hasDue) {
                    ReminderPanel {
                        SectionLabel("Repeats")
                        // The empty string is the "Does not repeat" choice, so a non-empty
                        // frequency means the reminder repeats. Selecting any row replaces the
                        // frequency, so these rows act as a single choice.
                        listOf("" to "Does not repeat", "daily" to "Daily", "weekly" to "Weekly", "monthly" to "Monthly").forEach { (choice, label) ->
                            SwitchRow(label, "", checked = value.frequency == choice) {
                                draft = value.copy(frequency = choice)
                            }
                        }
                        if (value.frequency.isNotEmpty()) {
                            // The interval is kept as raw text. The draft's valid check is what
                            // rejects bad input at save time.
                            TextField("Every", value.interval, { draft = draft?.copy(interval = it) })
                            if (value.frequency == "weekly") {
                                listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday").forEachIndexed { index, label ->
                                    val weekday = index + 1
                                    SwitchRow(label, "", checked = weekday in value.weekdays) {
                                        draft = value.copy(weekdays = if (weekday in value.weekdays) value.weekdays - weekday else value.weekdays + weekday)
                                    }
                                }
                            }
                            if (value.frequency == "monthly") {
                                TextField("Day of the month", value.monthDay, { draft = draft?.copy(monthDay = it) })
                            }
                            // The until date and the count are both free text. The save check
                            // rejects a draft that sets both of them.
                            TextField("Until date (YYYY-MM-DD, optional)", value.until, { draft = draft?.copy(until = it) })
                            TextField("Number of occurrences (optional)", value.count, { draft = draft?.copy(count = it) })
                            Text(
                                "Changes apply to future occurrences. Completing one occurrence does not end the series.",
                                style = typeStyle(TypeStep.CAPTION),
                                color = t.text3,
                            )
                        }
                    }
                }

                ReminderPanel {
                    SectionLabel("Who gets it")
                    reminderAudiences(loadedReminder, currentPerson, groups).forEach { option ->
                        val label = reminderAudienceLabel(option, loadedReminder, value)
                        val selected = value.audience == option
                        // Without the right to address others, an option other than the current
                        // one is disabled if it is a group or the household, or if the reminder's
                        // current audience kind is not "subscribers". So "Just me" and "Specific
                        // people" can only be switched between on a subscribers audience. The
                        // selected option itself is never disabled.
                        val disabled = !loadedReminder.mayAddress && option != value.audience && (
                            option == ReminderDraft.Audience.GROUP ||
                                option == ReminderDraft.Audience.HOUSEHOLD ||
                                loadedReminder.audience.kind != "subscribers"
                            )
                        SwitchRow(label, "", checked = selected, disabled = disabled) {
                            draft = value.copy(
                                audience = option,
                                group = if (option == ReminderDraft.Audience.GROUP && value.group.isEmpty()) {
                                    groups.firstOrNull()?.id.orEmpty()
                                } else {
                                    value.group
                                },
                            )
                        }
                    }
                    if (!loadedReminder.mayAddress) {
                        Text(
                            "Only someone who manages groups can send a reminder to a group or the whole household.",
                            style = typeStyle(TypeStep.CAPTION),
                            color = t.text3,
                        )
                    }
                    // The group picker appears only to someone who may address groups. Others see
                    // the current group only through its label.
                    if (value.audience == ReminderDraft.Audience.GROUP && loadedReminder.mayAddress) {
                        groups.forEach { group ->
                            SwitchRow(group.label, "", checked = value.group == group.id) { draft = value.copy(group = group.id) }
                        }
                    }
                    // Every audience except "Just me" lists members. For group and household
                    // audiences the caption explains that membership decides who gets each
                    // occurrence.
                    if (value.audience != ReminderDraft.Audience.ME) {
                        Text(
                            if (value.audience == ReminderDraft.Audience.PEOPLE) {
                                "Choose who this reminder is for."
                            } else {
                                "Current group or household members receive each occurrence. Anyone can opt out."
                            },
                            style = typeStyle(TypeStep.CAPTION),
                            color = t.text3,
                        )
                        // Members without a person id are skipped, so the !! below always has a
                        // value. Tapping a row toggles that id in the draft's people.
                        people.filter { it.personId != null }.forEach { person ->
                            val personId = person.personId!!
                            SwitchRow(person.name ?: "Someone in this household", "", checked = personId in value.people) {
                                draft = value.copy(people = if (personId in value.people) value.people - personId else value.people + personId)
                            }
                        }
                    }
                }

                ReminderPanel {
                    SwitchRow(
                        "Come through quiet hours",
                        "Sends this reminder even during the quiet hours of the people it is for.",
                        checked = value.bypass,
                    ) { draft = value.copy(bypass = !value.bypass) }
                }

                PrimaryButton("Save reminder", sending) {
                    // Invalid drafts are stopped here with a message and no request is made.
                    if (!value.valid) {
                        error = "Check the due time and repeat rule. Choose an end date or occurrence count, not both."
                        return@PrimaryButton
                    }
                    error = null
                    // The value captured at this composition is what gets saved, along with the
                    // state holders the save writes back to.
                    scope.launch {
                        saveReminder(
                            api, householdId, itemId, value, sendingState, personState,
                            reminderState, zoneState, draftState, errorState,
                        )
                    }
                }
                // Removal takes two steps: the danger button only opens this prompt, and the
                // prompt's confirm runs the delete.
                if (confirmRemove) {
                    DeleteConfirmPrompt(
                        title = "Remove this reminder?",
                        body = "It comes off {list}, and nobody it was for is reminded again."
                            .replace("{list}", loadedReminder.listTitle ?: "Reminders"),
                        confirmLabel = "Yes, remove it",
                        cancelLabel = "Keep it",
                        enabled = !sending,
                        onConfirm = {
                            scope.launch {
                                // onBack is handed to deleteReminder, which can leave the screen
                                // after a removal.
                                deleteReminder(api, householdId, loadedReminder, onBack, sendingState, errorState, confirmState)
                            }
                        },
                        onCancel = { confirmRemove = false },
                    )
                } else {
                    DangerButton("Remove reminder", !sending, false) { confirmRemove = true }
                }
            }
            // What a save or remove came to, and any check that failed, appears below the form.
            error?.takeIf { it.isNotEmpty() }?.let { Text(it, style = typeStyle(TypeStep.BODY_SM), color = t.text2) }
        }
    }
}

@Composable
fun TextButtonBack(onBack: () -> Unit) {
    QuietButton("Back", onClick = onBack)
}

/** Audience choices offered for a reminder, given who is asking and which groups exist. */
fun reminderAudiences(
    reminder: Reminder,
    me: String?,
    groups: List<HouseholdGroup>,
): List<ReminderDraft.Audience> =
    ReminderDraft.Audience.entries.filter { audience ->
        when (audience) {
            ReminderDraft.Audience.ME -> me != null
            ReminderDraft.Audience.PEOPLE -> true
            ReminderDraft.Audience.GROUP ->
                reminder.mayAddress && groups.isNotEmpty() || reminder.audience.kind == "group"
            ReminderDraft.Audience.HOUSEHOLD ->
                reminder.mayAddress || reminder.audience.kind == "household"
        }
    }

private fun reminderAudienceLabel(
    choice: ReminderDraft.Audience,
    reminder: Reminder,
    draft: ReminderDraft,
): String =
    when (choice) {
        ReminderDraft.Audience.ME -> "Just me"
        ReminderDraft.Audience.PEOPLE -> "Specific people"
        // The reminder's own audience label is used only while the draft still points at that same
        // group id. Any other group gets the generic text.
        ReminderDraft.Audience.GROUP ->
            reminder.audienceLabel
                ?.takeIf { draft.group == reminder.audience.id }
                ?.let { "The group {group}".replace("{group}", it) }
                ?: "A household group"
        ReminderDraft.Audience.HOUSEHOLD -> "Everyone in this household"
    }

/**
 * Wraps each section of the editor and the read-only view in the same raised, bordered and rounded
 * panel, with theme spacing between its children.
 */
@Composable
fun ReminderPanel(content: @Composable ColumnScope.() -> Unit) {
    val t = LocalTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .padding(t.space.s4.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s3.dp),
        content = content,
    )
}

/**
 * A null rule reads "Does not repeat". Any frequency other than daily or weekly takes the monthly
 * wording. Weekdays outside 1..7 are dropped so the name lookup stays in range. For example, a
 * weekly rule with interval 2, weekdays [1, 3] and count 5 gives the weeks text, then Monday,
 * Wednesday and the occurrence-count text, joined by middle dots.
 */
fun reminderRecurrenceSummary(rule: ReminderRecurrence?): String {
    if (rule == null) return "Does not repeat"
    val parts = mutableListOf(
        when (rule.frequency) {
            "daily" -> Copy.Reminders.everyDays(rule.interval)
            "weekly" -> Copy.Reminders.everyWeeks(rule.interval)
            else -> Copy.Reminders.everyMonths(rule.interval)
        },
    )
    val dayNames = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
    if (rule.frequency == "weekly") {
        parts += rule.weekdays.filter { it in 1..7 }.map { dayNames[it - 1] }
    }
    if (rule.frequency == "monthly") {
        // The day of the month is listed only for monthly rules, and only when it is set.
        rule.monthDay?.let { parts += "Day {day} of the month".replace("{day}", it.toString()) }
    }
    // The until value is inserted as stored, without date formatting.
    rule.until?.let { parts += "Ends {date}".replace("{date}", it) }
    rule.count?.let { parts += Copy.Reminders.occurrenceCount(it) }
    return parts.joinToString(" \u00b7 ")
}

/**
 * Builds the one-line summary used for a reminder row: the next occurrence or else the due time,
 * the repeat summary, and the quiet-hours note when the reminder bypasses quiet hours.
 */
fun reminderRowSummary(reminder: Reminder): String {
    val next = reminder.nextOccurrenceAt ?: reminder.dueAt
    val parts = mutableListOf(
        next?.let { "Next: {when}".replace("{when}", alertWhen(it)) } ?: "No date yet",
        reminderRecurrenceSummary(reminder.recurrence),
    )
    if (reminder.bypassQuietHours) parts += "Comes through quiet hours"
    return parts.joinToString(" \u00b7 ")
}

/** Formats an instant in the device zone, falling back to the alert formatting when it does not parse. */
fun reminderDueSummary(value: String): String =
    runCatching {
        // Instant.parse accepts only an ISO-8601 instant with an offset such as a trailing Z. Any
        // other text falls through to alertWhen instead of throwing.
        Instant.parse(value)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM))
    }.getOrElse { alertWhen(value) }
