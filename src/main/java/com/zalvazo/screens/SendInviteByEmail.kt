package com.zalvazo.screens

import androidx.compose.runtime.MutableState

/** Sends an invite to the address in [email] and clears the field once the invite was sent. */
suspend fun sendInviteByEmail(model: InviteByEmailViewModel, email: MutableState<String>) {
	// The field is cleared only if the model reports Sent after send returns, so a failed address
	// stays for retry.
	model.send(email.value)
	// The outcome of send() is read from the model's resolved state.
	if (model.state.value is InviteByEmailState.Sent) email.value = ""
}
