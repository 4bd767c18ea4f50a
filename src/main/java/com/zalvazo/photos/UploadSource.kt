package com.zalvazo.photos

import java.io.File

/** What an upload reads the media from: bytes in memory or a file on disk. Both
 *  know their exact size up front. */
sealed interface UploadSource {
    val size: Long

    class Bytes(val bytes: ByteArray) : UploadSource {
        override val size: Long get() = bytes.size.toLong()
    }

    /**
     * Here size is supplied by the caller, not read from the file.
     */
    class OnDisk(val file: File, override val size: Long) : UploadSource
}
