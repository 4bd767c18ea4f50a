package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.AggregateApi
import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.AggregateList
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.activeHousehold
import com.zalvazo.net.householdErrorMessage
import com.zalvazo.net.introduced
import com.zalvazo.photos.AssetLedgerReading
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The home screen: the households in view, the active household, the assistant's name and
 *  the glance over the households' lists and events. */
class HomeViewModel(
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
    // The family aggregate; without it the glance's lists and events stay empty.
    private val aggregate: AggregateApi? = null,
    // The local copy of photo transmissions, for the on-device count. Without it the
    // count stays null.
    private val ledger: AssetLedgerReading? = null,
    val scope: HouseholdScope,
    val directory: HouseholdDirectory = HouseholdDirectory(api, scope),
    val aheadRead: AheadRead = AheadRead(),
) {
    private val _state = MutableStateFlow<HomeState>(HomeState.Loading)
    val state: StateFlow<HomeState> = _state.asStateFlow()

    /** The active household, or null when none resolved. */
    private val _active = MutableStateFlow<Household?>(null)
    val active: StateFlow<Household?> = _active.asStateFlow()

    /**
     * Seeded from the device so a name shows before resolve reads one.
     */
    private val _assistantName = MutableStateFlow(store.rememberedAssistantName())
    val assistantName: StateFlow<String?> = _assistantName.asStateFlow()

    /** The households' life at a glance; empty until a read lands, and a slot whose read
     *  failed stays empty. */
    private val _glance = MutableStateFlow(Glance())
    val glance: StateFlow<Glance> = _glance.asStateFlow()

    /** The photos kept on this device across the in-view households, or null when the device
     *  does not count. */
    private val _storedCount = MutableStateFlow<Int?>(null)
    val storedCount: StateFlow<Int?> = _storedCount.asStateFlow()

    /** Whether the first-open introduction is still owed: set from the signed-in member's
     *  identity and cleared once they are introduced. */
    private val _owesIntroduction = MutableStateFlow(false)
    val owesIntroduction: StateFlow<Boolean> = _owesIntroduction.asStateFlow()

    /**
     * Loads the home screen: reloads the households, resolves the active one (the one remembered
     * on this device, else the account default), then settles on Populated, NoScope or Error and
     * resolves the assistant's name and the glance.
     */
    suspend fun resolve() {
        _state.value = HomeState.Loading
        try {
            val households = directory.reload()
            val scopeRead = directory.open()
            // A failed preferences read counts as having no account default. It does not fail the
            // load.
            val accountDefault = runCatching { api.myPreferences().defaultHouseholdId }.getOrNull()
            _active.value = activeHousehold(households, store.remembered(), accountDefault)
            // The device keeps only an id that resolved. When nothing resolves, the remembered id
            // is dropped rather than kept for the next launch.
            _active.value?.let { store.remember(it.id) } ?: store.forget()
            _assistantName.value = store.rememberedAssistantName()
            // A re-load starts the glance fresh.
            _glance.value = Glance()
            // Cleared so nextUp cannot offer events from the previous households before the new
            // aggregate read lands.
            week = null
            _owesIntroduction.value = false

            val inView = scope.homesInView(scopeRead)
            if (inView.isEmpty()) {
                // Nothing in view: the assistant's name is read against the personal household.
                _state.value = HomeState.NoScope
                // With no personal household, the remembered name stays as it is.
                directory.personal()?.let { resolveAssistantName(it.id) }
                return
            }
            _state.value = HomeState.Populated(inView)
            // The assistant's name is read against the first household in view.
            resolveAssistantName(inView.first().id)
            resolveGlance(inView)
        } catch (e: CancellationException) {
            // Rethrown ahead of the general catch so cancelling the caller stops the load instead
            // of being reported as an Error state.
            throw e
        } catch (e: Exception) {
            // The message is built with the assistant name current at the time of the failure.
            _state.value = HomeState.Error(
                householdErrorMessage(e, _assistantName.value),
            )
        }
    }

    /** Resolve the shared assistant's display name; a failure leaves the name already shown. */
    private suspend fun resolveAssistantName(householdId: String) {
        try {
            val name = api.assistantName(householdId)
            store.rememberAssistantName(householdId, name)
            _assistantName.value = name
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best-effort: keep the current name.
        }
    }

    /**
     * The glance, read in parallel with each read degrading on its own, and the stored count
     * before them. Members are read only when exactly one household is in view; lists and
     * events come from one aggregate read across all of them.
     */
    private suspend fun resolveGlance(inView: List<Household>) = coroutineScope {
        // A household with no ledger entries adds 0. The count is null only when there is no
        // ledger at all.
        _storedCount.value = ledger?.let { reading ->
            inView.sumOf { storedCount(reading.entries(it.id)) }
        }
        val first = inView.first().id
        // With more than one household in view, members is null and the glance's members list is
        // empty.
        val members = if (inView.size == 1) async { bestEffort { api.members(first) } } else null
        val me = async { bestEffort { api.me(first) } }
        // The aggregate read, stamped with when it was asked and when it answered.
        val asked = Instant.now()
        // Written inside the async below and read only after everything.await(), so the await
        // orders the write before the read. With no aggregate it still gets the time the async
        // ran.
        var answered = asked
        val everything = async {
            val read = aggregate?.let { bestEffort { it.everything() } }
            answered = Instant.now()
            read
        }
        val upcoming = async { loadAhead(inView) }
        val read = everything.await()
        val identity = me.await()
        _owesIntroduction.value = !identity.introduced
        // A failed or absent aggregate read leaves week null, so nextUp has no week to fall back
        // on.
        week = read?.let {
            // Qualified with Companion because the bare name would resolve to the week property.
            Companion.week(it.events, inView, asked, answered)
        }
        _glance.value = Glance(
            members?.await().orEmpty(),
            identity,
            read?.let { listRows(it.lists, inView) }.orEmpty(),
            read?.let { eventRows(it.events, inView) }.orEmpty(),
        )
        // Awaited last so the glance is published without waiting for the ahead reads. Awaiting
        // here still rethrows any failure from loadAhead.
        upcoming.await()
    }

    /**
     * Re-reads the aggregate for the households already shown and applies its lists and events,
     * keeping the rest of the glance. A failed read leaves the glance as it is.
     */
    suspend fun refreshGlance() {
        val loaded = state.value as? HomeState.Populated ?: return
        val homes = loaded.homes ?: return
        // Stamped before the read goes out, so askedAt and answeredAt bracket the whole round
        // trip.
        val asked = Instant.now()
        val reading = aggregate ?: return
        val read = bestEffort { reading.everything() } ?: return
        // Skipped if the households in view changed while the read was out.
        if ((state.value as? HomeState.Populated)?.homes != homes) return
        val answered = Instant.now()
        week = Companion.week(read.events, homes, asked, answered)
        _glance.value = _glance.value.copy(
            lists = listRows(read.lists, homes),
            events = eventRows(read.events, homes),
        )
    }

    /**
     * After a write: drops the kept ahead reads, then refreshes the glance and reloads the ahead
     * reads in the same round.
     */
    suspend fun refreshAfterWrite() = coroutineScope {
        // Dropped before the Populated check, so kept reads are discarded even when nothing is in
        // view.
        aheadRead.forget()
        val loaded = state.value as? HomeState.Populated ?: return@coroutineScope
        val homes = loaded.homes ?: return@coroutineScope
        // Started before refreshGlance so the ahead reads and the aggregate re-read run at the
        // same time.
        val ahead = async { loadAhead(homes) }
        refreshGlance()
        ahead.await()
    }

    private suspend fun loadAhead(inView: List<Household>) {
        val reading = aggregate ?: return
        aheadRead.load(
            aggregateHomes(inView),
            midnight(),
            reading.calendars,
        )
    }

    /** What comes next across the households in view, from the ahead reads and the glance's
     *  events; empty when nothing is in view. */
    fun nextUp(): NextUp {
        val homes = (state.value as? HomeState.Populated)?.homes ?: return NextUp()
        return Companion.nextUp(
            aheadRead.events(homes.map { it.id }, midnight(), week),
            _glance.value.events,
            homes,
            now = Instant.now(),
            zone = ZoneId.systemDefault(),
        )
    }

    val aheadReads: StateFlow<Map<String, AheadRead.Kept>>
        get() = aheadRead.kept

    private fun midnight(): Instant {
        val zone = ZoneId.systemDefault()
        // The start of today in the device zone. At 15:30 local time this gives 00:00 of the same
        // local day, as an Instant.
        return LocalDate.now(zone).atStartOfDay(zone).toInstant()
    }

    /**
     * Written by resolveGlance and refreshGlance and read by nextUp, which may run on different
     * threads.
     */
    @Volatile
    private var week: AheadWeek? = null

    /** Photos kept on this device for one household, or null when the device does not count. */
    private fun storedCount(householdId: String): Int? =
        ledger?.entries(householdId)?.let { storedCount(it) }

    /** The member has been introduced: the owed introduction is cleared at once, then recorded
     *  on the server. Best-effort: a failed write is ignored. */
    suspend fun introduced(householdId: String) {
        _owesIntroduction.value = false
        try {
            api.setOnboarded(householdId, true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best-effort: nothing to undo locally.
        }
    }

    /** Run [read] and return its value, or null if it failed; cancellation still propagates. */
    private suspend fun <T> bestEffort(read: suspend () -> T): T? =
        try {
            read()
        } catch (e: CancellationException) {
            // Cancellation is rethrown first, so a cancelled read never turns into a null that
            // looks like an ordinary failure.
            throw e
        } catch (e: Exception) {
            null
        }

    /**
     * The assistant was renamed: remember the name for the active household, and show it when
     * nothing is in view or the active household is the first in view.
     */
    fun adoptAssistantName(name: String) {
        val household = _active.value ?: return
        store.rememberAssistantName(household.id, name)
        val first = firstInView()
        if (first == null || first.id == household.id) {
            // Shows whatever the store now reports as the remembered name, not the name argument
            // itself.
            _assistantName.value = store.rememberedAssistantName()
        }
    }

    /** The household the screen leads with: the first in view. */
    fun firstInView(): Household? =
        (state.value as? HomeState.Populated)?.homes?.firstOrNull()

    /**
     * Make `householdId` the active household: remember it on this device, persist it as the
     * account default (best-effort — a failed write never blocks switching), then re-run
     * resolve.
     */
    suspend fun makeActive(householdId: String) {
        store.remember(householdId)
        // Any failure of the write is discarded, and resolve still runs.
        runCatching { api.setDefaultHousehold(householdId) }
        resolve()
    }

    companion object {
        fun aggregateHomes(homes: List<Household>) =
            homes.map { AggregateHousehold(id = it.id, name = it.name, role = it.role) }

        /** The favorite lists of the households in view, once per list. */
        fun listRows(lists: List<AggregateList>, homes: List<Household>): List<AggregateList> {
            val ids = homes.map { it.id }.toSet()
            return AggregateViewModel.oncePerList(lists.filter { it.householdId in ids && it.favorite })
        }

        /** The events of the households in view, once per event. */
        fun eventRows(events: List<AggregateEvent>, homes: List<Household>): List<AggregateEvent> {
            val ids = homes.map { it.id }.toSet()
            return AggregateViewModel.oncePerEvent(events.filter { it.householdId in ids })
        }

        fun week(
            events: List<AggregateEvent>,
            homes: List<Household>,
            asked: Instant,
            answered: Instant,
        ): AheadWeek {
            val filter = homes.map { it.id }.toSet()
            return AheadWeek(
                rows = events.filter { it.householdId in filter },
                askedAt = asked,
                answeredAt = answered,
            )
        }

        /** What comes next: from the due-soon read when there is one, else from the week's
         *  events, with a brief naming it. */
        fun nextUp(
            soon: List<AggregateEvent>?,
            week: List<AggregateEvent>,
            homes: List<Household>,
            now: Instant,
            zone: ZoneId,
            locale: Locale = Locale.getDefault(),
        ): NextUp {
            // With no due-soon read (soon is null), the week's events are used instead. The brief
            // is told which source it got.
            val occurrences = AggregateViewModel.nextUp(soon ?: week, now, zone, locale)
            val brief = AggregateViewModel.nextUpBrief(occurrences, aggregateHomes(homes), soon != null)
            return NextUp(occurrences, brief.first)
        }
    }
}
