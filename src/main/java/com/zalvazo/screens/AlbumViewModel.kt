package com.zalvazo.screens

import com.zalvazo.net.AlbumDevice
import com.zalvazo.net.AlbumItem
import com.zalvazo.net.ApiError
import com.zalvazo.net.Household
import com.zalvazo.net.PhotosApi
import com.zalvazo.net.album
import com.zalvazo.net.photoErrorMessage
import com.zalvazo.photos.AlbumBytes
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The album of one household: its pages, paging state and the URLs and bytes behind each item. */
class AlbumViewModel(
    val api: PhotosApi,
    private val host: AlbumHost,
    val bytes: AlbumBytes?,
    private val scope: CoroutineScope,
    val home: Household? = null,
) {
    private val _phase = MutableStateFlow<AlbumPhase>(AlbumPhase.Loading)
    val phase: StateFlow<AlbumPhase> = _phase.asStateFlow()

    private val _items = MutableStateFlow<List<AlbumItem>>(emptyList())
    val items: StateFlow<List<AlbumItem>> = _items.asStateFlow()

    /** Whether a further page is being paged in right now. */
    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    /** Set when the next page could not be loaded, and cleared the moment one
     *  comes. */
    private val _moreFailed = MutableStateFlow(false)
    val moreFailed: StateFlow<Boolean> = _moreFailed.asStateFlow()

    /** Whether the album has been walked to its end. */
    private val _reachedEnd = MutableStateFlow(false)
    val reachedEnd: StateFlow<Boolean> = _reachedEnd.asStateFlow()

    /** The cursor for the next page, taken from the call that produced the
     *  page on screen. */
    private var cursor: String? = null

    /** Which home the sheet is currently rendering, for every check below. */
    var householdId: String? = null
        private set

    /** Group consecutive items that share a day into one section each. */
    fun sections(items: List<AlbumItem> = _items.value): List<AlbumSection> {
        val out = ArrayList<AlbumSection>()
        for (item in items) {
            val last = out.lastOrNull()
            if (last != null && last.day == item.day) {
                // Only adjacent items merge. Days A, A, B, A give three sections, not two.
                out[out.size - 1] = last.copy(items = last.items + item)
            } else {
                out.add(AlbumSection(item.day, listOf(item)))
            }
        }
        return out
    }

    /**
     * Load the first page of the current household's album. A response that
     * lands after the household changed is dropped.
     */
    suspend fun load() {
        // Register the household with the host before refreshing.
        home?.let { host.enter(it.id) }
        host.refresh()
        // An explicit home takes precedence over whatever the host reports as active.
        val hh = home?.id ?: host.activeHousehold()
        if (hh == null) {
            householdId = null
            _items.value = emptyList()
            _phase.value = AlbumPhase.NoHome
            return
        }
        // A different home is now showing: what it holds starts empty.
        if (householdId != hh) {
            _items.value = emptyList()
            _phase.value = AlbumPhase.Loading
        }
        householdId = hh
        if (!host.mayRead()) {
            _phase.value = AlbumPhase.Refused
            return
        }

        // A reload over items already shown keeps them visible instead of switching back to
        // Loading.
        if (_items.value.isEmpty()) _phase.value = AlbumPhase.Loading
        try {
            // Ask for the first page.
            val page = api.album(hh)
            // The household may have changed while the request was out, so a page for the old one
            // is dropped rather than shown under the new one.
            if (householdId != hh) return
            _items.value = page.items
            cursor = page.nextCursor
            _reachedEnd.value = page.nextCursor == null
            _moreFailed.value = false
            _phase.value = if (page.items.isEmpty()) AlbumPhase.Empty else AlbumPhase.Populated
            fillIn(page.items)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so that the general Exception branch below does not swallow
            // it.
            throw e
        } catch (e: ApiError) {
            when {
                // A 403 means refused even when items are already on screen.
                e.status == 403 -> _phase.value = AlbumPhase.Refused
                // Only shown when there was nothing already on screen: a failed
                // re-load over a populated view must not replace it.
                _items.value.isEmpty() -> _phase.value = AlbumPhase.Error(
                    photoErrorMessage(
                        e,
                        "The album did not load. Nothing in it has changed.",
                    ),
                )
            }
        } catch (e: Exception) {
            if (_items.value.isEmpty()) _phase.value = AlbumPhase.Error(
                photoErrorMessage(e, "The album did not load. Nothing in it has changed."),
            )
        }
    }

    /** Page in the next stretch of the album, appending it to what is already on
     *  screen. Items already present are skipped; a failure sets [moreFailed]. */
    suspend fun loadMore() {
        val hh = householdId ?: return
        // With no cursor there is no next page to ask for. This returns before the loading flag is
        // set.
        val cursor = cursor ?: return
        // Only one page is fetched at a time, and only from a populated view. The end and failure
        // flags keep a retry from firing while a load is running.
        if (_loadingMore.value || _reachedEnd.value || _phase.value != AlbumPhase.Populated) return
        _loadingMore.value = true
        try {
            val page = api.album(hh, cursor)
            // The household may have changed during the request; the finally block still clears
            // the loading flag.
            if (householdId != hh) return
            // Pages can overlap, so anything already on screen is matched by id and left out. The
            // whole page still goes to fillIn, which looks each item up by id.
            val seen = _items.value.map { it.id }.toSet()
            val added = page.items.filter { it.id !in seen }
            _items.value = _items.value + added
            this.cursor = page.nextCursor
            _reachedEnd.value = page.nextCursor == null
            _moreFailed.value = false

            fillIn(page.items)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            _moreFailed.value = true
        } finally {
            // Cleared on every exit, including the stale-household return and cancellation.
            _loadingMore.value = false
        }
    }

    /** True when reaching this cell should page in the next stretch: more remains,
     *  nothing is loading, and the cell is one of the last dozen on screen. */
    fun shouldLoadMore(after: AlbumItem?): Boolean {
        if (_reachedEnd.value || _loadingMore.value) return false
        val idx = _items.value.indexOfLast { it.id == after?.id }
        // The last 12 cells trigger a load. With 50 items, indexes 38 to 49 qualify; an id not in
        // the list gives -1 and never qualifies.
        return idx >= 0 && idx >= _items.value.size - 12
    }

    /** Up to [count] items following [of] in the list; empty when [of] is not
     *  in it. */
    fun neighbours(of: AlbumItem, count: Int = 18): List<AlbumItem> {
        val all = _items.value
        val idx = all.indexOfFirst { it.id == of.id }
        // With 20 items, idx 5 and count 18, this yields indexes 6 to 19, so 14 items. The last
        // item yields an empty list.
        return if (idx < 0) emptyList() else all.subList(idx + 1, minOf(all.size, idx + 1 + count))
    }

    /** Mint a fresh browse-copy URL for the item. Null when no household is
     *  showing, the item has no browse copy, or the mint fails. */
    suspend fun freshThumbUrl(item: AlbumItem): String? {
        val hh = householdId ?: return null
        if (!item.hasBrowseCopy) return null
        return try {
            api.mintUrl(hh, item.id, "browse").url
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /** Mint a URL for the original. Null when no household is showing or the
     *  mint fails. */
    suspend fun originalUrl(item: AlbumItem): String? {
        val hh = householdId ?: return null
        return try {
            api.mintUrl(hh, item.id, "original").url
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /** The browse copy as bytes, read through the byte store, which may mint a
     *  fresh URL. Null when no household is showing or there is no store. */
    suspend fun browseBytes(item: AlbumItem): ByteArray? {
        val hh = householdId ?: return null
        val disk = bytes ?: return null
        // The listed thumb URL is offered only when a browse copy exists; the lambda mints a fresh
        // one on demand.
        return disk.browseBytes(
            hh,
            item.contentHash,
            if (item.hasBrowseCopy) item.thumbUrl else null,
            { freshThumbUrl(item) },
        )
    }

    /** Have the host send the browse copies this page is missing, store the
     *  ones that come back and mark those rows ready. */
    private fun fillIn(page: List<AlbumItem>) {
        // Taken from the page passed in, before launching, so later changes to the list do not
        // alter which items are requested.
        val needs = page.filter { !it.hasBrowseCopy }
        val hh = householdId ?: return
        if (needs.isEmpty()) return
        scope.launch {
            val done = try {
                host.sendLateBrowseCopies(needs)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed send counts as nothing sent, and rows keep their current status.
                emptyList()
            }
            // The household changed while this ran.
            if (householdId != hh || done.isEmpty()) return@launch

            for ((serverId, variant) in done) {
                // Items no longer on screen are skipped.
                val item = _items.value.firstOrNull { it.id == serverId } ?: continue
                bytes?.store(variant, hh, item.contentHash)
            }

            // Only ids the host reported as sent are marked ready, even when there is no byte
            // store to keep them.
            val doneIds = done.map { it.first }.toSet()
            _items.value = _items.value.map {
                if (it.id in doneIds) it.copy(derivativeState = "ready") else it
            }
        }
    }

    companion object {
        /** The day a group's heading speaks, with the year only when it is not
         *  this one. An unparseable day is returned as it is. */
        fun dayTitle(day: String, today: LocalDate = LocalDate.now()): String {
            val date = try {
                LocalDate.parse(day)
            } catch (e: Exception) {
                return day
            }
            // Only the year of today is compared. Names follow the default locale.
            val pattern = if (date.year == today.year) "EEEE, MMMM d" else "EEEE, MMMM d, yyyy"
            return date.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
        }

        fun duration(ms: Long?): String {
            // 61,500 ms gives 61 s, shown as "1:01". Null and negative values give "0:00". Minutes
            // are not capped: 3,725,000 ms gives "62:05".
            val total = maxOf(0L, (ms ?: 0L) / 1000)
            return "%d:%02d".format(total / 60, total % 60)
        }

        /** Who backed this item up, as a line of copy. */
        fun backedUpBy(item: AlbumItem): String {
            val by = item.backedUpBy ?: return "Who backed this up was not recorded"
            // A blank name counts as no name.
            val name = by.name?.takeIf { it.isNotBlank() }
            return if (name != null) "Backed up by $name" else "Backed up by someone in this home"
        }

        /** A generic description of the device by its platform; null when the
         *  platform is unknown. */
        fun deviceName(device: AlbumDevice?): String? = when (device?.platform?.lowercase()) {
            "ios" -> "an iPhone"
            "android" -> "an Android phone"
            // Reached for a null device or a null platform. Matching is case-insensitive, so "iOS"
            // maps to an iPhone.
            null -> null
            else -> "another device"
        }

    }
}
