package com.zalvazo.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.Money
import com.zalvazo.net.PhotosApi
import com.zalvazo.net.Receipt
import com.zalvazo.net.ReceiptItem
import com.zalvazo.net.ReceiptsApi
import com.zalvazo.photos.TileDecoder
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * One receipt: its text, and the photograph it was read from.
 *
 * The receipt loads first; the photograph is fetched in behind it, so the
 * text is on screen while the picture is still missing.
 */
@Composable
fun ReceiptDetailScreen(
    household: Household,
    receiptId: String,
    api: ReceiptsApi,
    store: ActiveHouseholdStore,
) {
    // Every input is part of the model's identity: a different receipt is a
    // different screen, and reusing the old model would show its state for
    // one frame.
    val model = remember(household, receiptId, api, store) { ReceiptDetailViewModel(household, receiptId, api, store) }
    val state by model.state.collectAsState()
    val c = LocalTheme.current

    LaunchedEffect(model) { model.load() }

    ScreenView {
        when (val s = state) {
            ReceiptDetailState.Loading -> CircularProgressIndicator(color = c.accent)
            is ReceiptDetailState.Error -> EmptyState(
                title = "That did not load.",
                body = s.message,
            )
            is ReceiptDetailState.Populated -> {
                ReceiptBody(s.receipt)
                // Remembered per api so recomposition hands ReceiptPhoto the same PhotosApi. A new
                // instance each time would change its model key and start the photo fetch over.
                val photosApi = remember(api) { PhotosApi(api.client) }
                ReceiptPhoto(
                    householdId = household.id,
                    assetId = s.receipt.assetId,
                    api = photosApi,
                )
            }
        }
    }
}

/** The whole receipt in words. Everything here arrived on the first load. */
@Composable
private fun ReceiptBody(receipt: Receipt) {
    val c = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(c.space.s1.dp)) {
        Text(
            text = ReceiptsViewModel.titleOf(receipt),
            style = typeStyle(TypeStep.DISPLAY),
            color = c.text,
        )
        // With no readable date the line is left out entirely.
        receiptDate(receipt.purchasedAt)?.let { d ->
            Text(text = d, style = typeStyle(TypeStep.BODY_SM), color = c.text3)
        }
    }
    // Text returns Unit, which is never null, so the placeholder below appears only when
    // Money.text itself gives null.
    Money.text(receipt.totalCents, receipt.currency)?.let { total ->
        Text(text = total, style = typeStyle(TypeStep.DISPLAY), color = c.text)
    } ?: Text(
        text = "No total written down",
        style = typeStyle(TypeStep.BODY_SM),
        color = c.text3,
    )
    // A blank note is treated as no note, so no empty line is drawn.
    receipt.note?.takeIf { it.isNotBlank() }?.let { n ->
        Text(text = n, style = typeStyle(TypeStep.BODY_SM), color = c.text2)
    }

    SectionLabel("What was on it")
    val items = receipt.items
    // A null list and an empty list both show the same placeholder.
    if (items.isNullOrEmpty()) {
        Text(
            text = "No lines were written down.",
            style = typeStyle(TypeStep.BODY_SM),
            color = c.text3,
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
            // Every line is priced in the receipt's currency; items carry none of their own.
            for (item in items) ReceiptItemRow(item, receipt.currency)
        }
    }
}

@Composable
private fun ReceiptItemRow(item: ReceiptItem, currency: String) {
    val c = LocalTheme.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The description takes all the width left over, so a long description wraps and the price
        // keeps its natural width at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.description,
                style = typeStyle(TypeStep.BODY),
                color = c.text,
            )
            // A blank quantity is dropped the same way as a missing one.
            item.quantity?.takeIf { it.isNotBlank() }?.let { q ->
                Text(text = q, style = typeStyle(TypeStep.CAPTION), color = c.text3)
            }
        }
        // A line without an amount keeps its description and shows no price.
        Money.text(item.amountCents, currency)?.let { price ->
            Text(
                text = price,
                style = typeStyle(TypeStep.BODY_SM),
                color = c.text2,
            )
        }
    }
}

/** The photograph, fetched in behind the words. Its absence is not an error. */
@Composable
private fun ReceiptPhoto(householdId: String, assetId: String?, api: PhotosApi) {
    val c = LocalTheme.current
    // Any change to these three inputs discards the old photo state, so a stale picture never sits
    // under a different receipt.
    val model = remember(householdId, assetId, api) { ReceiptPhotoViewModel(api, householdId, assetId) }
    val state by model.state.collectAsState()

    // Keyed on the model, so the fetch runs once per model instance: a new asset, household or api
    // starts a new one, and recompositions do not.
    LaunchedEffect(model) { model.load() }

    when (val s = state) {
        ReceiptPhotoState.Absent -> Unit // a receipt need not have a photograph
        ReceiptPhotoState.Loading -> CircularProgressIndicator(color = c.accent)
        // You can see the receipt but not its photograph, so its absence is
        // the state and the receipt carries on beside it.
        ReceiptPhotoState.Refused -> Text(
            text = "Your seat can see receipts but not photographs, so this one's picture is not shown.",
            style = typeStyle(TypeStep.BODY_SM),
            color = c.text3,
        )
        ReceiptPhotoState.Error -> Text(
            text = "The photograph could not be loaded. The receipt below is complete without it.",
            style = typeStyle(TypeStep.BODY_SM),
            color = c.text3,
        )
        is ReceiptPhotoState.Shown -> {
            // Decoded once a new photograph arrives, not on every
            // recomposition.
            val image = remember(s) { TileDecoder.decode(s.bytes, 1024)?.asImageBitmap() }
            // A null bitmap means the bytes did not decode. That gets the same message as a failed
            // fetch rather than an error screen.
            if (image != null) {
                Image(
                    bitmap = image,
                    contentDescription = "The photograph this receipt was read from",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(c.radius.inner.dp)),
                    contentScale = ContentScale.FillWidth,
                )
            } else {
                // An undecodable photograph is not fatal: the receipt
                // carries the screen on its own.
                Text(
                    text = "The photograph could not be loaded. The receipt below is complete without it.",
                    style = typeStyle(TypeStep.BODY_SM),
                    color = c.text3,
                )
            }
        }
    }
}
