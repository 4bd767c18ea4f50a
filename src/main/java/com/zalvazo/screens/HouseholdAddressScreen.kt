/*
 * Shows a full-width dialog for viewing and editing a household's address. When it opens, an
 * effect loads the viewer's capabilities and then the stored address. The fields appear only after
 * both loads succeed. Only holders of "places.manage" can edit, and each keystroke replaces the
 * address state via copy. Saving runs in a coroutine that sets busy, which locks the fields, the
 * Close button and dismissal until the request settles.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.net.ApiClient
import com.zalvazo.net.ApiError
import com.zalvazo.net.HouseholdAddress
import com.zalvazo.net.HouseholdAddressApi
import com.zalvazo.net.HouseholdsApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun HouseholdAddressEditor(client: ApiClient, home: String, onClose: () -> Unit, onSaved: () -> Unit) {
  val api = remember(client) { HouseholdAddressApi(client) }
  // These are keyed on home, so switching households discards edits, the loaded flag and any note;
  // busy is not keyed.
  var address by remember(home) { mutableStateOf(HouseholdAddress()) }
  var original by remember(home) { mutableStateOf<HouseholdAddress?>(null) }
  var loaded by remember(home) { mutableStateOf(false) }
  var canManage by remember(home) { mutableStateOf(false) }
  var busy by remember { mutableStateOf(false) }
  var note by remember(home) { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()

  // The effect restarts whenever home changes. If either fetch throws, loaded stays false and the
  // note replaces the spinner.
  LaunchedEffect(home) {
    try {
      canManage = HouseholdsApi(client).me(home).capabilities.contains("places.manage")
      original = api.read(home).household
      // A null household means nothing is stored yet, so editing starts from an empty address.
      address = original ?: HouseholdAddress()
      loaded = true
    } catch (error: CancellationException) {
      // Cancellation is rethrown so that leaving the screen or changing home stops the effect
      // without posting an error note.
      throw error
    } catch (error: Exception) {
      note = "Could not load the household address. Try again."
    }
  }

  // Back presses and outside taps do nothing while a save is in flight, matching the disabled
  // Close button.
  Dialog(
    onDismissRequest = { if (!busy) onClose() },
    properties = DialogProperties(usePlatformDefaultWidth = false),
  ) {
    // imePadding lifts the content above the on-screen keyboard so the lower fields stay visible.
    Box(modifier = Modifier.imePadding()) {
      ScreenView {
        TextButton(onClick = onClose, enabled = !busy) { Text("Close") }
        SectionLabel("Household address")
        Text("Weather and nearby searches use this household address. Your phone location is shared only when you choose to share it.")
        if (!loaded && note == null) CircularProgressIndicator()
        if (loaded && !canManage) Text("A household manager can update this address.")
        if (loaded) {
          AddressField(canManage, busy, "Street address", address.addressLine1) { address = address.copy(addressLine1 = it) }
          AddressField(canManage, busy, "Apartment, suite, or unit", address.addressLine2) { address = address.copy(addressLine2 = it) }
          AddressField(canManage, busy, "City", address.locality) { address = address.copy(locality = it) }
          AddressField(canManage, busy, "State or region", address.region) { address = address.copy(region = it) }
          AddressField(canManage, busy, "Postal code", address.postalCode) { address = address.copy(postalCode = it) }
          AddressField(canManage, busy, "Country", address.country) { address = address.copy(country = it) }
          if (canManage) {
            TextButton(
              enabled = !busy,
              onClick = {
                scope.launch {
                  busy = true
                  // onSaved runs only if save returns normally. A 403 ApiError gets the manager
                  // message and other failures get a retry note, and finally clears busy on every
                  // path.
                  try { api.save(home, address); onSaved() }
                  catch (error: CancellationException) { throw error }
                  catch (error: ApiError) { note = if (error.status == 403) "A household manager can update this address." else "Could not save the household address. Try again." }
                  catch (error: Exception) { note = "Could not save the household address. Try again." }
                  finally { busy = false }
                }
              },
            ) { Text("Save address") }
          }
        }
        note?.let { Text(it) }
      }
    }
  }
}

// Input is capped at 300 characters; blank input is reported as null.
@Composable
private fun AddressField(canManage: Boolean, busy: Boolean, label: String, value: String?, onChange: (String?) -> Unit) {
  // A null value displays as empty text. The field is enabled only for managers and never during a
  // save.
  OutlinedTextField(value.orEmpty(), { onChange(it.take(300).ifBlank { null }) }, enabled = canManage && !busy, singleLine = true, label = { Text(label) })
}
