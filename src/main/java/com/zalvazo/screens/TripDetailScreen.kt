package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ScreenView
import com.zalvazo.net.AggregateApi
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.AssistantSubject
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.net.TripsApi
import com.zalvazo.theme.LocalTheme
import kotlinx.coroutines.launch

/**
 * Shows one trip of a household. Every change goes through the model, removals wait on a confirm
 * dialog, and an open sheet takes over the whole screen until it closes.
 */
@Composable
fun TripDetailScreen(
    household: Household,
    tripId: String,
    api: TripsApi,
    households: HouseholdsApi,
    clock: AlertsApi,
    listId: String?,
    onRemoved: () -> Unit,
) {
    // The model is rebuilt only when household, tripId or api changes. A new households or listId
    // keeps the model built with the old values.
    val model = remember(household, tripId, api) { TripDetailViewModel(household, tripId, api, households, listId) }
    val state by model.state.collectAsState()
    val working by model.isWorking.collectAsState()
    val writeError by model.writeError.collectAsState()
    val notesSaved by model.notesSaved.collectAsState()
    val colors = LocalTheme.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The child sheet open above the route.
    var sheet by remember { mutableStateOf<TripSheet?>(null) }
    // What is waiting on a confirm.
    var removing by remember { mutableStateOf<Removal?>(null) }
    var addingTo by remember { mutableStateOf<TripPlan.Day?>(null) }
    // The notes field. Reseeds from the trip only while it holds no unsaved edits.
    var notes by remember { mutableStateOf("") }
    // Stays false until a populated read arrives, so the first read always fills the field
    // whatever it holds.
    var seeded by remember { mutableStateOf(false) }
    // The aggregate view the attached lists open in, scoped to this household alone.
    val aggregate = remember(household, households) {
        // The scope always reports just this household and ignores whatever the aggregate view
        // asks it to remember. A selection made there is never stored and never widens past this
        // household.
        val householdScope = HouseholdScope(object : ScopeStoring {
            override fun scope(): Set<String> = setOf(household.id)
            override fun remember(householdIds: Set<String>) {}
        })
        // Built on the same client as the trips api.
        AggregateViewModel(
            api = AggregateApi(api.client),
            store = PreferencesActiveHouseholdStore(context.applicationContext),
            scope = householdScope,
            directory = HouseholdDirectory(households, householdScope),
        )
    }
    // Null unless the state is Populated. The sheets that need the trip read it from here.
    val populated = (state as? TripDetailState.Populated)?.detail

    // Runs again whenever tripId changes, against the model rebuilt for that trip.
    LaunchedEffect(tripId) { model.load() }
    LaunchedEffect(populated?.trip?.notes) {
        if (populated == null) return@LaunchedEffect
        // After the first read, server notes replace the field only when they equal the field's
        // trimmed text, so typing that hasn't come back from a save is kept. With the field at
        // "Pack snacks " and server notes "Pack snacks", the field becomes "Pack snacks". Null
        // server notes seed an empty field but never match after that.
        if (!seeded || populated.trip.notes == notes.trim()) {
            notes = populated.trip.notes ?: ""
            seeded = true
        }
    }
    // An open sheet replaces the screen. Each branch returns from TripDetailScreen, so neither the
    // bands nor the dialogs below compose. Branches wrapped in populated?.let show nothing before
    // the trip loads and fall through to the screen with the sheet still set.
    when (val open = sheet) {
        null -> Unit
        is TripSheet.AddItem -> populated?.let { detail ->
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            ItineraryItemComposeScreen(
                api = model,
                trip = detail.trip,
                listId = listId,
                day = open.day,
                onDone = { sheet = null },
            )
            return
        }
        is TripSheet.AddStop -> populated?.let { detail ->
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            AddStopSheet(
                api = model,
                trip = detail.trip,
                fallbackDay = open.day,
                onDone = { sheet = null },
            )
            return
        }
        is TripSheet.List -> {
            // Back closes the list.
            BackHandler { sheet = null; scope.launch { model.reloadLists() } }
            ListDetailScreen(
                api = aggregate,
                list = listRow(household, open.list),
                listId = listId,
                lists = model.lists,
            )
            return
        }
        TripSheet.Edit -> populated?.let { detail ->
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            TripComposeScreen(
                household = household,
                api = api,
                clock = clock,
                trip = detail.trip,
                listId = listId,
                onDone = { sheet = null; scope.launch { model.load() } },
                onCancel = { sheet = null },
            )
            return
        }
        TripSheet.Plan -> populated?.let { detail ->
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            AssistantEntry(
                household = household,
                households = households,
                draft = TripPlanDraft.forTrip(detail),
                exitWord = "Back to the trip",
                subject = AssistantSubject.Trip(detail.trip.id),
                onDone = { sheet = null },
            )
            return
        }
        TripSheet.AddPerson -> {
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            // Needs no loaded trip, so this sheet opens even while the trip is loading or failed
            // to load.
            AddParticipantSheet(api = model, onCancel = { sheet = null })
            return
        }
        TripSheet.AddStay -> populated?.let { detail ->
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            AddStaySheet(
                api = model,
                trip = detail.trip,
                onCancel = { sheet = null },
            )
            return
        }
        TripSheet.AddPet -> {
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            AddPetSheet(api = model, onCancel = { sheet = null })
            return
        }
        TripSheet.AttachList -> {
            // The form sheet eats the system back like a dialog does.
            BackHandler { sheet = null }
            AttachListSheet(
                api = model,
                onCancel = { sheet = null },
            )
            return
        }
        is TripSheet.Amenities -> {
            BackHandler { sheet = null }
            AmenitiesSheet(api = model, place = open.place, onDone = { sheet = null })
            return
        }
    }

    ScreenView {
        TopTitle(title = "TRIP", onBack = null)
        // Unreachable offers a retry that reruns the same load the screen started with.
        when (val current = state) {
            // The skeleton names the page while the first read lands.
            TripDetailState.Loading -> TripDetailSkeleton()
            is TripDetailState.Unreachable -> InfoState(
                headline = "Trip didn't load.",
                detail = null,
                retryLabel = "Try again",
                onRetry = { scope.launch { model.load() } },
                onBack = null,
            )

            is TripDetailState.Populated -> {
                val detail = current.detail
                TripBand(
                    trip = detail.trip,
                    onEdit = { sheet = TripSheet.Edit },
                )
                // Shown only while a write error is set. The elvis is needed because a delegated
                // state value can't be smart-cast.
                if (writeError != null) Text(
                    text = writeError ?: "",
                    color = colors.crimson,
                )

                // The itinerary, day by day. Empty days show too.
                val days = TripPlanBuilder.buildPlan(
                    elements = detail.itinerary.mapNotNull(itineraryElement),
                    places = detail.places.values.associate { it.id to listPlace(it) },
                )
                // onAdd opens the item form with no day, and onAddDay opens it for the day tapped.
                ItineraryBand(
                    plan = detail.plan,
                    days = days,
                    status = detail.trip.status,
                    onAdd = { sheet = TripSheet.AddItem(null) },
                    onAddDay = { sheet = TripSheet.AddItem(it) },
                    onRemove = { removing = Removal.Item(it) },
                )

                // Who is going, people and pets.
                PeopleBand(
                    people = detail.people,
                    pets = detail.pets,
                    isEditing = detail.trip.isEditing,
                    onAddPerson = { sheet = TripSheet.AddPerson },
                    onAddPet = { sheet = TripSheet.AddPet },
                    onToggleUsual = { scope.launch { model.toggleUsualInTrip(it) } },
                    onLeaveAtHome = { removing = Removal.Pet(it) },
                    onLeaveHousehold = { removing = Removal.Person(it) },
                )

                // The route. Where it starts, where it ends, where it
                // stops, and the things found along the way.
                RouteBand(
                    plan = detail.plan,
                    isEditing = detail.trip.isEditing,
                    hasFellowHouseholds = current.fellowHouseholds.isNotEmpty(),
                    onAddStay = { sheet = TripSheet.AddStay },
                    onAddStop = { day -> sheet = TripSheet.AddStop(day) },
                    onShareStay = { stay -> scope.launch { model.shareStay(stay) } },
                    onRemove = { removing = Removal.Stay(it) },
                    onRemoveStop = { removing = Removal.Stop(it) },
                    onAmenities = { sheet = TripSheet.Amenities(it) },
                )

                // Zalvazo's suggested plan for the route.
                SuggestedRouteBand(
                    detail = detail,
                    onPlanWithZalvazo = { sheet = TripSheet.Plan },
                )

                // The lists that went along for the trip.
                AttachedListsBand(
                    lists = model.lists,
                    isEditing = detail.trip.isEditing,
                    onOpen = { sheet = TripSheet.List(it) },
                    onAttach = { sheet = TripSheet.AttachList },
                    onDetach = { removing = Removal.Detach(it) },
                )

                // The notes. Saved quietly when the field changes,
                // never a button.
                NotesBand(
                    notes = notes,
                    saved = notesSaved,
                    readOnly = !detail.trip.isEditing,
                    onChange = {
                        notes = it
                        scope.launch { model.saveNotes(it) }
                    },
                )
            }
        }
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
                    TextButton(onClick = { sheet = TripSheet.AddItem(day); addingTo = null }) {
                        androidx.compose.material3.Text("A booking or timing")
                    }
                    TextButton(onClick = { sheet = TripSheet.AddStop(day); addingTo = null }) {
                        androidx.compose.material3.Text("A stop along the way")
                    }
                    TextButton(onClick = { sheet = TripSheet.AddStay; addingTo = null }) {
                        androidx.compose.material3.Text("Where you're staying")
                    }
                }
            },
            confirmButton = { androidx.compose.material3.TextButton(onClick = {}) { androidx.compose.material3.Text(TripPlanText.cancel) } },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { addingTo = null }) {
                    androidx.compose.material3.Text(TripPlanText.cancel)
                }
            },
        )
    }

    // Confirming clears the pending removal before launching it, so the dialog closes at once
    // whatever the removal's outcome. Dismissing clears it without calling the model.
    removing?.let { target ->
        when (target) {
            is Removal.Detach -> ConfirmDialog(
                message = "Take {title} off the trip? The list stays.".replace("{title}", target.list.title),
                confirmLabel = "Take off the trip",
                onDismiss = { removing = null },
                onConfirm = {
                    removing = null
                    scope.launch { model.detachList(target.list) }
                },
            )
            is Removal.Item -> ConfirmDialog(
                message = "Take {title} off the itinerary?".replace("{title}", target.item.title),
                confirmLabel = "Take this off",
                onDismiss = { removing = null },
                onConfirm = {
                    removing = null
                    scope.launch { model.removeItineraryItem(target.item) }
                },
            )
            is Removal.Person -> ConfirmDialog(
                message = "Take {name} off this trip?".replace("{name}", target.person.name),
                confirmLabel = "Take off the trip",
                onDismiss = { removing = null },
                onConfirm = {
                    removing = null
                    scope.launch { model.removePerson(target.person) }
                },
            )
            is Removal.Pet -> ConfirmDialog(
                message = "Leave {name} at home?".replace("{name}", target.pet.name),
                confirmLabel = "Leave at home",
                onDismiss = { removing = null },
                onConfirm = {
                    removing = null
                    scope.launch { model.removePet(target.pet) }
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
