/*
 * Builds the screen where someone edits their personal details, either for one household
 * membership or for their whole account, all backed by a PersonDetailsViewModel. The screen makes
 * the model, collects its flows, starts loading once, and then shows a spinner, an error, or the
 * form depending on the load state. The form reads every value from the model's draft and sends
 * each keystroke back through model.typed, so the model owns the text and the screen only draws
 * it. Saving, and the picture actions chosen from files or the camera, run as coroutines in
 * composition-bound scopes and report back through the model's picture flows.
 */
package com.zalvazo.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.components.Disc
import com.zalvazo.components.DiscSize
import com.zalvazo.components.EmptyState
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.StatusLine
import com.zalvazo.components.TextField
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PersonDetails
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

/**
 * Where you fill in your own details for a household: your name, your gender and an address.
 */
@Composable
fun PersonDetailsScreen(
    household: Household,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
) = PersonDetailsScreen(PersonDetailsScope.InHousehold(household), api, store)

/**
 * The same form, either on a household membership or on your account.
 */
@Composable
fun PersonDetailsScreen(
    scope: PersonDetailsScope,
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
) {
    // The model is kept with remember, not rememberSaveable, so it lasts only as long as this
    // composition; changing the scope, api or store builds a fresh model, which the LaunchedEffect
    // below then loads again.
    val model = remember(scope, api, store) { PersonDetailsViewModel(scope, api, store) }
    // Each collectAsState turns a model flow into Compose state, so a change to the state, draft,
    // failures or account details recomposes only what reads it.
    val state by model.state.collectAsState()
    val draft by model.draft.collectAsState()
    val failures by model.failures.collectAsState()
    val accountDetails by model.accountDetails.collectAsState()

    // Coroutines launched in this scope, such as a submit, are cancelled when the screen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()

    // Keyed on the model, load runs when this screen enters composition and whenever a new model is built.
    LaunchedEffect(model) { model.load() }

    ScreenView {
        Column(verticalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s2.dp)) {
            Text(
                text = "Your details",
                style = typeStyle(TypeStep.DISPLAY),
                color = LocalTheme.current.text,
            )
            Text(
                text = if (model.isAccountScoped)
                    "Who you are, on your account. Every household you are in uses these unless it has its own answer."
                else
                    "All of this is optional. Fill in as much or as little as you like.",
                style = typeStyle(TypeStep.BODY_SM),
                color = LocalTheme.current.text3,
            )
        }

        // The delegated state cannot be smart-cast, so it is copied into a local here; that lets
        // the Error branch read state.message.
        when (val state = state) {
            PersonDetailsState.Loading -> {
                CircularProgressIndicator(color = LocalTheme.current.accent)
            }

            is PersonDetailsState.Error -> {
                EmptyState(
                    title = "That did not load.",
                    body = state.message,
                )
            }

            // These four states all keep the form on screen with the typed draft, so submitting
            // and its outcome show as flags on the form instead of replacing it.
            PersonDetailsState.Idle,
            PersonDetailsState.Submitting,
            PersonDetailsState.Saved,
            PersonDetailsState.Unavailable,
            -> DetailsForm(
                model = model,
                draft = draft,
                failures = failures,
                accountDetails = accountDetails,
                submitting = state == PersonDetailsState.Submitting,
                saved = state == PersonDetailsState.Saved,
                unavailable = state == PersonDetailsState.Unavailable,
                onSave = { coroutineScope.launch { model.submit() } },
            )
        }
    }
}

/**
 * Lays out the optional picture, the fields, the save button and one outcome note. Because
 * submitting, saved and unavailable all come from one state value, at most one of them is true at
 * a time.
 */
@Composable
private fun DetailsForm(
    model: PersonDetailsViewModel,
    draft: PersonDetails,
    failures: List<String>,
    accountDetails: PersonDetails,
    submitting: Boolean,
    saved: Boolean,
    unavailable: Boolean,
    onSave: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s5.dp)) {
        // The picture is only offered when there is a household to show it in.
        model.household?.let { household -> PictureSection(model, household) }

        PersonDetailsFields(model, draft, failures, accountDetails)

        PrimaryButton(
            label = "Save changes",
            loading = submitting,
            onClick = onSave,
        )

        // Saved and Unavailable are separate states, so these two notes never show together.
        if (saved) {
            NotePanel(
                title = "Saved",
                body = "Your details are saved.",
            )
        }
        if (unavailable) {
            NotePanel(
                title = "Not switched on yet",
                body = "Saving your details is not switched on yet. Nothing you typed has been sent anywhere.",
            )
        }
    }
}

/**
 * Every detail field: the failures first, then your name, your gender and, outside the account form,
 * your address.
 */
@Composable
fun PersonDetailsFields(
    model: PersonDetailsViewModel,
    draft: PersonDetails,
    failures: List<String>,
    accountDetails: PersonDetails,
) {
    // Failures from the last submit are listed above every field, so they show no matter which
    // section holds the problem.
    Column(verticalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s5.dp)) {
        ErrorSummary(messages = failures)

        DetailsSection(
            title = "Your name",
            description = when {
                model.isAccountScoped ->
                    "Change these once and every household that has not overridden them follows."
                model.hasAccountName ->
                    "Empty boxes use the name on your account. Fill one in to be called something else in this household."
                else -> "Given, middle and family, each in its own box."
            },
        ) {
            // The boxes appear in the order of the nameParts list, so reordering that list
            // reorders the form.
            PersonDetails.Field.nameParts.forEach { field ->
                DetailField(model, draft, accountDetails, field)
            }
        }

        // Gender is a single free-text box with a hint, not a section, because it has no parts to
        // group.
        DetailField(
            model = model,
            draft = draft,
            accountDetails = accountDetails,
            field = PersonDetails.Field.GENDER,
            hint = "In your own words.",
        )

        // The address is only asked for per household, not on the account form.
        if (!model.isAccountScoped) {
            DetailsSection(
                title = "Address",
                description = "Fill in what you know.",
            ) {
                // Every address box takes its label from the label property at the bottom of this
                // screen, so a new address field needs an entry there.
                PersonDetails.Field.addressParts.forEach { field ->
                    DetailField(model, draft, accountDetails, field)
                }
            }
        }
    }
}

/**
 * Your picture, chosen from your files or taken with the camera, next to a preview disc.
 */
@Composable
private fun PictureSection(
    model: PersonDetailsViewModel,
    household: Household,
) {
    // The context is needed for the picture helpers and the camera destination, and the scope runs
    // their coroutines so they end if this section leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val avatar by model.avatar.collectAsState()
    val displayName by model.displayName.collectAsState()
    val pictureState by model.pictureState.collectAsState()
    val pictureNote by model.pictureNote.collectAsState()
    // While a picture is being sent, every picture action below is disabled so a second upload or
    // a removal cannot start alongside it.
    val uploading = pictureState == PictureState.Uploading

    // GetContent hands back null when the person backs out without choosing, so only a real URI
    // starts an upload.
    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked ->
            if (picked != null) {
                scope.launch { pickPicture(model, context, picked) }
            }
        }

    // The camera button is only offered where a camera is present. The capture contract writes the photo
    // to the destination handed to it, remembered here until the result comes back.
    val cameraAvailable = remember(context) { ReceiptPicture.availableOn(context) }
    // This holds the capture destination between launching the camera and its result. It lives in
    // saveable state because the callback runs later, in a separate invocation, possibly after the
    // activity is recreated, and has no other way to know where the photo was written.
    var takenHere by rememberSaveable { mutableStateOf<Uri?>(null) }
    // The callback reads the remembered destination and clears it first, so a cancelled or failed
    // capture also forgets it. A photo is sent only when the contract reports it saved and a
    // destination is still known.
    val camera =
        rememberLauncherForActivityResult(remember { ReceiptPicture.Capture() }) { saved ->
            val shot = takenHere
            takenHere = null
            if (saved && shot != null) {
                scope.launch { takePicture(context, shot, model) }
            }
        }

    Column(verticalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s3.dp)) {
        SectionLabel("Your picture")
        Text(
            text = "Shown beside what you say. Until you add one, your initial stands in.",
            style = typeStyle(TypeStep.CAPTION),
            color = LocalTheme.current.text3,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Disc(
                name = displayName,
                size = DiscSize.LARGE,
                avatar = avatar,
            )
            Column(verticalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PictureAction("Choose a picture", enabled = !uploading) {
                        picker.launch("image/*")
                    }
                    if (cameraAvailable) {
                        PictureAction("Take a picture", enabled = !uploading) {
                            // The destination is stored before the camera opens, because the
                            // result callback gets only a saved flag and has to look up where the
                            // photo went.
                            val destination = ReceiptPicture.destination(context)
                            takenHere = destination
                            camera.launch(destination)
                        }
                    }
                }
                // Removal is offered only while a picture exists; with no avatar the disc shows
                // the initial instead.
                if (avatar != null) {
                    PictureAction("Remove picture", enabled = !uploading) {
                        scope.launch { removePictureAction(model) }
                    }
                }
            }
        }

        if (uploading) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = LocalTheme.current.accent,
                )
                Text(
                    text = "Sending your picture",
                    style = typeStyle(TypeStep.BODY_SM),
                    color = LocalTheme.current.text2,
                )
            }
        }
        // The delegated pictureState cannot be smart-cast, so the message is reached through an
        // explicit cast after the type check.
        if (pictureState is PictureState.Failed) {
            ErrorSummary(messages = listOf((pictureState as PictureState.Failed).message))
        }
        // A null note shows nothing.
        pictureNote?.let { StatusLine(it) }
    }
}

/**
 * A text chip used for each picture action. sizeIn comes first so the tappable area is never
 * smaller than the theme's hitMin. Padding comes after clickable, so the padded edge is also
 * tappable. When disabled, the chip still draws but ignores taps.
 */
@Composable
private fun PictureAction(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A filled chip at least the minimum hit size, read out by its label.
    Box(
        modifier =
            Modifier
                .sizeIn(
                    minWidth = LocalTheme.current.hitMin.dp,
                    minHeight = LocalTheme.current.hitMin.dp,
                )
                .background(LocalTheme.current.chipFill, RoundedCornerShape(LocalTheme.current.radius.inner.dp))
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label }
                .padding(horizontal = LocalTheme.current.space.s3.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = typeStyle(TypeStep.LABEL),
            color = LocalTheme.current.text2,
        )
    }
}

/**
 * Groups related boxes under a label and a caption. The caller passes the boxes as content, which
 * is drawn last.
 */
@Composable
private fun DetailsSection(
    title: String,
    description: String,
    content: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(LocalTheme.current.space.s3.dp)) {
        SectionLabel(title)
        Text(
            text = description,
            style = typeStyle(TypeStep.CAPTION),
            color = LocalTheme.current.text3,
        )
        content()
    }
}

/**
 * Binds one field to the model. The shown text comes from the draft, where a missing value reads
 * as an empty box. Each edit goes to model.typed, and the box only changes once the draft flow
 * emits the new value. The placeholder is worked out by the model from the account details, and
 * the error shown is whatever model.problemFor reports for this field.
 */
@Composable
private fun DetailField(
    model: PersonDetailsViewModel,
    draft: PersonDetails,
    accountDetails: PersonDetails,
    field: PersonDetails.Field,
    hint: String? = null,
) {
    TextField(
        label = field.label,
        value = draft[field].orEmpty(),
        onValueChange = { model.typed(field, it) },
        autoCorrect = false,
        hint = hint,
        placeholder = model.accountPlaceholder(accountDetails, field),
        error = model.problemFor(field),
    )
}

/** What the field is called on screen. */
private val PersonDetails.Field.label: String
    get() = when (this) {
        // The when is used as an expression over the enum, so it must cover every Field; adding a
        // field to PersonDetails will not compile until it gets a label here.
        PersonDetails.Field.GIVEN_NAME -> "Given name"
        PersonDetails.Field.MIDDLE_NAME -> "Middle name"
        PersonDetails.Field.FAMILY_NAME -> "Family name"
        PersonDetails.Field.GENDER -> "Gender"
        PersonDetails.Field.ADDRESS_LINE1 -> "Address line 1"
        PersonDetails.Field.ADDRESS_LINE2 -> "Address line 2"
        PersonDetails.Field.LOCALITY -> "City or town"
        PersonDetails.Field.REGION -> "State, province or county"
        PersonDetails.Field.POSTAL_CODE -> "Postal code"
        PersonDetails.Field.COUNTRY -> "Country"
    }
