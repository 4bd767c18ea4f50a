package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.KeyValueRow
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.ContentPreferencesApi
import com.zalvazo.net.ContentSafety
import com.zalvazo.net.HouseholdAlert
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.notifications.PushRoute
import com.zalvazo.notifications.PushRouter
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.typeStyle
import com.zalvazo.theme.TypeStep

import java.util.concurrent.CancellationException

import kotlin.collections.ArrayList
import kotlinx.coroutines.launch

/** The headline — a written alert leads with its author, then the place it
 *  was said; a reminder is headlined by what it was for. */
internal fun alertHeadline(alert: HouseholdAlert): String {
    // An empty subject title counts as missing, so the headline falls back to the label.
    val title = alert.subjectTitle?.takeUnless(String::isEmpty)
    // Only a live written alert with a known author kind gets a byline, e.g. "Sam · Groceries". If
    // the title is missing, the author alone is the headline.
    if (alert.kind == "new_message" && !alert.gone && alert.authorKind != null) {
        val parts = listOfNotNull(alertAuthor(alert), title)
        return parts.joinToString(" · ")
    }
    return title ?: alert.label
}

/** The plain-words kind of an alert, for the list and the summary line. */
internal fun alertKind(alert: HouseholdAlert): String =
    if (alert.kind == "reminder") "Reminder" else "New message"

/** When the alert fired — a reminder's due moment, a message's post time. */
internal fun alertFired(alert: HouseholdAlert): String =
    alertWhen(alert.firedAt ?: alert.occursAt ?: alert.createdAt)

internal fun alertAuthor(alert: HouseholdAlert): String =
    if (alert.authorKind == "assistant") {
        AssistantCopy.render("{assistant}", alert.authorName)
    } else {
        alert.authorName ?: "Someone"
    }

/** The author's words — the markdown form where the server sent one, else
 *  the plain text. */
internal fun alertMarkdown(alert: HouseholdAlert): String? =
    listOfNotNull(alert.bodyMarkdown, alert.body).firstOrNull(String::isNotEmpty)

/** True when the server withheld a written alert's words. */
internal fun alertPreviewHidden(alert: HouseholdAlert): Boolean =
    alert.kind == "new_message" && alert.bodyHidden == true && !alert.gone

/** What the row previews of a note — the words, or a short explanation where
 *  the server withheld a written alert's preview. */
internal fun alertPreview(alert: HouseholdAlert): String? {
    // The withheld check runs before the body check, so the explanation replaces any body the
    // alert still carries.
    if (alertPreviewHidden(alert)) return "Message previews are off. Open it to read the message."
    return alert.body?.takeUnless(String::isEmpty)
}

/** The row's quiet eyebrow — "{Type} · {What}". */
internal fun alertEyebrow(alert: HouseholdAlert): String = listOfNotNull(
    alertKind(alert),
    if (alert.kind == "new_message") null else alert.listTitle,
).joinToString(" · ")

/** The one-line status the row reads as, used for its content description. */
internal fun alertSummary(alert: HouseholdAlert): String =
    listOf(alertKind(alert), alertFired(alert), if (alert.readAt == null) "Unread" else "Read").joinToString(" · ")

/** Who an alert was delivered to — from its recipient kind. */
internal fun alertAudience(alert: HouseholdAlert): String = when (alert.addressedTo.kind) {
    "household" -> "Everyone in this household"
    "group" -> alert.audienceLabel?.let { "The group {group}".replace("{group}", it) } ?: "A household group"
    "thread" -> "People in this thread"
    else -> "The people named on it"
}

/** The feed row — the whole card opens the alert. */
@Composable
internal fun AlertCard(alert: HouseholdAlert, onOpen: () -> Unit) {
    val colors = LocalTheme.current
    val title = typeStyle(TypeStep.TITLE)
    val style = typeStyle(TypeStep.BODY_SM)
    val caption = typeStyle(TypeStep.CAPTION)
    val shape = RoundedCornerShape(colors.radius.card.dp)
    // The card's content description joins headline and summary, e.g. "Groceries, Reminder ·
    // {time} · Unread", so a screen reader hears the row as one item.
    Row(
        modifier = Modifier.fillMaxWidth().sizeIn(minHeight = colors.hitMin.dp).background(colors.raised, shape)
            .border(1.dp, colors.line, shape)
            .clickable(role = Role.Button, onClick = onOpen)
            .semantics { contentDescription = "${alertHeadline(alert)}, ${alertSummary(alert)}" }
            .padding(horizontal = colors.space.s4.dp, vertical = colors.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the width the chevron leaves, keeping the chevron at
        // the trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot marks unread alerts, using the same readAt test as the summary's
                // "Unread".
                if (alert.readAt == null) {
                    Box(Modifier.size(8.dp).background(colors.accent, CircleShape))
                }
                // The eyebrow takes the spare width so the fired time sits at the row's end.
                Text(
                    alertEyebrow(alert),
                    color = colors.text3,
                    style = caption,
                    modifier = Modifier.weight(1f),
                )
                Text(alertFired(alert), color = colors.text3, style = caption)
            }
            // A removed alert keeps its headline but in the muted colour.
            Text(alertHeadline(alert), color = if (alert.gone) colors.text3 else colors.text, style = title)
            if (alert.gone) {
                Text("What this alert was about has been removed.", color = colors.text3, style = style)
            } else {
                alertPreview(alert)?.let { Text(it, color = colors.text2, style = style, maxLines = 2) }
            }
            // Who the alert was addressed to.
            Text(
                "For: {audience}".replace("{audience}", alertAudience(alert)),
                color = colors.text3,
                style = caption,
            )
        }
        ChevronIcon()
    }
}


/** Alert detail. Opening an unread alert marks it; the actions edit a
 *  reminder, open a conversation, or dismiss the alert. */
@Composable
internal fun AlertDetailScreen(
    api: AlertsApi,
    householdId: String,
    alert: HouseholdAlert,
    onBack: () -> Unit,
) {
    val colors = LocalTheme.current
    // The status note is keyed on alert.id, so opening another alert clears it. busy and
    // editingReminder are not keyed and carry over.
    var note by remember(alert.id) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var editingReminder by remember { mutableStateOf(false) }
    // The assistant's words pass the user's content preference.
    var avoidProfanity by remember(alert.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    BackHandler {
        // Back closes the reminder editor first and leaves the screen only from the detail view.
        if (editingReminder) editingReminder = false else onBack()
    }

    // Loading the preference and marking the alert are best-effort; failures
    // are ignored.
    LaunchedEffect(alert.id) {
        if (alert.authorKind == "assistant") {
            // CancellationException is rethrown so leaving the alert cancels this effect instead
            // of being swallowed as a failed read. Any other failure leaves avoidProfanity false.
            avoidProfanity = try {
                ContentPreferencesApi(api.client).read().avoidProfanity
            } catch (ex: CancellationException) {
                throw ex
            } catch (_: Exception) {
                false
            }
        }
        if (alert.readAt == null) {
            try {
                api.mark(householdId, alert.id, false)
            } catch (ex: CancellationException) {
                throw ex
            } catch (_: Exception) {
            }
        }
    }

    // Edit the reminder in place; closing the editor returns here.
    val reminderId = alert.subjectId
    // The editor replaces the whole screen, and the early return skips the detail content. Without
    // a subjectId the flag has no effect.
    if (editingReminder && reminderId != null) {
        ReminderEditorScreen(api, householdId, reminderId, { editingReminder = false })
        return
    }

    ScreenView {
        QuietButton("Back", onClick = onBack)

        Text(alertKind(alert), color = colors.text3, style = typeStyle(TypeStep.EYEBROW))
        Text(
            alertHeadline(alert),
            color = if (alert.gone) colors.text3 else colors.text,
            style = typeStyle(TypeStep.DISPLAY_SM),
        )

        // Everything the alert says. A written alert shows its markdown; any
        // other alert shows its plain note.
        val body = alert.body
        val markdown = alertMarkdown(alert)
        // Branch order matters. A removed alert never shows its words. Markdown is used only for
        // written alerts. The plain-note branch is then reached only by other kinds, because
        // alertMarkdown already falls back to body. The withheld-preview panel is reached only
        // when there are no words at all. When nothing matches, no panel is drawn.
        when {
            alert.gone -> {
                Text("What this alert was about has been removed.", color = colors.text2, style = typeStyle(TypeStep.BODY_SM))
            }
            alert.kind == "new_message" && markdown != null -> {
                ReminderPanel {
                    val attribution = "{name} wrote".replace("{name}", alertAuthor(alert))
                    Text("$attribution · ${alertFired(alert)}", color = colors.text3, style = typeStyle(TypeStep.CAPTION))
                    // The assistant's words are masked at render according to
                    // the user's content preference.
                    val displayed = if (alert.authorKind == "assistant") {
                        ContentSafety.mask(markdown, avoidProfanity)
                    } else {
                        markdown
                    }
                    MessageRichText(displayed, typeStyle(TypeStep.BODY), colors.text)
                }
            }
            !body.isNullOrEmpty() -> {
                ReminderPanel {
                    Text("Note", color = colors.text3, style = typeStyle(TypeStep.CAPTION))
                    Text(body, color = colors.text, style = typeStyle(TypeStep.BODY))
                }
            }
            alertPreviewHidden(alert) -> {
                // The words were withheld; say so rather than leaving an empty
                // panel. "Open conversation" below still works.
                ReminderPanel {
                    val attribution = "{name} wrote".replace("{name}", alertAuthor(alert))
                    Text("$attribution · ${alertFired(alert)}", color = colors.text3, style = typeStyle(TypeStep.CAPTION))
                    Text(
                        "Message previews are off, so the words are not shown here. Open the conversation to read them.",
                        color = colors.text2,
                        style = typeStyle(TypeStep.BODY_SM),
                    )
                }
            }
        }
        alert.listTitle?.let { KeyValueRow("List", it) }
        KeyValueRow(if (alert.kind == "reminder") "Due" else "Sent", alertFired(alert))
        // Who it was for, and who it reached where the server reports that;
        // the "Reached" row is omitted when there is nothing to show.
        KeyValueRow("For", alertAudience(alert))
        // An empty recipients list is treated like a missing one, so no empty "Reached" row
        // appears.
        alert.recipients?.takeIf(List<String>::isNotEmpty)?.let { names ->
            KeyValueRow("Reached", names.joinToString(", "))
        }

        if (!alert.gone && alert.kind == "reminder" && reminderId != null) {
            PrimaryButton("Edit reminder") {
                editingReminder = true
            }
            // Unsubscribes only the caller from this reminder; the list stays.
            QuietButton("Stop reminders for me", enabled = !busy) {
                // Without a listId the tap does nothing and no note is shown.
                val list = alert.listId ?: return@QuietButton
                scope.launch {
                    // busy disables both Stop and Dismiss while a request runs. The finally block
                    // clears it on success, failure and cancellation alike.
                    busy = true
                    note = try {
                        val me = HouseholdsApi(api.client).me(householdId).personId
                        api.subscribe(householdId, list, reminderId, me, false)
                        "Reminder saved."
                    } catch (ex: CancellationException) {
                        throw ex
                    } catch (_: Exception) {
                        "Could not load alerts. Try again."
                    } finally {
                        busy = false
                    }
                }
            }
        }
        // A written alert opens its conversation; a message in a subthread
        // opens that subthread under its parent.
        if (!alert.gone && alert.kind == "new_message" && reminderId != null) {
            PrimaryButton("Open conversation") {
                // Navigation goes through PushRouter, the same path a tapped push notification
                // takes.
                PushRouter.shared.receive(alertConversation(householdId, reminderId, alert.parentThreadId))
            }
        }

        QuietButton("Dismiss", enabled = !busy) {
            scope.launch {
                busy = true
                try {
                    api.mark(householdId, alert.id, true)
                    // The screen closes only after the server call returns. A failure keeps the
                    // user here with a note.
                    onBack()
                } catch (ex: CancellationException) {
                    throw ex
                } catch (_: Exception) {
                    note = "Could not load alerts. Try again."
                } finally {
                    busy = false
                }
            }
        }
        // An empty note means nothing has been reported, so no status line is drawn.
        if (note.isNotEmpty()) {
            Text(note, color = colors.text2, style = typeStyle(TypeStep.BODY_SM))
        }
    }
}

/** The route behind a written alert — a subthread under its parent when the
 *  alert names a parent thread, else the thread itself. */
internal fun alertConversation(householdId: String, threadId: String, parentThreadId: String? = null): PushRoute =
    if (parentThreadId != null) {
        PushRoute.Subthread(householdId, threadId, parentThreadId, null)
    } else {
        PushRoute.Thread(householdId, threadId, null)
    }

/** Splits the feed into unread and read alerts, keeping the server's order
 *  within each. */
internal fun splitAlerts(items: List<HouseholdAlert>): Pair<List<HouseholdAlert>, List<HouseholdAlert>> {
    // Each list keeps the input order. For [A unread, B read, C unread] the result is ([A, C],
    // [B]).
    val unread = ArrayList<HouseholdAlert>()
    val read = ArrayList<HouseholdAlert>()
    for (alert in items) {
        if (alert.readAt == null) unread.add(alert) else read.add(alert)
    }
    return unread to read
}
