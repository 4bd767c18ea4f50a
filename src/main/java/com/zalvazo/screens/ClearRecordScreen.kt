/*
 * Renders a screen offering two separate destructive actions, forgetting the user's personal data
 * and deleting the account, each behind its own confirmation step. All state lives in a
 * ClearRecordViewModel remembered per assistant value; the screen collects its forget, login and
 * asking flows and passes them down to the two sections. A confirm click launches the matching
 * suspend method of the view model in a composition-bound coroutine scope. A single busy flag,
 * derived from both steps, is handed to every button so the two actions share one lock. Both
 * sections choose between a confirmation prompt, a done note and an idle-or-error button.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Clear your record.
 *
 * Two separate actions, never conflated: "Forget me" (erase the data the
 * system holds about me personally) and "Delete account" (close the sign-in).
 * Each asks for confirmation before it runs, and once it succeeds its button
 * is replaced by a note, so a second click cannot double-submit.
 */
@Composable
fun ClearRecordScreen(
    assistant: String?,
    onForget: suspend () -> Unit,
    onCloseLogin: suspend () -> Unit,
) {
    // rememberUpdatedState lets the view model, which is recreated only when assistant changes,
    // always call the newest callbacks the parent passed in rather than the ones captured when it
    // was built.
    val forgetAct by rememberUpdatedState(onForget)
    val closeAct by rememberUpdatedState(onCloseLogin)
    // Keyed on assistant, so a different assistant value builds a fresh view model and discards
    // its steps and asking state. The lambdas read the delegated values at call time, which is
    // what keeps them current.
    val vm = remember(assistant) { ClearRecordViewModel(assistant, { forgetAct() }, { closeAct() }) }
    val forget by vm.forget.collectAsState()
    val login by vm.login.collectAsState()
    val asking by vm.asking.collectAsState()
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so an
    // in-flight confirm call does not outlive the screen.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Either action working locks the whole section, so neither can be
    // started while the other is in flight.
    val busy = forget == ClearRecordStep.Working || login == ClearRecordStep.Working

    ScreenView {
        val colors = localTheme.current
        Column(
            verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Clear your record",
                color = colors.text,
                style = typeStyle(TypeStep.DISPLAY),
            )
            Text(
                text = "Two separate actions. Read what each one does before you choose.",
                color = colors.text3,
                style = typeStyle(TypeStep.BODY_SM),
            )
        }

        // The two are never conflated. Each gets its own section and its own
        // confirmation.
        ForgetSection(
            step = forget,
            assistant = assistant,
            confirming = asking == ClearRecordAsking.FORGET,
            busy = busy,
            onStartConfirming = { vm.ask(ClearRecordAsking.FORGET) },
            onCancelConfirming = vm::stopAsking,
            onConfirm = { scope.launch { vm.confirmForget() } },
        )
        // Mirrors ForgetSection but receives the login step and the LOGIN asking value, so
        // confirming one action never shows the other's prompt.
        LoginSection(
            step = login,
            assistant = assistant,
            confirming = asking == ClearRecordAsking.LOGIN,
            busy = busy,
            onStartConfirming = { vm.ask(ClearRecordAsking.LOGIN) },
            onCancelConfirming = vm::stopAsking,
            onConfirm = { scope.launch { vm.confirmCloseLogin() } },
        )
    }
}

@Composable
private fun ForgetSection(
    step: ClearRecordStep,
    assistant: String?,
    confirming: Boolean,
    busy: Boolean,
    onStartConfirming: () -> Unit,
    onCancelConfirming: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = localTheme.current
    Column(
        verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel(AssistantCopy.render("What {assistant} knows about you", assistant))
        Para(
            AssistantCopy.render("Your name, how you like to be spoken to, and everything you told {assistant} about yourself, including your address and date of birth.", assistant),
        )
        Para(
            "This reaches every household you have ever been in, including ones you have left.",
            strong = true,
        )
        Para(
            AssistantCopy.render("Your messages keep their place in a thread without their words, and what {assistant} did stays recorded without what was said.", assistant),
        )
        Para("Your place in the household stays, and so does safe mode.")

        // Branch order matters: confirming is checked before Done, so an open prompt wins even
        // over a finished step, and an Error is only shown in the final branch, so it stays hidden
        // while the prompt is open.
        when {
            confirming -> {
                WarningPanel(
                    AssistantCopy.render("Make {assistant} forget you?", assistant),
                    "This cannot be undone, and it reaches every household you have ever been in.",
                )
                // Each button receives !busy, so while either step is Working it gets false; both
                // the confirm button and Cancel are covered by the same lock.
                DangerButton("Forget me", !busy, true, onClick = onConfirm)
                QuietButton("Cancel", !busy, onClick = onCancelConfirming)
            }
            // Done drops the button entirely instead of disabling it, which is what prevents a
            // second submission after success.
            step == ClearRecordStep.Done -> {
                // Success leaves a note naming what changed.
                NotePanel(
                    title = "Clear your record",
                    body = AssistantCopy.render("{assistant} no longer knows anything about you personally.", assistant),
                )
            }
            else -> {
                // Error carries a message; the smart cast lets step.message be read, and the error
                // appears above the retry button rather than replacing it.
                if (step is ClearRecordStep.Error) {
                    ErrorSummary(listOf(step.message))
                }
                // Starting confirmation only sets the asking state through onStartConfirming;
                // nothing destructive runs until onConfirm.
                DangerButton(
                    AssistantCopy.render("Make {assistant} forget me", assistant),
                    !busy,
                    false,
                    onClick = onStartConfirming,
                )
            }
        }
    }
}

@Composable
private fun LoginSection(
    step: ClearRecordStep,
    assistant: String?,
    confirming: Boolean,
    busy: Boolean,
    onStartConfirming: () -> Unit,
    onCancelConfirming: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = localTheme.current
    // Used as both the warning title and the done-note title, so the two stay worded alike; the
    // section label repeats the same text as a literal.
    val closingLogin =
        "Delete account and personal data"
    Column(
        verticalArrangement = Arrangement.spacedBy(colors.space.s3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel("Delete account and personal data")
        Para(
            "Your access ends immediately. Your personal space, messages, and personal files are queued for deletion. Shared household contributions may remain without your identity. Transfer household management first if you are the last manager.",
        )

        // Same three-way choice as ForgetSection, with the same priority of confirming over Done
        // over idle or error.
        when {
            confirming -> {
                WarningPanel(
                    closingLogin,
                    "Your access ends immediately. Your personal space, messages, and personal files are queued for deletion. Shared household contributions may remain without your identity. Transfer household management first if you are the last manager.",
                )
                DangerButton(
                    "Delete my account",
                    !busy,
                    true,
                    onClick = onConfirm,
                )
                QuietButton("Cancel", !busy, onClick = onCancelConfirming)
            }
            // The note replaces the delete button after success, so it cannot be pressed a second
            // time.
            step == ClearRecordStep.Done -> {
                NotePanel(
                    title = closingLogin,
                    body = "Your account has been deleted.",
                )
            }
            else -> {
                if (step is ClearRecordStep.Error) {
                    ErrorSummary(listOf(step.message))
                }
                DangerButton(
                    "Delete my account",
                    !busy,
                    false,
                    onClick = onStartConfirming,
                )
            }
        }
    }
}

/**
 * Shared paragraph style: strong switches only the colour from text3 to the main text colour,
 * keeping the BODY_SM size, which is how the cross-household warning stands out.
 */
@Composable
private fun Para(text: String, strong: Boolean = false) {
    val colors = localTheme.current
    Text(
        text = text,
        color = if (strong) colors.text else colors.text3,
        style = typeStyle(TypeStep.BODY_SM),
    )
}
