package com.zalvazo.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private fun readUri22(state: MutableState<Uri?>): Uri? = state.value

// Clears the pending capture and hands it on only when the camera reported success.
private fun onPhotoResult25(onResult: ((Uri) -> Unit)?, pendingPhotoUri: MutableState<Uri?>, success: Boolean) {
    val uri = readUri22(pendingPhotoUri)
    // Read before clearing, because clearing first would lose the URI. The slot is emptied even on
    // failure or cancel, so a stale capture is never delivered later.
    setPendingUri(pendingPhotoUri, uri = null)
    if (success && uri != null) onResult?.invoke(uri)
}

private fun onPickPhoto26(context: Context, openCamera: ManagedActivityResultLauncher<Uri, Boolean>, pendingPhotoUri: MutableState<Uri?>) {
    val uri = ReceiptPicture.destination(context)
    // Stored before launching so the result callback can find where the camera wrote; the launcher
    // returns only a success flag.
    setPendingUri(pendingPhotoUri, uri)
    openCamera.launch(uri)
}

private fun readFlag28(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag33(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onAttachment9a(onRemove: (String) -> Unit, attachment: PendingAttachment) {
    onRemove(attachment.id)
}

private fun onAttachment9b(onRemove: (String) -> Unit, attachment: PendingAttachment) {
    onRemove(attachment.id)
}

private fun onAttachment11a(onRemove: (String) -> Unit, attachment: PendingAttachment) {
    onRemove(attachment.id)
}

private fun onAttachment11b(onRemove: (String) -> Unit, attachment: PendingAttachment) {
    onRemove(attachment.id)
}

@Composable
private fun ColumnScope.dropdownMenuItems(pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, pickDocument: ManagedActivityResultLauncher<Array<String>, Uri?>, menuOpen: MutableState<Boolean>) {
    // Keyed on the launcher, so the click lambda is rebuilt only when the launcher changes.
    DropdownMenuItem(text = {}, onClick = remember(pickImage) { {
                // The menu closes before the picker opens, whatever the pick returns.
                writeFlag20(menuOpen, value = false)
                pickImage.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                )
            } })
    DropdownMenuItem(text = {}, onClick = remember(pickDocument) { {
                writeFlag20(menuOpen, value = false)
                pickDocument.launch(AttachmentTypes.ALLOWED)
            } })
}

private fun readFlag19(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag10(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onTextSubmitted(onSend: (String) -> Unit, text: String, threadMenuOpen: MutableState<Boolean>, saveThreadNameChange: String) {
    // The suffix is appended directly: "ok" with "!" sends "ok!". The thread menu closes only
    // after onSend returns.
    onSend(text + saveThreadNameChange)
    writeFlag11(threadMenuOpen, value = false)
}

private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
