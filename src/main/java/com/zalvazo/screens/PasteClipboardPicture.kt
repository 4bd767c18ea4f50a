package com.zalvazo.screens

import android.content.Context

/**
 * Read a picture from the clipboard and hand it to the view model as a pasted attachment.
 */
suspend fun pasteClipboardPicture(
    model: ConversationViewModel,
    context: Context
) {
    // What fromClipboard returns goes straight to pastePicture without any check here.
    model.pastePicture(PastedPicture.fromClipboard(context))
}
