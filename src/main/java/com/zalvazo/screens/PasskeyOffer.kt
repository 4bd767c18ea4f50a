/*
 * Shows the passkey offer while asking is true and a separate failure notice while failure holds a
 * message, both read from the view model's state flows. Accept runs the suspending enrolment in a
 * coroutine, and every other button or dismissal calls a plain model function.
 */
package com.zalvazo.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the yes/no prompt and, separately, the failure notice it can turn
 * into.
 */
@Composable
fun PasskeyOfferDialogs(model: PasskeyOfferViewModel) {
    val asking by model.asking.collectAsState()
    val failure by model.failure.collectAsState()
    // The scope is tied to this composition, so leaving the screen cancels an enrolment in
    // progress.
    val scope = rememberCoroutineScope()

    if (asking) {
        // Dismissing counts as declining, and because check already recorded the offer, it will
        // not be shown again.
        AlertDialog(
            onDismissRequest = model::decline,
            title = { Text(PasskeyOfferCopy.title) },
            text = { Text(PasskeyOfferCopy.body) },
            confirmButton = {
                // Accepting goes straight into enrolment.
                TextButton(onClick = { scope.launch { model.accept() } }) {
                    Text(PasskeyOfferCopy.accept)
                }
            },
            dismissButton = {
                TextButton(onClick = model::decline) { Text(PasskeyOfferCopy.decline) }
            },
        )
    }

    // A null failure shows nothing, and a message stays on screen until acknowledged.
    failure?.let { message ->
        AlertDialog(
            onDismissRequest = model::dismissFailure,
            title = { Text(PasskeyOfferCopy.title) },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = model::dismissFailure) { Text(PasskeyOfferCopy.acknowledge) }
            },
        )
    }
}
