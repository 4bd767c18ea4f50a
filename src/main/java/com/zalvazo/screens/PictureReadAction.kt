package com.zalvazo.screens

import com.zalvazo.vision.NativeReader
import com.zalvazo.vision.VisionDraft

/** Reads the chosen picture with the on-device native reader. */
internal fun pictureReadAction(reader: NativeReader, picture: ByteArray): suspend () -> VisionDraft = { reader.read(picture) }
