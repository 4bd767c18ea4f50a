/*
 * Shows a household's standing on terms through a view model built from the API and the household
 * store, whose state, open document, opened version ids and failure message are collected as
 * Compose state. When a document is open it replaces the whole screen; otherwise Standing picks
 * between a spinner, an error with retry, or the outstanding and agreed sections. Card taps go
 * straight to the view model's onRead, while accepting and reloading are launched on a coroutine
 * scope tied to the composition. The agree button depends on mayAccept, given the state and the
 * opened ids, unless a save is already under way.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.zalvazo.components.CheckIcon
import com.zalvazo.components.ChipTone
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.StateChip
import com.zalvazo.net.AcceptedVersion
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.TermsApi
import com.zalvazo.net.TermsDocument
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * The household's standing on terms and privacy: anything outstanding to read and agree to,
 * and what has been agreed so far, per version.
 *
 * An opened document is shown full-screen in [TermsDocumentScreen]; going back returns here.
 */
@Composable
fun TermsStandingScreen(api: TermsApi, store: ActiveHouseholdStore) {
    // Keyed on api and store, so recompositions reuse one view model and its flows, and a new one
    // is built only when either argument changes.
    val viewModel = remember(api, store) { TermsStandingViewModel(api, store) }
    // Each read takes the flow's current value, and any later emission recomposes this function
    // with the new value.
    val state = viewModel.state.collectAsState().value
    val reading = viewModel.reading.collectAsState().value
    val readIds = viewModel.opened.collectAsState().value
    val error = viewModel.failure.collectAsState().value
    // Coroutines launched here are cancelled when the screen leaves composition, so an accept or
    // reload in flight does not outlive it.
    val scope = rememberCoroutineScope()

    // Loads the standing when the screen enters composition.
    LaunchedEffect(viewModel) { viewModel.load() }

    // Reading is a small stack: while a version is open, hardware back closes the read, not
    // the screen beneath it.
    BackHandler(enabled = reading != null) { viewModel.onRead(null) }

    // The early return skips the standing UI entirely while a document is open. The LaunchedEffect
    // above stays in composition, so closing the document does not reload.
    reading?.let { document ->
        TermsDocumentScreen(document, "Back to terms and privacy") { viewModel.onRead(null) }
        return
    }

    ScreenView {
        val t = LocalTheme.current
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
            Text("Terms and privacy", style = typeStyle(TypeStep.DISPLAY), color = t.text)
            Text(
                "What you agreed to, and anything new to read.",
                style = typeStyle(TypeStep.BODY_SM),
                color = t.text3,
            )
        }

        // Accept and load run inside launch, so a slow request never blocks the click handler;
        // onRead is called directly.
        Standing(
            state = state,
            readIds = readIds,
            error = error,
            onRead = { viewModel.onRead(it) },
            onAccept = { scope.launch { viewModel.accept() } },
            onRetry = { scope.launch { viewModel.load() } },
        )
    }
}

@Composable
private fun Standing(
    state: TermsStandingState,
    readIds: Set<String>,
    error: String?,
    onRead: (TermsDocument) -> Unit,
    onAccept: () -> Unit,
    onRetry: () -> Unit,
) {
    val t = LocalTheme.current
    // Loading is matched by equality and Error by type. Every other state, including Accepting,
    // Accepted and UpToDate, falls through to the two sections.
    when {
        state == TermsStandingState.Loading ->
            CircularProgressIndicator(color = t.accent)
        state is TermsStandingState.Error -> {
            NotePanel("Could not load your agreements.", state.message)
            // Retry is offered only in the error branch, and it reruns the same load that runs on
            // entry.
            LinkText("Try again", onClick = onRetry)
        }
        else -> {
            OutstandingSection(
                state = state,
                readIds = readIds,
                error = error,
                onRead = onRead,
                onAccept = onAccept,
            )
            AgreedSection(state.agreed)
        }
    }
}

@Composable
private fun OutstandingSection(
    state: TermsStandingState,
    readIds: Set<String>,
    error: String?,
    onRead: (TermsDocument) -> Unit,
    onAccept: () -> Unit,
) {
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
        SectionLabel("To read")
        // A null, empty or whitespace-only notice shows nothing.
        state.notice?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                style = typeStyle(TypeStep.BODY_SM),
                color = t.text2,
            )
        }
        // Accepted and UpToDate replace the card list and button with a single line; all other
        // states list the outstanding documents.
        when (state) {
            is TermsStandingState.Accepted ->
                Text(
                    "Saved. Thank you for reading.",
                    style = typeStyle(TypeStep.BODY_SM),
                    color = t.text2,
                )
            is TermsStandingState.UpToDate ->
                Text(
                    "There is nothing new to read.",
                    style = typeStyle(TypeStep.BODY_SM),
                    color = t.text3,
                )
            else -> {
                // A card shows its tick when its versionId is in readIds, so the tick follows the
                // version rather than the title.
                state.outstanding.forEach { document ->
                    DocumentCard(document, document.versionId in readIds) { onRead(document) }
                }
                // A null error becomes an empty list, which ErrorSummary receives instead of null.
                ErrorSummary(listOfNotNull(error))
                val accepting = state is TermsStandingState.Accepting
                // While Accepting, the button stays visible even if mayAccept would say no, and
                // shows "Saving…". In any other state with mayAccept false, no button is composed.
                if (accepting || mayAccept(state, readIds)) {
                    PrimaryButton(
                        if (accepting) "Saving…" else "I agree to these",
                        accepting,
                        onClick = onAccept,
                    )
                }
            }
        }
    }
}

@Composable
private fun DocumentCard(document: TermsDocument, read: Boolean, onRead: () -> Unit) {
    val t = LocalTheme.current
    val uriHandler = LocalUriHandler.current
    // canonicalLink may yield null, and then the hosted-copy link below is left out.
    val canonical = canonicalLink(document.sourceUrl)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .padding(t.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s2.dp),
    ) {
        Text(document.title, style = typeStyle(TypeStep.BODY), color = t.text)
        // The placeholder is filled by text replacement, so version 3 renders as "Version 3".
        Text(
            "Version {version}".replace("{version}", document.version.toString()),
            style = typeStyle(TypeStep.CAPTION),
            color = t.text3,
        )
        // The chip row is composed only when at least one chip applies, so no empty row takes up
        // spacing. A draft that is not yet reviewed shows both chips.
        if (document.placeholder || !document.lawyerReviewed) {
            Row(horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp), verticalAlignment = Alignment.Top) {
                if (document.placeholder) StateChip("Draft", ChipTone.WAITING)
                if (!document.lawyerReviewed) StateChip("Not yet reviewed", ChipTone.WAITING)
            }
        }
        // The explanatory sentence is shown for drafts only, not for documents that are merely
        // unreviewed.
        if (document.placeholder)
            Text(
                "This is a draft. It is published so you can read it, and it binds nobody.",
                style = typeStyle(TypeStep.BODY_SM),
                color = t.text2,
            )

        Row(
            horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the link take the free width, which pushes the check icon to the
            // row's end.
            LinkText("Read it", modifier = Modifier.weight(1f), onClick = onRead)
            if (read) CheckIcon()
        }
        // Read in the app first; the hosted copy is the same text, there when wanted.
        canonical?.let { linkUrl ->
            LinkText("Read the published version on termshost.example") {
                // openUri hands the address to the platform's URI handler rather than opening it
                // inside the app.
                uriHandler.openUri(linkUrl)
            }
        }
    }
}

/** What the household has agreed to so far, one row per version. */
@Composable
private fun AgreedSection(agreed: List<AcceptedVersion>) {
    // An empty history composes nothing, not even the section heading.
    if (agreed.isEmpty()) return
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
        SectionLabel("What you have agreed to")
        agreed.forEach { accepted ->
            AgreedRow(accepted)
        }
    }
}

/** One agreed version, with when it was agreed if that date renders. */
@Composable
private fun AgreedRow(accepted: AcceptedVersion) {
    val t = LocalTheme.current
    val verified = renderVerifiedAt(accepted.acceptedAt)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        Text(accepted.title, style = typeStyle(TypeStep.BODY), color = t.text)
        Text(
            "Version {version}".replace("{version}", accepted.version.toString()),
            style = typeStyle(TypeStep.CAPTION),
            color = t.text3,
        )
        // An empty string from renderVerifiedAt drops the "Agreed" line, and the row still shows
        // its title and version.
        if (verified.isNotEmpty()) {
            Text("Agreed {date}".replace("{date}", verified), style = typeStyle(TypeStep.CAPTION), color = t.text3)
        }
    }
}

/** An inline text link sized to tap. */
@Composable
private fun LinkText(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val t = LocalTheme.current
    // sizeIn sets the theme's minimum tap height, and wrapContentHeight centres the text within
    // it. Because clickable comes after sizing, the whole enlarged area responds to taps.
    Text(
        text,
        modifier = modifier
            .sizeIn(minHeight = t.hitMin.dp)
            .wrapContentHeight()
            .clickable(onClick = onClick),
        style = typeStyle(TypeStep.LABEL),
        color = t.accentText,
    )
}
