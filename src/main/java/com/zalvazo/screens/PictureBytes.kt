package com.zalvazo.screens

/**
 * Which picture format some bytes hold, read from their first bytes rather than from a declared
 * type.
 */
object PictureBytes {

    /** A picture format: its media type and the file extension it travels under. */
    enum class Kind(val mimeType: String, val fileExtension: String) {
        JPEG("image/jpeg", "jpg"),
        PNG("image/png", "png"),
        GIF("image/gif", "gif"),
        WEBP("image/webp", "webp"),
        HEIC("image/heic", "heic"),
    }

    /** The format of [bytes], or null when they are not a picture this app knows. */
    fun kindOf(bytes: ByteArray): Kind? = when {
        starts(bytes, 0, 0xFF, 0xD8, 0xFF) -> Kind.JPEG
        starts(bytes, 0, 0x89, 'P'.code, 'N'.code, 'G'.code) -> Kind.PNG
        ConversationViewModel.isGif(bytes) -> Kind.GIF
        starts(bytes, 0, 'R'.code, 'I'.code, 'F'.code, 'F'.code) && starts(bytes, 8, 'W'.code, 'E'.code, 'B'.code, 'P'.code) -> Kind.WEBP
        // An ISO media file whose brand names a HEIF picture.
        starts(bytes, 4, 'f'.code, 't'.code, 'y'.code, 'p'.code) &&
            bytes.size >= 12 && String(bytes, 8, 4, Charsets.US_ASCII) in HEIC_BRANDS -> Kind.HEIC
        else -> null
    }

    private val HEIC_BRANDS = setOf("heic", "heix", "hevc", "heim", "heis", "mif1", "msf1")

    private fun starts(bytes: ByteArray, at: Int, vararg expected: Int): Boolean =
        bytes.size >= at + expected.size && expected.indices.all { (bytes[at + it].toInt() and 0xFF) == expected[it] }
}
