package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.AlbumItem
import com.zalvazo.net.ApiError
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.LibraryAsset
import com.zalvazo.net.PhotoReadFailure
import com.zalvazo.net.PhotosApi
import com.zalvazo.net.declineMessage
import com.zalvazo.net.photoErrorMessage
import com.zalvazo.photos.AlbumBytes
import com.zalvazo.photos.AlbumChoiceStore
import com.zalvazo.photos.AssetLedgerStore
import com.zalvazo.photos.BackupEngine
import com.zalvazo.photos.BackupOutcome
import com.zalvazo.photos.BackupReport
import com.zalvazo.photos.DeviceAsset
import com.zalvazo.photos.DeviceLibrary
import com.zalvazo.photos.LedgerEntry
import com.zalvazo.photos.LibraryAlbum
import com.zalvazo.photos.LibraryGrant
import com.zalvazo.photos.PhotoImageCache
import com.zalvazo.photos.PhotoReadingPass
import com.zalvazo.photos.StoredState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Photo backup and the library screen for the active household.
 */
class PhotosViewModel(
    private val api: PhotosApi,
    private val households: HouseholdsApi,
    private val device: DeviceLibrary,
    private val store: ActiveHouseholdStore,
    private val choices: AlbumChoiceStore,
    private val ledgerStore: AssetLedgerStore,
    private val images: PhotoImageCache = PhotoImageCache(),
    private val deviceId: suspend () -> String?,
    private val scope: CoroutineScope,
    // The reading pass run in the background once a backup finishes. Optional.
    private val readingPass: PhotoReadingPass? = null,
    // Where the browse copies of backed-up photos are kept. Optional.
    private val albumBytes: AlbumBytes? = null,
) : AlbumHost {

    // Counts finished backup runs, bumped at the end of each one.
    private val _finishedRuns = MutableStateFlow(0)
    /**
     * The count rises once for each run that leaves its loop. Observers can watch it to refresh
     * after a backup.
     */
    override val finishedRuns: StateFlow<Int> = _finishedRuns.asStateFlow()

    override fun activeHousehold(): String? = _householdId.value
    override fun mayRead(): Boolean = canRead()
    override suspend fun refresh() { load() }

    // Entering a household only remembers its id, if it is not the remembered one already.
    override fun enter(householdId: String) {
        // Writing only on a change avoids rewriting the same id each time the household is entered
        // again.
        if (store.remembered() != householdId) store.remember(householdId)
    }

    // Album items a late browse copy was already tried for.
    private val lateCopyTried = mutableSetOf<String>()

    override suspend fun sendLateBrowseCopies(items: List<AlbumItem>): List<Pair<String, ByteArray>> {
        val householdId = _householdId.value ?: return emptyList()
        // Capabilities that are still unknown pass canWrite(), so a send can go ahead before the
        // household's capabilities have loaded.
        if (!canWrite() || _grant.value == LibraryGrant.NONE) return emptyList()
        val devId = deviceId() ?: return emptyList()
        val engine = BackupEngine(api, device, devId)
        val out = mutableListOf<Pair<String, ByteArray>>()
        for (item in items) {
            // Set.add is the check and the mark at once. An id is marked before the send, so a
            // copy that comes back null is not tried again while this view model lives.
            if (!lateCopyTried.add(item.id)) continue // already asked, never again
            val hash = item.contentHash
            // Only items this device's ledger holds under the same content hash for this household
            // are tried. Others are skipped, and they stay marked as tried.
            val local = ledgerStore.entry(hash, householdId) ?: continue
            if (!local.onThisDevice) continue
            engine.sendLateBrowseCopy(local.localIdentifier, item.id, householdId)?.let {
                out += item.id to it
            }
        }
        return out
    }

    // ---- screen phase ------------------------------------------------------

    private val _phase = MutableStateFlow<PhotosPhase>(PhotosPhase.Loading)
    val phase: StateFlow<PhotosPhase> = _phase.asStateFlow()

    // ---- capabilities ---------------------------------------------------
    // Fail open: until the capabilities are known, every check passes.

    private val _householdId = MutableStateFlow<String?>(null)
    val householdId: StateFlow<String?> = _householdId.asStateFlow()

    private val _householdName = MutableStateFlow("")
    val householdName: StateFlow<String> = _householdName.asStateFlow()

    private val _capabilities = MutableStateFlow<List<String>?>(null)
    val capabilities: StateFlow<List<String>?> = _capabilities.asStateFlow()

    /**
     * Null means not known yet, and a failed me() call also leaves null. Both read as allowed. An
     * empty list refuses all three checks.
     */
    fun canWrite(): Boolean = _capabilities.value?.contains("photos.write") ?: true
    fun canDelete(): Boolean = _capabilities.value?.contains("photos.delete") ?: true
    fun canRead(): Boolean = _capabilities.value?.contains("photos.read") ?: true

    // ---- permission ------------------------------------------------------

    private val _grant = MutableStateFlow(LibraryGrant.NONE)
    val grant: StateFlow<LibraryGrant> = _grant.asStateFlow()

    // ---- the library, as the device reports it --------------------------

    private val _albums = MutableStateFlow<List<LibraryAlbum>>(emptyList())
    val albums: StateFlow<List<LibraryAlbum>> = _albums.asStateFlow()

    /** How many photos are in albums the owner has chosen. */
    fun chosenCount(): Int = chosenAlbums().sumOf { it.count }
    fun chosenAlbums(): List<LibraryAlbum> = _albums.value.filter { it.isOn }
    fun notChosenCount(): Int = _albums.value.filterNot { it.isOn }.sumOf { it.count }

    // ---- the box's answer ----------------------------------------------

    private val _ledger = MutableStateFlow<List<LedgerEntry>>(emptyList())
    val ledger: StateFlow<List<LedgerEntry>> = _ledger.asStateFlow()

    fun storedCount(): Int = storedCount(_ledger.value)

    // ---- the library screen ----------------------------------------------

    private val _libraryPhase = MutableStateFlow<LibraryPhase>(LibraryPhase.Loading)
    val libraryPhase: StateFlow<LibraryPhase> = _libraryPhase.asStateFlow()

    private val _library = MutableStateFlow<List<LibraryAsset>>(emptyList())
    val library: StateFlow<List<LibraryAsset>> = _library.asStateFlow()

    private val _libraryHasMore = MutableStateFlow(false)
    val libraryHasMore: StateFlow<Boolean> = _libraryHasMore.asStateFlow()

    // ---- the backup run --------------------------------------------------

    private val _pending = MutableStateFlow<List<DeviceAsset>>(emptyList())
    val pending: StateFlow<List<DeviceAsset>> = _pending.asStateFlow()

    // The pending queue, scanned by [LibraryQueue] into _pending.
    private val queue = LibraryQueue(device, scope, _pending)

    val queueKnown: StateFlow<Boolean> = queue.known

    /**
     * These are the bytes still waiting in this scan, summed from each asset's byteSize.
     */
    fun queuedBytes(): Long = _pending.value.sumOf { it.byteSize }

    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()

    /** Assets declined or failed in this run. */
    private val _failedThisRun = MutableStateFlow(0)
    val failedThisRun: StateFlow<Int> = _failedThisRun.asStateFlow()

    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note.asStateFlow()

    // ---- settings, local to this device ----------------------------------

    private val _wifiOnly = MutableStateFlow(true)
    val wifiOnly: StateFlow<Boolean> = _wifiOnly.asStateFlow()

    private val _chargingOnly = MutableStateFlow(false)
    val chargingOnly: StateFlow<Boolean> = _chargingOnly.asStateFlow()

    private val _includeVideo = MutableStateFlow(true)
    val includeVideo: StateFlow<Boolean> = _includeVideo.asStateFlow()

    private var runJob: Job? = null

    private var hasLoaded = false

    // The reading pass in flight, if any.
    private var readJob: Job? = null

    suspend fun load() {
        // Only the first load shows the loading phase.
        if (!hasLoaded) _phase.value = PhotosPhase.Loading
        _grant.value = device.grant()

        val id = store.remembered()
        if (id == null) {
            finishLoading()
            return
        }
        // A different household: the cached images and library rows belong to the
        // last one, so they are dropped.
        if (_householdId.value != null && _householdId.value != id) {
            images.empty()
            _householdName.value = ""
            _library.value = emptyList()
            _libraryHasMore.value = false
            _libraryPhase.value = LibraryPhase.Loading
        }
        _householdId.value = id
        _ledger.value = ledgerStore.entries(id)
        _albums.value = device.albums()
        // The screen is ready before the name and capabilities come back.
        finishLoading()
        // This has to come after _householdId and _albums are set, because refreshQueue() reads
        // both.
        refreshQueue()

        try {
            // A household missing from the list gets an empty name.
            _householdName.value = households.list().find { it.id == id }?.name ?: ""
        } catch (e: CancellationException) { throw e } catch (_: Exception) { }
        // A failed capability call sets null rather than keeping the old list, so the checks fall
        // back to allowing.
        _capabilities.value = try {
            households.me(id).capabilities
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    private fun finishLoading() {
        hasLoaded = true
        _phase.value = PhotosPhase.Ready
    }

    /**
     * Ask for the library grant again, then read the albums anew.
     */
    suspend fun widenGrant() {
        _grant.value = device.requestGrant()
        _albums.value = device.albums()
        refreshQueue()
        _note.value = ""
    }

    /**
     * Flip one album. A locked album is not flipped; the note says why.
     */
    suspend fun toggleAlbum(id: String) {
        val index = _albums.value.indexOfFirst { it.id == id }
        if (index < 0) return
        val album = _albums.value[index]

        if (album.isLocked) {
            _note.value = album.offReason ?: "{assistant} does not back this one up, and there is no switch for it."
            return
        }

        _albums.value = _albums.value.toMutableList().also {
            it[index] = album.copy(isOn = !album.isOn)
        }
        // Every album that is on after the flip is saved, not just the one that changed.
        val isOn = _albums.value.filter { it.isOn }.map { it.id }.toSet()
        choices.remember(isOn)

        // Rescan with the new choice and wait for it.
        refreshQueue()
        queueSettled()
        _note.value = ""
    }

    suspend fun setIncludeVideo(on: Boolean) {
        _includeVideo.value = on
        refreshQueue()
        queueSettled()
    }

    fun setWifiOnly(on: Boolean) { _wifiOnly.value = on }
    fun setChargingOnly(on: Boolean) { _chargingOnly.value = on }

    /**
     * Rescan the chosen albums into the queue, or clear it when there is no
     * household or no grant.
     */
    fun refreshQueue() {
        val householdId = _householdId.value
        if (householdId == null || _grant.value == LibraryGrant.NONE) {
            queue.clear()
            return
        }
        queue.refresh(
            chosenAlbums().map { it.id },
            _includeVideo.value,
            // What the ledger already counts as backed up is not queued again.
            ledgerStore.entries(householdId).filter { it.isBackedUp }.map { it.localIdentifier }.toSet(),
        )
    }

    // Waits for the scan refreshQueue() started.
    suspend fun queueSettled() = queue.settled()

    // ---- running ----------------------------------------------------------

    /**
     * Back up what is pending, one asset at a time, in order.
     */
    fun start() {
        // Only one run at a time. pause() clears runJob, so start() can begin a new run after a
        // pause.
        if (runJob != null) return
        val householdId = _householdId.value ?: return
        _isPaused.value = false
        _isRunning.value = true
        _failedThisRun.value = 0
        _note.value = ""

        runJob = scope.launch {
            // Without a device id the run ends here. finishedRuns is not bumped and no reading
            // pass starts.
            val devId = deviceId() ?: run {
                _isRunning.value = false
                runJob = null
                _note.value = "Something went wrong. Try again."
                return@launch
            }
            val engine = BackupEngine(api, device, devId)

            // Wait for the queue scan before taking the first asset.
            queueSettled()

            // The loop ends on pause, on cancellation, or when the queue is empty. apply() drops
            // every asset from _pending, failed ones too, so each asset is tried once per run.
            while (isActive && !_isPaused.value) {
                val asset = _pending.value.firstOrNull() ?: break
                val report = engine.backUp(asset, householdId)
                // The browse copy is kept when the report has one and a hash to key it by.
                val browse = report.browse
                val hash = report.contentHash
                if (browse != null && hash != null) {
                    albumBytes?.store(browse, householdId, hash)
                }
                // The browse copy is stored before apply(), so it is kept even when the asset is
                // then recorded as declined or failed.
                apply(report, asset, householdId)
            }

            _isRunning.value = false
            runJob = null
            // This note appears only after a clean run. Any decline or failure leaves the last
            // failure's note in place.
            if (_pending.value.isEmpty() && _failedThisRun.value == 0) {
                _note.value = "Nothing is waiting. Everything this phone shares is on the box."
            }
            _finishedRuns.value = _finishedRuns.value + 1
            // This is launched separately, so the run is already marked finished before the
            // reading pass begins.
            readBackedUp(devId, householdId)
        }
    }

    /** Stop the run and cancel the worker. */
    fun pause() {
        _isPaused.value = true
        runJob?.cancel()
        runJob = null
        _isRunning.value = false
        _note.value = "Paused. Nothing is moving until you resume."
    }

    /**
     * Run the reading pass over the ledger in the background, one pass at a time.
     * Not awaited by [start].
     */
    private fun readBackedUp(deviceIdentifier: String, householdId: String) {
        val reading = this.readingPass ?: return
        // A pass already in flight makes this call a no-op. The request is dropped, not queued.
        if (readJob != null) return
        // The ledger as the run left it.
        val entries = _ledger.value
        readJob = scope.launch {
            try {
                reading.run(deviceIdentifier, entries, householdId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed pass is dropped; the next run starts another.
            } finally {
                readJob = null
            }
        }
    }

    private fun apply(report: BackupReport, asset: DeviceAsset, householdId: String) {
        // Declined and failed assets get no account asset id. The reason is kept in the ledger
        // entry.
        val (accountId, state, reason) = when (val outcome = report.outcome) {
            is BackupOutcome.Stored -> Triple(outcome.assetId, StoredState.STORED, null)
            is BackupOutcome.AlreadyHeld -> Triple(outcome.assetId, StoredState.ALREADY_HELD, null)
            is BackupOutcome.Declined -> {
                _note.value = declineMessage(outcome.reason, store.rememberedAssistantName())
                _failedThisRun.value = _failedThisRun.value + 1
                Triple(null, StoredState.DECLINED, outcome.reason)
            }
            is BackupOutcome.Failed -> {
                _note.value = outcome.detail
                _failedThisRun.value = _failedThisRun.value + 1
                Triple(null, StoredState.FAILED, outcome.detail)
            }
        }

        // Without a content hash the entry is keyed by the local id.
        val hash = report.contentHash ?: ("local:" + asset.id)

        ledgerStore.record(
            LedgerEntry(
                hash,
                householdId,
                asset.id,
                asset.label,
                asset.kind,
                asset.mimeType,
                asset.byteSize,
                asset.capturedAt,
                accountId,
                state,
                reason,
            ),
        )
        // The flow is read back from the store, not patched, so it matches what was recorded. An
        // asset with id 42 and no hash lands under "local:42".
        _ledger.value = ledgerStore.entries(householdId)
        // This removal is what moves the run loop on to the next asset.
        _pending.value = _pending.value.filter { it.id != asset.id }
    }

    // ---- stop sharing ----------------------------------------------------

    /**
     * Delete the local copy, then record the removal with the server. Once the
     * device has removed it, the ledger marks it as no longer on this device
     * whether or not the record went through.
     */
    suspend fun removeFromDevice(entry: LedgerEntry) {
        val householdId = _householdId.value ?: return
        val devId = deviceId() ?: return

        // When the device did not remove the file, nothing is sent and the ledger is left as it
        // was.
        if (!device.removeFromDevice(entry.localIdentifier)) {
            _note.value = "Under construction. The design carries this and the server does not yet."
            return
        }

        try {
            api.recordDeviceRemoval(householdId, devId, entry.localIdentifier)
            ledgerStore.record(entry.copy(onThisDevice = false))
            _ledger.value = ledgerStore.entries(householdId)
            _note.value = "This phone no longer holds a copy. The photo is still in the library."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The local copy is already gone, so the ledger has to say so even though the server
            // call failed.
            ledgerStore.record(entry.copy(onThisDevice = false))
            _ledger.value = ledgerStore.entries(householdId)
            _note.value = photoErrorMessage(e, "That did not record. The photo is unchanged, here and in the library.")
        }
    }

    // ---- the library screen, and deleting from it -------------------------

    /**
     * Load the first page of the library.
     */
    suspend fun loadLibrary() {
        val householdId = _householdId.value ?: run {
            _libraryPhase.value = LibraryPhase.Empty
            return
        }

        // Unknown capabilities pass here too, so the first load can go ahead before me() answers.
        if (!canRead()) {
            // Without read permission the library is refused, not failed.
            _libraryPhase.value = LibraryPhase.Refused
            return
        }

        _libraryPhase.value = LibraryPhase.Loading

        try {
            val page = api.library(householdId)
            _library.value = page
            // A full page of 60 means there may be more.
            _libraryHasMore.value = page.size == 60
            _libraryPhase.value = if (page.isEmpty()) LibraryPhase.Empty else LibraryPhase.Populated
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            // A 403 is treated like a missing read capability and shows Refused, not an error.
            _libraryPhase.value = if (e.status == 403) {
                LibraryPhase.Refused
            } else {
                LibraryPhase.Error(photoErrorMessage(e, "That did not load. Nothing in the library has changed."))
            }
        } catch (e: Exception) {
            _libraryPhase.value = LibraryPhase.Error(photoErrorMessage(e, "That did not load. Nothing in the library has changed."))
        }
    }

    /**
     * One more page, fetched after the last asset already shown.
     *
     * A failure here keeps the library that is already on screen.
     */
    suspend fun loadMoreLibrary() {
        val householdId = _householdId.value ?: return
        // An empty library has no cursor, so it never pages. The first page comes from
        // loadLibrary().
        val cursor = _library.value.lastOrNull() ?: return
        if (!_libraryHasMore.value) return
        // LoadingMore is not Populated, so a second call while a page is loading returns here and
        // pages never overlap.
        if (_libraryPhase.value !is LibraryPhase.Populated) return

        _libraryPhase.value = LibraryPhase.LoadingMore
        try {
            val page = api.library(householdId, after = cursor.id)
            // New pages are older than the cursor and go after what is shown. For example, 60
            // shown plus 60 fetched makes 120.
            _library.value = _library.value + page
            // The same rule as the first page: only a full page of 60 offers another.
            _libraryHasMore.value = page.size == 60
            _libraryPhase.value = LibraryPhase.Populated
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Stop offering more after a failure.
            _libraryHasMore.value = false
            // The library goes back to Populated so the rows already loaded stay on screen. The
            // error goes to the note instead.
            _libraryPhase.value = LibraryPhase.Populated
            _note.value = photoErrorMessage(e, "That did not load. Nothing in the library has changed.")
        }
    }

    suspend fun image(asset: LibraryAsset, variant: String): ByteArray? {
        val householdId = _householdId.value ?: return null
        // No browse copy was made for this asset, so there is nothing to fetch.
        if (variant == "browse" && !asset.hasBrowseCopy) return null
        return images.bytes(asset.id, variant) {
            try {
                val url = api.mintUrl(householdId, asset.id, variant)
                api.fetchBytes(url.url)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A photo that fails to load comes back as null.
                null
            }
        }
    }

    /**
     * The asset as the library holds it now.
     */
    suspend fun readAsset(assetId: String): Result<LibraryAsset> {
        val householdId = _householdId.value
            ?: return Result.failure(PhotoReadFailure("That did not load. Nothing in the library has changed."))
        return try {
            Result.success(api.asset(householdId, assetId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            Result.failure(
                PhotoReadFailure(
                    if (e.status == 404) "That photograph is not in the library any more."
                    else photoErrorMessage(e, "That did not load. Nothing in the library has changed."),
                ),
            )
        } catch (e: Exception) {
            Result.failure(PhotoReadFailure(photoErrorMessage(e, "That did not load. Nothing in the library has changed.")))
        }
    }

    /**
     * This phone's own ledger row for a photograph the library is showing, or
     * null when there is no household or no row.
     */
    fun ledgerEntry(asset: LibraryAsset): LedgerEntry? {
        val householdId = _householdId.value ?: return null
        return ledgerStore.entry(asset.contentHash, householdId)
    }

    /**
     * Delete from the library. Returns whether the delete went through.
     */
    suspend fun deleteFromLibrary(asset: LibraryAsset): Boolean {
        val householdId = _householdId.value ?: run {
            _note.value = "That did not delete. It is still in the library."
            return false
        }
        return try {
            api.deleteFromLibrary(householdId, asset.id)
            // The ledger row for this photo goes with it.
            ledgerStore.forget(asset.contentHash, householdId)
            _ledger.value = ledgerStore.entries(householdId)
            _library.value = _library.value.filter { it.id != asset.id }
            // This only changes Populated. A page load in progress keeps its LoadingMore phase.
            if (_library.value.isEmpty() && _libraryPhase.value is LibraryPhase.Populated) {
                _libraryPhase.value = LibraryPhase.Empty
            }
            _note.value = "Moved to the trash."
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _note.value = photoErrorMessage(e, "That did not delete. It is still in the library.")
            false
        }
    }

    fun clearNote() { _note.value = "" }
}

/** Number of entries that are backed up. */
fun storedCount(entries: List<LedgerEntry>): Int = entries.count { it.isBackedUp }
