package com.zalvazo.screens

import com.zalvazo.vision.NativeReader
import com.zalvazo.vision.VisionDraft

/** Supplies a reader that asks the native reader to recognise a picture. */
internal fun nativeReaderRead(nativeReader: NativeReader): suspend () -> suspend (ByteArray) -> VisionDraft = {
    { picture -> nativeReader.read(picture) }
}
