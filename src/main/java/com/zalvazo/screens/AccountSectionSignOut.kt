/*
 * Awaits the sign-out callback, then resets the signing-out flag to false.
 */
package com.zalvazo.screens

import androidx.compose.runtime.MutableState

internal suspend fun signOutAndReset(onSignOut: suspend () -> Unit, isSigningOut: MutableState<Boolean>) {
    onSignOut()
    isSigningOut.value = false
}
