/*
 * Shows the waitlist sign-up: a fixed heading, then either a confirmation note once the email is
 * on the list, or an email field with a submit button. It reads the model's state and email flows
 * and re-renders when either changes. Field edits go straight back to the model. Submission runs
 * in a coroutine tied to this screen. A back link at the bottom returns to sign in whatever the
 * state.
 */
package com.zalvazo.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvazo.components.BobbyMark
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.TextField
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/** Waitlist sign-up for people without an invitation code: collects an email and submits it. */
@Composable
fun WaitlistScreen(model: WaitlistViewModel, onBack: () -> Unit) {
    // Collecting both flows here recomposes the screen whenever the model's state or email
    // changes.
    val state by model.state.collectAsState()
    val email by model.email.collectAsState()
    // The scope lives only while this screen is in composition, so a pending submit launched from
    // it is cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    // Used only by the website link shown for failures that offer the site.
    val uri = LocalUriHandler.current

    ScreenView {
        val colors = LocalTheme.current
        Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(colors.space.s2.dp), Alignment.CenterHorizontally) {
            BobbyMark()
            Column(Modifier.padding(top = colors.space.s3.dp), Arrangement.spacedBy(colors.space.s2.dp), Alignment.CenterHorizontally) {
                SectionLabel(text = "Not open yet")
                Text(text = "Zalvazo is invite-only for now.",
                    style = typeStyle(TypeStep.DISPLAY), color = colors.text,
                    textAlign = TextAlign.Center)
            }
        }

        // Once joined, the note replaces the field and button entirely, so nothing further can be
        // submitted from this screen.
        if (state == WaitlistState.Joined) {
            NotePanel("You are on the list.",
                "We will write to that address when sign-up opens. If someone sends you an invitation code before then, go back and use it.")
        } else {
            Text(text = "A new account needs a code from someone already in a household. If nobody has sent you one, leave your email and we will write when sign-up opens.",
                style = typeStyle(TypeStep.BODY_SM), color = colors.text2)

            // This is null for every state other than Failed, so the field shows no error and the
            // website link stays hidden.
            val failed = state as? WaitlistState.Failed
            // A failure's message goes under the field only when it does not offer the site;
            // otherwise it appears below with the link, so it is never shown twice.
            TextField(label = "Email address", value = email, onValueChange = model::onEmailChange,
                error = failed?.takeIf { !it.offersSite }?.message,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None,
                    keyboardType = KeyboardType.Email, imeAction = ImeAction.Done))

            // A failure that offers the site shows its message here, with a link to the website.
            if (failed?.offersSite == true) {
                Text(text = failed.message, style = typeStyle(TypeStep.CAPTION),
                    color = colors.danger)
                // The minimum height of hitMin with the text centred inside keeps the tap target
                // at least that tall.
                Text(text = "Join on the website instead", style = typeStyle(TypeStep.LABEL),
                    color = colors.accentText,
                    modifier = Modifier.sizeIn(minHeight = colors.hitMin.dp)
                        .wrapContentHeight().clickable { uri.openUri(model.api.pageUrl) })
            }

            PrimaryButton("Join the waitlist",
                state == WaitlistState.Submitting, enabled = model.canSubmit) {
                // Submit suspends, so it is launched rather than called from the click handler.
                scope.launch { model.submit() }
            }
        }

        // This link is drawn in every state, under either the form or the joined note.
        Text(text = "Back to sign in", style = typeStyle(TypeStep.BODY_SM),
            color = colors.accentText, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().sizeIn(minHeight = colors.hitMin.dp)
                .wrapContentHeight().clickable(onClick = onBack))
    }
}
