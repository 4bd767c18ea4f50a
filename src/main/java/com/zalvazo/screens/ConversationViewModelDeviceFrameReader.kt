package com.zalvazo.screens

import com.zalvazo.vision.VisionDraft

/** No device frame reader is available here. */
internal suspend fun deviceFrameReader(): (suspend (ByteArray) -> VisionDraft)? = null
