/*
 * Shows a household's receipts by building a view model for the given household, api and store,
 * collecting its state and starting its load from a LaunchedEffect. Each state gets its own view:
 * a spinner, an empty prompt, a note that the server lacks the route, an error message, or a list.
 * The list has an optional summary line above one clickable row per receipt. Each row shows a
 * title, an optional local date and an optional formatted total, and passes its receipt to onOpen
 * when tapped.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.Money
import com.zalvazo.net.Receipt
import com.zalvazo.net.ReceiptsApi
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Receipts — a summary line first when there is one, then the list; each row is
 * clickable. See [ReceiptsViewModel].
 */
@Composable
fun ReceiptsScreen(
    household: Household,
    api: ReceiptsApi,
    store: ActiveHouseholdStore,
    onOpen: (Receipt) -> Unit,
) {
    // The model survives recomposition, but a new household, api or store instance replaces it
    // with a fresh one.
    val model = remember(household, api, store) { ReceiptsViewModel(household, api, store) }
    // Every state the model emits triggers a recomposition that reads the new value through this
    // delegate.
    val state by model.state.collectAsState()
    val colors = localTheme.current

    // Keyed on the model, so switching household cancels any load in flight and starts a new
    // one, and a rebuilt model is loaded too.
    LaunchedEffect(model) { model.load() }

    ScreenView {
        Text("Receipts", style = typeStyle(TypeStep.DISPLAY), color = colors.text)

        // Binding to s is needed because a delegated property cannot be smart cast, and the Error
        // and Populated branches read fields from it.
        when (val s = state) {
            ReceiptsState.Loading -> {
                CircularProgressIndicator(color = colors.accent)
            }
            ReceiptsState.Empty -> {
                EmptyState(
                    title = "Nothing written down yet",
                    body = "A receipt can be a photograph, a total, or just the shop's name. None of it is required.",
                )
            }
            ReceiptsState.Unavailable -> {
                NotePanel(
                    title = "Receipts are not on this server",
                    body = "The server has no route for receipts yet.",
                )
            }
            is ReceiptsState.Error -> EmptyState(title = "That did not load.", body = s.message)
            is ReceiptsState.Populated -> {
                // The summary line appears only when summaryLine returns non-null, and it gets a
                // currency derived from the receipts being shown.
                ReceiptsViewModel.summaryLine(s.summary, ReceiptsViewModel.summaryCurrency(s.receipts))?.let {
                    Text(it, style = typeStyle(TypeStep.BODY_SM), color = colors.text3)
                }
                Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                    // Each lambda captures its own receipt, so a tap opens the row that was
                    // tapped.
                    s.receipts.forEach { receipt -> ReceiptRow(receipt, onClick = { onOpen(receipt) }) }
                }
            }
        }
    }
}

@Composable
private fun ReceiptRow(receipt: Receipt, onClick: () -> Unit) {
    val colors = localTheme.current
    // The row is at least the theme's hitMin tall. Because clickable comes before padding, the
    // padded edges respond to taps too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = colors.hitMin.dp)
            .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
            .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = colors.space.s3.dp, vertical = colors.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
    ) {
        // The weight gives the text column all leftover width, which pushes the amount and chevron
        // to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(ReceiptsViewModel.titleOf(receipt), style = typeStyle(TypeStep.BODY), color = colors.text)
            receiptDate(receipt.purchasedAt)?.let {
                Text(it, style = typeStyle(TypeStep.CAPTION), color = colors.text3)
            }
        }
        // No amount is drawn when Money.text returns null for this total and currency.
        Money.text(receipt.totalCents, receipt.currency)?.let {
            Text(
                it,
                style = typeStyle(TypeStep.BODY).copy(fontWeight = FontWeight.SemiBold),
                color = colors.text,
            )
        }
        ChevronIcon()
    }
}

/**
 * Parses an ISO offset date-time and keeps the calendar date in that timestamp's own offset,
 * without converting to the device zone. The date is then formatted in the medium style of the
 * default locale, so the text differs by locale.
 */
fun receiptDate(purchasedAt: String?): String? {
    if (purchasedAt.isNullOrBlank()) return null
    return try {
        OffsetDateTime.parse(purchasedAt).toLocalDate()
            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    } catch (e: Exception) {
        // Any failure, such as a string without an offset that OffsetDateTime.parse rejects, makes
        // the row leave out its date line.
        null
    }
}
