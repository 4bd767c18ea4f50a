package com.zalvazo.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.photos.AttachmentUploading
import kotlinx.coroutines.launch

/** Every place the threads surface can be, as one value. */
private sealed interface ThreadsRoute {
    /** No household inside. */
    data object Root : ThreadsRoute

    /** Inside a household, on its own list. */
    data class Home(val household: Household) : ThreadsRoute

    /** Creating a new thread. */
    data object NewThread : ThreadsRoute

    /**
     * Shared fields let the model and screens read household and thread from any open route.
     */
    sealed interface Open : ThreadsRoute {
        val household: Household
        val thread: ChatThreadSummary

        /** The thread this one was opened from, if any; back returns there. */
        val parent: ChatThreadSummary?
    }

    /** The ordinary conversation. */
    data class Conversation(
        override val household: Household,
        override val thread: ChatThreadSummary,
        override val parent: ChatThreadSummary? = null,
    ) : Open

    /** Reached from inside a conversation, so back returns there, not to the list. */
    data class Access(
        override val household: Household,
        override val thread: ChatThreadSummary,
        override val parent: ChatThreadSummary? = null,
    ) : Open

    /** Who may ask the assistant; reached from the access screen, so back returns there. */
    data class WhoMayAsk(
        override val household: Household,
        override val thread: ChatThreadSummary,
        override val parent: ChatThreadSummary? = null,
    ) : Open

    /** An open thread's settings; back returns to the conversation. */
    data class Settings(
        override val household: Household,
        override val thread: ChatThreadSummary,
        override val parent: ChatThreadSummary? = null,
    ) : Open
}

/** The route one level up from this one. */
private fun ThreadsRoute.popped(inside: Household?): ThreadsRoute = when (this) {
    // Root has nowhere to go; back is disabled there anyway.
    ThreadsRoute.Root -> ThreadsRoute.Root
    is ThreadsRoute.Home -> ThreadsRoute.Root
    // A new thread remembers no origin; it returns to whichever list is current.
    ThreadsRoute.NewThread -> listFor(inside)
    is ThreadsRoute.Conversation -> parent?.let { ThreadsRoute.Conversation(household, it) } ?: listFor(inside)
    is ThreadsRoute.Access -> ThreadsRoute.Conversation(household, thread, parent)
    is ThreadsRoute.WhoMayAsk -> ThreadsRoute.Access(household, thread, parent)
    is ThreadsRoute.Settings -> ThreadsRoute.Conversation(household, thread, parent)
}

/** The list to show: the entered household's own, or the top-level one. */
private fun listFor(inside: Household?): ThreadsRoute = inside?.let { ThreadsRoute.Home(it) } ?: ThreadsRoute.Root

/** The surface's root: lists while outside any household, and a household's own threads inside one. */
@Composable
fun ThreadsSurface(
    api: HouseholdsApi,
    chat: ChatApi,
    store: ActiveHouseholdStore,
    scope: HouseholdScope,
    directory: HouseholdDirectory,
    uploading: AttachmentUploading? = null,
) {
    val model = androidx.compose.runtime.remember(api, chat, store, scope, directory) {
        ThreadsViewModel(api, chat, store, scope, directory)
    }
    val active by model.active.collectAsState()
    val inside by model.inside.collectAsState()
    val user by scope.selected.collectAsState()
    // Plain remember, so the route goes back to Root when the composition is rebuilt.
    var route by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<ThreadsRoute>(ThreadsRoute.Root) }
    val coroutines = androidx.compose.runtime.rememberCoroutineScope()

    // A household's own list has nothing to show once no household is entered.
    LaunchedEffect(inside) {
        // Only the household list is reset; deeper routes still carry their own household.
        if (inside == null && route is ThreadsRoute.Home) route = ThreadsRoute.Root
    }
    // Reloads whenever the selected households change, then listens for the lifetime of this effect.
    LaunchedEffect(model, user) {
        // Load comes before listen. Listening is tied to this effect, so a change of model or user
        // cancels it and starts again.
        model.load()
        model.listen(this)
    }
    // A thread opened from a notification: consumed once, then shown. Its household is entered first
    // when the scope names the directory's households.
    val pending by com.zalvazo.notifications.PushRouter.shared.thread
        .collectAsState()
    LaunchedEffect(pending) {
        val request = pending ?: return@LaunchedEffect
        // Cleared before routing so one request is routed once. Clearing changes the key, and the
        // relaunched effect stops at the null check.
        com.zalvazo.notifications.PushRouter.shared.openedThread()

        val target = request.household
        if (scope.namesHouseholds(directory.open())) {
            model.enter(target)
            route = ThreadsRoute.Conversation(target, request.thread, request.parent)
            // Reload the entered household's threads and keep listening.
            coroutines.launch { model.load().also { model.listen(this) } }
        } else {
            // Open the thread without entering its household.
            route = ThreadsRoute.Conversation(target, request.thread, request.parent)
        }
    }

    // Keyed on the model, so a rebuilt model also stops the old one's listening, not only leaving
    // the surface.
    androidx.compose.runtime.DisposableEffect(model) {
        // Anything still listening after the surface goes is a reader left behind.
        onDispose { model.stopListening() }
    }

    // Inside a household, back is back within that household first. From every deeper screen it
    // returns one level.
    val up: () -> Unit = {
        val betweenLists = route is ThreadsRoute.Home
        route = route.popped(inside)
        if (betweenLists) coroutines.launch { model.leaveHome() }
    }
    // Disabled at Root, so system back there reaches the activity. From Home, popping reaches Root
    // and the household is left.
    androidx.activity.compose.BackHandler(enabled = route != ThreadsRoute.Root, onBack = up)

    val newThread: () -> Unit = { route = ThreadsRoute.NewThread }
    val open: (Household, ChatThreadSummary) -> Unit = { household, thread ->
        route = ThreadsRoute.Conversation(household, thread)
    }

    when (val current = route) {
        ThreadsRoute.Root -> ThreadsScreen(model, onNewThread = newThread, onOpen = open, onOpenHousehold = { household ->
            model.enter(household)
            route = ThreadsRoute.Home(household)
            coroutines.launch {
                model.load()
                // Launched in the surface's scope, not an effect's, so listening outlives this
                // click and ends with the surface or stopListening.
                model.listen(this)
            }
        })
        is ThreadsRoute.Home -> HomeThreadsScreen(model, current.household, onNewThread = newThread, onOpen = open, onBack = up)
        // Uses the active household, not the route. With none active, it falls back to the list.
        ThreadsRoute.NewThread -> NewThreadSheet(model, onOpened = { created ->
            route = active?.let { ThreadsRoute.Conversation(it, created) } ?: listFor(inside)
        }, onBack = up)
        is ThreadsRoute.Open -> OpenThread(
            open = current,
            api = chat,
            model = conversationModel(current, api, chat, store, uploading),
            go = { route = it },
            back = { route = listFor(inside); coroutines.launch { model.load() } },
            switchThread = { route = ThreadsRoute.Conversation(current.household, it, current.thread) },
            up = up,
        )
    }
}

/** One model per open thread, so entering a different thread builds a fresh one rather than
 *  carrying the last thread's state across. */
@androidx.compose.runtime.Composable
private fun conversationModel(
    open: ThreadsRoute.Open,
    api: HouseholdsApi,
    chat: ChatApi,
    store: ActiveHouseholdStore,
    uploading: AttachmentUploading?,
) = androidx.compose.runtime.remember(open.household, open.thread.id, api, chat, store, uploading) {
    // Keyed on thread.id rather than the whole summary, so a refreshed summary for the same thread
    // keeps its model. Moving between Conversation, Access, WhoMayAsk and Settings keeps the same
    // model too.
    ConversationViewModel(open.household, open.thread, api, chat, store, uploading)
}

@androidx.compose.runtime.Composable
private fun OpenThread(
    open: ThreadsRoute.Open,
    api: ChatApi,
    model: ConversationViewModel,
    go: (ThreadsRoute) -> Unit,
    back: () -> Unit,
    switchThread: (ChatThreadSummary) -> Unit,
    up: () -> Unit,
) {
    val roster by model.roster.collectAsState()
    val thread by model.thread.collectAsState()
    val accessError by model.accessApplied.collectAsState()
    val coroutines = androidx.compose.runtime.rememberCoroutineScope()

    // Load the thread, then its subthreads, then anything still pending.
    androidx.compose.runtime.LaunchedEffect(model) {
        model.load()
        model.loadSubthreads()
        model.collectIfPending()
    }

    when (open) {
        is ThreadsRoute.Settings -> {
            // Keyed on the thread for the same reason the conversation model is: a settings model
            // built against one thread must never answer for another.
            val settings = androidx.compose.runtime.remember(thread.id) {
                // Built from the thread value at the time the model is made; later changes to the
                // conversation's thread do not reach it unless the id changes.
                ThreadSettingsViewModel(open.household, thread, api, model.assistantName)
            }
            val carried by settings.thread.collectAsState()
            // Feeds each value the settings model holds, including its first, into the
            // conversation model, so the conversation shows settings changes on return.
            androidx.compose.runtime.LaunchedEffect(carried) { model.adopt(carried) }
            // Leaving goes straight to the list, skipping any parent threads.
            ThreadSettingsScreen(model = settings, onBack = up, onDeleted = back)
        }
        is ThreadsRoute.Conversation -> ConversationScreen(
            model = model,
            onBack = up,
            onOpenAccess = { go(ThreadsRoute.Access(open.household, open.thread, open.parent)) },
            onOpenSettings = { go(ThreadsRoute.Settings(open.household, open.thread, open.parent)) },
            onOpenThread = switchThread,
        )
        is ThreadsRoute.Access -> ThreadAccessScreen(
            household = open.household,
            thread = thread,
            roster = roster,
            assistantName = model.assistantName,
            applied = accessError,
            onChangeBobbyMode = { coroutines.launch { model.setBobbyMode(it) } },
            onChangeVisibility = { coroutines.launch { model.setVisibility(it) } },
            onOpenWhoMayAsk = { go(ThreadsRoute.WhoMayAsk(open.household, open.thread, open.parent)) },
            onBack = up,
        )
        is ThreadsRoute.WhoMayAsk -> WhoMayAskScreen(
            household = open.household,
            assistantName = model.assistantName,
            roster = roster,
            onBack = up,
        )
    }
}
