/*
 * Shows the passkeys on the account and sends taps back to a view model. The screen builds one
 * SignInMethodsViewModel, collects its five state flows, starts a load once, and picks what to
 * show from the load state. The add button and each card's remove flow call suspend methods on
 * that model through a coroutine scope tied to this composition. Removal state is split in two:
 * which card is asking is held here in removingId, and whether a delete is in flight comes from
 * the model's removing flow.
 */
package com.zalvazo.screens

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.net.CredentialManagerPasskeys
import com.zalvazo.net.PasskeyDates
import com.zalvazo.net.PasskeyRow
import com.zalvazo.net.PasskeysApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * How someone signs in: passkeys, offered beside the password rather than
 * instead of it.
 *
 * It lists the passkeys on this account, offers to add one, and lets one be removed.
 */
@Composable
public fun SignInMethodsScreen(api: PasskeysApi, onSwitchedOff: () -> Unit = {}) {
    val context = LocalContext.current
    // Keyed on api and context, so a new api or context builds a fresh model, and the load effect
    // below then runs again for it; the device's Build.MODEL is passed as the label.
    val model = remember(api, context) {
        SignInMethodsViewModel(
            api = api,
            authenticator = CredentialManagerPasskeys(context),
            label = Build.MODEL,
        )
    }

    // Each collectAsState recomposes the screen whenever its flow emits, so the five values are
    // always read from the model's latest state.
    val state by model.state.collectAsState()
    val passkeys by model.passkeys.collectAsState()
    val notice by model.notice.collectAsState()
    val removing by model.removing.collectAsState()
    val switchedOff by model.switchedOff.collectAsState()
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Which passkey is asking to be removed. Only one can be, and a stray tap on
    // Remove must not delete it, so deleting takes a confirming second tap.
    var removingId by remember { mutableStateOf(DeleteConfirmation<String>()) }

    // Keyed on the model, so load runs once per model instead of on every recomposition; the Try
    // again button is the only other caller.
    LaunchedEffect(model) { model.load() }
    // Re-runs each time switchedOff changes and calls back only when it is true, including when it
    // is already true at first composition.
    LaunchedEffect(switchedOff) {
        if (switchedOff) onSwitchedOff()
    }

    ScreenView {
        val t = LocalTheme.current
        Text(
            "Sign-in",
            style = typeStyle(TypeStep.DISPLAY),
            color = t.text,
        )
        Text(
            "A passkey signs you in on this phone with your face, " +
                "fingerprint or screen lock. Your password keeps working, and it is " +
                "how you get back in if you lose a phone.",
            style = typeStyle(TypeStep.BODY_SM),
            color = t.text2,
        )

        // A notice is shown above whichever body the state picks, wrapped as a one-item list; a
        // null notice shows nothing.
        notice?.let { ErrorSummary(messages = listOf(it)) }

        when (state) {
            SignInMethodsState.LOADING -> CircularProgressIndicator()

            SignInMethodsState.ERROR -> {
                NotePanel(title = "Sign-in", body = "Your passkeys could not be loaded.")
                QuietButton(
                    "Try again",
                    onClick = { scope.launch { model.load() } },
                )
            }

            SignInMethodsState.EMPTY -> EmptyState(
                title = "No passkeys yet",
                body = "You sign in with your email and password. Add a " +
                    "passkey to skip typing them.",
            )

            // ADDING keeps the list on screen while an add runs. A non-null removing disables the
            // buttons on every card, not only the one being deleted, so a second delete cannot
            // start before the first ends.
            SignInMethodsState.POPULATED, SignInMethodsState.ADDING ->
                passkeys.forEach { passkey ->
                    PasskeyCard(
                        passkey = passkey,
                        confirmingRemoval = removingId.isAskingAbout(passkey.id),
                        removing = removing != null,
                        onAskRemove = {
                            removingId = removingId.ask(passkey.id)
                        },
                        onCancelRemove = { removingId = removingId.cancel() },
                        onConfirmRemove = {
                            removingId = removingId.confirm { id ->
                                scope.launch { model.remove(id) }
                            }
                        },
                    )
                }
        }

        // Hidden while loading or after a failed load; shown for EMPTY, POPULATED and ADDING, with
        // its loading look only during ADDING.
        if (state != SignInMethodsState.LOADING && state != SignInMethodsState.ERROR) {
            PrimaryButton(
                label = "Add a passkey",
                loading = state == SignInMethodsState.ADDING,
                onClick = { scope.launch { model.add() } },
            )
        }
    }
}

/**
 * One passkey.
 *
 * Removing takes two taps: its Remove opens a confirm-delete prompt, and only the
 * prompt's confirm button removes.
 */
@Composable
private fun PasskeyCard(
    passkey: PasskeyRow,
    confirmingRemoval: Boolean,
    removing: Boolean,
    onAskRemove: () -> Unit,
    onCancelRemove: () -> Unit,
    onConfirmRemove: () -> Unit,
) {
    val t = LocalTheme.current
    // Corner radius, padding and spacing are theme numbers turned into dp, and the same rounded
    // shape is used for both the fill and the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
            .border(1.dp, t.line, RoundedCornerShape(t.radius.inner.dp))
            .padding(t.space.s3.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
    ) {
        Text(
            passkey.label,
            style = typeStyle(TypeStep.BODY),
            color = t.text,
        )
        // The last-used line is whatever PasskeyDates.lastUsed builds from the row.
        Text(
            PasskeyDates.lastUsed(passkey),
            style = typeStyle(TypeStep.CAPTION),
            color = t.text3,
        )

        // While this card is asked about, the prompt replaces its Remove button. Both are disabled
        // while any removal runs.
        if (confirmingRemoval) {
            DeleteConfirmPrompt(
                title = "Remove this passkey?",
                body = "The phone that holds it can no longer sign you in with it. " +
                    "Your password still works.",
                confirmLabel = "Remove",
                enabled = !removing,
                onConfirm = onConfirmRemove,
                onCancel = onCancelRemove,
            )
        } else {
            DangerButton(
                "Remove",
                enabled = !removing,
                onClick = onAskRemove,
            )
        }
    }
}
