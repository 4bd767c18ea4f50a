/*
 * Shows and edits a household's assistant name by binding an AssistantNameViewModel's state, name
 * and failure flows to Compose UI. The model loads once, and its state chooses what the screen
 * shows: a spinner, an error, a read-only view or the edit form. Typing goes straight to the
 * model. Saving runs the model's submit in a coroutine from the composition's scope. One
 * FocusRequester is shared by the error summary and the name field, so a problem link can move
 * focus to the input.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.KeyValueRow
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.TextField
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * The household's assistant name.
 *
 * The page shows both branches: an editable form, or a read-only view
 * that tells the reader who can change the name.
 */
@Composable
fun AssistantNameScreen(
    household: Household,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    onNameSaved: (String) -> Unit = {},
) {
    // The model is rebuilt only when household, api or store changes. onNameSaved is not a key, so
    // a model that is kept holds the callback it was created with.
    val model = remember(household, api, store) { AssistantNameViewModel(household, api, store, onNameSaved) }
    // state chooses the branch below, while name and failures feed only the form, so the typed
    // text and its problems live in the model rather than in this composable.
    val state by model.state.collectAsState()
    val name by model.name.collectAsState()
    val problems by model.failures.collectAsState()
    // This scope belongs to the composition, so coroutines started from the save button are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The requester is remembered so the same instance reaches both ErrorSummary and TextField
    // across recompositions.
    val requester = remember { FocusRequester() }

    // Loading runs once for each model, not on each recomposition.
    LaunchedEffect(model) { model.load() }

    ScreenView {
        val t = LocalTheme.current
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
            Text("The assistant's name", color = t.text, style = typeStyle(TypeStep.DISPLAY))
            Text(
                "Everyone in the household sees the name you choose.",
                color = t.text3, style = typeStyle(TypeStep.BODY_SM),
            )
        }

        // current holds one snapshot of state, so the smart casts to Error and ReadOnly stay valid
        // inside their branches.
        when (val current = state) {
            AssistantNameState.Loading -> CircularProgressIndicator(color = t.accent)

            is AssistantNameState.Error -> {
                EmptyState(
                    title = "That did not load.",
                    body = current.message,
                )
            }

            is AssistantNameState.ReadOnly -> ReadOnlyName(current.assistantName)

            // Idle, Submitting and Saved share one form, so the field and its typed name stay on
            // screen while a save runs and after it ends.
            AssistantNameState.Idle,
            AssistantNameState.Submitting,
            AssistantNameState.Saved -> {
                // The two flags come from the same state. For example, Submitting gives submitting
                // true and saved false, so the button shows loading and no confirmation appears.
                NameForm(
                    name = name,
                    problems = problems,
                    submitting = current == AssistantNameState.Submitting,
                    saved = current == AssistantNameState.Saved,
                    requester = requester,
                    onNameChange = model::typed,
                    onSave = { scope.launch { model.submit() } },
                )
            }
        }
    }
}

/** A read-only view of the name. */
@Composable
private fun ReadOnlyName(name: String) {
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
        // The name appears as a label and value pair with no input, and the note below explains
        // who can change it.
        KeyValueRow(label = "Name", value = name)
        NotePanel(
            title = "You can see this and not change it",
            body = "Renaming the assistant belongs to whoever manages this " +
                "household's groups. Ask one of them if it should be " +
                "something else.",
        )
    }
}

/** The edit form. */
@Composable
private fun NameForm(
    name: String,
    problems: List<String>,
    submitting: Boolean,
    saved: Boolean,
    requester: FocusRequester,
    onNameChange: (String) -> Unit,
    onSave: () -> Unit,
) {
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s4.dp)) {
        // Activating a problem focuses the name field, but only while
        // the typed name itself fails validation
        ErrorSummary(
            messages = problems,
            onClick = if (AssistantNameViewModel.problems(name).isNotEmpty()) {
                { requester.requestFocus() }
            } else null,
        )

        // Only the first problem is shown under the field; ErrorSummary above lists all of them.
        TextField(
            label = "Name",
            value = name,
            onValueChange = onNameChange,
            required = true,
            hint = "Up to 64 characters, in any language or script.",
            focusRequester = requester,
            error = problems.firstOrNull(),
        )
        PrimaryButton(
            label = "Save the name",
            onClick = onSave,
            loading = submitting,
        )
        // The confirmation shows only while the state is Saved, so it disappears as soon as the
        // model leaves that state.
        if (saved) {
            NotePanel(
                title = "Saved.",
                body = "Everyone in this household sees the new name from now on.",
            )
        }
    }
}
