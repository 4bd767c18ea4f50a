package com.zalvazo.photos

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Reads a staged file in bounded memory: hashing streams the file, and [slice] reads only the
 * requested range.
 */
internal object FileDigest {
    /** The sha256 AND the exact byte count, from one streaming pass over [file]. */
    fun sha256Hex(file: File): Pair<String, Long> {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        file.inputStream().buffered(1 shl 20).use { s ->
            val buf = ByteArray(1 shl 20)
            while (true) {
                val n = s.read(buf)
                // -1 marks end of stream; an empty file stops here with total 0.
                if (n <= 0) break
                digest.update(buf, 0, n)
                // Counted from bytes actually hashed, so size and hash always describe the same
                // data.
                total += n
            }
        }
        // Two lowercase hex digits per byte: 32 digest bytes give 64 characters.
        return Pair(digest.digest().joinToString("") { "%02x".format(it) }, total)
    }

    /** Exactly [length] bytes from [offset] — a seek and one bounded fill, alloc cost only that big. */
    fun slice(file: File, offset: Long, length: Int): ByteArray =
        RandomAccessFile(file, "r").use { f ->
            f.seek(offset)
            // readFully throws EOFException if fewer than length bytes remain; never returns a
            // short array.
            ByteArray(length).also { f.readFully(it) }
        }
}
