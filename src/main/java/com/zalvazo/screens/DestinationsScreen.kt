/*
 * Renders a screen showing where a household's photographs and questions are sent, and whether
 * each goes to the operator's service or to one the household owns. A view model built from the
 * household, api and store publishes a state flow. The screen collects it and shows one of four
 * branches: a spinner, an error, hidden rows, or two cards. On each card the chip colour, the
 * summary and the button label all come from the same DestinationState value. The two open
 * callbacks are passed to the cards unchanged, so the screen does no navigation of its own.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * Where this household's data goes.
 *
 * Two destinations, shown together: copies of photographs go to storage, and
 * questions go to a model.
 *
 * The card says which arrangement is in force. It never says which bucket or
 * which endpoint.
 */
@Composable
fun DestinationsScreen(
    household: Household,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    assistantName: String?,
    onOpenStorage: () -> Unit,
    onOpenModel: () -> Unit,
) {
    // The view model is remembered against household, api and store, so a change to any of them
    // builds a new one, and the launched load below runs again for it.
    val viewModel = remember(household, api, store) { DestinationsViewModel(household, api, store) }
    // Each new value from the view model's state flow recomposes the screen.
    val state by viewModel.state.collectAsState()

    // Keyed on the view model, so load runs once for each view model built above, not again on
    // each recomposition.
    LaunchedEffect(viewModel) { viewModel.load() }

    ScreenView {
        // The theme carries the palette, spacing steps, corner radii and the minimum hit size used
        // throughout this file.
        val colors = LocalTheme.current

        Text("Where your data goes", color = colors.text, style = typeStyle(TypeStep.DISPLAY))
        // The text holds an {assistant} placeholder and is passed to AssistantCopy.render with
        // assistantName, which may be null.
        Text(
            AssistantCopy.render(
                "Two things leave this house: copies of your photographs, and " +
                    "the questions you ask {assistant}. Each can go somewhere " +
                    "you own.",
                assistantName,
            ),
            color = colors.text3,
            style = typeStyle(TypeStep.BODY_SM),
        )

        // Binding the state to a local lets the Error and Populated branches smart-cast and read
        // message, storage and model, which a delegated property does not allow.
        when (val current = state) {
            DestinationsState.Loading ->
                CircularProgressIndicator(color = colors.accent)

            is DestinationsState.Error -> EmptyState("That did not load.", current.message)

            // The hidden branch shows titles only, with no card and no clickable row, so neither
            // onOpenStorage nor onOpenModel can be reached from it.
            DestinationsState.Hidden -> Column(
                verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                NotePanel(
                    "Whoever manages this household manages both.",
                    "You can see which arrangement this household is on. The " +
                        "endpoints, bucket names and keys behind it are not shown " +
                        "to your seat.",
                )
                HiddenRow("Photos and files")
                HiddenRow(AssistantCopy.render("Questions to {assistant}", assistantName))
            }

            is DestinationsState.Populated -> Column(
                verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The button label checks only for OWN, so OPERATOR and UNVERIFIED both read "Use
                // storage you own". The chip and summary still tell those two apart.
                DestinationCard(
                    title = "Photos and files",
                    state = current.storage,
                    summary = storageSummary(current.storage),
                    status = if (current.storage == DestinationState.OWN) "Your bucket" else "Use storage you own",
                    hint = "Cloudflare R2, Amazon S3, Backblaze B2, or MinIO on your own hardware.",
                    onClick = onOpenStorage,
                )

                // The rule is the same as for storage: only OWN gives "Your provider", and every
                // other state offers the provider screen.
                DestinationCard(
                    title = AssistantCopy.render("Questions to {assistant}", assistantName),
                    state = current.model,
                    summary = modelSummary(current.model),
                    status = if (current.model == DestinationState.OWN) "Your provider" else "Use a provider you run",
                    hint = "Any endpoint that speaks the OpenAI chat shape: a hosted provider, a proxy, or a box in this house.",
                    onClick = onOpenModel,
                )

                NotePanel(
                    "The Creator and Managers can change these.",
                    AssistantCopy.render(
                        "{assistant} cannot open either screen, and no tool " +
                            "takes an endpoint, a bucket name or a credential.",
                        assistantName,
                    ),
                )
            }
        }
    }
}

/**
 * Each state maps to fixed text. This when is an expression with no else branch, so a new
 * DestinationState value will not compile until it gets a text here and in modelSummary.
 */
private fun storageSummary(state: DestinationState): String = when (state) {
    DestinationState.OPERATOR ->
        "Storage Zalvazo runs. Every household starts on it."
    DestinationState.UNVERIFIED ->
        "A bucket of yours is stored and has not passed its check, so nothing has moved."
    DestinationState.OWN ->
        "A bucket this household owns, checked by writing a file and reading it back."
}

/**
 * For UNVERIFIED the text tells the reader that questions still go to Managed Model, so the stored
 * provider is not in use yet.
 */
private fun modelSummary(state: DestinationState): String = when (state) {
    DestinationState.OPERATOR ->
        "Managed Model. Zalvazo chooses the model, runs it, and may change it."
    DestinationState.UNVERIFIED ->
        "A provider you run. It is stored and has not answered a test " +
            "question, so questions still go to Managed Model."
    DestinationState.OWN ->
        "A provider you run, and it answered the last test question it was asked."
}

/**
 * A card with the destination's title and state chip, a summary, and a button
 * that opens the destination's screen.
 */
@Composable
private fun DestinationCard(
    title: String,
    state: DestinationState,
    summary: String,
    status: String,
    hint: String,
    onClick: () -> Unit,
) {
    val colors = LocalTheme.current

    // The colour marks the state: danger for UNVERIFIED, where something is stored but unchecked,
    // accent for OWN, and muted text for OPERATOR.
    val chipColor = when (state) {
        DestinationState.UNVERIFIED -> colors.danger
        DestinationState.OWN -> colors.accentText
        DestinationState.OPERATOR -> colors.text3
    }

    // Background and border come before padding in the chain, so the padding sits inside the drawn
    // rounded shape rather than around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.raised, RoundedCornerShape(colors.radius.card.dp))
            .border(1.dp, colors.line, RoundedCornerShape(colors.radius.card.dp))
            .padding(colors.space.s4.dp),
        verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The state chip sits beside the title.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title's weight takes the width the chip leaves. A long title wraps instead of
            // pushing the chip off the card.
            Text(
                title,
                color = colors.text,
                style = typeStyle(TypeStep.TITLE),
                modifier = Modifier.weight(1f),
            )
            // The chip's words come from the state itself, and its colour from the mapping above.
            Text(state.chip, color = chipColor, style = typeStyle(TypeStep.CAPTION))
        }

        Text(summary, color = colors.text2, style = typeStyle(TypeStep.BODY_SM))

        // The button is described by its own label, not the card's title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minWidth = colors.hitMin.dp, minHeight = colors.hitMin.dp)
                .background(colors.ground, RoundedCornerShape(colors.radius.inner.dp))
                .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = colors.space.s3.dp, vertical = colors.space.s2.dp)
                .semantics { contentDescription = status },
            horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column fills the width beside the chevron, so the label and hint wrap
            // before the chevron is squeezed.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The status text is this visible label and also the row's contentDescription. The
                // clickable sits before the padding, so the whole row down to the hitMin floor
                // responds to a tap.
                Text(status, color = colors.text, style = typeStyle(TypeStep.BODY))
                Text(hint, color = colors.text3, style = typeStyle(TypeStep.CAPTION))
            }
            // The chevron at the end is the only sign that the row opens another screen.
            ChevronIcon()
        }
    }
}

/**
 * A row with the same height floor and padding as a card's button, but with no border and no click
 * handler, so it cannot be opened.
 */
@Composable
private fun HiddenRow(title: String) {
    val colors = LocalTheme.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = colors.hitMin.dp)
            .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
            .padding(horizontal = colors.space.s3.dp, vertical = colors.space.s2.dp),
        horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title's weight pushes the "Hidden" label to the row's end.
        Text(title, color = colors.text, style = typeStyle(TypeStep.BODY), modifier = Modifier.weight(1f))
        Text("Hidden", color = colors.text3, style = typeStyle(TypeStep.CAPTION))
    }
}
