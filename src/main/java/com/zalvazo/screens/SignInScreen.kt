/*
 * Renders the entry screen for signing in or making an account, driven entirely by flows on
 * SignInViewModel that are collected as Compose state. Before laying out the form it checks three
 * flags in a fixed order (forgetting, waitlisting, then reading), and if one holds it composes
 * that screen in place of the entry and returns. Otherwise it shows the mark and heading, an error
 * summary whose taps move focus through a map of FocusRequesters keyed by AuthField, and the
 * fields for the current mode. It then adds the terms block when registering, followed by the
 * submit button and links. Text edits go straight to the model's callbacks, while suspend actions
 * such as submit, passkey sign-in, terms retry and mode toggle are launched in a scope bound to
 * this composition. TermsBlock and DocumentRow render the fetched terms, and each row hands its
 * own document to model.onRead.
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
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zalvazo.components.BobbyMark
import com.zalvazo.components.ChevronIcon
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.components.TextField
import com.zalvazo.net.PresentedTerms
import com.zalvazo.net.TermsDocument
import com.zalvazo.net.WaitlistApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

/**
 * The entry screen: signing in and making an account share one shell with a
 * mode. Bobby, the heading, the one error summary, and the fields. Making an
 * account adds the way-in, the invitation link, and the terms block, whose
 * documents can be read in full.
 */
@Composable
fun SignInScreen(model: SignInViewModel) {
    // Each flow is collected on its own, so a change to any one of them recomposes the screen. The
    // branches below read these snapshots rather than the flows themselves.
    val state by model.state.collectAsState()
    val mode by model.mode.collectAsState()
    val name by model.name.collectAsState()
    val email by model.email.collectAsState()
    val password by model.password.collectAsState()
    val failures by model.failures.collectAsState()
    val wayIn by model.wayIn.collectAsState()
    val credential by model.credential.collectAsState()
    val terms by model.terms.collectAsState()
    val reading by model.reading.collectAsState()
    val forgetting by model.forgetting.collectAsState()
    val waitlisting by model.waitlisting.collectAsState()
    val offersPasskey by model.offersPasskey.collectAsState()
    val restored by model.restored.collectAsState()

    // The scope belongs to this composition, so coroutines launched from the click handlers below
    // are cancelled once the screen leaves composition.
    val scope = rememberCoroutineScope()

    // When a signed-out session has been restored, the passkey is offered
    // quietly on arrival.
    val offered = mode
    // Keying on mode as well as restored makes the effect run again on every change of mode, in
    // either direction. Each of those runs calls offerPasskeyQuietly again while restored is true,
    // and does nothing while it is false.
    LaunchedEffect(offered, restored) {
        if (restored) model.offerPasskeyQuietly()
    }

    // One FocusRequester per AuthField entry is created once and kept across recompositions. The
    // fields attach them, and the error summary looks them up by a failure's field.
    val fields = remember { AuthField.entries.associateWith { FocusRequester() } }

    // The forgotten-password, waitlist and document screens take the place of
    // the entry while they are open.
    if (forgetting) {
        // Forgetting wins over waitlisting, which wins over reading, when several are set. The
        // view model is remembered only while this branch is composed, so reopening the screen
        // after it has closed builds a fresh ForgotPasswordViewModel over the same model.session.
        val forgotModel = remember { ForgotPasswordViewModel(model.session) }
        ForgotPasswordScreen(forgotModel, onBack = { model.onForgetting(false) })
        return
    }
    if (waitlisting) {
        // Likewise, a new WaitlistViewModel over WaitlistApi.live() is made each time the waitlist
        // screen is opened again.
        val waitlistModel = remember { WaitlistViewModel(WaitlistApi.live()) }
        WaitlistScreen(waitlistModel, onBack = { model.onWaitlisting(false) })
        return
    }

    // The reader opens whenever reading holds a document. Closing it passes null back through
    // onRead, and the return keeps the entry form out of this composition.
    reading?.let {
        TermsDocumentScreen(it, onClose = { model.onRead(null) })
        return
    }

    ScreenView {
        // c is the current theme, which supplies the spacing steps, colours, radius and minimum
        // hit height used below.
        val c = LocalTheme.current
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(c.space.s2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BobbyMark()
            Column(
                modifier = Modifier.padding(top = c.space.s3.dp),
                verticalArrangement = Arrangement.spacedBy(c.space.s2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // mode supplies the heading, the lede, the submit label and the toggle label, so
                // changing the mode relabels the screen without a separate layout.
                Text(text = mode.title, color = c.text, style = typeStyle(TypeStep.DISPLAY), textAlign = TextAlign.Center)
                Text(
                    text = mode.lede,
                    color = c.text3,
                    style = typeStyle(TypeStep.BODY_SM),
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Error summary first; the form composes after it. Tapping a message
        // moves focus to its field.
        ErrorSummary(
            messages = state.messages,
            onClick = if (failures.isEmpty()) {
                // With no failures the summary gets no click handler. Otherwise a tap at a given
                // index reads failures at that same index, so the summary's messages must line up
                // one to one, and in the same order, with failures. A failure whose field is null
                // makes the tap do nothing.
                null
            } else {
                { index -> failures[index].field?.let { fields[it]?.requestFocus() } }
            },
        )

        // Each field shows the message of the first failure naming its AuthField, so when several
        // failures name the same field, only the first appears inline.
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s4.dp)) {
            // The name is asked for only when making an account.
            if (mode == AuthMode.REGISTER) {
                TextField(
                    label = "Your name",
                    value = name,
                    onValueChange = model::onNameChange,
                    required = true,
                    error = failures.firstOrNull { it.field == AuthField.NAME }?.message,
                    focusRequester = fields[AuthField.NAME],
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Next,
                    ),
                )
            }

            // The passkey offer, shown when signing in.
            if (mode == AuthMode.SIGN_IN && offersPasskey) {
                // The button is disabled while state is Submitting, so a passkey sign-in cannot
                // start during a submission. It appears only when signing in and offersPasskey is
                // true.
                QuietButton(
                    "Sign in with a passkey",
                    enabled = state !is SignInState.Submitting,
                ) { scope.launch { model.signInWithPasskey() } }
            }

            TextField(
                label = "Email",
                value = email,
                onValueChange = model::onEmailChange,
                required = true,
                error = failures.firstOrNull { it.field == AuthField.EMAIL }?.message,
                focusRequester = fields[AuthField.EMAIL],
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                ),
            )
            // The password field asks for ImeAction.Done in both modes, even though the way-in
            // field still follows it when registering.
            TextField(
                label = "Password",
                value = password,
                onValueChange = model::onPasswordChange,
                required = true,
                isPassword = true,
                hint = "At least 12 characters.",
                error = failures.firstOrNull { it.field == AuthField.PASSWORD }?.message,
                focusRequester = fields[AuthField.PASSWORD],
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            )

            if (mode == AuthMode.REGISTER) {
                // The label and hint come from the current wayIn, so toggling the way-in relabels
                // this field while the typed value stays in credential.
                TextField(
                    label = wayIn.label,
                    value = credential,
                    onValueChange = model::onCredentialChange,
                    required = true,
                    hint = wayIn.hint,
                    error = failures.firstOrNull { it.field == AuthField.WAY_IN }?.message,
                    focusRequester = fields[AuthField.WAY_IN],
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, imeAction = ImeAction.Done),
                )
                // The switch between ways in is shown only when offersDistributionPassword is
                // true. Its text comes from wayIn.toggleLabel, and it meets the theme's minimum
                // hit height.
                if (model.offersDistributionPassword) {
                    Text(
                        text = wayIn.toggleLabel,
                        modifier = Modifier.sizeIn(minHeight = c.hitMin.dp).wrapContentHeight().clickable { model.toggleWayIn() },
                        color = c.accentText,
                        style = typeStyle(TypeStep.LABEL),
                    )
                }
                // Link to the waitlist screen.
                Text(
                    text = "No invitation code?",
                    modifier = Modifier.sizeIn(minHeight = c.hitMin.dp).wrapContentHeight().clickable { model.onWaitlisting(true) },
                    color = c.accentText,
                    style = typeStyle(TypeStep.LABEL),
                )
            }
        }

        // The terms block, shown only when making an account.
        if (mode == AuthMode.REGISTER) {
            // Retry launches loadTerms in the screen's scope, and tapping a document row passes
            // that document to model.onRead.
            TermsBlock(
                state = state,
                terms = terms,
                onRead = model::onRead,
                onRetry = { scope.launch { model.loadTerms() } },
            )
        }

        // The loading look is derived only from state being SignInState.Submitting. The submit
        // call itself runs as a coroutine in the composition scope.
        PrimaryButton(
            label = mode.submit,
            loading = state is SignInState.Submitting,
        ) {
            scope.launch { model.submit() }
        }

        if (mode == AuthMode.SIGN_IN) {
            Text(
                text = "Forgot your password?",
                modifier = Modifier.sizeIn(minHeight = c.hitMin.dp).wrapContentHeight().clickable { model.onForgetting(true) },
                color = c.accentText,
                style = typeStyle(TypeStep.BODY_SM),
            )
        }
        // Tapping launches toggleMode as a coroutine, because it may suspend. The text spans the
        // full width and meets the minimum hit height, so the whole line is the target.
        Text(
            text = mode.toggleLabel,
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = c.hitMin.dp)
                .wrapContentHeight()
                .clickable { scope.launch { model.toggleMode() } },
            color = c.accentText,
            style = typeStyle(TypeStep.LABEL),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The block shown beneath the fields when making an account: a statement of
 * what is being agreed to, with each document readable in full.
 */
@Composable
private fun TermsBlock(
    state: SignInState,
    terms: PresentedTerms?,
    onRead: (TermsDocument) -> Unit,
    onRetry: () -> Unit,
) {
    val c = LocalTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
        // The heading is shown whether or not the documents have been fetched.
        SectionLabel("What you are agreeing to")
        // Order matters here. Loading and unavailable are checked before terms, so a terms value
        // held from earlier is hidden while a fetch runs or after one fails. When state is neither
        // and terms is null, only the heading shows.
        when {
            state is SignInState.LoadingTerms -> Text(
                text = "Fetching what there is to agree to.",
                color = c.text3,
                style = typeStyle(TypeStep.BODY_SM),
            )
            state is SignInState.TermsUnavailable -> {
                NotePanel(
                    title = "What you are agreeing to",
                    body = "The documents could not be fetched, and an account cannot be made without them.",
                )
                Text(
                    text = "Try again",
                    modifier = Modifier.sizeIn(minHeight = c.hitMin.dp).wrapContentHeight().clickable { onRetry() },
                    color = c.accentText,
                    style = typeStyle(TypeStep.LABEL),
                )
            }
            terms != null -> {
                Text(
                    text = terms.notice,
                    color = c.text2,
                    style = typeStyle(TypeStep.BODY_SM),
                )
                // One row is drawn per document, in the order of terms.documents, and each row
                // passes its own document to onRead.
                terms.documents.forEach { document ->
                    DocumentRow(document, onClick = { onRead(document) })
                }
                Text(
                    text = "Creating the account accepts both of these as they read today. The version you accept is recorded.",
                    color = c.text3,
                    style = typeStyle(TypeStep.CAPTION),
                )
            }
        }
    }
}

/**
 * A tappable card naming one document and its version, followed by a read-in-full cue and a
 * chevron. The whole row is the click target.
 */
@Composable
private fun DocumentRow(document: TermsDocument, onClick: () -> Unit) {
    val c = LocalTheme.current
    // Clip comes before background and border so that both follow the rounded shape. Clickable
    // comes before padding so that the hit area covers the padded interior, and sizeIn keeps the
    // row at least the theme's minimum hit height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(c.radius.inner.dp))
            .background(c.raised)
            .border(1.dp, c.line, RoundedCornerShape(c.radius.inner.dp))
            .clickable(onClick = onClick)
            .sizeIn(minHeight = c.hitMin.dp)
            .padding(c.space.s3.dp),
        horizontalArrangement = Arrangement.spacedBy(c.space.s3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the title column whatever width the cue and chevron leave, so a long
        // title wraps rather than pushing them aside.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(document.title, color = c.text, style = typeStyle(TypeStep.BODY))
            // The placeholder is filled by string replacement with version.toString(). For version
            // 3, the caption reads "Version 3".
            Text(
                text = "Version {version}".replace("{version}", document.version.toString()),
                color = c.text3,
                style = typeStyle(TypeStep.CAPTION),
            )
        }
        Text(
            text = "Read in full",
            color = c.accentText,
            style = typeStyle(TypeStep.LABEL),
        )
        ChevronIcon()
    }
}
