/*
 * Shows a household's alerts with polling, offset paging and a mark-all-read action, keeping all
 * screen state in Compose MutableState holders that the private suspend helpers read and write
 * directly. The lifecycle-bound effect and the Refresh and Load more buttons all go through load,
 * which uses the busy flag so only one fetch runs at a time. Mark all as read updates the page
 * optimistically, then calls the API and restores the earlier page if that fails. Opening an alert
 * replaces the whole screen with the detail view and pauses polling until the detail is closed.
 */
package com.zalvazo.screens

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.AlertsPage
import com.zalvazo.net.ChatApi
import com.zalvazo.net.HouseholdAlert
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Household alerts, paginated, grouped into unread and earlier ones. Tapping a card opens
 * the detail screen.
 */
@Composable
fun AlertsScreen(api: AlertsApi, householdId: String, onBack: () -> Unit) {
    val c = LocalTheme.current
    // Page and status are keyed on householdId, so switching household clears them; the other
    // flags are not keyed and carry over.
    val page = remember(householdId) { mutableStateOf<AlertsPage?>(null) }
    val status = remember(householdId) { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(false) }
    val opened = remember { mutableStateOf<HouseholdAlert?>(null) }
    val markingAll = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // While started and no alert is open, reload every 30 seconds as long as at most 50 alerts are loaded.
    LaunchedEffect(householdId, lifecycle, opened.value) {
        if (opened.value == null) lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                // A plain reload asks for offset 0 and replaces the list, so once Load more has
                // pushed the count past 50, polling is skipped to keep the extra items.
                if ((page.value?.items?.size ?: 0) <= 50) {
                    load(api, householdId, busy, page, hasMore, status)
                }
                delay(30_000)
            }
        }
    }

    val currentAlert = opened.value
    if (currentAlert != null) {
        AlertDetailScreen(api, householdId, currentAlert) { opened.value = null }
        // Returning early keeps the list off screen while the detail is shown.
        return
    }

    ScreenView {
        QuietButton("Back", onClick = onBack)
        SectionLabel("Alerts")
        page.value?.let { current ->
            Text("{count} unread".replace("{count}", current.unreadCount.toString()), color = c.text2, style = typeStyle(TypeStep.BODY_SM))
            if (current.unreadCount > 0)
                QuietButton("Mark all as read", enabled = !markingAll.value, onClick = {
                    scope.launch { markAllRead(api, householdId, page, markingAll, status) }
                })
            if (current.items.isEmpty()) EmptyState("Alerts", "You’re all caught up.")
            val (unread, earlier) = splitAlerts(current.items)
            if (unread.isNotEmpty()) {
                SectionLabel("Unread")
                unread.forEach { a -> AlertCard(a) { opened.value = a } }
            }
            if (earlier.isNotEmpty()) {
                SectionLabel("Earlier")
                earlier.forEach { a -> AlertCard(a) { opened.value = a } }
            }
            if (hasMore.value)
                QuietButton("Load more", enabled = !busy.value, onClick = {
                    scope.launch { load(api, householdId, busy, page, hasMore, status, more = true) }
                })
        }
        if (busy.value) CircularProgressIndicator(color = c.accent)
        if (status.value.isNotEmpty()) Text(status.value)
        QuietButton("Refresh", enabled = !busy.value, onClick = {
            scope.launch { load(api, householdId, busy, page, hasMore, status) }
        })
    }
}

private suspend fun load(
    api: AlertsApi, householdId: String,
    busy: MutableState<Boolean>, page: MutableState<AlertsPage?>,
    hasMore: MutableState<Boolean>, status: MutableState<String>,
    more: Boolean = false,
) {
    // Acts as a lock: a fetch started while another is running is dropped rather than queued.
    if (busy.value) return
    busy.value = true
    try {
        // Example: with 50 items loaded, Load more asks for offset 50 and appends the reply,
        // giving 100 items; a plain load asks for offset 0 and discards what was held.
        val offset = if (more) page.value?.items?.size ?: 0 else 0
        val next = api.page(householdId, offset)
        val items = (if (more) page.value?.items.orEmpty() else emptyList()) + next.items
        page.value = next.copy(items = items)
        // A short reply means the end was reached; a full reply of 50 keeps Load more visible,
        // even if the next page turns out empty.
        hasMore.value = next.items.size == 50
        status.value = ""
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        status.value = "Could not load alerts. Try again."
    } finally { busy.value = false }
}

private suspend fun markAllRead(
    api: AlertsApi, householdId: String,
    page: MutableState<AlertsPage?>, markingAll: MutableState<Boolean>,
    status: MutableState<String>,
) {
    val current = page.value ?: return
    if (current.unreadCount <= 0 || markingAll.value) return
    markingAll.value = true
    try {
        // The page is updated before the request so the counts drop at once; current keeps the old
        // page for rollback.
        page.value = markedAllRead(current)
        api.markAllRead(householdId)
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        if (ChatApi.routeIsMissing(e)) {
            // Without the bulk route, mark each unread alert one by one.
            try {
                // Requests go out one after another; if one fails, those already sent stay applied
                // on the server while the local page reverts to current.
                unreadAlertIds(current).forEach { id -> api.mark(householdId, id, false) }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                page.value = current
                status.value = "Could not load alerts. Try again."
            }
        } else {
            page.value = current
            status.value = "Could not load alerts. Try again."
        }
    } finally {
        markingAll.value = false
    }
}

/** Absolute local date-time label for an ISO timestamp; falls back to the raw string. */
fun alertWhen(iso: String): String = try {
    // Any parse failure, including a timestamp without an offset, falls through to the catch and
    // the raw string is shown.
    java.time.OffsetDateTime.parse(iso).toInstant()
        .atZone(java.time.ZoneId.systemDefault())
        .format(
            java.time.format.DateTimeFormatter.ofLocalizedDateTime(
                java.time.format.FormatStyle.MEDIUM, java.time.format.FormatStyle.SHORT,
            ),
        )
} catch (_: Throwable) { iso }

/** IDs of the page's alerts that have no read timestamp. */
fun unreadAlertIds(page: AlertsPage): List<String> =
    page.items.filter { it.readAt == null }.map { it.id }

/** Optimistic local copy of the page with every unread alert stamped as read now (UTC). */
fun markedAllRead(page: AlertsPage): AlertsPage {
    // All stamped alerts share this one timestamp, and unreadCount is set to 0 whatever the items
    // held.
    val now = java.time.OffsetDateTime.now(java.time.ZoneId.of("UTC")).toString()
    return page.copy(items = page.items.map { alert ->
        if (alert.readAt == null) alert.copy(readAt = now) else alert
    }, unreadCount = 0)
}
