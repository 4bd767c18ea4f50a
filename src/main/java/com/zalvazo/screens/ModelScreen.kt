/*
 * A Compose screen that lets a household choose between Managed Model and an OpenAI-compatible
 * endpoint of its own, then test and save that endpoint. ModelScreen keeps one ModelViewModel and
 * turns its state, choice, form and failures flows into Compose state. It starts vm.load() once
 * and picks the panels to draw from the current ModelState. The private composables below hold no
 * state of their own: they draw values passed in and report user actions through callbacks. Those
 * callbacks are vm.choose, vm.edit, vm.replace, and save or disconnect launched in the screen's
 * coroutine scope.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.KeyValueRow
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.TextField
import com.zalvazo.components.WarningIcon
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ModelSettings
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

// Choose where a household's questions are answered: Managed Model, or an
// OpenAI-compatible endpoint of its own.

@Composable
fun ModelScreen(
    household: Household,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    assistantName: String?,
) {
    // Keyed on household, api and store, so a change to any of them builds a fresh view model and
    // drops the old form and state. While all three stay the same, the same instance survives
    // recomposition.
    val vm = remember(household, api, store) { ModelViewModel(household, api, store) }
    // Each collectAsState turns a flow into Compose state, so a new value from the view model
    // recomposes only the readers of that value.
    val state by vm.state.collectAsState()
    val choice by vm.choice.collectAsState()
    val form by vm.form.collectAsState()
    val problems by vm.failures.collectAsState()
    // Going back to Managed Model passes through this confirmation, so disconnect runs only
    // from inside its callback, never straight from the button.
    val confirmGoBack = rememberTypedDelete()
    // This scope belongs to the composition, so a save or disconnect launched from it is cancelled
    // if the screen leaves composition before the call returns.
    val scope = rememberCoroutineScope()

    // Keyed on the view model, so load runs once for each one built, not on each
    // recomposition.
    LaunchedEffect(vm) { vm.load() }

    // The two headings are drawn for every state. Only the block under the when below changes.
    ScreenView {
        val t = LocalTheme.current
        Text(
            text = AssistantCopy.render("How {assistant} answers", assistantName),
            style = typeStyle(TypeStep.DISPLAY),
            color = t.text,
        )
        Text(
            text = AssistantCopy.render(
                "A household may point {assistant} at a model it pays for " +
                    "instead of the one Zalvazo runs.",
                assistantName,
            ),
            style = typeStyle(TypeStep.BODY_SM),
            color = t.text3,
        )

        // Binding state to s lets the data-carrying cases read their message or settings. The four
        // object cases carry nothing.
        when (val s = state) {
            ModelState.Loading ->
                CircularProgressIndicator(color = t.accent)

            // While the test question is out, the whole body is just the Verifying panel, so the
            // choice rows and the form cannot be touched.
            ModelState.Verifying -> Verifying()

            // ReadOnly draws no choice rows, form or failover notes, only this explanation.
            ModelState.ReadOnly -> NotePanel(
                "This is not yours to change here",
                "Pointing this household at a model it pays for belongs to " +
                    "whoever manages it. Reading what is answering today " +
                    "needs the same permission, so it is not shown here.",
            )

            is ModelState.Error -> EmptyState("That did not load.", s.message)

            // Managed Model is in use, so the choice rows stay clickable and no form is drawn. A
            // form appears only once the view model moves to Unconfigured.
            ModelState.Managed -> {
                Column(verticalArrangement = Arrangement.spacedBy(t.space.s5.dp)) {
                    Compatible(assistantName)
                    // The second argument is enabled. Here the rows respond to clicks and pass the
                    // tapped option to vm.choose.
                    Choice(choice, true, vm::choose)
                    Failover(choice, assistantName)
                }
            }

            // The household's own provider is chosen but nothing has been verified yet. The rows
            // stay enabled, and the form runs in first-attempt mode with no error panel above it.
            ModelState.Unconfigured -> {
                Column(verticalArrangement = Arrangement.spacedBy(t.space.s5.dp)) {
                    Compatible(assistantName)
                    Choice(choice, true, vm::choose)
                    // The form sends edits back through vm, while form and problems come from the
                    // collected flows. Submitting launches the suspending vm.save() in the screen
                    // scope.
                    ConfigurationForm(
                        vm, form, problems, assistantName,
                        retry = false,
                        onSubmit = { scope.launch { vm.save() } },
                    )
                    Failover(choice, assistantName)
                }
            }

            is ModelState.Failed -> {
                // After a failed test question, the choice rows are disabled and the red failure
                // panel sits above a form in retry mode. That mode changes the button label and
                // asks again for the key.
                Column(verticalArrangement = Arrangement.spacedBy(t.space.s5.dp)) {
                    Compatible(assistantName)
                    Choice(choice, false, vm::choose)
                    Failed(s.message)
                    ConfigurationForm(
                        vm, form, problems, assistantName,
                        retry = true,
                        onSubmit = { scope.launch { vm.save() } },
                    )
                    Failover(choice, assistantName)
                }
            }

            is ModelState.Verified -> {
                // A verified endpoint skips the Compatible note. Its choice rows are disabled, so
                // the only ways out are replacing the details or going back through the
                // confirmation.
                Column(verticalArrangement = Arrangement.spacedBy(t.space.s5.dp)) {
                    Choice(choice, false, vm::choose)
                    Verified(
                        settings = s.settings,
                        assistantName = assistantName,
                        problems = problems,
                        onReplace = vm::replace,
                        onGoBack = {
                            confirmGoBack("Go back to Managed Model") {
                                scope.launch { vm.disconnect() }
                            }
                        },
                    )
                    Failover(choice, assistantName)
                }
            }
        }
    }
}

/** Explains what an OpenAI-compatible endpoint is. */
@Composable
private fun Compatible(assistantName: String?) {
    NotePanel(
        title = "OpenAI-compatible endpoints.",
        body = AssistantCopy.render(
            "If it speaks the OpenAI chat shape, {assistant} can talk to it, " +
                "whoever runs it.",
            assistantName,
        ),
    )
}

/** One selectable row per model option. */
@Composable
private fun Choice(
    choice: ModelChoice,
    enabled: Boolean,
    onChoose: (ModelChoice) -> Unit,
) {
    // The theme's spacing, radii, colours and minimum hit size come from LocalTheme at this point
    // in the tree.
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
        SectionLabel("Which model answers")
        // One row is drawn per ModelChoice entry, in declaration order. The row whose entry equals
        // choice is drawn as selected.
        ModelChoice.entries.forEach { option ->
            val selected = option == choice
            // Modifier order matters here. sizeIn comes first, so each row is at least hitMin tall
            // and wide. clickable comes before padding, so the padded area also takes taps. When
            // enabled is false, taps do nothing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minWidth = t.hitMin.dp, minHeight = t.hitMin.dp)
                    .background(t.raised, RoundedCornerShape(t.radius.inner.dp))
                    .border(
                        width = if (selected) 1.5.dp else 1.dp,
                        color = if (selected) t.accent else t.line,
                        shape = RoundedCornerShape(t.radius.inner.dp),
                    )
                    .clickable(enabled = enabled) { onChoose(option) }
                    .padding(horizontal = t.space.s3.dp, vertical = t.space.s2.dp)
                    .semantics {
                        // Assistive technology hears the option title as the row's description.
                        contentDescription = option.title
                    },
                horizontalArrangement = Arrangement.spacedBy(t.space.s3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weight lets the text column take the width left over, which keeps the radio
                // circle at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(t.space.s1.dp),
                ) {
                    Text(
                        text = option.title,
                        style = typeStyle(TypeStep.BODY),
                        color = t.text,
                    )
                    Text(
                        text = option.help,
                        style = typeStyle(TypeStep.CAPTION),
                        color = t.text3,
                    )
                }
                // Radio indicator.
                Column(
                    modifier = Modifier
                        .size(t.space.s5.dp)
                        .border(
                            width = if (selected) 6.dp else 1.dp,
                            color = if (selected) t.accent else t.line,
                            shape = CircleShape,
                        ),
                ) {}
            }
        }
        // This caption appears only while Managed Model is selected.
        if (choice == ModelChoice.MANAGED) {
            Text(
                text = "Both options are open on every plan from the first day.",
                style = typeStyle(TypeStep.CAPTION),
                color = t.text3,
            )
        }
    }
}

/** Shown while the test question is out. */
@Composable
private fun Verifying() {
    // The spinner and title share a row, with the explanation below them.
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(color = t.accent)
            Text("Asking it one question", style = typeStyle(TypeStep.TITLE), color = t.text)
        }
        Text(
            text = "One short question goes to the endpoint you typed. " +
                "Nothing switches over until an answer comes back.",
            style = typeStyle(TypeStep.BODY_SM),
            color = t.text2,
        )
    }
}

/**
 * A red-bordered panel for a test question that went unanswered. When message is null, a fixed
 * sentence stands in for it.
 */
@Composable
private fun Failed(message: String?) {
    val t = LocalTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.5.dp, t.danger, RoundedCornerShape(t.radius.inner.dp))
            .padding(t.space.s4.dp),
        verticalArrangement = Arrangement.spacedBy(t.space.s2.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(t.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WarningIcon(tint = t.danger)
            Text(
                text = message ?: "The test question went unanswered.",
                style = typeStyle(TypeStep.BODY),
                color = t.danger,
            )
        }
        Text(
            text = "Your details were kept, so correct the field that is " +
                "wrong. Nothing has switched over, and questions still go " +
                "where they did before.",
            style = typeStyle(TypeStep.BODY_SM),
            color = t.text2,
        )
    }
}

/** The details of an endpoint that answered the test question. */
@Composable
private fun Verified(
    settings: ModelSettings,
    assistantName: String?,
    problems: List<ModelProblem>,
    onReplace: () -> Unit,
    onGoBack: () -> Unit,
) {
    // This panel shows the saved endpoint and model name, but never the key, which is replaced by
    // a fixed label.
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
        NotePanel(
            title = "It answered.",
            body = "One question was sent and an answer came back.",
        )
        SectionLabel("Last test question")
        // orEmpty turns a missing endpoint or model name into a blank value rather than the text
        // null.
        KeyValueRow("Endpoint", settings.endpointUrl.orEmpty())
        KeyValueRow("Model name", settings.model.orEmpty())
        KeyValueRow(
            label = "API key",
            value = "Stored, and cannot be shown",
            monospace = true,
        )
        // The verification time is formatted by renderVerifiedAt before it reaches the row.
        KeyValueRow("Answered", renderVerifiedAt(settings.verifiedAt))
        Text(
            text = AssistantCopy.render(
                "The key was written once and is never read back. " +
                    "{assistant} never receives it.",
                assistantName,
            ),
            style = typeStyle(TypeStep.CAPTION),
            color = t.text3,
        )
        // Problems from replace or disconnect show here as a list of messages. The view model
        // decides what each list holds.
        ErrorSummary(problems.map { it.message })

        // vm.replace runs directly, while going back runs only through the confirmation wired in
        // ModelScreen.
        PrimaryButton("Replace these details", onClick = onReplace)
        PrimaryButton("Go back to Managed Model", onClick = onGoBack)
        Text(
            text = "Questions go to Managed Model again from that moment. " +
                "The key is removed. A record that this household once had " +
                "its own provider is kept.",
            style = typeStyle(TypeStep.CAPTION),
            color = t.text3,
        )
    }
}

/** What happens when the answering model is unavailable. */
@Composable
private fun Failover(choice: ModelChoice, assistantName: String?) {
    // The failover notes appear under every state except Loading, Verifying, ReadOnly and Error.
    val t = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s3.dp)) {
        SectionLabel("If it stops answering")

        // The managed-outage note is shown only while Managed Model is selected. The note after it
        // is shown for any choice.
        if (choice == ModelChoice.MANAGED) {
            NotePanel(
                title = "Zalvazo keeps this one running.",
                body = AssistantCopy.render(
                    "You are on Managed Model. When it is unavailable, {assistant} " +
                        "says so and waits.",
                    assistantName,
                ),
            )
        }
        NotePanel(
            title = "Nothing falls back to ours.",
            body = AssistantCopy.render(
                "A question your provider cannot answer is not asked anywhere " +
                    "else. {assistant} says \"not right now\" and waits.",
                assistantName,
            ),
        )
        Text(
            text = "Turning a fallback on is not built yet. Until it is, there " +
                "is no fallback at all, and nothing leaves quietly.",
            style = typeStyle(TypeStep.CAPTION),
            color = t.text3,
        )

        // This panel sets the storage behaviour, which does fall back, apart from questions, which
        // do not.
        NotePanel(
            title = "Storage does not work this way.",
            body = "If your bucket is unreachable, the copy goes to Zalvazo's " +
                "storage and the photograph is still safe. A question is never " +
                "sent anywhere you did not choose.",
        )
    }
}

/** Endpoint, model name and key for a household's own provider. */
@Composable
private fun ConfigurationForm(
    vm: ModelViewModel,
    form: ModelForm,
    problems: List<ModelProblem>,
    assistantName: String?,
    retry: Boolean,
    onSubmit: () -> Unit,
) {
    val t = LocalTheme.current
    // One KeyboardOptions is shared by all three fields. Capitalisation is turned off so URLs,
    // model names and keys keep the exact case the user types.
    val options = KeyboardOptions(capitalization = KeyboardCapitalization.None)
    Column(verticalArrangement = Arrangement.spacedBy(t.space.s4.dp)) {
        // The summary lists every problem above the fields. Each field also shows its own message
        // through vm.errorFor.
        ErrorSummary(problems.map { it.message })

        SectionLabel("Where the questions go")

        // Each onValueChange passes vm.edit a function that copies the current form with one field
        // replaced. Typing in the endpoint changes only endpoint and keeps model and apiKey as
        // they were.
        TextField(
            label = ModelField.ENDPOINT.label,
            value = form.endpoint,
            onValueChange = { value -> vm.edit { it.copy(endpoint = value) } },
            optional = true,
            hint = "Anything that speaks the OpenAI chat completions shape. " +
                "A hosted provider, a proxy you run, or a machine in this house.",
            error = vm.errorFor(ModelField.ENDPOINT),
            keyboardOptions = options,
        )

        TextField(
            label = ModelField.MODEL.label,
            value = form.model,
            onValueChange = { value -> vm.edit { it.copy(model = value) } },
            optional = true,
            hint = "Exactly as that endpoint spells it. Zalvazo does not " +
                "translate names between providers.",
            error = vm.errorFor(ModelField.MODEL),
            keyboardOptions = options,
        )

        // isPassword hides the typed key. Its value is still held in form.apiKey like the other
        // fields.
        TextField(
            label = ModelField.API_KEY.label,
            value = form.apiKey,
            onValueChange = { value -> vm.edit { it.copy(apiKey = value) } },
            isPassword = true,
            optional = true,
            hint = AssistantCopy.render(
                "Sealed on the way in and never shown again. If you lose it, " +
                    "replace it.",
                assistantName,
            ),
            // On a retry with an empty key, ask for it again; an inline
            // error for the field takes precedence.
            error = vm.errorFor(ModelField.API_KEY)
                ?: "Enter the key again. It was not kept after the question went unanswered."
                    .takeIf { retry && form.apiKey.isEmpty() },
            keyboardOptions = options,
        )

        // The label depends on retry. Both labels call the same onSubmit, which launches
        // vm.save().
        PrimaryButton(
            if (retry) "Ask it again" else "Send a test question and save",
            onClick = onSubmit,
        )

        // The note that endpoint and name are saved appears only on a first attempt, not on a
        // retry.
        if (!retry) {
            Text(
                text = "The endpoint and the name are saved. Until a test " +
                    "question comes back, questions keep going to Managed Model.",
                style = typeStyle(TypeStep.CAPTION),
                color = t.text3,
            )
        }
    }
}
