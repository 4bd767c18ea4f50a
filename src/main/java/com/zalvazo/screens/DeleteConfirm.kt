package com.zalvazo.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * Confirm-before-delete UI. The *state* half is [DeleteConfirmation]; these render it.
 */

/**
 * The armed confirm panel: a destructive "confirm" and a quiet "cancel",
 * shown inside a [ReminderPanel] with a [DangerButton]/[QuietButton] pair.
 *
 * [body] is optional and only shown when non-empty.
 */
@Composable
fun DeleteConfirmPrompt(
    title: String = "Delete?",
    body: String? = null,
    confirmLabel: String = "Delete",
    cancelLabel: String = "Cancel",
    enabled: Boolean = true,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = LocalTheme.current
    ReminderPanel {
        Text(text = title, color = colors.text, style = typeStyle(TypeStep.TITLE))
        // An empty body is skipped like null, so no blank text line is drawn. The check also
        // smart-casts body to non-null for the Text below.
        if (!body.isNullOrEmpty()) {
            Text(text = body, color = colors.text2, style = typeStyle(TypeStep.BODY_SM))
        }
        DangerButton(confirmLabel, enabled, onClick = onConfirm)
        QuietButton(cancelLabel, enabled, onClick = onCancel)
    }
}

/**
 * The whole behavior for simple lists: a [DangerButton] that arms, and the two
 * choices (a second [DangerButton] and a [QuietButton]) that resolve. Only a
 * confirmed tap calls [onConfirm].
 */
@Composable
fun DeleteConfirmButton(
    label: String,
    body: String? = null,
    enabled: Boolean = true,
    onConfirm: () -> Unit,
) {
    // remember keeps the armed state across recompositions. The target is the label string, so a
    // tap arms with whatever label was passed.
    val state = remember { mutableStateOf(DeleteConfirmation<String>()) }
    if (state.value.isAsking) {
        // While armed, the prompt replaces the arming button. Confirm runs onDelete and then
        // disarms. Cancel only disarms.
        DeleteConfirmPrompt(
            body = body,
            enabled = enabled,
            onConfirm = { state.value = state.value.confirm { onConfirm() } },
            onCancel = { state.value = state.value.cancel() },
        )
    } else {
        // This tap only arms. Nothing is deleted until the prompt's confirm.
        DangerButton(label, enabled, onClick = { state.value = state.value.ask(label) })
    }
}
