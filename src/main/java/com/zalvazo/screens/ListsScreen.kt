package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.ChipTone
import com.zalvazo.components.EmptyState
import com.zalvazo.components.FavoriteToggle
import com.zalvazo.components.ListIcon
import com.zalvazo.components.ListIconMark
import com.zalvazo.components.ListIconSheet
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.StateChip
import com.zalvazo.components.TextField
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.AggregateList
import com.zalvazo.net.AssistantSubject
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Lists: every list in scope with something open, grouped by the home it lives in. When the scope
 * names a single home, that home's whole set is shown instead, with a place to make a new list there.
 * Opening a grocery run from a list hands the whole screen to the assistant until it is closed.
 */
@Composable
fun ListsScreen(
    model: AggregateViewModel,
    scopeKey: String?,
    lists: ListsApi,
    onOpen: (AggregateList) -> Unit,
) {
    val t = LocalTheme.current
    val note by model.note.collectAsState()
    val selected by model.scope.selected.collectAsState()
    val everything by model.everything.collectAsState()
    var homeNavOpen by remember { mutableStateOf(false) }
    // Jobs launched here belong to this composition and are cancelled when the screen leaves it.
    val appScope = rememberCoroutineScope()
    // The list whose grocery run is open, if any.
    var openList by remember { mutableStateOf<AggregateList?>(null) }
    // A new lists model is made only when the ListsApi instance changes.
    val threads = remember(lists) { HouseholdListsViewModel(lists) }
    val houseState by threads.state.collectAsState()
    // An open grocery run replaces the whole body rather than drawing over it.
    openList?.let { list ->
        // System back closes the grocery run.
        BackHandler { openList = null }
        val household = GroceryRun.home(list, model)
        AssistantEntry(
            household,
            HouseholdsApi(lists.client),
            "Plan a grocery run for what is open on the grocery list, near me.",
            "Back to the list",
            AssistantSubject.ListOf(list.id),
        ) { openList = null }
        // The early return skips the whole screen body while a run is open. The BackHandler is
        // only registered on that path.
        return
    }
    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
            HomeNavigator(model.scope, model.directory, homeNavOpen, { homeNavOpen = it }, model.store)
            PersonFilterRail()
            // The homes are recomputed only when the aggregate or the selection changes.
            val homes = remember(everything, selected) { model.homesInScope() }
            // This is null for zero homes as well as for several. With no homes in scope the
            // grouped branch runs, finds no groups and shows the empty state.
            val one = homes.singleOrNull()
            if (one != null) {
                // A single home in scope: show its whole set of lists.
                LaunchedEffect(one.id) { loadSelectedHousehold(threads, one) }
                // The watch runs only while exactly this home is the single one in scope. Leaving
                // that state cancels it.
                LaunchedEffect("live", one.id) { watchHouseholdLists(lists, one, threads) }
                // In the single-home view an icon change refreshes only this household's lists.
                OneHouseLists(houseState, one, lists, onOpen, { appScope.launch { refreshHousehold(threads, one) } }, { openList = it })
            } else {
                // Several homes in scope: only lists with something open, under each home.
                SectionLabel("Lists")
                Text(
                    "Lists with something open, grouped by the home each one lives in. Pick one home to see all of its.",
                    color = t.text3,
                    style = typeStyle(TypeStep.BODY_SM),
                )
                // Homes keep their scope order, and homes with no matching lists are dropped. A
                // list whose household is not in scope appears under no heading.
                val groups = homes
                    .map { it to (everything.lists.filter { list -> list.householdId == it.id }) }
                    .filter { it.second.isNotEmpty() }
                if (groups.isEmpty()) {
                    EmptyState(
                        "No lists in view",
                        "Nothing in {scope}. Add a home back and they return.".replace("{scope}", homes.joinToString(", ") { it.name }),
                    )
                } else {
                    groups.forEach { (home, listsOfHome) ->
                        SectionLabel(home.name)
                        listsOfHome.forEach { list ->
                            ListCard(
                                list,
                                api = lists,
                                onIconChanged = { appScope.launch { refreshAggregates(model) } },
                                onClick = { onOpen(list) },
                            )
                            // Lists of a kind the grocery run can plan against get its entry.
                            if (GroceryRun.offered(list.kind)) {
                                GroceryRunControl { openList = list }
                            }
                        }
                    }
                }
            }
            // Creating a list: directly in the one home, or by picking a writable home first.
            if (one != null) {
                // The composer appears only in a home that grants "lists.write".
                if (one.holds("lists.write")) {
                    NewListComposer(lists, one) {
                        // The household reload and the scope reload are launched separately, so
                        // neither waits for the other.
                        appScope.launch { reloadHouseholdAgain(threads, one) }
                        appScope.launch { loadAggregates(model) }
                    }
                }
            } else {
                // Only homes that grant "lists.write" are offered as places for a new list.
                val writable = homes.filter { it.holds("lists.write") }
                if (writable.isNotEmpty()) {
                    SectionLabel("New list")
                    Text("A list lives in one home. Pick which.", color = t.text3, style = typeStyle(TypeStep.BODY_SM))
                    writable.forEach { home ->
                        // Picking a home switches the scope into it.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .sizeIn(minHeight = t.hitMin.dp)
                                .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
                                .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
                                .clickable { model.switchInto(home.id) }
                                .semantics { contentDescription = home.name }
                                .padding(horizontal = t.space.s3.dp),
                            horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(home.name, Modifier.weight(1f), color = t.text, style = typeStyle(TypeStep.BODY))
                            ChevronIcon(t.text3)
                        }
                    }
                }
            }
            if (note.isNotEmpty()) NotePanel("Lists", note)
            ScopedAsk(model, scopeKey, "Ask about these lists")
        }
    }
}

/**
 * Make a list in [home]: a title and a kind. The kinds offered are the ones loaded for that home,
 * plus a recipe book.
 */
@Composable
fun NewListComposer(api: ListsApi, home: AggregateHousehold, onCreated: () -> Unit) {
    val t = LocalTheme.current
    val model = remember(api) { NewListViewModel(api) }
    val types by model.types.collectAsState()
    val note by model.note.collectAsState()
    val working by model.working.collectAsState()
    // These are remembered without a key, so the typed title and picked kind survive a change of
    // home.
    val title = remember { mutableStateOf("") }
    val typeId = remember { mutableStateOf<String?>(null) }
    // Whether the recipe book was picked instead of a loaded kind.
    val recipeBook = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The kinds are loaded per home.
    LaunchedEffect(home.id) { model.loadTypes(home.id) }
    // Until the kinds arrive, this is an empty list rather than null.
    val available = types.orEmpty()
    // A kind id kept from another home finds no match here, so nothing shows as picked.
    val chosen = available.firstOrNull { it.id == typeId.value }
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
        SectionLabel("New list")
        TextField("Title", title.value, { title.value = it }, placeholder = "What the list is for.")
        // No kind picker until the kinds have been read.
        if (types != null) {
            val current = if (recipeBook.value) "Recipe book" else (chosen?.label ?: "")
            val options = available.map { it.label } + "Recipe book"
            ChoiceRow("Kind", current, options) { label ->
                recipeBook.value = label == "Recipe book" && available.none { it.label == label }
                // Picking the recipe book clears the kind id. A label that matches no loaded kind
                // also leaves it null.
                typeId.value = if (recipeBook.value) null else available.firstOrNull { it.label == label }?.id
            }
        }
        PrimaryButton(
            "Make the list",
            enabled = !working && title.value.isNotBlank(),
            onClick = {
                val titleNow = title.value
                val recipe = recipeBook.value
                title.value = ""
                scope.launch { submitNewList(recipe, model, home, titleNow, onCreated, typeId) }
            },
        )
        if (note.isNotEmpty()) NotePanel("New list", note)
    }
}

/**
 * One list's summary card. With an [api], a long press offers changing the list's icon and a
 * favorite toggle sits beside the card.
 */
@Composable
fun ListCard(list: AggregateList, api: ListsApi? = null, onIconChanged: () -> Unit = {}, onClick: () -> Unit) {
    val t = LocalTheme.current
    // The long-press menu and the icon sheet it opens.
    var menuOpen by remember { mutableStateOf(false) }
    var iconSheetOpen by remember { mutableStateOf(false) }
    // Without an api, or when the icon may not change, there is no long press at all. The body
    // then gets no long-click action and no label.
    val longPress: (() -> Unit)? = if (api != null && ListIcon.mayChange(list)) ({ menuOpen = true }) else null
    if (iconSheetOpen && api != null) {
        // The sheet is shown only when an api exists, even if the flag is set.
        ListIconSheet(list, list.icon, api, { iconSheetOpen = false }, onIconChanged)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // The menu is anchored to the card body's box.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            ListCardBody(list, Modifier, onClick, longPress)
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The menu closes before the sheet opens, so the two are never shown together.
                DropdownMenuItem(text = { ListCardMenuLabel() }, onClick = { menuOpen = false; iconSheetOpen = true })
            }
        }
        // The favorite toggle sits beside the body, so its tap is not the card's tap.
        if (api != null) {
            Box(
                Modifier.padding(top = t.space.s1.dp, end = t.space.s1.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                FavoriteToggle(list, api)
            }
        }
    }
}

/** The long-press menu's one entry. */
@Composable
private fun ListCardMenuLabel() {
    Text("Change icon")
}

/**
 * The card's own content: icon, title, open count, household, sharing note and read-only chip.
 * [onLongClick], when given, is offered as "Change icon".
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ListCardBody(list: AggregateList, modifier: Modifier, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    val t = LocalTheme.current
    Column(
        modifier
            .fillMaxWidth()
            .sizeIn(minHeight = t.hitMin.dp)
            .combinedClickable(
                onLongClickLabel = if (onLongClick != null) "Change icon" else null,
                onLongClick = onLongClick,
            ) { onClick() }
            .padding(t.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp), verticalAlignment = Alignment.Top) {
            ListIconMark(list.icon)
            Text(list.title, Modifier.weight(1f), color = t.text, style = typeStyle(TypeStep.TITLE))
            Text("{count} open".replace("{count}", list.openItems.toString()), color = t.text3, style = typeStyle(TypeStep.CAPTION))
        }
        Text(list.household, color = t.text3, style = typeStyle(TypeStep.CAPTION))
        // A shared list names the household that owns it.
        val owner = list.ownerHousehold
        // The owner line appears only when the list is shared and an owner name is present.
        if (list.shared && owner != null) Text("Shared from {home}".replace("{home}", owner), color = t.text2, style = typeStyle(TypeStep.CAPTION))
        if (!list.canWrite) StateChip("Read only here", ChipTone.WAITING)
    }
}

/**
 * One household's whole set of lists, including the ones with nothing open.
 */
@Composable
private fun OneHouseLists(
    state: HouseholdListsState,
    home: AggregateHousehold,
    api: ListsApi,
    onOpen: (AggregateList) -> Unit,
    onIconChanged: () -> Unit,
    onGroceryRun: (AggregateList) -> Unit,
) {
    val t = LocalTheme.current
    SectionLabel("Every list in {home}".replace("{home}", home.name))
    Text(
        "All of them, including the ones with nothing on them yet.",
        color = t.text3,
        style = typeStyle(TypeStep.BODY_SM),
    )
    when (state) {
        HouseholdListsState.Loading -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = t.accent)
        }
        HouseholdListsState.Empty -> EmptyState(
            "No lists in {home} yet".replace("{home}", home.name),
            "A list is a place a household keeps something: the shopping, what is in the freezer, what needs doing.",
        )
        is HouseholdListsState.Populated -> state.lists.forEach { list ->
            ListCard(list, api = api, onIconChanged = onIconChanged, onClick = { onOpen(list) })
            if (GroceryRun.offered(list.kind)) {
                GroceryRunControl { onGroceryRun(list) }
            }
        }
        HouseholdListsState.Refused -> NotePanel("Lists", "This household has not given your seat its lists.")
        HouseholdListsState.Unavailable -> NotePanel("The server has no threads yet", "The server has no route for threads yet.")
        is HouseholdListsState.Error -> EmptyState(
            "That did not load.",
            state.message,
        )
    }
}
