package com.zalvazo.screens

import com.zalvazo.vision.VisionDraft

/**
 * Reads the chosen picture through the model, reporting the source that answered.
 * Kept separate from [pictureReadAction] so the native read and the model-backed
 * read stay two explicit paths.
 */
internal fun pictureReadWithModel(model: ConversationViewModel, picture: ByteArray): suspend () -> Pair<VisionDraft, String> = {
    // A reply that names no source reads as the service's, as an empty source does.
    model.readVisionReporting(picture, null).let { (draft, source) -> draft to source.orEmpty() }
}
