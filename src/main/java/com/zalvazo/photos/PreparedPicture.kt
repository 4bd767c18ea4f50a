package com.zalvazo.photos

/**
 * A picture, turned into the bytes to send.
 */
data class PreparedPicture(
    val original: ByteArray,
    val square: ByteArray,
    val side: Int,
    val mimeType: String,
)
