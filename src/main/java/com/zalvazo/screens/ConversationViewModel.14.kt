package com.zalvazo.screens

import com.zalvazo.location.LocationContext
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.MessageEmbed
import com.zalvazo.photos.TextInPicture
import com.zalvazo.vision.PictureReader
import com.zalvazo.vision.VisionDraft
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Each flow starts empty: no location purpose, no picture reader, no reading, and a blank draft.
 * FailedSend repeats those same fields next to the body, files, embed and reply target, so each
 * failed message carries its own retry state.
 */
class ConversationViewModel {

    /** Why the location is being shared, if it is. */
    private val locationPurpose: StateFlow<String?> = MutableStateFlow(null)

    /** What's been typed so far. */
    private val draft: StateFlow<String> = MutableStateFlow("")

    /** The reader used for the attached picture. */
    private val visionReader: StateFlow<PictureReader?> = MutableStateFlow(null)

    /** What we're reading off the picture, and where we are with it. */
    private val reading: StateFlow<TextInPicture.Reading?> = MutableStateFlow(null)

    /** A message whose send failed, kept with everything needed to retry it. */
    data class FailedSend(
        val id: String,
        val body: String,
        val files: List<PendingAttachment>,
        val vision: VisionDraft?,
        val embed: MessageEmbed?,
        val replying: ChatMessage?,
        val location: LocationContext?,
        val locationPurpose: String?,
        val reading: TextInPicture.Reading?,
        val visionReader: PictureReader?,
    )

}
