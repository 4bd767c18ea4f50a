/*
 * Shows one on/off preference for avoiding strong language, backed by ContentPreferencesApi. The
 * value is read once when the composable enters composition, and again whenever a different api
 * instance is passed in. Toggling the switch saves the opposite value, and a Try again button
 * re-reads it. Three pieces of state drive the screen: the nullable preference, a busy flag that
 * locks the controls while a request runs, and an error flag that shows the retry row. Every
 * request sets and clears these flags the same way.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zalvazo.components.SwitchRow
import com.zalvazo.net.ContentPreferencesApi
import com.zalvazo.theme.LocalTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ContentSafetySettings(api: ContentPreferencesApi) {
    val theme = LocalTheme.current
    val scope = rememberCoroutineScope()
    // Null means "not loaded yet". It stays null if the first read fails, so the switch stays
    // disabled until a retry succeeds.
    val avoidProfanity = remember { mutableStateOf<Boolean?>(null) }
    val busy = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf(false) }

    LaunchedEffect(api) {
        busy.value = true
        try {
            avoidProfanity.value = api.read().avoidProfanity
            loadError.value = false
        } catch (error: CancellationException) {
            // Rethrowing cancellation lets the coroutine stop when it is cancelled, for example on
            // leaving composition, instead of being shown as a load error.
            throw error
        } catch (_: Exception) {
            loadError.value = true
        } finally {
            // The finally block clears busy after success, failure or cancellation, so the
            // controls never stay locked.
            busy.value = false
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(theme.space.s2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SwitchRow(
            title = "Avoid strong language",
            help = "Ask the assistant to avoid strong language and mask common English profanity in its replies. This does not filter every kind of harmful content.",
            checked = avoidProfanity.value ?: false,
            // Locked while a request runs or before the preference has been loaded
            disabled = busy.value || avoidProfanity.value == null,
            onToggle = {
                val current = avoidProfanity.value
                if (current != null) {
                    scope.launch {
                        busy.value = true
                        try {
                            // Sends the negation of the value shown at tap time, then displays
                            // whatever save returns, which may differ from what was requested.
                            val preferences = api.save(!current)
                            avoidProfanity.value = preferences.avoidProfanity
                            loadError.value = false
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            loadError.value = true
                        } finally {
                            busy.value = false
                        }
                    }
                }
            },
        )
        // The error flag is set by failed reads and by failed saves alike, yet the retry re-reads
        // rather than repeating a save.
        if (loadError.value) {
            Text("Could not load or save this preference. Try again.")
            // The button is disabled while busy, so a second read cannot start on top of a running
            // request.
            QuietButton(
                "Try again",
                onClick = {
                    scope.launch {
                        busy.value = true
                        try {
                            avoidProfanity.value = api.read().avoidProfanity
                            loadError.value = false
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            loadError.value = true
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value,
            )
        }
    }
}
