package com.zalvazo.net

import com.zalvazo.copy.AssistantCopy
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * A decline reason read back into something a person can act on. A thing in the trash
 * asks to be restored there, and a thing deleted for good will not come back.
 */
fun declineMessage(reason: String?, assistant: String? = null): String = when (reason) {
    "tombstoned" -> AssistantCopy.render(
        "This one was deleted for good. {assistant} will not put it back.",
        assistant,
    )
    "in_trash" -> AssistantCopy.render(
        "This one is in the household trash. " +
            "Restore it there rather than sending it again.",
        assistant,
    )
    else -> AssistantCopy.render(
        "That upload did not finish. Nothing has changed in the library.",
        assistant,
    )
}

/**
 * Turns a photo-write failure into something a person can act on. A 403 means removing
 * a photo for the whole household belongs to whoever manages it, while removing it from
 * this phone does not.
 */
fun photoErrorMessage(error: Throwable, fallback: String, assistant: String? = null): String = when {
    // Any failure that is not an ApiError reads as a lost connection. This branch must stay first,
    // because the later branches rely on error being smart-cast to ApiError.
    error !is ApiError ->
        AssistantCopy.render("Cannot reach {assistant}. Check your connection.", assistant)
    // The 403 and 503 branches come before the detail check, so server detail text is never shown
    // for those statuses.
    error.status == 403 ->
        "Removing a photograph for the whole household belongs to whoever manages it. " +
        "Removing it from this phone is still yours."
    error.status == 503 ->
        AssistantCopy.render(
            "Storage is not accepting uploads right now. " +
            "Nothing has been lost; {assistant} will try again.",
            assistant,
        )
    // An empty detail falls through to the caller's fallback.
    error.detail.isNotEmpty() -> error.detail
    else -> fallback
}

/** The part's media type, or application/octet-stream when it is missing or unparseable. */
fun uploadMediaType(contentType: String?): MediaType =
    contentType?.toMediaTypeOrNull() ?: "application/octet-stream".toMediaType()
