package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdSocket
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ThreadCategoriesApi
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The threads surface's lists: the threads of every home in view from the root (the homes alone
 * where the server has no combined read), or one household's threads once it is entered or when
 * it is the only home in view, kept live over each shown household's socket.
 * It also opens new threads for the new-thread sheet.
 */
class ThreadsViewModel(
    private val api: HouseholdsApi,
    private val chat: ChatApi,
    private val store: ActiveHouseholdStore,
    private val scope: HouseholdScope,
    private val directory: HouseholdDirectory,
) {
    private val _state = MutableStateFlow<ThreadsState>(ThreadsState.Loading)
    val state: StateFlow<ThreadsState> = _state.asStateFlow()

    /** The household entered from the root list; null at the root. */
    private val _inside = MutableStateFlow<Household?>(null)
    val inside: StateFlow<Household?> = _inside.asStateFlow()

    /** Where a new thread goes: the entered household, else the only home in view, else none. */
    private val _active = MutableStateFlow<Household?>(null)
    val active: StateFlow<Household?> = _active.asStateFlow()

    private val _assistantName = MutableStateFlow(store.rememberedAssistantName())
    val assistantName: StateFlow<String?> = _assistantName.asStateFlow()

    private val _creating = MutableStateFlow(false)
    val creating: StateFlow<Boolean> = _creating.asStateFlow()

    private val _createProblem = MutableStateFlow<String?>(null)
    val createProblem: StateFlow<String?> = _createProblem.asStateFlow()

    /** The households the current list was read for; their sockets are the ones listened to. */
    @Volatile
    private var shown: List<Household> = emptyList()

    /** The household of each thread in the combined list, by thread id. */
    @Volatile
    private var homeOf: Map<String, Household> = emptyMap()

    private val _truncated = MutableStateFlow(false)

    /** Whether the combined read left older threads out. */
    val truncated: StateFlow<Boolean> = _truncated.asStateFlow()

    /** Thread categories, for filing an entered household's threads. */
    val categories = ThreadCategoriesApi(api.client)

    /** One socket reader per shown household, while listening. */
    private var listening: List<Job> = emptyList()

    /** Enter [household]: the next [load] reads its own threads. */
    fun enter(household: Household) {
        _inside.value = household
        _active.value = household
    }

    /** Leave the entered household and read the root list again. */
    suspend fun leaveHome() {
        _inside.value = null
        _active.value = null
        load()
    }

    /** Read the list afresh: the directory first when at the root, then the threads. */
    suspend fun load() {
        _state.value = ThreadsState.Loading
        _assistantName.value = store.rememberedAssistantName()
        _state.value = try {
            if (_inside.value == null) directory.reload()
            read()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed(e)
        }
    }

    /**
     * Listen to each shown household's socket in [within]: a moved thread cursor re-reads the list
     * quietly. Listening again replaces the previous readers.
     */
    fun listen(within: CoroutineScope) {
        stopListening()
        listening = shown.map { household ->
            within.launch {
                lateinit var socket: HouseholdSocket
                socket = HouseholdSocket(api.client, household.id) { moved ->
                    socket.applied(moved.threadId, moved.seq)
                    refresh()
                }
                try {
                    socket.run()
                } finally {
                    socket.stop()
                }
            }
        }
    }

    /** Stop every socket reader this model started. */
    fun stopListening() {
        listening.forEach { it.cancel() }
        listening = emptyList()
    }

    /**
     * Open a thread titled [title] in [mode] in the active household. Returns it, or null with
     * [createProblem] set when it could not be opened.
     */
    suspend fun openThread(title: String, mode: String): ChatThreadSummary? {
        if (_creating.value) return null
        val household = _active.value ?: run {
            _createProblem.value = "Choose a home first."
            return null
        }
        _creating.value = true
        _createProblem.value = null
        return try {
            val made = chat.openThread(household.id, title = title.trim(), bobbyMode = mode)
            // The server's own row for it, with its visibility and members.
            val opened = chat.threads(household.id).first { it.id == made.id }
            // The new thread leads its household's list straight away.
            when (val current = _state.value) {
                is ThreadsState.Populated -> _state.value = ThreadsState.Populated(listOf(opened) + current.threads)
                ThreadsState.Empty -> _state.value = ThreadsState.Populated(listOf(opened))
                else -> Unit
            }
            opened
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _createProblem.value = householdErrorMessage(e, _assistantName.value)
            null
        } finally {
            _creating.value = false
        }
    }

    /** The household a listed thread belongs to: the only one shown, else its combined row's. */
    fun householdOf(thread: ChatThreadSummary): Household? = shown.singleOrNull() ?: homeOf[thread.id]

    /** Re-read the list without passing through Loading; a failed re-read keeps what is shown. */
    suspend fun refresh() {
        try {
            _state.value = read()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    private suspend fun read(): ThreadsState {
        val entered = _inside.value
        val homes = if (entered != null) listOf(entered) else scope.homesInView(directory.open())
        shown = homes
        _active.value = homes.singleOrNull()
        return when (homes.size) {
            0 -> ThreadsState.NoScope
            1 -> listed(chat.threads(homes.single().id), truncated = false)
            else -> combined(homes)
        }
    }

    /** The threads of every home in view in one list; without the combined read, the homes alone. */
    private suspend fun combined(homes: List<Household>): ThreadsState {
        val read = try {
            chat.threadsEverywhere(homes.map { it.id }.toSet())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!ChatApi.routeIsMissing(e)) throw e
            return ThreadsState.Homes(homes.map { HomeRow(it, unreadIn(it)) })
        }
        val byId = homes.associateBy { it.id }
        // A thread of a household no longer in view is left out.
        val kept = read.threads.filter { it.householdId in byId }
        homeOf = kept.associate { it.id to byId.getValue(it.householdId) }
        return listed(kept.map { it.summary }, read.truncated)
    }

    private fun listed(threads: List<ChatThreadSummary>, truncated: Boolean): ThreadsState {
        _truncated.value = truncated
        return if (threads.isEmpty()) ThreadsState.Empty else ThreadsState.Populated(threads)
    }

    /** The unread messages across one home's threads, or null when they could not be read. */
    private suspend fun unreadIn(household: Household): Int? =
        try {
            chat.threads(household.id).sumOf { it.unread }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    private fun failed(e: Exception): ThreadsState =
        if (ChatApi.routeIsMissing(e)) {
            ThreadsState.Unavailable(combined = false)
        } else {
            ThreadsState.Error(householdErrorMessage(e, _assistantName.value))
        }
}
