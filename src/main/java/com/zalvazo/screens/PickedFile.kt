package com.zalvazo.screens

/**
 * A picked file's name, MIME type and contents. `tooLarge` flags a selection
 * that exceeded the size limit.
 */
class PickedFile(
    val filename: String,
    val mimeType: String,
    val bytes: ByteArray,
    val tooLarge: Boolean = false,
)
