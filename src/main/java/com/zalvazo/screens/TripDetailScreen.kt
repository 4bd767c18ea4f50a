/*
 * Shows one trip of a household and lets the user change it: who is going, a day-by-day plan of
 * legs, stops, stays and bookings, attached packing lists, notes, and the trip itself.
 * TripDetailScreen owns a TripDetailViewModel and collects its state, working, write-error and
 * notes-saved flows. It also holds screen-local state for the open sheet, the pending removal, the
 * picked day and the notes text. TripDetailBody reads and sets those holders, and the outer
 * function turns them into a full-screen sheet, a day-picker dialog or a confirm dialog. Every
 * write goes through the view model in a coroutine from the screen's scope, and many controls are
 * disabled while the model reports it is working.
 */
package com.zalvazo.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.ChipTone
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.StateChip
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.AggregateApi
import com.zalvazo.net.AggregateList
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.AssistantSubject
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ItineraryItem
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.net.Trip
import com.zalvazo.net.TripDetail
import com.zalvazo.net.TripList
import com.zalvazo.net.TripParticipant
import com.zalvazo.net.TripPet
import com.zalvazo.net.TripPlace
import com.zalvazo.net.TripStay
import com.zalvazo.net.TripStop
import com.zalvazo.net.TripsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.ThemeColors
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry point for one trip. An open sheet takes over the whole screen: when sheet holds a value
 * whose content can be shown, that content is composed and the function returns early. On that
 * pass the body, the day picker and any confirm dialog are not composed.
 */
@Composable
fun TripDetailScreen(
    household: Household,
    tripId: String,
    api: TripsApi,
    households: HouseholdsApi,
    clock: AlertsApi,
    assistantName: String?,
    onRemoved: () -> Unit,
) {
    // The model is rebuilt only when household, tripId or api changes. A new households or
    // assistantName keeps the model built with the old values.
    val model = remember(household, tripId, api) { TripDetailViewModel(household, tripId, api, households, assistantName) }
    // detailState is kept as a State object, not only delegated, so it can be handed to
    // TripDetailBody and read there. The busy, error and saved flows below are kept the same way.
    val detailState = model.state.collectAsState()
    val state by detailState
    val busyState = model.isWorking.collectAsState()
    val errorState = model.writeError.collectAsState()
    val savedState = model.notesSaved.collectAsState()
    // The theme colors and the context are read once here and passed down to the body with the
    // other holders.
    val colors = LocalTheme.current
    val context = LocalContext.current
    // Coroutines launched from this scope carry the model's writes and reloads. They are cancelled
    // when this screen leaves the composition.
    val scope = rememberCoroutineScope()
    // The child sheet open above the route.
    val sheetState = remember { mutableStateOf<TripSheet?>(null) }
    // These holders use remember, not rememberSaveable, so an open sheet, a pending removal or a
    // picked day is not restored after the activity is recreated.
    var sheet by sheetState
    // What is waiting on a confirm.
    val removalState = remember { mutableStateOf<Removal?>(null) }
    var removing by removalState
    // The day chosen from a day block's Add to this day action. A non-null value shows the
    // day-picker dialog below, and every choice or dismissal in that dialog sets it back to null.
    val pickedDayState = remember { mutableStateOf<TripPlan.Day?>(null) }
    var addingTo by pickedDayState
    // The notes field. Reseeds from the trip only while it holds no unsaved edits.
    val notesState = remember(tripId) { mutableStateOf("") }
    var notes by notesState
    var seeded by remember(tripId) { mutableStateOf(false) }
    // The server notes the field was last seeded from.
    var seededFrom by remember(tripId) { mutableStateOf<String?>(null) }
    // The aggregate view the attached lists open in, scoped to this household alone.
    val aggregate = remember(household, households) {
        // The scope store always reports only this household's id and ignores remember calls.
        // Choices made inside the list view are therefore not stored, and the scope stays this one
        // household.
        val householdScope = HouseholdScope(object : ScopeStoring {
            override fun scope(): Set<String> = setOf(household.id)
            override fun remember(householdIds: Set<String>?) {}
        })
        // Built once for each household and households API pair. It reuses the trip API's client,
        // and the preferences store gets the application context rather than the screen's context.
        AggregateViewModel(
            api = AggregateApi(api.client),
            store = PreferencesActiveHouseholdStore(context.applicationContext),
            scope = householdScope,
            directory = HouseholdDirectory(households, householdScope),
        )
    }
    // Null while loading or after an error. The sheets below that need the trip only open once
    // this is set.
    val populated = (state as? TripDetailState.Populated)?.detail

    // Runs again whenever the model is rebuilt.
    LaunchedEffect(model) { model.load() }
    // Keyed on the server's notes, so it runs on first load and again whenever a reload brings
    // different notes. A reload that returns the same notes does not run it again.
    LaunchedEffect(populated?.trip?.notes) {
        if (populated == null) return@LaunchedEffect
        // After the first read, server notes replace the field only when the field's trimmed text
        // equals the notes it was last seeded from or the new notes, so typing that hasn't come
        // back from a save is kept. With the field at "Pack snacks " and server notes
        // "Pack snacks", the field becomes "Pack snacks". Null server notes count as empty.
        if (!seeded || notes.trim() == (seededFrom ?: "") || notes.trim() == (populated.trip.notes ?: "")) {
            notes = populated.trip.notes ?: ""
            // seededFrom keeps the raw server value, null included. The comparison above maps that
            // null to an empty string.
            seededFrom = populated.trip.notes
            seeded = true
        }
    }
    // A sheet that needs the loaded trip is wrapped in populated?.let. If the detail is not
    // populated, the let yields null and no return happens, so the body is drawn while sheet keeps
    // its value. The sheet then appears as soon as the detail is populated again.
    when (val open = sheet) {
        null -> Unit
        is TripSheet.AddItem -> populated?.let { detail ->
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            // The form gets the model itself, so its save goes through the same view model.
            // open.day is the ISO date passed from the day picker, or the AddItem default when the
            // sheet is opened from the Add to the itinerary button.
            ItineraryItemComposeScreen(
                model = model,
                trip = detail.trip,
                assistantName = assistantName,
                initialDay = open.day,
                onDone = { sheet = null },
            )
            return
        }
        is TripSheet.AddStop -> populated?.let { detail ->
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            AddStopSheet(
                model = model,
                trip = detail.trip,
                initialDate = open.day,
                onDone = { sheet = null },
            )
            return
        }
        is TripSheet.List -> {
            // Back closes the list.
            BackHandler { sheet = null; scope.launch { model.load() } }
            // This case needs no loaded detail because open.list already carries the list. listRow
            // turns it into an aggregate row for this household, and writes go through
            // model.lists. The back handler above also reloads the trip, because the packing rows
            // read openItems from the trip detail and would otherwise miss changes made inside the
            // list.
            ListDetailScreen(
                model = aggregate,
                list = listRow(household, open.list),
                assistantName = assistantName,
                api = model.lists,
            )
            return
        }
        TripSheet.Edit -> populated?.let { detail ->
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            // A saved edit closes the form and reloads the trip, so the header and plan are
            // rebuilt from fresh data. Cancel only closes the form.
            TripComposeScreen(
                household = household,
                api = api,
                clock = clock,
                trip = detail.trip,
                assistantName = assistantName,
                onSaved = { sheet = null; scope.launch { model.load() } },
                onCancel = { sheet = null },
            )
            return
        }
        TripSheet.Plan -> populated?.let { detail ->
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            // Opens the assistant with a draft built from the loaded detail and this trip's id as
            // the subject. Backing out returns here without reloading.
            AssistantEntry(
                household = household,
                api = households,
                draft = TripPlanDraft.forTrip(detail),
                closeTitle = "Back to the trip",
                subject = AssistantSubject.Trip(detail.trip.id),
                onBack = { sheet = null },
            )
            return
        }
        TripSheet.AddPerson -> {
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            // The person, pet and attach-list sheets take only the model, so they do not wait for
            // populated the way the item, stop, stay, edit and plan sheets do.
            AddParticipantSheet(model = model, onDone = { sheet = null })
            return
        }
        TripSheet.AddStay -> populated?.let { detail ->
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            // The stay sheet gets the trip but no day, whether it is opened from the day picker or
            // from the Add a stay button.
            AddStaySheet(
                model = model,
                trip = detail.trip,
                onDone = { sheet = null },
            )
            return
        }
        TripSheet.AddPet -> {
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            AddPetSheet(model = model, onDone = { sheet = null })
            return
        }
        TripSheet.AttachList -> {
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            AttachListSheet(
                model = model,
                onDone = { sheet = null },
            )
            return
        }
        is TripSheet.Amenities -> {
            BackHandler { sheet = null }
            // open.place is the stay's place, set by that stay row's Amenities action. Back and
            // onDone both just clear the sheet.
            AmenitiesSheet(model = model, place = open.place, onDone = { sheet = null })
            return
        }
    }

    // Drawn only when no sheet returned early above.
    ScreenView {
        // The screen-local holders go in as MutableState, so the body sets the sheet, the removal,
        // the picked day and the notes text directly.
        TripDetailBody(
            colors, assistantName, context, scope, model, onRemoved, detailState, errorState, busyState,
            sheetState, removalState, pickedDayState, notesState, savedState,
        )
        // A bottom inset below the last band.
        Spacer(Modifier.height(24.dp))
    }

    // The day picker: what to add to the chosen day.
    addingTo?.let { day ->
        AlertDialog(
            onDismissRequest = { addingTo = null },
            title = { Text("Add to {day}".replace("{day}", TripPlanText.dayHeading(day))) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each choice sets the sheet and clears addingTo in one click, so the dialog
                    // goes away as the sheet takes over on the next pass.
                    TextButton(onClick = { sheet = TripSheet.AddItem(day.iso); addingTo = null }) {
                        androidx.compose.material3.Text("A booking or timing")
                    }
                    // Items and stops both start from the picked day's ISO date.
                    TextButton(onClick = { sheet = TripSheet.AddStop(day.iso); addingTo = null }) {
                        androidx.compose.material3.Text("A stop along the way")
                    }
                    // AddStay is a single object and carries no day, so the picked day is not
                    // passed on for stays.
                    TextButton(onClick = { sheet = TripSheet.AddStay; addingTo = null }) {
                        androidx.compose.material3.Text("Where you're staying")
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { addingTo = null }) {
                    androidx.compose.material3.Text("Cancel")
                }
            },
        )
    }

    // Each message is filled by replacing its {placeholder} token with the target's title or name.
    // Each confirm clears removing before launching the model call, so the dialog closes without
    // waiting for the write to finish.
    removing?.let { target ->
        when (target) {
            is Removal.Detach -> ConfirmDialog(
                message = "Take {title} off the trip? The list stays.".replace("{title}", target.list.title),
                confirmLabel = "Take off the trip",
                onDismiss = { removing = null },
                onConfirm = {
                    removing = null
                    scope.launch { model.detach(target.list) }
                },
            )
            is Removal.Item -> ConfirmDialog(
                message = "Take {title} off the itinerary?".replace("{title}", target.item.title),
                confirmLabel = "Take this off",
                onDismiss = { removing = null },
                onConfirm = {
                    removing = null
                    scope.launch { model.removeItem(target.item) }
                },
            )
            is Removal.Person -> ConfirmDialog(
                message = "Take {name} off this trip?".replace("{name}", target.person.name),
                confirmLabel = "Take off the trip",
                onDismiss = { removing = null },
                onConfirm = {
                    removing = null
                    scope.launch { model.removeParticipant(target.person) }
                },
            )
            is Removal.Pet -> ConfirmDialog(
                message = "Leave {name} at home?".replace("{name}", target.pet.name),
                confirmLabel = "Leave at home",
                onDismiss = { removing = null },
                onConfirm = {
                    removing = null
                    scope.launch { model.leavePet(target.pet) }
                },
            )
            is Removal.Stay -> ConfirmDialog(
                message = "Take the stay at {place} off?".replace("{place}", target.stay.place.name),
                confirmLabel = "Take this stay off",
                onDismiss = { removing = null },
                onConfirm = {
                    removing = null
                    scope.launch { model.removeStay(target.stay) }
                },
            )
            is Removal.Stop -> ConfirmDialog(
                message = "Take {place} off the route?".replace("{place}", target.stop.place.name),
                confirmLabel = "Take this stop off",
                onDismiss = { removing = null },
                onConfirm = {
                    removing = null
                    scope.launch { model.removeStop(target.stop) }
                },
            )
        }
    }
}

/**
 * The trip screen's body once its state is known: the plan's sections,
 * packing lists, notes and the trip's own actions.
 */
@Composable
private fun TripDetailBody(
    colors: ThemeColors,
    assistantName: String?,
    context: Context,
    scope: CoroutineScope,
    model: TripDetailViewModel,
    onRemoveTrip: () -> Unit,
    detailState: State<TripDetailState>,
    errorState: State<String?>,
    busyState: State<Boolean>,
    sheetState: MutableState<TripSheet?>,
    removalState: MutableState<Removal?>,
    pickedDayState: MutableState<TripPlan.Day?>,
    notesState: MutableState<String>,
    savedState: State<Boolean>,
) {
    // Error shows the state's message under a fixed heading. The plan and every action, including
    // Edit and Remove, exist only in the Populated branch.
    when (val state = detailState.value) {
        TripDetailState.Loading -> CircularProgressIndicator(color = colors.accent)
        is TripDetailState.Error -> EmptyState("That did not load.", state.message)
        is TripDetailState.Populated -> {
            // Sections are recomputed only when the detail object changes, not on every
            // recomposition, such as each keystroke in the notes field.
            val sections = remember(state.detail) { TripPlan.sections(state.detail) }
            // The trip's time zone is passed to every day block and undated row for showing start
            // times.
            val timeZone = state.detail.trip.timeZone
            Header(state.detail.trip)
            // A failed write is shown above the plan while the plan stays on screen.
            errorState.value?.let { ErrorSummary(listOf(it)) }
            PrimaryButton(
                AssistantCopy.render("Plan this trip with {assistant}", assistantName),
                enabled = !busyState.value,
            ) { sheetState.value = TripSheet.Plan }
            Text(
                AssistantCopy.render(
                    "Opens a conversation with a draft, in General unless a thread was chosen for it. Nothing is sent until you send it.",
                    assistantName,
                ),
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
            // Shares the plan as plain text through the system chooser. runCatching drops any
            // exception from startActivity, so a failure to start the chooser leaves the screen as
            // it was.
            QuietButton("Share plan") {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, TripPlanText.render(state.detail))
                runCatching { context.startActivity(Intent.createChooser(intent, null)) }
            }
            // Who receives the busy flag as readOnly, so adding or removing people and pets is off
            // while a write runs. Removal clicks only set the pending Removal.
            Who(
                state.detail,
                busyState.value,
                { sheetState.value = TripSheet.AddPerson },
                { sheetState.value = TripSheet.AddPet },
                { removalState.value = Removal.Person(it) },
                { removalState.value = Removal.Pet(it) },
            )
            // Move up, move down, edit, remove.
            val stopControls = StopControls(
                { scope.launch { model.moveStop(it, -1) } },
                { scope.launch { model.moveStop(it, +1) } },
                { scope.launch { model.toggleOptional(it) } },
                { removalState.value = Removal.Stop(it) },
            )
            // The stop controls pass -1 for earlier and +1 for later to model.moveStop, and the
            // third control toggles whether the stop is optional. Stop and stay removals only set
            // the pending Removal, so a confirm dialog asks before anything is written.
            val stayControls = StayControls(
                { sheetState.value = TripSheet.Amenities(it.place) },
                { removalState.value = Removal.Stay(it) },
            )
            // Both callbacks only set state. Nothing is written until a dialog confirms or a sheet
            // saves.
            val onRemoveItem: (ItineraryItem) -> Unit = { removalState.value = Removal.Item(it) }
            val onPickDay: (TripPlan.Day) -> Unit = { pickedDayState.value = it }

            // With a base camp, the days before it read as the road there. With none, the same
            // section is labelled Itinerary.
            if (sections.before.isNotEmpty()) {
                SectionLabel(if (sections.baseCamp == null) "Itinerary" else "Road there")
                for (day in sections.before) {
                    DayBlock(day, timeZone, busyState.value, stopControls, stayControls, onRemoveItem, onPickDay)
                }
            }
            // The base camp's stay is drawn once, above its days, and each of those days follows
            // as a normal block.
            sections.baseCamp?.let { baseCamp ->
                SectionLabel("Base camp")
                StayRow(baseCamp.stay, busyState.value, stayControls)
                for (day in baseCamp.days) {
                    DayBlock(day, timeZone, busyState.value, stopControls, stayControls, onRemoveItem, onPickDay)
                }
            }
            if (sections.after.isNotEmpty()) {
                SectionLabel("Road home")
                for (day in sections.after) {
                    DayBlock(day, timeZone, busyState.value, stopControls, stayControls, onRemoveItem, onPickDay)
                }
            }
            // Undated items get no day block, so they use the plain item row and have no Add to
            // this day action.
            if (sections.undated.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                    Text("Any day", color = colors.text, style = typeStyle(TypeStep.LABEL))
                    Text(
                        "Things not on a particular day yet.",
                        color = colors.text3,
                        style = typeStyle(TypeStep.CAPTION),
                    )
                    for (item in sections.undated) {
                        ItineraryRow(item, timeZone, busyState.value) { onRemoveItem(item) }
                    }
                }
            }
            // These buttons open sheets with no day, unlike the day picker, which passes the day's
            // ISO date for items and stops.
            QuietButton("Add to the itinerary", !busyState.value) { sheetState.value = TripSheet.AddItem() }
            QuietButton("Add a stop", !busyState.value) { sheetState.value = TripSheet.AddStop() }
            QuietButton("Add a stay", !busyState.value) { sheetState.value = TripSheet.AddStay }

            // Route stops have no day, so they sit outside the day blocks but use the same
            // controls as stops inside a day.
            if (sections.route.isNotEmpty()) {
                SectionLabel("Route")
                Text(
                    "Stops with no day yet, in the order you will pass them.",
                    color = colors.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
                Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                    for (stop in sections.route) {
                        StopRow(stop, busyState.value, stopControls)
                    }
                }
            }
            // Stays listed here use the same stay controls as the base camp and in-day stays.
            if (sections.whereToStay.isNotEmpty()) {
                SectionLabel("Where to stay")
                Text(
                    "Stays with no night of their own: alternatives, and nights outside the trip.",
                    color = colors.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
                Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                    for (stay in sections.whereToStay) {
                        StayRow(stay, busyState.value, stayControls)
                    }
                }
            }

            SectionLabel("Packing")
            Text(
                "Lists on the trip. Each stays a household list.",
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
            // An empty packing section still shows its heading, its caption and the Attach a list
            // button.
            if (sections.lists.isEmpty()) {
                Text("No list on this trip yet.", color = colors.text3, style = typeStyle(TypeStep.BODY_SM))
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                    for (list in sections.lists) {
                        // Opening a list swaps the whole screen for that list's view. Taking it
                        // off the trip only sets the pending Detach, which asks to confirm first.
                        PackingRow(
                            list,
                            busyState.value,
                            { sheetState.value = TripSheet.List(list) },
                            { removalState.value = Removal.Detach(list) },
                        )
                    }
                }
            }
            QuietButton("Attach a list", !busyState.value) { sheetState.value = TripSheet.AttachList }

            SectionLabel("Notes")
            Text(
                "Heads-ups for the whole trip: clocks, closures, what to skip.",
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
            // The field writes straight into notesState, the holder the seeding effect in
            // TripDetailScreen compares against. Typing here is what makes the field count as
            // holding unsaved edits.
            BasicTextField(
                value = notesState.value,
                onValueChange = { notesState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = (colors.hitMin * 2).dp)
                    .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
                    .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
                    .semantics { contentDescription = "Notes" }
                    .padding(colors.space.s2.dp),
                textStyle = typeStyle(TypeStep.BODY).copy(color = colors.text),
                cursorBrush = SolidColor(colors.accentText),
            )
            // Saving is offered only when the trimmed text differs from the stored notes.
            val notesChanged = !busyState.value &&
                notesState.value.trim() != (state.detail.trip.notes ?: "")
            // Only the field side is trimmed in this comparison. With stored notes "Pack snacks"
            // and the field at "Pack snacks ", saving is not offered. When saving is offered, the
            // untrimmed field text is what is passed to saveNotes.
            QuietButton("Save notes", notesChanged) { scope.launch { model.saveNotes(notesState.value) } }
            // The flag comes from the model's notesSaved flow. This screen never clears it itself.
            if (savedState.value) {
                Text("Notes saved.", color = colors.text3, style = typeStyle(TypeStep.CAPTION))
            }

            PrimaryButton("Edit trip", enabled = !busyState.value) { sheetState.value = TripSheet.Edit }
            // onRemoveTrip runs only when removeTrip returns true, so a removal that reports
            // failure keeps the user on the trip.
            DeleteConfirmButton("Remove trip", state.detail.trip.title, !busyState.value) {
                scope.launch { if (model.removeTrip()) onRemoveTrip() }
            }
            Text(
                AssistantCopy.render(
                    "The trip comes off the list. Nothing here was booked by {assistant}, so nothing outside the household changes.",
                    assistantName,
                ),
                color = colors.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
        }
    }
}

// A trip list shown as a row of the household's aggregate lists.
private fun listRow(household: Household, list: TripList): AggregateList = AggregateList(
    id = list.id, householdId = household.id, household = household.name,
    ownerHousehold = household.name, canWrite = true,
    title = list.title, kind = list.kind, openItems = list.openItems,
)

/**
 * Shared by all six removal confirms. Tapping outside the dialog and pressing Cancel both call
 * onDismiss.
 */
@Composable
private fun ConfirmDialog(
    message: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        text = { Text(message) },
    )
}

// Trip header: the title, the date and status line, and the time-zone note.
@Composable
private fun Header(trip: Trip) {
    val c = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(c.space.s1.dp)) {
        Text(trip.title, style = typeStyle(TypeStep.DISPLAY), color = c.text)
        // Dates first; the whole-trip range and the day count read as
        // one line, followed by the status chip.
        Row(
            horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Either part may be null, and listOfNotNull drops it. With only a range the line is
            // that range with no separator, and with neither the line is empty.
            val range = TripDates.range(trip.startsOn, trip.endsOn)
            val days = TripDates.daysLabel(trip)
            Text(
                listOfNotNull(range, days).joinToString(" · "),
                style = typeStyle(TypeStep.BODY_SM),
                color = c.text2,
            )
            // The status chip always uses the waiting tone, whatever statusLabel returns.
            StateChip(TripDates.statusLabel(trip), ChipTone.WAITING)
        }
        // The zone string is shown exactly as the trip stores it.
        Text(
            "Times in {zone}".replace("{zone}", trip.timeZone),
            style = typeStyle(TypeStep.CAPTION), color = c.text3,
        )
    }
}

// The "who is going" section: the participant list, the pet list and their add buttons.
@Composable
private fun Who(
    detail: TripDetail,
    readOnly: Boolean,
    onAddPerson: () -> Unit,
    onAddPet: () -> Unit,
    onParticipantClick: (TripParticipant) -> Unit,
    onPetClick: (TripPet) -> Unit,
) {
    val c = LocalTheme.current
    SectionLabel("Who is going")
    // An empty list shows a sentence instead of rows, and the add button below shows either way.
    if (detail.who.isEmpty()) {
        Text("Nobody is on this trip yet.", color = c.text3, style = typeStyle(TypeStep.BODY_SM))
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
            detail.who.forEach { person ->
                ParticipantRow(person, readOnly) { onParticipantClick(person) }
            }
        }
    }
    QuietButton("Add somebody", enabled = !readOnly, onClick = onAddPerson)
    Text("Pets", color = c.text2, style = typeStyle(TypeStep.LABEL))
    if (detail.pets.isEmpty()) {
        Text("No pets on this trip.", color = c.text3, style = typeStyle(TypeStep.BODY_SM))
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
            detail.pets.forEach { pet -> PetRow(pet, readOnly) { onPetClick(pet) } }
        }
    }
    QuietButton("Add a pet", enabled = !readOnly, onClick = onAddPet)
}

// Rows that list a trip participant or a pet with chips and an action button.
@Composable
private fun ParticipantRow(
    participant: TripParticipant,
    locked: Boolean,
    onClick: () -> Unit,
) {
    val t = localTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .padding(horizontal = t.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            participant.name,
            color = t.text,
            style = typeStyle(TypeStep.TITLE),
        )
        // Each tag returned for the participant becomes its own chip, in the order returned.
        TripParticipantTags.tags(participant).forEach { tag ->
            StateChip(tag, ChipTone.WAITING)
        }
        // Empty weighted row pushes the action to the end.
        Row(Modifier.weight(1f)) {}
        // onClick only sets the pending removal in the body. The participant's name is added to
        // the spoken label.
        RowAction(
            label = "Take off the trip",
            detail = participant.name,
            enabled = !locked,
            onClick = onClick,
        )
    }
}

@Composable
private fun PetRow(
    pet: TripPet,
    locked: Boolean,
    onClick: () -> Unit,
) {
    val t = localTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .padding(horizontal = t.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            pet.name,
            color = t.text,
            style = typeStyle(TypeStep.TITLE),
        )
        // The species string is shown as is, as a single chip.
        StateChip(pet.species, ChipTone.WAITING)
        // Empty weighted row pushes the action to the end.
        Row(Modifier.weight(1f)) {}
        RowAction(
            label = "Leave at home",
            detail = pet.name,
            enabled = !locked,
            onClick = onClick,
        )
    }
}

/** Small text action; label + optional detail are one readable string. */
@Composable
private fun RowAction(
    label: String,
    detail: String? = null,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val tokens = LocalTheme.current
    val role = TypeStep.LABEL
    val spec = typeStyle(role)
    // A disabled action is drawn in the muted text color with its click turned off. It keeps the
    // same minimum hit size either way.
    val color = if (enabled) tokens.accentText else tokens.text3
    // With detail present the spoken description joins the two parts. For example, label "Earlier"
    // with detail "Lookout" becomes "Earlier: Lookout".
    Text(
        text = label,
        color = color,
        style = spec,
        modifier =
            Modifier
                .sizeIn(minWidth = tokens.hitMin.dp, minHeight = tokens.hitMin.dp)
                .clickable(enabled = enabled, role = Role.Button, onClick = { onClick() })
                .semantics { this.contentDescription = if (detail != null) "$label: $detail" else label }
                .padding(tokens.space.s2.dp),
    )
}

/** Elevation-free bordered card. */
@Composable
private fun RowCard(content: @Composable () -> Unit) {
    val tokens = LocalTheme.current
    val shape = RoundedCornerShape(tokens.radius.inner.dp)
    // Used by the leg, stop and stay cards so they share one raised, bordered look with at least
    // the minimum hit height.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = tokens.hitMin.dp)
                .background(tokens.raised, shape)
                .border(1.dp, tokens.line, shape)
                .padding(tokens.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(tokens.space.s1.dp),
    ) {
        content()
    }
}

/** A place line: a labelled "Open in Maps" action (or a quiet caption when there is no location). */
@Composable
private fun PlaceLine(place: TripPlace) {
    val tokens = LocalTheme.current
    val context = LocalContext.current
    // When TripMaps.uri gives null, the line is a muted caption instead of an action. The maps
    // action is not tied to any locked or busy flag.
    val uri = TripMaps.uri(place)
    if (uri != null) {
        val role = TypeStep.LABEL
        val spec = typeStyle(role)
        Text(
            text = "Open in Maps",
            color = tokens.accentText,
            style = spec,
            modifier =
                Modifier
                    .sizeIn(minHeight = tokens.hitMin.dp)
                    .clickable(role = Role.Button) {
                        // A missing maps handler must not crash the screen.
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                        }
                    }
                    .semantics { this.contentDescription = "Open in Maps: ${place.name}" }
                    .padding(vertical = tokens.space.s2.dp),
        )
    } else {
        val role = TypeStep.CAPTION
        val spec = typeStyle(role)
        Text(
            text = "no location yet",
            color = tokens.text3,
            style = spec,
        )
    }
}

@Composable
private fun DayBlock(
  day: TripPlan.Day,
  tz: String,
  editing: Boolean,
  stops: StopControls,
  stay: StayControls,
  onOpenItem: (ItineraryItem) -> Unit,
  onAddToDay: (TripPlan.Day) -> Unit,
) {
  // editing is the busy flag passed from the body, and it disables every action in the block.
  // Content is drawn in a fixed order: legs, optional-stop label, stops, items, stay, then the add
  // action.
  val c = LocalTheme.current
  Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp), verticalAlignment = Alignment.Top) {
      // With no day.number, only the date heading is shown.
      day.number?.let {
        Text("Day {n}".replace("{n}", it.toString()), style = typeStyle(TypeStep.LABEL), color = c.text2)
      }
      // The heading is built through TripDays from a Day that has only the date and number and an
      // empty item list.
      Text(
        TripDays.heading(TripDays.Day(day.date, day.number, emptyList())),
        style = typeStyle(TypeStep.LABEL), color = c.text,
      )
    }
    // The empty sentence does not end the block, so the add action can still appear below it.
    if (day.isEmpty) Text("Nothing planned for this day yet.", style = typeStyle(TypeStep.BODY_SM), color = c.text3)
    day.legs.forEach { item -> LegRow(item, editing) { onOpenItem(item) } }
    // Label the optional stops once, above them.
    if (day.stops.any(TripStop::isOptional)) Text("Pick one", style = typeStyle(TypeStep.CAPTION), color = c.text3)
    day.stops.forEach { stop -> StopRow(stop, editing, stops) }
    day.items.forEach { item -> ItineraryRow(item, tz, editing) { onOpenItem(item) } }
    // A day holds at most one stay, drawn after the day's items.
    day.stay?.let { run -> StayRow(run, editing, stay) }
    // Offered and Working both draw the action, which is enabled only while editing is false. Only
    // NotOffered hides it.
    when (TripPlan.addToDay(day, editing)) {
      TripPlan.AddToDay.NotOffered -> Unit
      TripPlan.AddToDay.Offered, TripPlan.AddToDay.Working -> RowAction(
        "Add to this day", TripPlanText.dayHeading(day),
        enabled = !editing, onClick = { onAddToDay(day) },
      )
    }
  }
}

// One itinerary leg as a card: title and drive span, place, notes and a remove action.
@Composable
private fun LegRow(item: ItineraryItem, isFixed: Boolean, onRemove: () -> Unit) {
    // isFixed disables only the remove action. The maps action stays usable.
    val colors = LocalTheme.current
    RowCard {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
        ) {
            // The title takes the spare width, so the drive span sits at the end of the row.
            Text(item.title, Modifier.weight(1f), style = typeStyle(TypeStep.TITLE), color = colors.text)
            // Drive-time span, with a spoken form for screen readers
            TripPlanFormat.driveSpan(item)?.let { span ->
                val spoken = TripPlanFormat.driveSpanSpoken(item) ?: span
                // Screen readers hear driveSpanSpoken when it returns a value, and the visible
                // span otherwise.
                Text(
                    span,
                    style = typeStyle(TypeStep.LABEL),
                    color = colors.text2,
                    modifier = Modifier.semantics { contentDescription = spoken },
                )
            }
        }
        item.place?.let { place ->
            Text(
                place.name,
                style = typeStyle(TypeStep.BODY_SM),
                color = colors.text2,
            )
            PlaceLine(place)
        }
        // Notes that are null or blank are treated as none and draw nothing.
        item.notes?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = typeStyle(TypeStep.BODY_SM), color = colors.text2)
        }
        RowAction(
            "Take this off",
            item.title,
            !isFixed,
            onRemove,
        )
    }
}

/**
 * Card for one trip stop: its name with optional and detour labels, the place line, notes,
 * and the actions to move, toggle or remove the stop. Actions are disabled while [locked].
 */
@Composable
private fun StopRow(stop: TripStop, locked: Boolean, controls: StopControls) {
    val theme = LocalTheme.current
    RowCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The fork glyph and the optional caption below both mark a stop that is optional.
            if (stop.isOptional) {
                GlyphIcon(
                    Glyph.FORK,
                    size = GlyphSize.SMALL,
                    tint = theme.text2
                )
            }
            Text(
                stop.place.name,
                modifier = Modifier.weight(1f),
                color = theme.text,
                style = typeStyle(TypeStep.TITLE)
            )
            // A stop with no detour minutes shows no detour label. When one is shown, screen
            // readers get the spoken form.
            stop.detourMinutes?.let { detour ->
                val detourLabel = TripPlanFormat.detour(detour)
                Text(
                    detourLabel,
                    modifier = Modifier.semantics {
                        contentDescription = TripPlanFormat.detourSpoken(detour)
                    },
                    color = theme.text2,
                    style = typeStyle(TypeStep.LABEL)
                )
            }
        }
        if (stop.isOptional) {
            Text(
                "optional",
                color = theme.text3,
                style = typeStyle(TypeStep.CAPTION)
            )
        }
        PlaceLine(stop.place)
        stop.notes?.takeIf { it.isNotBlank() }?.let { notes ->
            Text(notes, color = theme.text2, style = typeStyle(TypeStep.BODY_SM))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
            verticalAlignment = Alignment.Top
        ) {
            val placeName = stop.place.name
            // Earlier and Later call the controls the body built, which pass -1 and +1 to
            // moveStop.
            RowAction("Earlier", placeName, !locked) { controls.onEarlier(stop) }
            RowAction("Later", placeName, !locked) { controls.onLater(stop) }
            // The label follows the stop's current state, and both labels call the same toggle.
            RowAction(
                if (stop.isOptional) "Make it a must" else "Make optional",
                placeName,
                !locked
            ) { controls.onToggle(stop) }
            RowAction(
                "Take this stop off",
                placeName,
                !locked
            ) { controls.onRemove(stop) }
        }
    }
}

@Composable
private fun StayRow(stay: TripStay, readOnly: Boolean, controls: StayControls) {
    val colors = LocalTheme.current
    RowCard {
        Text("Stay: {place}".replace("{place}", stay.place.name),
            color = colors.text, style = typeStyle(TypeStep.TITLE))
        // Null range or nights parts drop out, as in the header.
        Text(listOfNotNull(TripDates.range(stay.checkIn, stay.checkOut), TripPlanFormat.nights(stay.nights))
            .joinToString(" · "), color = colors.text3, style = typeStyle(TypeStep.CAPTION))
        // Non-blank stay notes are shown behind a "Look here" prefix.
        stay.notes?.takeIf { it.isNotBlank() }?.let {
            Text("Look here: {area}".replace("{area}", it), color = colors.text2, style = typeStyle(TypeStep.BODY_SM))
        }
        // Always shown; the sentence is built from what the stay needs and what the place offers.
        Text(TripSuitability.sentence(stay.needs, stay.place.amenities),
            color = colors.text2, style = typeStyle(TypeStep.BODY_SM))
        // let returns the Unit of its Text, so the elvis branch runs only when the reference is
        // null or blank. A stay with a reference never shows the not-booked sentence.
        stay.bookingRef?.takeIf { it.isNotBlank() }?.let {
            Text("Booking reference: $it", color = colors.text3, style = typeStyle(TypeStep.CAPTION))
        } ?: Text("Nothing here is booked. A stay is where the household plans to sleep.",
            color = colors.text3, style = typeStyle(TypeStep.CAPTION))
        PlaceLine(stay.place)
        Row(horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp), verticalAlignment = Alignment.Top) {
            // Amenities opens the amenities sheet for this stay's place, and removal only sets the
            // pending Removal.
            RowAction("Amenities", stay.place.name, !readOnly) { controls.onAmenities(stay) }
            RowAction("Take this stay off", stay.place.name, !readOnly) { controls.onRemove(stay) }
        }
    }
}

@Composable
private fun PackingRow(list: TripList, locked: Boolean, onOpen: () -> Unit, onRemove: () -> Unit) {
    val colors = LocalTheme.current
    Row(
        Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = colors.hitMin.dp)
            .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
            .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
            .padding(horizontal = colors.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this inner weighted row opens the list, so the remove action beside it works on its
        // own.
        Row(
            Modifier
                .weight(1f)
                .sizeIn(minHeight = colors.hitMin.dp)
                .clickable(role = Role.Button, onClick = onOpen),
            horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
            ) {
                Text(list.title, style = typeStyle(TypeStep.TITLE), color = colors.text)
                // The open item count comes from the trip's copy of the list and is refreshed when
                // the trip reloads.
                Text(
                    TripPlanFormat.open(list.openItems),
                    style = typeStyle(TypeStep.CAPTION),
                    color = colors.text3,
                )
            }
            ChevronIcon()
        }
        RowAction(
            "Take off the trip",
            list.title,
            !locked,
            onRemove,
        )
    }
}

@Composable
private fun ItineraryRow(item: ItineraryItem, timeFormat: String, locked: Boolean, onRemove: () -> Unit) {
    val theme = LocalTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = theme.hitMin.dp)
            .background(theme.raised, RoundedCornerShape(theme.radius.inner.dp))
            .border(1.dp, theme.line, RoundedCornerShape(theme.radius.inner.dp))
            .padding(theme.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(theme.space.s3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // TripDays.clock gets the start time and the string passed as timeFormat, which the body
        // fills with the trip's time zone. A null result still takes the fixed 64dp column, so
        // titles line up whether or not an item has a time.
        Text(
            text = TripDays.clock(item.startsAt, timeFormat) ?: "",
            modifier = Modifier.width(64.dp),
            color = theme.text2,
            style = typeStyle(TypeStep.LABEL)
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(theme.space.s1.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = item.title, color = theme.text, style = typeStyle(TypeStep.TITLE))
            // Kinds with no label show no caption.
            TripKinds.label(item.kind)?.let {
                Text(text = it, color = theme.text3, style = typeStyle(TypeStep.CAPTION))
            }
            item.place?.let { p ->
                Text(
                    text = p.name,
                    color = theme.text2,
                    style = typeStyle(TypeStep.BODY_SM)
                )
                PlaceLine(place = p)
            }
            val notes = item.notes
            // Blank notes draw nothing, the same rule the leg and stop cards use.
            if (!notes.isNullOrBlank()) {
                Text(
                    text = notes,
                    color = theme.text2,
                    style = typeStyle(TypeStep.BODY_SM)
                )
            }
        }
        // Removal is only offered while the row isn't locked.
        Box {
            RowAction("Take this off", item.title, !locked, onRemove)
        }
    }
}
