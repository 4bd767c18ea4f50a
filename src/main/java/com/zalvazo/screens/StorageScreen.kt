/*
 * Renders a household's storage screen from a view model built for the given household, API and
 * store, whose state, form, failures and replacing flows are collected here as Compose state. The
 * state value chooses the layout: a spinner, a read-only note, a verifying message, a load error,
 * the configuration form, the form under a failure banner, or the verified details. The form is
 * used both before setup and after a failed check, with its fields writing back through model.edit
 * and its submit launching model.save. The verified view lists the saved settings and offers
 * replace or disconnect, and renderVerifiedAt formats its timestamp.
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
import com.zalvazo.net.StorageSettings
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.launch

/**
 * Connects photograph storage to a bucket the household owns, checks it, or
 * disconnects it. Without permission to change storage, a note is shown instead
 * of the configuration.
 */
@Composable
fun StorageScreen(household: Household, api: HouseholdsApi, store: ActiveHouseholdStore, assistantName: String?) {
    // Keyed on all three inputs, so a change to any of them builds a fresh view model and drops
    // the old one's state and form.
    val model = remember(household, api, store) { StorageViewModel(household, api, store) }
    // Each flow becomes Compose state, so any emission recomposes the screen: state picks the
    // branch, form and failures feed the form, and replacing controls the intro note.
    val state by model.state.collectAsState()
    val form by model.form.collectAsState()
    val failures by model.failures.collectAsState()
    val replacing by model.replacing.collectAsState()
    val typedDelete = rememberTypedDelete()
    // Save and disconnect are launched from this composition-bound scope, so work still running is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on the model, so load runs once for each view model built, not on each
    // recomposition.
    LaunchedEffect(model) { model.load() }
    ScreenView {
        val theme = LocalTheme.current
        Text("Storage", color = theme.text, style = typeStyle(TypeStep.DISPLAY))
        // Binding state to a local val lets the is-branches smart cast; the delegated property
        // itself cannot be smart cast.
        when (val s = state) {
            StorageState.Loading -> CircularProgressIndicator(color = theme.accent)
            StorageState.ReadOnly -> NotePanel(
                title = "Storage is not yours to change here",
                body = "Pointing this household at a bucket it owns belongs to whoever manages it. Reading what is in use needs the same permission, so it is not shown here.",
            )
            StorageState.Verifying -> Verifying(assistantName)
            is StorageState.Error -> EmptyState(title = "That did not load.", body = s.message)
            StorageState.Unconfigured -> Column(verticalArrangement = Arrangement.spacedBy(theme.space.s5.dp)) {
                // While replacing is true the intro note is skipped and only the form shows.
                if (!replacing) NotePanel(
                    title = "Photographs are in the operator's storage.",
                    body = AssistantCopy.render(
                        "Point {assistant} at a bucket you own and the bill, the country it sits in and the company holding it are yours to choose, and yours to keep working.",
                        assistantName,
                    ),
                )
                // afterFailure is false here, so the button reads "Save and check it" and an empty
                // secret gets no re-entry hint.
                ConfigurationForm(model, form, failures, assistantName, afterFailure = false, onSubmit = { scope.launch { model.save() } })
            }
            is StorageState.Failed -> Column(verticalArrangement = Arrangement.spacedBy(theme.space.s5.dp)) {
                Failed(s.message)
                // afterFailure is true here, so the button reads "Check it again" and an empty
                // secret is flagged for re-entry.
                ConfigurationForm(model, form, failures, assistantName, afterFailure = true, onSubmit = { scope.launch { model.save() } })
            }
            is StorageState.Verified -> Verified(
                settings = s.settings,
                assistantName = assistantName,
                problems = failures,
                onReplace = model::replace,
                onDisconnect = { typedDelete("Disconnect this bucket") { scope.launch { model.disconnect() } } },
            )
        }
    }
}

@Composable
private fun Verifying(assistantName: String?) {
    val theme = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(theme.space.s3.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(color = theme.accent)
            Text("Checking the bucket", color = theme.text, style = typeStyle(TypeStep.TITLE))
        }
        Text(
            AssistantCopy.render(
                "{assistant} is writing one small test file, reading it back and removing it. Nothing is live until that works.",
                assistantName,
            ),
            color = theme.text2,
            style = typeStyle(TypeStep.BODY_SM),
        )
    }
}

@Composable
private fun Failed(message: String?) {
    val theme = LocalTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.5.dp, theme.danger, RoundedCornerShape(theme.radius.inner.dp))
            .padding(theme.space.s4.dp),
        verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(theme.space.s2.dp), verticalAlignment = Alignment.CenterVertically) {
            WarningIcon(theme.danger)
            Text(
                message ?: "The check did not pass.",
                color = theme.danger,
                style = typeStyle(TypeStep.BODY),
            )
        }
        Text(
            "Your details were kept, so correct the field that is wrong. Nothing is using this bucket yet, and photographs are still going to the operator's storage.",
            color = theme.text2,
            style = typeStyle(TypeStep.BODY_SM),
        )
    }
}

@Composable
private fun Verified(
    settings: StorageSettings,
    assistantName: String?,
    problems: List<StorageProblem>,
    onReplace: () -> Unit,
    onDisconnect: () -> Unit,
) {
    val theme = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(theme.space.s3.dp)) {
        NotePanel(
            title = "Your own bucket is in use.",
            body = "Checked by writing a file, reading it back and removing it.",
        )
        // StorageProvider.of maps the stored provider string to an entry; when it returns null the
        // raw string is shown, and a null provider shows as empty.
        KeyValueRow("Provider", StorageProvider.of(settings.provider)?.title ?: settings.provider.orEmpty())
        // orEmpty makes a missing setting show a blank value instead of the text "null".
        KeyValueRow("Endpoint", settings.endpointUrl.orEmpty())
        KeyValueRow("Bucket", settings.bucket.orEmpty())
        KeyValueRow("Region", settings.region.orEmpty())
        KeyValueRow("Access key ID", settings.accessKeyId.orEmpty())
        // The secret is never read back, so the row says so instead of showing a value.
        KeyValueRow("Secret access key", "Stored, and cannot be shown")
        // A null or empty verifiedAt renders as an empty value, and an unparseable one is shown as
        // stored.
        KeyValueRow("Verified", renderVerifiedAt(settings.verifiedAt))
        Text(
            "The secret was written once and is never read back.",
            color = theme.text3,
            style = typeStyle(TypeStep.CAPTION),
        )
        // The same failures list that heads the form is also listed here, so problems stay visible
        // in the verified view.
        ErrorSummary(problems.map { it.message })
        PrimaryButton(label = "Replace these details", onClick = onReplace)
        PrimaryButton(label = "Disconnect this bucket", onClick = onDisconnect)
        Text(
            AssistantCopy.render(
                "New photographs go to the operator's storage again. The ones already in your bucket stay there; {assistant} does not remove them or copy them back.",
                assistantName,
            ),
            color = theme.text3,
            style = typeStyle(TypeStep.CAPTION),
        )
    }
}

@Composable
private fun ConfigurationForm(
    model: StorageViewModel,
    form: StorageForm,
    problems: List<StorageProblem>,
    assistantName: String?,
    afterFailure: Boolean,
    onSubmit: () -> Unit,
) {
    val theme = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(theme.space.s4.dp)) {
        // The summary lists every problem message at the top, while each field below asks errorFor
        // for its own message.
        ErrorSummary(problems.map { it.message })
        SectionLabel("Who stores it")
        // Every edit passes a copy transform to model.edit, so each change produces a new form
        // value with only the picked field changed.
        ProviderPicker(form.provider, onPick = { picked -> model.edit { it.copy(provider = picked) } })
        TextField(
            label = StorageField.ENDPOINT.label,
            value = form.endpoint,
            onValueChange = { value -> model.edit { it.copy(endpoint = value) } },
            singleLine = true,
            placeholder = AssistantCopy.render("The address {assistant} connects to.", assistantName),
            error = model.errorFor(StorageField.ENDPOINT),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
        )
        TextField(
            label = StorageField.BUCKET.label,
            value = form.bucket,
            onValueChange = { value -> model.edit { it.copy(bucket = value) } },
            singleLine = true,
            error = model.errorFor(StorageField.BUCKET),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
        )
        TextField(
            label = StorageField.REGION.label,
            value = form.region,
            onValueChange = { value -> model.edit { it.copy(region = value) } },
            singleLine = true,
            error = model.errorFor(StorageField.REGION),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
        )
        TextField(
            label = StorageField.ACCESS_KEY.label,
            value = form.accessKeyId,
            onValueChange = { value -> model.edit { it.copy(accessKeyId = value) } },
            singleLine = true,
            error = model.errorFor(StorageField.ACCESS_KEY),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
        )
        // The secret is masked; after a failed check it has to be entered again.
        TextField(
            label = StorageField.SECRET.label,
            value = form.secret,
            onValueChange = { value -> model.edit { it.copy(secret = value) } },
            isPassword = true,
            singleLine = true,
            placeholder = "Saved once and never shown again. If you lose it, replace it.",
            error = model.errorFor(StorageField.SECRET)
                ?: if (afterFailure && form.secret.isEmpty()) "Enter the secret again. It was not kept after the check failed." else null,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
        )
        // The label follows afterFailure; either way the caller's onSubmit saves and checks.
        PrimaryButton(
            label = if (afterFailure) "Check it again" else "Save and check it",
            onClick = onSubmit,
        )
    }
}

@Composable
private fun ProviderPicker(provider: StorageProvider, onPick: (StorageProvider) -> Unit) {
    val theme = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp)) {
        // One row per provider entry, in declaration order, so adding an entry adds a row without
        // other changes.
        StorageProvider.entries.forEach { candidate ->
            val selected = candidate == provider
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minWidth = theme.hitMin.dp, minHeight = theme.hitMin.dp)
                    .background(theme.raised, RoundedCornerShape(theme.radius.inner.dp))
                    .border(
                        width = if (selected) 1.5.dp else 1.dp,
                        color = if (selected) theme.accent else theme.line,
                        shape = RoundedCornerShape(theme.radius.inner.dp),
                    )
                    .clickable { onPick(candidate) }
                    .padding(horizontal = theme.space.s3.dp, vertical = theme.space.s2.dp)
                    .semantics { contentDescription = candidate.title },
                horizontalArrangement = Arrangement.spacedBy(theme.space.s3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(theme.space.s1.dp),
                ) {
                    Text(candidate.title, color = theme.text, style = typeStyle(TypeStep.BODY))
                    Text(candidate.subtitle, color = theme.text3, style = typeStyle(TypeStep.CAPTION))
                }
                // The selected entry is marked by a thicker ring, not by colour alone.
                Column(
                    modifier = Modifier
                        .size(theme.space.s5.dp)
                        .border(if (selected) 6.dp else 1.dp, if (selected) theme.accent else theme.line, CircleShape),
                ) {}
            }
        }
    }
}

/** Formats the timestamp for display, falling back to the raw value if it will not parse. */
fun renderVerifiedAt(raw: String?): String {
    // Null and empty return early with an empty string, so they never reach the parser.
    if (raw.isNullOrEmpty()) return ""
    return try {
        // Expects ISO-8601 with an offset. toLocalDateTime drops the offset and keeps the
        // wall-clock time as written, without converting it to the device's zone, then formats it
        // as a medium date and short time in the default locale.
        OffsetDateTime.parse(raw).toLocalDateTime()
            .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT))
    } catch (_: Exception) {
        // Any failure in parsing or formatting shows the raw string unchanged rather than hiding
        // the value.
        raw
    }
}
