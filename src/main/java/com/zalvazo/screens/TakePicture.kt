package com.zalvazo.screens

import android.content.Context
import android.net.Uri

// Brief: Forwards the bytes of the taken picture (if any) to the view model.
// Details:
//   Reads the picture stored at the target URI through ReceiptPicture.taken and passes the
//   bytes to model.setPictureBytes when non-null.
internal suspend fun takePicture(
    context: Context,
    target: Uri,
    model: PersonDetailsViewModel,
) {
    val bytes = ReceiptPicture.taken(context, target)
    // When taken returns null, setPictureBytes is skipped and this call leaves the model
    // untouched.
    if (bytes != null) model.setPictureBytes(bytes)
}
