package com.zalvazo.screens

import com.zalvazo.photos.VideoFrames
import java.io.File

/** Samples frames from the video bytes, using the temp directory (or /tmp) as scratch space. */
internal suspend fun videoFrames(bytes: ByteArray): List<ByteArray> {
    // Falls back to /tmp only when the java.io.tmpdir property is null.
    val scratch = File(System.getProperty("java.io.tmpdir") ?: "/tmp")
    return VideoFrames.sample(bytes, scratch)
}
