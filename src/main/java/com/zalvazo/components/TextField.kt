/*
 * Draws a labelled text-entry field on top of BasicTextField, with a label row, a bordered input
 * box and one line of supporting text below. The text is hoisted: value comes in from the caller
 * and each edit goes out through onValueChange, so the only state kept here is whether a password
 * is revealed. Focus uses the caller's FocusRequester when one is given, or else the field's own
 * requester when requestFocus is set. RevealButton flips that reveal state, which switches the
 * input's visual transformation between masked and plain.
 */
package com.zalvazo.components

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * Tests find the bordered container Box by this tag, not the BasicTextField inside it.
 */
const val TEXT_FIELD_INPUT_TEST_TAG = "zalvazo.components.textFieldInput"

/**
 * For example, ("Email", true) gives "Email (required)" and ("Email", false) gives "Email".
 * TextField sets the result as the input's contentDescription.
 */
fun fieldAccessibilityLabel(label: String, isRequired: Boolean): String =
    if (isRequired) "$label (required)" else label

/**
 * Text entry field with a label above the box and an optional [hint] below.
 * Required fields show a visually-hidden "(required)" suffix via contentDescription;
 * [optional] ones say so beside the label.
 * Password fields show an eye reveal button trailing inside the box.
 * An optional [error] message replaces the hint and sets the border
 * color and message color to the theme's danger color.
 * With [requestFocus] the field takes the focus when it first shows.
 */
@Composable
fun TextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isPassword: Boolean = false,
    required: Boolean = false,
    hint: String? = null,
    placeholder: String? = null,
    error: String? = null,
    focusRequester: FocusRequester? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = true,
    optional: Boolean = false,
    enabled: Boolean = true,
    autoCorrect: Boolean = true,
    requestFocus: Boolean = false,
) {
    val colors = LocalTheme.current
    // A field asked to take the focus without a requester of the caller's uses its own.
    val ownRequester = remember { FocusRequester() }
    // A requester from the caller wins whatever requestFocus says. With no caller requester and
    // requestFocus false this is null, so no focusRequester modifier is attached.
    val requester = focusRequester ?: ownRequester.takeIf { requestFocus }
    // LaunchedEffect(Unit) runs once when it enters composition, not on each recomposition. It
    // runs after the composition is applied, so the focusRequester modifier below is already
    // attached when requestFocus is called.
    if (requestFocus) LaunchedEffect(Unit) { requester?.requestFocus() }
    var passwordVisible by remember { mutableStateOf(false) }
    // Any non-null error counts, so an empty string still gives the thicker danger border.
    val isError = error != null

    Column(verticalArrangement = Arrangement.spacedBy(colors.space.s1.dp)) {
        // Label row — label step with optional required marker
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
        ) {
            Text(
                text = label,
                style = typeStyle(TypeStep.LABEL),
                color = colors.text2,
            )
            // The required and optional flags are independent, so both markers show if both are
            // true.
            if (required) {
                Text(
                    text = "*",
                    style = typeStyle(TypeStep.LABEL),
                    color = colors.danger,
                    // Hidden from accessibility; the input's contentDescription
                    // already carries the required suffix.
                    modifier = Modifier.clearAndSetSemantics { },
                )
            }
            if (optional) {
                Text(text = "Optional", style = typeStyle(TypeStep.CAPTION), color = colors.text3)
            }
        }

        // Input box with minimum hit height on the container
        Box(
            modifier = Modifier
                .testTag(TEXT_FIELD_INPUT_TEST_TAG)
                .fillMaxWidth()
                .sizeIn(
                    minWidth = colors.hitMin.dp,
                    minHeight = colors.hitMin.dp,
                )
                .background(
                    color = colors.raised,
                    shape = RoundedCornerShape(colors.radius.inner.dp),
                )
                .border(
                    width = if (isError) 1.5.dp else 1.dp,
                    color = if (isError) colors.danger else colors.line,
                    shape = RoundedCornerShape(colors.radius.inner.dp),
                )
                .padding(start = colors.space.s3.dp,
                         end = if (isPassword) 0.dp else colors.space.s3.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The text field's weight(1f) takes the width left after the reveal button. The zero
            // end padding for passwords lets the button sit against the box's edge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // onValueChange is passed straight through, so the shown text changes only when
                // the caller recomposes with a new value.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    enabled = enabled,
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            if (requester != null) Modifier.focusRequester(requester)
                            else Modifier
                        )
                        // Spoken label, with the required suffix when needed
                        .semantics(mergeDescendants = false) {
                            // Without mergeDescendants this description stays on the input node
                            // itself, so the spoken label includes the required suffix even though
                            // the "*" is hidden.
                            this.contentDescription = fieldAccessibilityLabel(label, required)
                        },
                    textStyle = typeStyle(TypeStep.BODY).copy(color = colors.text),
                    keyboardOptions = if (autoCorrect) keyboardOptions else keyboardOptions.copy(autoCorrectEnabled = false),
                    singleLine = singleLine,
                    visualTransformation = if (isPassword && !passwordVisible)
                        PasswordVisualTransformation() else VisualTransformation.None,
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder is a separate Text, so the password mask never
                            // applies to it. It disappears as soon as value is non-empty.
                            if (value.isEmpty() && placeholder != null) {
                                Text(
                                    text = placeholder,
                                    style = typeStyle(TypeStep.BODY),
                                    color = colors.text3,
                                )
                            }
                            // Because this is called after the placeholder in the same Box, the
                            // editable text and cursor are drawn on top of the placeholder.
                            innerTextField()
                        }
                    },
                )

                if (isPassword) {
                    // Toggling this state recomposes TextField, which picks
                    // PasswordVisualTransformation or VisualTransformation.None from it.
                    RevealButton(visible = passwordVisible, onClick = { passwordVisible = !passwordVisible })
                }
            }
        }

        // Supporting text / error message
        if (error != null) {
            // error takes priority over the hint, so the two are never shown together.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(colors.space.s1.dp),
            ) {
                // The icon gets the same danger colour as the message beside it.
                WarningIcon(colors.danger)
                Text(
                    text = error,
                    style = typeStyle(TypeStep.LABEL),
                    color = colors.danger,
                )
            }
        } else if (hint != null) {
            // The hint uses the caption step and the third text colour, while an error message
            // uses the label step in the danger colour.
            Text(
                text = hint,
                style = typeStyle(TypeStep.CAPTION),
                color = colors.text3,
            )
        }
    }
}

@Composable
private fun RevealButton(visible: Boolean, onClick: () -> Unit) {
    val colors = LocalTheme.current
    // The button is a square of the same hitMin size as the input's minimum height, so it fills
    // the box's height without making it taller.
    Box(
        modifier = Modifier
            .size(colors.hitMin.dp)
            .clickable(onClick = onClick)
            .semantics {
                // The description names the action a tap will take, not the current state: while
                // the password is hidden it reads "Show password".
                contentDescription = if (visible) "Hide password" else "Show password"
            },
        contentAlignment = Alignment.Center,
    ) {
        // EyeIcon gets the inverse of visible, so it changes with every tap.
        EyeIcon(!visible)
    }
}
