/*
 * Renders the password reset request screen from the view model's state and email flows. Typing
 * goes to onEmailChange, and the button runs the suspending submit in a coroutine tied to this
 * composition. The resulting state picks what is shown: the form with a loading button while
 * SUBMITTING, an inline connection error when OFFLINE, and a confirmation panel instead of the
 * form once SENT. The back link shows in every state.
 */
package com.zalvazo.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.TextField
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

@Composable
fun ForgotPasswordScreen(model: ForgotPasswordViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsState()
    val email by model.email.collectAsState()
    // Cancelled when the screen leaves composition, which also cancels an in-flight submit.
    val scope = rememberCoroutineScope()
    val requester = remember { FocusRequester() }

    ScreenView {
        val t = LocalTheme.current
        Text("Get back in", color = t.text, style = typeStyle(TypeStep.DISPLAY))

        // Nothing here leaves SENT, so after a send only the back link stays usable.
        if (state == ForgotPasswordState.SENT) {
            NotePanel(
                "Check your email",
                "If that address has an account, a reset link has been sent. Open it on any " +
                    "device, set a new password, then sign in here.",
            )
        } else {
            Text(
                "Give the address on the account. If it has one, a link to set a new password is " +
                    "on its way.",
                color = t.text2, style = typeStyle(TypeStep.BODY_SM),
            )
            TextField(
                label = "Email address", value = email, onValueChange = model::onEmailChange,
                focusRequester = requester,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
            )
            // Clears as soon as the address is edited, because onEmailChange resets OFFLINE to
            // IDLE.
            if (state == ForgotPasswordState.OFFLINE) {
                Text(
                    AssistantCopy.render("Cannot reach {assistant}. Check your connection."),
                    color = t.danger, style = typeStyle(TypeStep.CAPTION),
                )
            }
            PrimaryButton(
                label = "Send the link",
                loading = state == ForgotPasswordState.SUBMITTING,
                enabled = model.canSubmit,
                onClick = { scope.launch { model.submit() } },
            )
            // Runs once each time the form enters composition, so the field is focused on arrival.
            LaunchedEffect(Unit) { requester.requestFocus() }
        }

        Text(
            "Back to sign in",
            color = t.accentText, style = typeStyle(TypeStep.BODY_SM),
            modifier = Modifier.fillMaxWidth().sizeIn(minHeight = t.hitMin.dp).wrapContentHeight()
                .clickable { onBack() },
        )
    }
}
