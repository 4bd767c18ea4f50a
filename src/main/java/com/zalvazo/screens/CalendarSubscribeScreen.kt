/*
 * Lets a household member create, view and deactivate calendar subscription links. A view model
 * built from the household and API exposes several state flows, and the screen collects each of
 * them. It starts one load, then draws a different layout for each subscription state. Creating
 * and deactivating are suspend calls launched on a composition-scoped coroutine scope, while
 * naming, cancelling, asking and keeping are plain callbacks into the model. Every state ends with
 * the same fixed explanatory panels. In the created state the full URL is on screen; the link list
 * itself shows only each link's label, dates and optional hint.
 */
package com.zalvazo.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.TextField
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.CalendarFeedLink
import com.zalvazo.net.CalendarFeedToken
import com.zalvazo.net.CalendarsApi
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Calendar subscription links.
 *
 * The URL is shown exactly once, at creation, because only a fingerprint of it
 * is kept. From then on the list identifies a link by when it was made and when
 * an app last read it, and by whom.
 */
@Composable
fun CalendarSubscribeScreen(
    household: AggregateHousehold,
    api: CalendarsApi,
    onBack: () -> Unit,
) {
    // Keyed on household and api, so switching either builds a fresh model and drops its state;
    // the LaunchedEffect below is keyed on the model, so that fresh model loads again.
    val model = remember(household, api) { CalendarSubscribeViewModel(household, api) }
    // Each flow is collected on its own, so a change to any one of them recomposes the screen.
    val state by model.state.collectAsState()
    val note by model.note.collectAsState()
    val working by model.isWorking.collectAsState()
    val label by model.draftLabel.collectAsState()
    val confirming by model.confirming.collectAsState()
    // A null limit means no cap is known, and the atLimit check below then stays false.
    val maximum by model.limit.collectAsState()
    // Bound to this composition, so a create or deactivate still running is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // System back leaves the screen in every state, including Naming and Created; it does not
    // cancel the draft or return to the list.
    BackHandler(onBack = onBack)
    // Keyed on the model, so the load runs when the screen enters composition or gets a new model,
    // and not again on recomposition.
    LaunchedEffect(model) { model.load() }

    ScreenView {
        val t = localTheme.current
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
            Text(
                "Subscribe from another app",
                color = t.text,
                style = typeStyle(TypeStep.DISPLAY),
            )
            Text(
                "${household.name}'s calendar, inside Apple Calendar, Google Calendar, " +
                    "Outlook or any app that takes a subscription link.",
                color = t.text2,
                style = typeStyle(TypeStep.BODY),
            )

            // Copying the delegated state into a local lets the data-carrying branches smart-cast
            // it and read tokens, link or message.
            when (val current = state) {
                CalendarSubscribeState.Loading ->
                    CircularProgressIndicator(color = t.accent)

                CalendarSubscribeState.Refused ->
                    NotePanel(
                        "Publishing this calendar is not yours to do here",
                        "Handing this household's calendar out belongs to whoever manages it. " +
                            "Seeing what is on it here is still yours.",
                    )

                CalendarSubscribeState.Unavailable ->
                    NotePanel(
                        "Subscription links are not on this server",
                        "This build can make them and the server it is pointed at has " +
                            "no route for them. Nothing is missing from the app.",
                    )

                is CalendarSubscribeState.Error ->
                    EmptyState("That did not load.", current.message)

                // Here the New link button ignores working, unlike the Linked branch.
                CalendarSubscribeState.None -> {
                    NotePanel(
                        "No subscription links",
                        "Nothing outside this household can read this calendar. Make one " +
                            "link for each app or person, so each can be stopped on its own.",
                    )
                    if (note.isNotEmpty()) Note(note)
                    PrimaryButton("New link", onClick = model::startNew)
                }

                is CalendarSubscribeState.Linked -> {
                    if (note.isNotEmpty()) Note(note)
                    // With a limit of 5 and 5 tokens this is true; with a null limit, let yields
                    // null and the comparison with true is false.
                    val atLimit = maximum?.let { current.tokens.count() >= it } == true
                    // Disabled at the limit and also while a request is in flight, so a second
                    // create cannot start on top of another call.
                    PrimaryButton(
                        "New link",
                        enabled = !atLimit && !working,
                        onClick = model::startNew,
                    )
                    if (atLimit) {
                        Text(
                            "This calendar has $maximum live links, the most it can hold. " +
                                "Deactivate one to make another.",
                            color = t.text3,
                            style = typeStyle(TypeStep.CAPTION),
                        )
                    }
                    // Confirming launches the suspend deactivate on the screen's scope; asking and
                    // keeping only move the model's confirming id.
                    LinkList(
                        tokens = current.tokens,
                        confirmingId = confirming,
                        working = working,
                        onAskDeactivate = model::askToDeactivate,
                        onKeep = model::keep,
                        onConfirmDeactivate = { id -> scope.launch { model.deactivate(id) } },
                    )
                }

                is CalendarSubscribeState.Naming -> {
                    // The form sits above the list, so existing links stay visible and can still
                    // be deactivated while a new one is being named.
                    NameForm(
                        label = label,
                        onChange = model::setDraftLabel,
                        working = working,
                        onMake = { scope.launch { model.create() } },
                        onCancel = model::cancelNew,
                    )
                    if (note.isNotEmpty()) Note(note)
                    LinkList(
                        tokens = current.tokens,
                        confirmingId = confirming,
                        working = working,
                        onAskDeactivate = model::askToDeactivate,
                        onKeep = model::keep,
                        onConfirmDeactivate = { id -> scope.launch { model.deactivate(id) } },
                    )
                }

                is CalendarSubscribeState.Created -> {
                    // The one screen here with a secret on it, shown above the
                    // note and the list of links.
                    Created(link = current.link, onDone = model::finishCreated)
                    if (note.isNotEmpty()) Note(note)
                    LinkList(
                        tokens = current.tokens,
                        confirmingId = confirming,
                        working = working,
                        onAskDeactivate = model::askToDeactivate,
                        onKeep = model::keep,
                        onConfirmDeactivate = { id -> scope.launch { model.deactivate(id) } },
                    )
                }
            }

            // Outside the when, so these panels appear under every state, including Loading and
            // Error.
            Sentences()
        }
    }
}

// --- The shapes of the panel --------------------------------------------------

@Composable
private fun NameForm(
    label: String,
    onChange: (String) -> Unit,
    working: Boolean,
    onMake: () -> Unit,
    onCancel: () -> Unit,
) {
    // The field is controlled: the text comes from the model's draft label and each edit goes back
    // through onChange.
    TextField(
        label = "What is this link for?",
        value = label,
        onValueChange = onChange,
        placeholder = "No name",
        hint = "Optional. A name like \"Work laptop\" helps you tell links apart later. " +
            "Only people who manage this calendar see it.",
    )
    PrimaryButton("Make the link", working, onClick = onMake)
    // Cancel is disabled while a request is in flight.
    QuietButton("Cancel", onClick = onCancel, enabled = !working)
}

/**
 * Shows a newly made link once, with ways to copy and share it. The list after
 * it does not include the URL.
 */
@Composable
private fun Created(link: CalendarFeedLink, onDone: () -> Unit) {
    // Read during composition because the share click runs later, outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    NotePanel(
        "You won't see this link again",
        "Only a fingerprint of it is kept. Copy it or share it now. If it is " +
            "lost, make a new link and deactivate this one.",
    )
    // The webcal form opens the calendar app directly; it is only shown when present.
    link.webcal?.let { webcal -> FeedLinkRow(label = "Opens the calendar app", value = webcal) }
    // The plain URL is always shown, whether or not a webcal form exists.
    FeedLinkRow(label = "Paste into any app", value = link.url)
    // Offers the link through the system share sheet.
    QuietButton("Share the link", onClick = {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    // The share sheet gets the plain URL as text, not the webcal form, and the
                    // chooser has no title.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, link.url)
                },
                null,
            ),
        )
    })
    // Done hands control back to the model; after that the URL is not shown again.
    PrimaryButton("Done", onClick = onDone)
}

/**
 * Every live link. There is no URL here to copy.
 */
@Composable
private fun LinkList(
    tokens: List<CalendarFeedToken>,
    confirmingId: String?,
    working: Boolean,
    onAskDeactivate: (String) -> Unit,
    onKeep: () -> Unit,
    onConfirmDeactivate: (String) -> Unit,
) {
    val t = localTheme.current
    SectionLabel("Links")
    // Said once for the whole list rather than on every card.
    Text(
        "Each link was shown once, when it was made. Here is what each one is " +
            "for, when it was made, and when an app last read it, to the hour.",
        color = t.text3,
        style = typeStyle(TypeStep.CAPTION),
    )
    // One row per token, in list order; a row is confirming only when its id equals confirmingId,
    // so a null id leaves every row in its plain state.
    tokens.forEach { token ->
        LinkRow(
            token = token,
            confirming = confirmingId == token.id,
            working = working,
            onAsk = { onAskDeactivate(token.id) },
            onKeep = onKeep,
            onConfirm = { onConfirmDeactivate(token.id) },
        )
    }
}

/**
 * A raised card for one link: title, optional hint, when it was made and when it was last read,
 * and a two-step deactivate control.
 */
@Composable
private fun LinkRow(
    token: CalendarFeedToken,
    confirming: Boolean,
    working: Boolean,
    onAsk: () -> Unit,
    onKeep: () -> Unit,
    onConfirm: () -> Unit,
) {
    val t = localTheme.current
    // Computed once and reused in the heading, the confirmation question and the button's
    // accessibility description, so all three name the link the same way.
    val titleText = linkTitle(token)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .padding(t.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        Text(
            text = titleText,
            color = t.text,
            style = typeStyle(TypeStep.TITLE),
        )
        // The end of the link, the only part of it this list shows.
        token.hint?.let { hint ->
            Text("Ends in …$hint", color = t.text2, style = typeStyle(TypeStep.BODY_SM))
        }
        // Both, because each answers a different question.
        Text(
            linkMade(token),
            color = t.text2,
            style = typeStyle(TypeStep.BODY_SM),
        )
        Text(
            linkLastUsed(token),
            color = t.text2,
            style = typeStyle(TypeStep.BODY_SM),
        )

        // The first Deactivate only calls onAsk; the model then marks this id as confirming, and
        // only this branch's button calls onConfirm to deactivate.
        if (confirming) {
            Text(
                "Deactivate \"$titleText\"?",
                color = t.text,
                style = typeStyle(TypeStep.BODY),
            )
            Text(
                "Every app subscribed with this link stops updating at its next " +
                    "refresh. The other links keep working. This cannot be undone.",
                color = t.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
            DangerButton(
                "Deactivate the link",
                !working,
                false,
                onClick = onConfirm,
            )
            QuietButton("Keep it", onClick = onKeep, enabled = !working)
        } else {
            // The label is spelled out because once there are two links,
            // "Deactivate" names nothing on its own.
            Box(Modifier.semantics(mergeDescendants = true) { contentDescription = "Deactivate $titleText" }) {
                DangerButton(
                    "Deactivate",
                    !working,
                    false,
                    onClick = onAsk,
                )
            }
        }
    }
}

/** What the list calls a link: its label, or "Unnamed link". */
fun linkTitle(token: CalendarFeedToken): String =
    token.label?.takeIf(String::isNotEmpty) ?: "Unnamed link"

/** When the link was made, and by whom when that is known. */
fun linkMade(token: CalendarFeedToken): String {
    // Both this and linkLastUsed format timestamps through renderVerifiedAt.
    val date = renderVerifiedAt(token.createdAt)
    val by = token.createdByName
    // A null or empty name gives "Made <date>" with no "by" part.
    return if (by.isNullOrEmpty()) "Made $date" else "Made $date by $by"
}

/** When an app last read the link, or "No app has read it yet". */
fun linkLastUsed(token: CalendarFeedToken): String {
    val at = token.lastFetchedAt
    // A null or empty timestamp counts as never read, so renderVerifiedAt is called only with a
    // non-empty value.
    return if (!at.isNullOrEmpty()) {
        "Last read by an app ${renderVerifiedAt(at)}"
    } else {
        "No app has read it yet"
    }
}

/**
 * A raised card showing one form of the new link, with the value selectable by hand and a copy
 * button.
 */
@Composable
private fun FeedLinkRow(label: String, value: String) {
    val t = localTheme.current
    val clipboard = LocalClipboardManager.current
    // Remembered per row and never reset, so after the first copy the button reads "Copied." for
    // as long as the row stays composed.
    var copied by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .padding(t.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        Text(label, color = t.text2, style = typeStyle(TypeStep.LABEL))
        // Lets the user select the text by hand as well as use the copy button.
        SelectionContainer {
            Text(value, color = t.text, style = typeStyle(TypeStep.BODY_SM))
        }
        // The tag includes the row label, so the two copy buttons differ, for example "Copy Paste
        // into any app" against "Copy Opens the calendar app".
        QuietButton(
            if (copied) "Copied." else "Copy",
            onClick = {
                clipboard.setText(AnnotatedString(value))
                copied = true
            },
            tag = "${if (copied) "Copied." else "Copy"} $label",
        )
    }
}

/**
 * Full-width body text for the model's note; every caller shows it only when the note is
 * non-empty.
 */
@Composable
private fun Note(text: String) {
    val t = localTheme.current
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = t.text,
        style = typeStyle(TypeStep.BODY),
    )
}

/**
 * Four fixed panels that take no input and do not depend on state, listed in a set order.
 */
@Composable
private fun Sentences() {
    NotePanel(
        "Each link is a key",
        "Anyone holding a link can read this calendar until that link is " +
            "deactivated. Treat it like a password: never paste it into a group chat " +
            "or a shared document.",
    )
    NotePanel(
        "The other app decides when it refreshes",
        "Apple Calendar polls on the interval you pick. Google Calendar can take " +
            "hours and ignores what this end asks for. A change here appears there " +
            "when that app next looks.",
    )
    NotePanel(
        "It is one-way, always",
        "Changes made in the other app never come back here. Move an event there " +
            "and this household has not seen it move.",
    )
    NotePanel(
        "Subscribing sends this calendar out of the house",
        "The app you subscribe with fetches this calendar's event titles, times " +
            "and places through its provider: Apple, Google, Microsoft or whoever " +
            "runs it. That is your choice to make, and deactivating the link stops it.",
    )
}
