@file:JvmName("DeviceLibraryKt")

package com.zalvazo.photos

/** Mime types starting with `video/` are videos; everything else counts as an image. */
fun kindFor(mimeType: String): String = if (mimeType.startsWith("video/")) "video" else "image"
